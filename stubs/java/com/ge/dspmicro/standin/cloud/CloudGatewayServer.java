// Stand-in for the cloud gateway service: a plain HTTP server on localhost that hands out the tasks typed on its
// standard input and prints what the device sends.
package com.ge.dspmicro.standin.cloud;

import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.defaultcomm.DefaultStatus;
import com.ge.predixmachine.datamodel.gateway.EdgeGatewayRequest;
import com.ge.predixmachine.datamodel.gateway.EdgeGatewayResponse;
import com.ge.predixmachine.datamodel.gateway.EdgeGatewayTask;
import com.ge.predixmachine.datamodel.gateway.Status;
import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.ge.predixmachine.datamodel.packagecomm.PackageStatus;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.TextFormat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves POST /svc/gateway/v1/sync and the event stream GET /svc/gateway/v1/sseconnect/&lt;device id&gt;.
 */
public class CloudGatewayServer
{
	/**
	 * Every sync request received, oldest first
	 */
	public final List<EdgeGatewayRequest> requests = new CopyOnWriteArrayList<EdgeGatewayRequest>();

	private final HttpServer server;
	private final Queue<EdgeGatewayTask> tasks = new ConcurrentLinkedQueue<EdgeGatewayTask>();
	private final List<OutputStream> streams = new CopyOnWriteArrayList<OutputStream>();
	private final AtomicInteger lastTaskId = new AtomicInteger();
	private volatile boolean failNextReport;

	public CloudGatewayServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/svc/gateway/v1/sync", this::sync);
		server.createContext("/svc/gateway/v1/sseconnect/", this::connect);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public int getStreamCount()
	{
		return streams.size();
	}

	public void stop()
	{
		server.stop(0);
	}

	/**
	 * Takes one typed line: a TaskType name and what the task asks for queues a task with a fresh id and tells the
	 * open event streams; FAIL answers the next status report (the request with the sync interval) with an error.
	 */
	public void type(String line)
	{
		String[] words = line.trim().split("\\s+", 2);
		if (words[0].equalsIgnoreCase("FAIL"))
		{
			failNextReport = true;
			return;
		}
		EdgeGatewayTask task;
		try
		{
			task = EdgeGatewayTask.newBuilder().setTaskId("task-" + lastTaskId.incrementAndGet())
					.setTaskType(TaskType.valueOf(words[0].toUpperCase()))
					.setRequest(words.length > 1 ? words[1] : "").build();
		}
		catch (IllegalArgumentException e)
		{
			System.out.println("Type a task as <TaskType> <request>, TaskType one of " + List.of(TaskType.values())
					+ ", or FAIL");
			return;
		}
		tasks.add(task);
		System.out.println("Queued " + task.getTaskId() + " " + task.getTaskType() + " " + task.getRequest());
		for (OutputStream stream : streams)
		{
			try
			{
				stream.write("SYNC_NEXT_TASK".getBytes(StandardCharsets.UTF_8));
				stream.flush();
			}
			catch (IOException e)
			{
				streams.remove(stream);
			}
		}
	}

	private void sync(HttpExchange exchange) throws IOException
	{
		EdgeGatewayRequest request = EdgeGatewayRequest.parseFrom(exchange.getRequestBody().readAllBytes());
		requests.add(request);
		print(request);

		if (request.getSyncInterval() > 0 && failNextReport)
		{
			failNextReport = false;
			System.out.println("  answered 500 as asked by FAIL");
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
			return;
		}
		EdgeGatewayResponse.Builder response = EdgeGatewayResponse.newBuilder();
		EdgeGatewayTask task;
		while (response.getTaskCount() < request.getNumberOfTasks() && (task = tasks.poll()) != null)
		{
			response.addTask(task);
		}
		if (response.getTaskCount() == 0)
		{
			exchange.sendResponseHeaders(204, -1);
		}
		else
		{
			byte[] body = response.build().toByteArray();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	private void print(EdgeGatewayRequest request)
	{
		StringBuilder out = new StringBuilder("Sync from " + request.getDeviceId() + " (" + request.getDeviceUUID()
				+ "), tasks wanted: " + request.getNumberOfTasks());
		if (request.getCapabilityCount() > 0)
		{
			out.append("\n  capabilities: ").append(request.getCapabilityMap());
		}
		for (Status status : request.getStatusList())
		{
			out.append("\n  status: ").append(describe(status));
		}
		if (request.getSyncInterval() > 0)
		{
			out.append("\n  sync interval: ").append(request.getSyncInterval()).append(" s");
		}
		List<String> details = new ArrayList<String>();
		for (MessageOrBuilder detail : List.of(request.getDeviceInfo(), request.getDeviceStatus(),
				request.getSoftwareInfoList(), request.getMachineInfo(), request.getDeviceProperties(),
				request.getEdgeAlertList()))
		{
			if (!detail.toString().isEmpty())
			{
				details.add(detail.getDescriptorForType().getName() + " { "
						+ TextFormat.printer().shortDebugString(detail) + " }");
			}
		}
		if (!details.isEmpty())
		{
			out.append("\n  device details: ").append(String.join("\n                  ", details));
		}
		System.out.println(out);
	}

	/**
	 * @return the task id, task type, state and message or output of a status
	 */
	public static String describe(Status status)
	{
		if (status.hasCommandStatus())
		{
			CommandStatus command = status.getCommandStatus();
			return command.getTaskId() + " " + status.getTaskType() + " " + command.getState() + " "
					+ command.getOutput();
		}
		if (status.hasPackageStatus())
		{
			PackageStatus pkg = status.getPackageStatus();
			return pkg.getTaskId() + " " + status.getTaskType() + " " + pkg.getState() + " " + pkg.getMessage();
		}
		DefaultStatus other = status.getDefaultStatus();
		return other.getTaskId() + " " + status.getTaskType() + " " + other.getState() + " " + other.getMessage();
	}

	private void connect(HttpExchange exchange) throws IOException
	{
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !authorization.startsWith("Bearer "))
		{
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
			return;
		}
		System.out.println("Event stream open for " + exchange.getRequestURI().getPath().replaceFirst(".*/", ""));
		exchange.sendResponseHeaders(200, 0);
		streams.add(exchange.getResponseBody());
	}

	/**
	 * Serves on localhost at -Dcloud.port and queues the tasks typed on standard input.
	 */
	public static void main(String[] args) throws IOException
	{
		CloudGatewayServer cloud = new CloudGatewayServer(Integer.getInteger("cloud.port", 8080));
		System.out.println("Cloud gateway stand-in on port " + cloud.getPort()
				+ "; type a task as <TaskType> <request>, or FAIL");
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = input.readLine()) != null)
		{
			if (!line.isBlank())
			{
				cloud.type(line);
			}
		}
		cloud.stop();
	}
}
