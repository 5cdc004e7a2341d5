package com.ge.dspmicro.cloud.gateway.impl;

import com.ge.dspmicro.cloud.gateway.api.internal.IGatewayCallback;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.devicedetail.IDeviceDetail;
import com.ge.dspmicro.device.api.frameworkcomm.ICommandDispatcher;
import com.ge.dspmicro.device.api.frameworkpkg.IPackageDispatcher;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.predixmachine.datamodel.gateway.DeviceInfo;
import com.ge.predixmachine.datamodel.gateway.DeviceProperties;
import com.ge.predixmachine.datamodel.gateway.DeviceStatus;
import com.ge.predixmachine.datamodel.gateway.EdgeAlertList;
import com.ge.predixmachine.datamodel.gateway.EdgeGatewayRequest;
import com.ge.predixmachine.datamodel.gateway.EdgeGatewayResponse;
import com.ge.predixmachine.datamodel.gateway.EdgeGatewayTask;
import com.ge.predixmachine.datamodel.gateway.MachineInfo;
import com.ge.predixmachine.datamodel.gateway.SoftwareInfoList;
import com.ge.predixmachine.datamodel.gateway.Status;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.osgi.service.cm.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Synchronizes the device with the cloud gateway: fetches tasks, returns task status and uploads device details.
 *
 */
public class GatewaySync implements Runnable {

	private static Logger _logger = LoggerFactory.getLogger(GatewaySync.class);
	private static CloudGatewayResources _resources = CloudGatewayResources.getInstance();

	/**
	 * Root of the predix file data system
	 */
	public static final String DATA_ROOT_FOLDER = System.getProperty("predix.data.dir") == null
			? System.getProperty("user.dir")
			: System.getProperty("predix.data.dir");

	/**
	 * Path for all of the Cloud Gateway files
	 */
	public static final String CLOUD_GATEWAY_FILE_PATH = DATA_ROOT_FOLDER + File.separator + "appdata" + File.separator
			+ "cloudgateway";

	private static final String DEVICE_DETAILS_FILE_NAME = "device_details_";
	private static final String PREDIX_MACHINE_DOCKER_ENABLED_VAR = "PREDIX_MACHINE_DOCKER_ENABLED";

	// This is used to call the Cloud Gateway and get tasks
	private ExecutorService syncService = Executors.newSingleThreadExecutor();

	/**
	 * Must be set before the first run. It is called without a null check on every path, including
	 * failure cleanup.
	 */
	private IGatewayCallback gatewayCallback;
	
	private IDeviceDetail deviceDetails;

	private boolean currentlySyncing;
	private boolean isShutdown;
	private boolean serverHasTasks;

	private URI cloudUri;
	private String deviceId;
	private String deviceUUID;
	private HttpResponseWrapper response;
	private List<Status> completedTasks;
	private File deviceDetailsFile;
	/**
	 * One builder is reused for every request. It is cleared at the start of each run, and
	 * statuses are cleared after each post.
	 */
	private EdgeGatewayRequest.Builder contentBuilder = EdgeGatewayRequest.newBuilder();

	private long lastMachineInfoSyncTime;
	private long lastDeviceStatusSyncTime;

	private long machineInfoInterval;
	private long deviceStatusInterval;

	/**
	 * Clientidentity gives us the access to deviceId, deviceUUID and cloudgateway targetUrl
	 */
	private IClientIdentity clientIdentity;

	private IPredixCloudHttpClientFactory predixHttpClientFactory;
	private IHttpClient httpClient;

	// first call goes to the server with capability list we only want to
	// have gone on first sync call
	private boolean isCapabilitySent = false;

	// number of concurrent tasks
	private int numOfTasks = 1;
	
	private boolean isDockerEnabled;

	/**
	 * Creates the sync with the upload intervals for machine info and device status.
	 */
	public GatewaySync(long machineInfoInterval, long deviceStatusInterval) {

		// The intervals must be stored before the timestamps below are computed, because those
		// subtract them. For example, an interval of 60000 puts the last sync 61000 ms back, so
		// the first elapsed check passes.
		updateUploadIntervals(machineInfoInterval, deviceStatusInterval);
		// Sets the sync time to be in the past to ensure that first sync happens if required
		lastMachineInfoSyncTime = System.currentTimeMillis() - this.machineInfoInterval - 1000;
		lastDeviceStatusSyncTime = System.currentTimeMillis() - this.deviceStatusInterval - 1000;
		
		// getenv returns null when the variable is unset, and parseBoolean then gives false. Only
		// "true" in any case enables the container capability.
		isDockerEnabled = Boolean.parseBoolean(System.getenv(PREDIX_MACHINE_DOCKER_ENABLED_VAR));
	}

	/**
	 * Initiate a synchronization process (must be an enrolled gateway).
	 */
	public void syncGateway()
	{
		if (!this.isSyncing() && this.isEnrolled())
		{
			// The flag is set before the task is queued, so a second call made before the thread
			// starts does not queue another run.
			currentlySyncing = true;
			// Initiate the sync with the cloud
			syncService.execute(this);
		}
	}

	/**
	 * Shutdown the sync thread.
	 */
	public void shutdown()
	{
		isShutdown = true;
		syncService.shutdownNow();
		
		if (httpClient != null)
		{
			if (predixHttpClientFactory != null)
			{
				predixHttpClientFactory.deleteHttpClient(httpClient);
			}
			httpClient = null;
		}
	}

	/**
	 * @return true if shutdown was called
	 */
	public boolean isShutdown()
	{
		return this.isShutdown;
	}

	/**
	 * @return true if currently syncing
	 */
	public boolean isSyncing()
	{
		return this.currentlySyncing;
	}

	/**
	 * @return true if ready to sync with the cloud
	 */
	public boolean isRunning()
	{
		// Nothing syncs until a client factory has produced an httpClient and the identity is
		// enrolled.
		return !this.isShutdown() && httpClient != null && this.isEnrolled();
	}

	/**
	 * Ensure this is an enrolled gateway.
	 * 
	 * @return enrolment state
	 */
	private boolean isEnrolled()
	{
		return clientIdentity != null && clientIdentity.isEnrolled();
	}

	/**
	 * Parses the tasks from the cloud, processes each one and adds its status to the next request.
	 * 
	 * @param tasksAsBytes
	 *            serialized task list received from the cloud.
	 */
	private void processTasks(byte[] tasksAsBytes) throws InvalidProtocolBufferException {
		EdgeGatewayResponse deviceTaskList = EdgeGatewayResponse.parseFrom(tasksAsBytes);
		if (deviceTaskList != null)
		{
			for (EdgeGatewayTask edgeGatewayTask : deviceTaskList.getTaskList())
			{
				/* execute each of the tasks and create a status */
				Status status = gatewayCallback.processTask(edgeGatewayTask);
				// Statuses are only added to the builder here. They go out with the next request
				// in the run loop, which is why clearStatus must come before processTasks there.
				contentBuilder.addStatus(status);
			}
		}
	}

	private HttpResponseWrapper syncWithCloud(HttpEntity requestEntity)
	{
		// Null means the post was interrupted. Every caller treats null as a failed connection.
		HttpResponseWrapper response = null;
		try
		{
			if (_logger.isDebugEnabled())
			{
				_logger.debug(_resources.getString("GatewaySync.sending-request", contentBuilder.toString()));
			}

			response = httpClient.post(cloudUri, requestEntity);
		}
		catch (InterruptedException e)
		{
			_logger.error(_resources.getString("GatewaySync.sending-request.fail", cloudUri, e.getMessage()));
		}

		return response;
	}

	/**
	 * Return all of the completed tasks that are pending.
	 * 
	 * @param statusList
	 *            List of status' to return
	 */
	private void returnStatus(List<Status> statusList)
	{
		if (statusList != null)
		{
			gatewayCallback.returnStatus(statusList);
		}
	}

	/**
	 * Set the callback used for task processing and status information.
	 * 
	 * @param gatewayCallback
	 */
	public void setGatewayCallback(IGatewayCallback gatewayCallback)
	{
		this.gatewayCallback = gatewayCallback;
	}

	public void setPredixCloudHttpClientFactory(IPredixCloudHttpClientFactory predixHttpClientFactory)
			throws ConfigurationException
	{		
		// The old client is released through the factory that created it before the switch. A null
		// factory leaves httpClient null, so isRunning stays false.
		if (httpClient != null)
		{			
			if (this.predixHttpClientFactory != null)
			{
				this.predixHttpClientFactory.deleteHttpClient(httpClient);
			}
			httpClient = null;
		}
		
		this.predixHttpClientFactory = predixHttpClientFactory;

		if (this.predixHttpClientFactory != null)
		{
			httpClient = this.predixHttpClientFactory.createPredixCloudHttpClient();
		}
	}

	public void setClientIdentity(IClientIdentity clientIdentity)
	{
		this.clientIdentity = clientIdentity;

		// A null or unenrolled identity leaves any earlier cloudUri and deviceId in place.
		if (this.clientIdentity != null && this.clientIdentity.isEnrolled())
		{
			// The cloudUri and deviceId are assigned here if possible. Otherwise they will be assigned at the start
			// of the run method.
			this.deviceId = this.clientIdentity.getDeviceId();
			this.cloudUri = this.clientIdentity.getCloudURI("/svc/gateway/v1/sync");
		}
	}

	/**
	 * Make the calls to the gateway service to see if there are any tasks that need to be executed and send the results
	 * back to the server.
	 */
	@Override
	public void run()
	{
		try
		{
			if (!this.isRunning())
			{
				/*
				 * Not ready to sync; try again later.
				 */
				if (_logger.isDebugEnabled())
				{
					_logger.debug(_resources.getString("GatewaySync.fail-sync"));
				}
				// Clearing the flag lets a later syncGateway call start a new run.
				currentlySyncing = false;
				return;
			}

			// Note: these may not be assigned if they could not be assigned when set
			if (cloudUri == null)
			{
				cloudUri = clientIdentity.getCloudURI("/svc/gateway/v1/sync");
			}
			if (deviceId == null)
			{
				deviceId = clientIdentity.getDeviceId();
			}
			if (deviceUUID == null)
			{
				deviceUUID = clientIdentity.getDeviceUUID();
			}

			if (_logger.isDebugEnabled())
			{
				_logger.debug(_resources.getString("GatewaySync.syncing"));
			}
			// Forces at least one request per run.
			serverHasTasks = true;
			response = null;
			completedTasks = null;

			// Add device ID
			contentBuilder = contentBuilder.clear().setDeviceId(deviceId).setDeviceUUID(deviceUUID)
					.setNumberOfTasks(numOfTasks);

			// Capabilities are sent on every run until a 200 or 204 sets isCapabilitySent. A
			// failed first run therefore resends them. Within a run they are cleared on 200/204,
			// so later requests omit them.
			if (!isCapabilitySent)
			{
				contentBuilder.putCapability(ICommandDispatcher.COMMAND_CAPABILITY_KEY, "2.0.0");
				contentBuilder.putCapability(IPackageDispatcher.APPLICATION_CAPABILITY_KEY, "1.0.0");
				contentBuilder.putCapability(IPackageDispatcher.CONFIGURATION_CAPABILITY_KEY, "1.0.0");
				if(isDockerEnabled) {
					contentBuilder.putCapability(IPackageDispatcher.CONTAINER_CAPABILITY_KEY, "1.0.0");
				}
			}

			if (!isCapabilitySent)
			{
				_logger.info(_resources.getString("GatewaySync.connecting.to.cloud"));
			}

			// Loops while the server keeps returning tasks. The loop ends on 204, on an empty 200
			// body or on an unparseable body. Each pass carries the results of the previous pass.
			while (serverHasTasks)
			{
				// Null on the first pass.
				if (completedTasks != null && !completedTasks.isEmpty())
				{
					// Add all tasks results
					contentBuilder.addAllStatus(completedTasks);
				}

				EdgeGatewayRequest content = contentBuilder.build();
				ByteArrayEntity requestEntity = new ByteArrayEntity(content.toByteArray());

				/* make the call to the gateway service to get tasks, or provide the result */
				response = syncWithCloud(requestEntity);

				// Clears statuses that were just posted so they are not resent. Statuses from
				// processTasks below are then the only ones left in the builder for the next
				// request.
				contentBuilder.clearStatus();

				if (response == null)
				{
					if (_logger.isDebugEnabled())
					{
						_logger.debug(_resources.getString("GatewaySync.sync-response.empty"));
					}
					// notify that this failed
					returnStatusAndCleanup();
					return;
				}

				int statusCode = response.getStatusCode();

				if (_logger.isDebugEnabled())
				{
					_logger.debug(_resources.getString("GatewaySync.sync-response.message", statusCode,
							response.getReasonPhrase()));
				}

				// Only 200 and 204 continue. Any other code, including other 2xx codes, fails the
				// run here, unlike the final request, which accepts any 2xx.
				switch (statusCode)
				{
				case 200:
					try
					{
						contentBuilder.clearCapability();
						byte[] data = response.getContentAsBytes();
						if (data == null || data.length == 0)
						{
							if (_logger.isDebugEnabled())
							{
								_logger.debug(_resources.getString("GatewaySync.edge-gateway-response.no-tasks"));
							}
							serverHasTasks = false;
						}
						else
						{
							processTasks(data);
						}
					}
					catch (InvalidProtocolBufferException e1)
					{
						_logger.error(_resources.getString("GatewaySync.parse-content.error"));
						// A bad body ends the loop, but the run still counts as connected and goes
						// on to the final request.
						serverHasTasks = false;
					}
					break;
				case 204:
					serverHasTasks = false;
					contentBuilder.clearCapability();
					break;
				default:
					if (_logger.isDebugEnabled())
					{
						_logger.debug(_resources.getString("GatewaySync.cloud-connect.fail", statusCode,
								response.getReasonPhrase()));
					}
					// notify that this failed
					returnStatusAndCleanup();
					return;
				}

				if (!isCapabilitySent)
				{
					_logger.info(_resources.getString("GatewaySync.connected.to.cloud"));
				}
				isCapabilitySent = true;
				// These results are sent with the next loop request, or with the final request if
				// the loop ends.
				completedTasks = gatewayCallback.getAllCompletedTaskStatus();
			}

			// Cleared before the final upload. A syncGateway call made now queues a run on the
			// single-thread executor, and that run starts after this one returns.
			currentlySyncing = false;
			if (completedTasks != null && !completedTasks.isEmpty())
			{
				// Add all tasks results
				contentBuilder.addAllStatus(completedTasks);
			}
			// The final request carries no capabilities and no task count. It does carry the sync
			// interval, pending results and device details.
			contentBuilder.clearCapability();
			contentBuilder.clearNumberOfTasks();
			contentBuilder.setSyncInterval(getSyncInterval());

			// Populate device details if available
			populateDeviceDetails();

			EdgeGatewayRequest content = contentBuilder.build();
			ByteArrayEntity requestEntity = new ByteArrayEntity(content.toByteArray());

			// Send all of the outstanding task results
			response = syncWithCloud(requestEntity);
			if (response == null)
			{
				if (_logger.isDebugEnabled())
				{
					_logger.debug(_resources.getString("GatewaySync.sync-response.empty"));
				}
				// notify that this failed
				returnStatusAndCleanup();
				return;
			}

			int statusCode = response.getStatusCode();

			// Any 2xx is accepted here.
			if (statusCode < 200 || statusCode >= 300)
			{
				if (_logger.isDebugEnabled())
				{
					_logger.debug(_resources.getString("GatewaySync.cloud-connect.fail", statusCode,
							response.getReasonPhrase()));
				}
				// notify that this failed
				returnStatusAndCleanup();
				return;

			}
			else
			{
				// The data file was sent successfully so can delete it
				deleteDeviceDetailsFile();
				deviceDetailsFile = null;
			}

			if (_logger.isDebugEnabled())
			{
				_logger.debug(_resources.getString("GatewaySync.sync-response.message", statusCode,
						response.getReasonPhrase()));
			}
		}
		catch (Throwable ee)
		{
			// Throwable is caught so that errors from callbacks or serialization still reach
			// connectFail.
			_logger.error(_resources.getString("GatewayThread.error"), ee);

			// notify that this failed
			returnStatusAndCleanup();
			return;
		}

		// Reached only when every request succeeded. Each failure path returns after connectFail.
		gatewayCallback.connectSuccess();
	}

	private void deleteDeviceDetailsFile()
	{
		if (deviceDetailsFile != null && deviceDetailsFile.exists())
		{
			deviceDetailsFile.delete();
		}
	}

	private void populateDeviceDetails()
	{
		// A saved file takes precedence. Its contents are sent as they are, and fresh details are
		// not collected.
		EdgeGatewayRequest deviceDetailsFromFile = searchForDeviceDetailFiles();

		// Set device Details from file if present
		DeviceInfo deviceInfo = deviceDetailsFromFile.getDeviceInfo();
		DeviceStatus deviceStatus = deviceDetailsFromFile.getDeviceStatus();
		SoftwareInfoList softwareInfoList = deviceDetailsFromFile.getSoftwareInfoList();
		MachineInfo machineInfo = deviceDetailsFromFile.getMachineInfo();
		DeviceProperties deviceProps = deviceDetailsFromFile.getDeviceProperties();
		EdgeAlertList edgeAlertList = deviceDetailsFromFile.getEdgeAlertList();

		// Add and update device details only if previously saved data not found
		if (deviceInfo.toString().isEmpty() && deviceStatus.toString().isEmpty()
				&& softwareInfoList.toString().isEmpty() && machineInfo.toString().isEmpty()
				&& deviceProps.toString().isEmpty() && edgeAlertList.toString().isEmpty())
		{

			if (deviceDetails == null)
			{
				// Without deviceDetails nothing is added and nothing is saved.
				return;
			}

			// Get Device Info
			deviceInfo = deviceDetails.getDeviceInfo();
			if (deviceInfo != null)
			{
				contentBuilder.setDeviceInfo(deviceInfo);
			}

			// Get Device Status only if devicestatus upload interval is greater than zero(default)
			// and is elapsed
			if (deviceStatusInterval > 0
					&& (System.currentTimeMillis() - lastDeviceStatusSyncTime) > deviceStatusInterval)
			{
				deviceStatus = deviceDetails.getDeviceStatus();
				if (deviceStatus != null)
				{
					contentBuilder.setDeviceStatus(deviceStatus);
				}
				// Update the sync time
				lastDeviceStatusSyncTime = System.currentTimeMillis();
			}

			// Get Software Info
			softwareInfoList = deviceDetails.getSoftwareInfo();
			if (softwareInfoList != null)
			{
				contentBuilder.setSoftwareInfoList(softwareInfoList);
			}

			// Get Machine Info only if machineinfo upload interval is greater than zero(default)
			// and is elapsed
			if (machineInfoInterval > 0
					&& (System.currentTimeMillis() - lastMachineInfoSyncTime) > machineInfoInterval)
			{
				machineInfo = deviceDetails.getMachineInfo();
				if (machineInfo != null)
				{
					contentBuilder.setMachineInfo(machineInfo);
				}
				// Update the sync time
				lastMachineInfoSyncTime = System.currentTimeMillis();
			}

			// Get Device Properties
			deviceProps = deviceDetails.getDeviceProperties();
			if (deviceProps != null)
			{
				contentBuilder.setDeviceProperties(deviceProps);
			}

			// Get edge alerts
			edgeAlertList = deviceDetails.getEdgeAlerts();
			if (edgeAlertList != null)
			{
				contentBuilder.setEdgeAlertList(edgeAlertList);
			}

			// Save Device Info
			if ((deviceInfo != null && !deviceInfo.toString().isEmpty())
					|| (deviceStatus != null && !deviceStatus.toString().isEmpty())
					|| (softwareInfoList != null && !softwareInfoList.toString().isEmpty())
					|| (machineInfo != null && !machineInfo.toString().isEmpty())
					|| (deviceProps != null && !deviceProps.toString().isEmpty())
					|| (edgeAlertList != null && !edgeAlertList.toString().isEmpty()))
			{

				// Saved before sending, so a failed send leaves a file that the next run picks up.
				saveDeviceInfo();
			}
		}
		else
		{
			contentBuilder.setDeviceInfo(deviceInfo);
			contentBuilder.setDeviceStatus(deviceStatus);
			contentBuilder.setSoftwareInfoList(softwareInfoList);
			contentBuilder.setMachineInfo(machineInfo);
			contentBuilder.setDeviceProperties(deviceProps);
			contentBuilder.setEdgeAlertList(edgeAlertList);
		}
	}

	/**
	 * Returns the first file whose name contains the prefix, in listFiles order, and records it
	 * for deletion. Unreadable or unparseable files are logged and skipped, and an empty request
	 * is returned if none qualifies.
	 */
	private EdgeGatewayRequest searchForDeviceDetailFiles()
	{
		// return empty request message if no saved file found
		EdgeGatewayRequest edgeGatewayReq = EdgeGatewayRequest.newBuilder().build();
		File cloudGatewayDir = new File(CLOUD_GATEWAY_FILE_PATH);

		if (cloudGatewayDir == null || !cloudGatewayDir.exists())
			return edgeGatewayReq;

		File[] infoFileList = cloudGatewayDir.listFiles();

		if (infoFileList == null || infoFileList.length <= 0)
			return edgeGatewayReq;

		for (File infoFile : infoFileList)
		{

			String fileName = infoFile.getName();
			try
			{

				// Check for device constant file name in edge gateway dir and populate data if found
				if (!fileName.isEmpty() && fileName.contains(DEVICE_DETAILS_FILE_NAME))
				{
					byte[] fileContents = Files.readAllBytes(infoFile.toPath());
					edgeGatewayReq = EdgeGatewayRequest.parseFrom(fileContents);
					deviceDetailsFile = infoFile;
					break;
				}
				else
				{

					if (_logger.isDebugEnabled())
						_logger.debug(_resources.getString("GatewaySync.file-found.not-edge-request", fileName));
				}
			}
			catch (Exception e)
			{
				_logger.error(_resources.getString("GatewaySync.error-reading-file", e.getMessage()));
			}
		}

		return edgeGatewayReq;
	}

	/**
	 * Cleanup on failure
	 */
	private void returnStatusAndCleanup()
	{
		// Unsent results go back to the callback. Null is skipped.
		returnStatus(completedTasks);
		completedTasks = null;
		serverHasTasks = false;
		currentlySyncing = false;

		// notify that this failed
		gatewayCallback.connectFail();
	}

	private void saveDeviceInfo()
	{

		// Serialize device info to disk
		DeviceInfo deviceInfo = contentBuilder.getDeviceInfo();
		DeviceStatus deviceStatus = contentBuilder.getDeviceStatus();
		SoftwareInfoList softwareInfoList = contentBuilder.getSoftwareInfoList();
		MachineInfo machineInfo = contentBuilder.getMachineInfo();
		DeviceProperties deviceProps = contentBuilder.getDeviceProperties();
		EdgeAlertList edgeAlertList = contentBuilder.getEdgeAlertList();

		// check if any of the properties have some data to save
		if (deviceInfo.toByteArray().length != 0 || deviceStatus.toByteArray().length != 0
				|| softwareInfoList.toByteArray().length != 0 || machineInfo.toByteArray().length != 0
				|| deviceProps.toByteArray().length != 0 || edgeAlertList.toByteArray().length != 0)
		{

			// The name is the prefix followed by the current epoch milliseconds, which the prefix
			// search finds again.
			File detailsFile = new File(CLOUD_GATEWAY_FILE_PATH + File.separator + DEVICE_DETAILS_FILE_NAME
					+ System.currentTimeMillis());
			// Creates the appdata/cloudgateway folders on first use.
			detailsFile.getParentFile().mkdirs();

			EdgeGatewayRequest edgeGatewayRequest = EdgeGatewayRequest.newBuilder().setDeviceInfo(deviceInfo)
					.setDeviceStatus(deviceStatus).setSoftwareInfoList(softwareInfoList).setMachineInfo(machineInfo)
					.setDeviceProperties(deviceProps).setEdgeAlertList(edgeAlertList).build();

			byte[] data = edgeGatewayRequest.toByteArray();

			try
			{
				Files.write(detailsFile.toPath(), data);
			}
			catch (IOException e1)
			{
				_logger.error(_resources.getString("GatewaySync.device-details.file_write_error", e1.getMessage()));
			}

			// Recorded even if the write failed. The delete step checks exists first.
			deviceDetailsFile = detailsFile;
		}

	}

	private int getSyncInterval()
	{
		return gatewayCallback.getSyncInterval();
	}

	public void setDeviceDetails(IDeviceDetail deviceDetails)
	{
		this.deviceDetails = deviceDetails;
	}

	/**
	 * Update uploading intervals for machine-info and device-status data
	 * 
	 * @param machineInfoUploadInterval
	 *            interval for storing and uploading machine info
	 * @param deviceStatusUploadInterval
	 *            interval for storing and uploading device status
	 */
	public void updateUploadIntervals(long machineInfoUploadInterval, long deviceStatusUploadInterval)
	{

		// Takes effect at the next populateDeviceDetails call. Zero or less disables that upload.
		machineInfoInterval = machineInfoUploadInterval;
		deviceStatusInterval = deviceStatusUploadInterval;
	}
}
