/*
 * Links the device to its cloud: activate reads three intervals, hands the injected services to a
 * GatewaySync and an SSEConnection, and runs syncGateway at once and then on a fixed delay, while
 * a NOTIFY event starts an extra sync. As the gateway callback, processTask passes each task to a
 * dispatcher and answers at once with IN_PROGRESS or FAILURE. Statuses submitted later wait in a
 * queue that is shared across threads and guarded by this object's monitor: they are appended,
 * taken as a whole and put back at the front. The setters must run before activate, and deactivate
 * only after it.
 */
package com.ge.dspmicro.cloud.gateway.impl;

import com.ge.dspmicro.cloud.gateway.api.EdgeGatewayEvents;
import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.cloud.gateway.api.internal.IGatewayCallback;
import com.ge.dspmicro.cloud.gateway.impl.sse.SSEConnection;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.devicedetail.IDeviceDetail;
import com.ge.dspmicro.device.api.frameworkcomm.ICommandDispatcher;
import com.ge.dspmicro.device.api.frameworkpkg.IPackageDispatcher;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.httpclient.api.ITokenRequester;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.defaultcomm.DefaultStatus;
import com.ge.predixmachine.datamodel.defaultcomm.TaskState;
import com.ge.predixmachine.datamodel.gateway.EdgeGatewayTask;
import com.ge.predixmachine.datamodel.gateway.Status;
import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.ge.predixmachine.datamodel.packagecomm.PackageStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.impl.client.CloseableHttpClient;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The cloud gateway component: syncs with the cloud every interval and when the cloud pushes a NOTIFY event, hands
 * the tasks to the dispatchers and queues their status for the next sync.
 *
 */
public class EdgeGateway implements ICloudGateway, IGatewayCallback, EventHandler {

	private static Logger _logger = LoggerFactory.getLogger(EdgeGateway.class);
	private static CloudGatewayResources _resources = CloudGatewayResources.getInstance();

	/**
	 * Configuration key for the interval (seconds) between each synchronization
	 */
	public static final String SYNC_INTERVAL_KEY = "com.ge.dspmicro.cloud.gateway.sync.interval";

	/**
	 * Configuration key for the interval (milliseconds) between machine info uploads; zero uploads none
	 */
	public static final String MACHINE_INFO_INTERVAL_KEY = "com.ge.dspmicro.cloud.gateway.machineinfo.upload.interval";

	/**
	 * Configuration key for the interval (milliseconds) between device status uploads; zero uploads none
	 */
	public static final String DEVICE_STATUS_INTERVAL_KEY =
			"com.ge.dspmicro.cloud.gateway.devicestatus.upload.interval";

	/**
	 * activate hands the next six services to GatewaySync and SSEConnection once, so set them
	 * before activate; a later setter call does not reach those objects.
	 */
	private IClientIdentity clientIdentity;
	private IPredixCloudHttpClientFactory predixHttpClientFactory;
	private ITokenRequester tokenRequester;
	private EventAdmin eventAdmin;
	private CloseableHttpClient httpClient;
	private IDeviceDetail deviceDetails;
	/**
	 * The dispatchers are read on every processTask call instead, so they may be replaced or
	 * cleared at any time; a null dispatcher fails the matching tasks.
	 */
	private ICommandDispatcher commandDispatcher;
	private IPackageDispatcher packageDispatcher;

	private GatewaySync gatewaySync;
	private SSEConnection sseConnection;
	private ScheduledExecutorService syncScheduler;
	private int syncInterval;

	// status of the tasks that are completed or failed, sent with the next sync
	private List<Status> completedTasks = new ArrayList<Status>();

	/**
	 * Starts the sync and the event stream, then syncs now and every sync interval.
	 * 
	 * @param config
	 *            the intervals, each under its key; a missing one takes its default.
	 */
	public void activate(Map<String, ?> config) throws ConfigurationException
	{
		// A missing key gives 60 seconds; the parsed long is narrowed to int.
		syncInterval = (int) getInterval(config, SYNC_INTERVAL_KEY, 60);

		gatewaySync = new GatewaySync(getInterval(config, MACHINE_INFO_INTERVAL_KEY, 0),
				getInterval(config, DEVICE_STATUS_INTERVAL_KEY, 0));
		gatewaySync.setGatewayCallback(this);
		gatewaySync.setClientIdentity(clientIdentity);
		gatewaySync.setPredixCloudHttpClientFactory(predixHttpClientFactory);
		gatewaySync.setDeviceDetails(deviceDetails);

		sseConnection = new SSEConnection();
		sseConnection.setClientIdentity(clientIdentity);
		sseConnection.setTokenRequester(tokenRequester);
		sseConnection.setEventAdmin(eventAdmin);
		sseConnection.setHttpClient(httpClient);
		sseConnection.start();

		syncScheduler = Executors.newSingleThreadScheduledExecutor();
		// A single thread with a fixed delay: scheduled syncs never overlap, the first runs at
		// once, and each next one starts syncInterval seconds after the previous one ends; an
		// exception escaping syncGateway would cancel all later runs.
		syncScheduler.scheduleWithFixedDelay(this::syncGateway, 0, syncInterval, TimeUnit.SECONDS);
	}

	/**
	 * Stops the schedule, the sync and the event stream.
	 */
	public void deactivate()
	{
		// The schedule stops first, interrupting a running sync, so no scheduled sync starts while
		// GatewaySync and the stream shut down.
		syncScheduler.shutdownNow();
		gatewaySync.shutdown();
		sseConnection.shutdown();
	}

	private static long getInterval(Map<String, ?> config, String key, long defaultValue)
	{
		// Any value type works through toString, e.g. Integer 1 or Long 3600000; null gives the
		// default, and non-numeric text throws NumberFormatException out of activate.
		Object value = config.get(key);
		return value == null ? defaultValue : Long.parseLong(value.toString());
	}

	@Override
	public void handleEvent(Event event)
	{
		// Other topics are ignored; a NOTIFY syncs on the event-delivery thread, not on the
		// scheduler's thread.
		if (EdgeGatewayEvents.NOTIFY_EVENT.equals(event.getTopic()))
		{
			syncGateway();
		}
	}

	@Override
	public void syncGateway()
	{
		gatewaySync.syncGateway();
	}

	@Override
	public boolean isRunning()
	{
		return gatewaySync.isRunning();
	}

	@Override
	public Status processTask(EdgeGatewayTask task)
	{
		// Only hands the task on: IN_PROGRESS means a dispatcher took it, and FAILURE carries the
		// error; this method never reports SUCCESS, so any later outcome comes in through
		// submitStatus.
		TaskType taskType = task.getTaskType();
		String error = null;
		switch (taskType)
		{
		case COMMAND:
			if (commandDispatcher == null)
			{
				error = _resources.getString("EdgeGateway.dispatcher.missing", taskType);
			}
			else
			{
				commandDispatcher.dispatchCommand(task);
			}
			break;
		case APPLICATION:
		case CONFIGURATION:
		case CONTAINER:
			if (packageDispatcher == null)
			{
				error = _resources.getString("EdgeGateway.dispatcher.missing", taskType);
			}
			else
			{
				packageDispatcher.dispatchPackage(task);
			}
			break;
		// Also reached by UNRECOGNIZED, the value protobuf gives for a type number the enum lacks.
		default:
			error = _resources.getString("EdgeGateway.task-type.unknown", taskType);
		}

		DefaultStatus.Builder status = DefaultStatus.newBuilder().setTaskId(task.getTaskId());
		if (error == null)
		{
			status.setState(TaskState.IN_PROGRESS);
		}
		else
		{
			_logger.error(error);
			status.setState(TaskState.FAILURE).setMessage(error);
		}
		// The raw type number is copied, so an unrecognized one goes back unchanged rather than as
		// UNRECOGNIZED.
		return Status.newBuilder().setTaskTypeValue(task.getTaskTypeValue()).setDefaultStatus(status).build();
	}

	@Override
	public void submitStatus(DefaultStatus status)
	{
		// No task type is set, so the status carries the enum's default type.
		queueStatus(Status.newBuilder().setDefaultStatus(status).build());
	}

	@Override
	public void submitStatus(CommandStatus status)
	{
		queueStatus(Status.newBuilder().setTaskType(TaskType.COMMAND).setCommandStatus(status).build());
	}

	@Override
	public void submitStatus(PackageStatus status, TaskType taskType)
	{
		// The caller names the type because APPLICATION, CONFIGURATION and CONTAINER statuses all
		// use PackageStatus.
		queueStatus(Status.newBuilder().setTaskType(taskType).setPackageStatus(status).build());
	}

	private synchronized void queueStatus(Status status)
	{
		completedTasks.add(status);
	}

	@Override
	public synchronized void returnStatus(List<Status> status)
	{
		// Returned statuses go back at the front in their own order, ahead of newer ones: a queue
		// of [C] plus returned [A, B] gives [A, B, C].
		completedTasks.addAll(0, status);
	}

	@Override
	public synchronized List<Status> getAllCompletedTaskStatus()
	{
		// The caller gets the list itself and a new one takes its place, so later queueStatus
		// calls cannot change the result; an empty queue yields an empty list, never null.
		List<Status> status = completedTasks;
		completedTasks = new ArrayList<Status>();
		return status;
	}

	@Override
	public int getSyncInterval()
	{
		return syncInterval;
	}

	@Override
	public void connectFail()
	{
		_logger.warn(_resources.getString("EdgeGateway.connect.fail"));
	}

	@Override
	public void connectSuccess()
	{
		if (_logger.isDebugEnabled())
		{
			_logger.debug(_resources.getString("EdgeGateway.connect.success"));
		}
	}

	public void setClientIdentity(IClientIdentity clientIdentity)
	{
		this.clientIdentity = clientIdentity;
	}

	public void setPredixCloudHttpClientFactory(IPredixCloudHttpClientFactory predixHttpClientFactory)
	{
		this.predixHttpClientFactory = predixHttpClientFactory;
	}

	public void setTokenRequester(ITokenRequester tokenRequester)
	{
		this.tokenRequester = tokenRequester;
	}

	public void setEventAdmin(EventAdmin eventAdmin)
	{
		this.eventAdmin = eventAdmin;
	}

	public void setHttpClient(CloseableHttpClient httpClient)
	{
		this.httpClient = httpClient;
	}

	public void setDeviceDetails(IDeviceDetail deviceDetails)
	{
		this.deviceDetails = deviceDetails;
	}

	public void setCommandDispatcher(ICommandDispatcher commandDispatcher)
	{
		this.commandDispatcher = commandDispatcher;
	}

	public void setPackageDispatcher(IPackageDispatcher packageDispatcher)
	{
		this.packageDispatcher = packageDispatcher;
	}
}
