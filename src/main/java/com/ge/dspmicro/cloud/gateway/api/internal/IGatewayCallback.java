package com.ge.dspmicro.cloud.gateway.api.internal;

import com.ge.predixmachine.datamodel.gateway.EdgeGatewayTask;
import com.ge.predixmachine.datamodel.gateway.Status;

import java.util.List;

/**
 * Interface to allow the {@link GatewaySync} object to communicate back to the
 * {@link EdgeGateway} object for task processing and status information.
 *
 */
public interface IGatewayCallback {
	
	/**
	 * method to process tasks that are received from the cloud.
	 * 
	 *
	 * @param task
	 *            The task to process.
	 * @return Status results of processing.
	 */
	Status processTask(EdgeGatewayTask task);
	
	/**
	 * When all tasks are processed return the status of each task.
	 * 
	 * @param status
	 *            of all tasks
	 */
	void returnStatus(List<Status> status);
	
	/**
	 * @return {@link List} for status of all tasks that are completed or failed to complete.
	 */
	List<Status> getAllCompletedTaskStatus();
  
	/**
	 * 
	 * @return the interval between each synchronization period.
	 */
	int getSyncInterval();
	
	/**
	 * notifies about the connection fail (e.g., IO error with cloud).
	 */
	void connectFail();
	
	/**
	 * notifies about the connection success (e.g., confirmed heartbeat from cloud).
	 */
	void connectSuccess();

}
