package com.ge.dspmicro.cloud.gateway.api;

import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.defaultcomm.DefaultStatus;
import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.ge.predixmachine.datamodel.packagecomm.PackageStatus;

/**
 * Contract for reporting finished task results back to the cloud gateway and for starting a
 * synchronization. The three submitStatus overloads cover default, command and asset-package
 * results.
 */
public interface ICloudGateway {

	/**
	 * Submit status after task is complete
	 * 
	 * @param status
	 *            Default status of task.
	 */
	void submitStatus(DefaultStatus status);

	/**
	 * Submit status after task is complete
	 * 
	 * @param status
	 *            Command status of task.
	 */
	void submitStatus(CommandStatus status);

	/**
	 * Submit status after task is complete
	 * 
	 * @param status
	 *            Asset-package status of task.
	 * @param taskType
	 *            type of the task.
	 */
	void submitStatus(PackageStatus status, TaskType taskType);

	/**
	 * Initiate a synchronization process.
	 */
	void syncGateway();
	
	/**
	 * @return true if currently running
	 */
	boolean isRunning();

}
