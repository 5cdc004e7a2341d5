/*
 * Exercises EdgeGateway, built by Host.create, against a CloudGatewayServer on a free loopback
 * port: tasks are typed into the server, and the requests it records are checked. Each test starts
 * from a new server and gateway and an emptied details folder, and ends by deactivating the
 * gateway and stopping the server. Most checks read statuses(), which renders every status sent as
 * task id, type, state and message, or reports(), the requests carrying a sync interval. await
 * polls because syncs run on other threads.
 */
package com.ge.dspmicro.cloud.gateway.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.device.api.frameworkcomm.ICommandDispatcher;
import com.ge.dspmicro.device.api.frameworkpkg.IPackageDispatcher;
import com.ge.dspmicro.standin.cloud.CloudGatewayServer;
import com.ge.dspmicro.standin.host.ClientIdentity;
import com.ge.dspmicro.standin.host.CloudHttpClientFactory;
import com.ge.dspmicro.standin.host.Host;
import com.ge.predixmachine.datamodel.defaultcomm.DefaultStatus;
import com.ge.predixmachine.datamodel.defaultcomm.TaskState;
import com.ge.predixmachine.datamodel.gateway.EdgeGatewayRequest;
import com.ge.predixmachine.datamodel.gateway.EdgeGatewayTask;
import com.ge.predixmachine.datamodel.gateway.Status;
import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * What the bundle does, through EdgeGateway as the host stand-in joins it, against the cloud stand-in.
 */
public class EdgeGatewayTest
{
	/**
	 * Unsent device details are kept here as files; the folder is emptied before each test because
	 * one test counts the files in it.
	 */
	private File detailsFolder = new File(GatewaySync.CLOUD_GATEWAY_FILE_PATH);
	private CloudGatewayServer cloud;
	private EdgeGateway gateway;

	@Before
	public void startCloud() throws Exception
	{
		// Created first so that listFiles returns an array rather than null on a first run.
		detailsFolder.mkdirs();
		for (File file : detailsFolder.listFiles())
		{
			file.delete();
		}
		// Port 0 lets the system pick a free port, which getPort reads back for the gateway's
		// cloud URL.
		cloud = new CloudGatewayServer(0);
		gateway = Host.create("http://localhost:" + cloud.getPort(), "device-7");
	}

	@After
	public void stop()
	{
		// A test that never activates sets gateway to null, since deactivate needs activate to
		// have run.
		if (gateway != null)
		{
			gateway.deactivate();
		}
		cloud.stop();
	}

	private void activate(int syncInterval, long uploadInterval) throws Exception
	{
		gateway.activate(Map.of(EdgeGateway.SYNC_INTERVAL_KEY, syncInterval, EdgeGateway.MACHINE_INFO_INTERVAL_KEY,
				uploadInterval, EdgeGateway.DEVICE_STATUS_INTERVAL_KEY, uploadInterval));
	}

	private static void await(BooleanSupplier condition) throws InterruptedException
	{
		// Checks every 50 ms and fails the test once 15 seconds pass without the condition
		// holding.
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
	}

	/**
	 * The requests that report the sync's outcome: the last of each sync, with the sync interval
	 */
	private List<EdgeGatewayRequest> reports()
	{
		return cloud.requests.stream().filter(request -> request.getSyncInterval() > 0).collect(Collectors.toList());
	}

	private List<String> statuses()
	{
		// Flattened in arrival order, so a task's IN_PROGRESS and final statuses can be compared
		// by index.
		return cloud.requests.stream().flatMap(request -> request.getStatusList().stream())
				.map(CloudGatewayServer::describe).collect(Collectors.toList());
	}

	@Test
	public void syncHandsOutTasksAndReturnsTheirStatus() throws Exception
	{
		// Typed before activate, so both tasks wait in the queue for the first sync and get the
		// ids task-1 and task-2.
		cloud.type("COMMAND reboot");
		cloud.type("APPLICATION app-1.2.zip");
		activate(1, 0);
		// processTask never reports SUCCESS, so these statuses come through submitStatus from the
		// dispatchers of the gateway that Host.create built.
		await(() -> statuses().containsAll(
				List.of("task-1 COMMAND SUCCESS ran reboot", "task-2 APPLICATION SUCCESS deployed app-1.2.zip")));

		EdgeGatewayRequest first = cloud.requests.get(0);
		assertEquals("device-7", first.getDeviceId());
		assertFalse(first.getDeviceUUID().isEmpty());
		assertTrue(first.containsCapability(ICommandDispatcher.COMMAND_CAPABILITY_KEY));
		assertTrue(first.containsCapability(IPackageDispatcher.APPLICATION_CAPABILITY_KEY));
		assertTrue(first.containsCapability(IPackageDispatcher.CONFIGURATION_CAPABILITY_KEY));
		assertEquals(Boolean.parseBoolean(System.getenv("PREDIX_MACHINE_DOCKER_ENABLED")),
				first.containsCapability(IPackageDispatcher.CONTAINER_CAPABILITY_KEY));
		// Capabilities are announced on the first request only.
		assertEquals(0, cloud.requests.get(1).getCapabilityCount());
		List<String> statuses = statuses();
		// The trailing space is the empty message that describe appends after an IN_PROGRESS
		// state.
		assertTrue(statuses.indexOf("task-1 COMMAND IN_PROGRESS ") >= 0);
		assertTrue(statuses.indexOf("task-1 COMMAND IN_PROGRESS ") < statuses
				.indexOf("task-1 COMMAND SUCCESS ran reboot"));
		assertTrue(statuses.indexOf("task-2 APPLICATION IN_PROGRESS ") >= 0);
		assertTrue(statuses.indexOf("task-2 APPLICATION IN_PROGRESS ") < statuses
				.indexOf("task-2 APPLICATION SUCCESS deployed app-1.2.zip"));
		assertEquals(1, reports().get(0).getSyncInterval());
	}

	@Test
	public void serverPushStartsSync() throws Exception
	{
		// An hour's interval leaves only the immediate first sync. Waiting for the open stream
		// matters because type notifies only streams that are already open, so the next sync can
		// come only from that push.
		activate(3600, 0);
		await(() -> reports().size() == 1 && cloud.getStreamCount() == 1);

		cloud.type("CONFIGURATION settings.json");
		await(() -> statuses().contains("task-1 CONFIGURATION IN_PROGRESS "));
	}

	@Test
	public void failedTasksAndSubmittedStatusReachTheCloud() throws Exception
	{
		// UNKNOWN is a valid TaskType name, so the server queues it, but processTask has no branch
		// for it and fails the task.
		cloud.type("UNKNOWN format-disk");
		activate(3600, 0);
		await(() -> reports().size() == 1);
		assertTrue(statuses().contains("task-1 UNKNOWN FAILURE Unknown task type UNKNOWN"));

		gateway.submitStatus(DefaultStatus.newBuilder().setTaskId("task-9").setState(TaskState.SUCCESS)
				.setMessage("restarted").build());
		// With the next scheduled sync an hour away, each poll forces one; the status has no task
		// type set, so it shows as UNKNOWN.
		await(() -> {
			gateway.syncGateway();
			return statuses().contains("task-9 UNKNOWN SUCCESS restarted");
		});

		gateway.setCommandDispatcher(null);
		Status status = gateway.processTask(
				EdgeGatewayTask.newBuilder().setTaskId("task-10").setTaskType(TaskType.COMMAND).build());
		assertEquals("task-10 COMMAND FAILURE No dispatcher for COMMAND tasks", CloudGatewayServer.describe(status));
		// 42 matches no TaskType, so getTaskType gives UNRECOGNIZED and the default branch fails
		// the task.
		status = gateway.processTask(EdgeGatewayTask.newBuilder().setTaskId("task-11").setTaskTypeValue(42).build());
		assertEquals("task-11 UNRECOGNIZED FAILURE Unknown task type UNRECOGNIZED", CloudGatewayServer.describe(status));
	}

	@Test
	public void syncThatThrowsReportsOnlyTheFailure() throws Exception
	{
		// The anonymous EdgeGateway is never activated; it only serves as the callback, recording
		// connect outcomes and lending its throwing dispatcher.
		gateway = null; // GatewaySync runs here by itself
		List<String> outcomes = new ArrayList<String>();
		EdgeGateway callback = new EdgeGateway()
		{
			@Override
			public void connectFail()
			{
				outcomes.add("fail");
			}

			@Override
			public void connectSuccess()
			{
				outcomes.add("success");
			}
		};
		callback.setCommandDispatcher(task -> {
			throw new IllegalStateException("dispatcher stopped");
		});
		GatewaySync sync = new GatewaySync(0, 0);
		sync.setGatewayCallback(callback);
		sync.setClientIdentity(new ClientIdentity("http://localhost:" + cloud.getPort(), "device-7"));
		sync.setPredixCloudHttpClientFactory(new CloudHttpClientFactory());
		cloud.type("COMMAND reboot");
		// run() performs one sync on the test thread, so outcomes is complete once it returns.
		sync.run();
		sync.shutdown();
		assertEquals(List.of("fail"), outcomes);
	}

	@Test
	public void unreadableTasksEndTheSync() throws Exception
	{
		List<EdgeGatewayRequest> received = new CopyOnWriteArrayList<EdgeGatewayRequest>();
		HttpServer garbled = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		garbled.createContext("/svc/gateway/v1/sync", exchange -> {
			received.add(EdgeGatewayRequest.parseFrom(exchange.getRequestBody().readAllBytes()));
			byte[] body = "not a task list".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		garbled.start();
		try
		{
			// Replaces the gateway from startCloud, which is never activated, so stop deactivates
			// only this one.
			gateway = Host.create("http://localhost:" + garbled.getAddress().getPort(), "device-7");
			activate(3600, 0);
			await(() -> received.size() >= 2);
			// The second request carries the sync interval, so the sync still ends with its report
			// after the unreadable answer.
			assertEquals(3600, received.get(1).getSyncInterval());
		}
		finally
		{
			garbled.stop(0);
		}
	}

	@Test
	public void eventStreamWaitsWhenItsClientIsShutDown() throws Exception
	{
		AtomicInteger attempts = new AtomicInteger();
		CloseableHttpClient shutDown = HttpClients.custom()
				.addInterceptorFirst((HttpRequestInterceptor) (request, context) -> attempts.incrementAndGet()).build();
		// Closed before use; the interceptor counts each request the event stream attempts with
		// this client.
		shutDown.close();
		gateway.setHttpClient(shutDown);
		activate(3600, 0);
		await(() -> attempts.get() > 0);
		// After a second to settle, the count must stay the same for another second, i.e. the
		// stream makes no further attempts.
		Thread.sleep(1000);
		int seen = attempts.get();
		Thread.sleep(1000);
		assertEquals(seen, attempts.get());
	}

	@Test
	public void deviceDetailsStayOnDiskUntilTheCloudTakesThem() throws Exception
	{
		// The server answers the first report with 500, so that sync fails.
		cloud.type("FAIL");
		gateway.submitStatus(DefaultStatus.newBuilder().setTaskId("task-9").setState(TaskState.FAILURE).build());
		// Upload intervals of 3600000 ms, one hour, mean machine info and device status are
		// gathered at the first sync but not again during the test.
		activate(3600, 3600000);
		await(() -> reports().size() == 1);
		EdgeGatewayRequest failed = reports().get(0);
		assertTrue(failed.hasDeviceInfo() && failed.hasMachineInfo() && failed.hasDeviceStatus());
		assertEquals(1, failed.getStatusCount());
		File[] files = detailsFolder.listFiles();
		// The failed sync left its details in one file.
		assertEquals(1, files.length);

		await(() -> {
			gateway.syncGateway();
			return reports().size() >= 2;
		});
		EdgeGatewayRequest sent = reports().get(1);
		// the upload intervals have not elapsed: only the file still holds machine info and device status
		assertEquals(failed.getMachineInfo(), sent.getMachineInfo());
		assertEquals(failed.getDeviceStatus(), sent.getDeviceStatus());
		assertEquals(failed.getStatusList(), sent.getStatusList());
		// The file is removed once a report is accepted.
		await(() -> !files[0].exists());
	}
}
