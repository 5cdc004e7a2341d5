// Stand-in for the host's command dispatcher API: only the members this bundle calls.
package com.ge.dspmicro.device.api.frameworkcomm;

import com.ge.predixmachine.datamodel.gateway.EdgeGatewayTask;

/**
 * Carries out command tasks and reports their status through the cloud gateway.
 */
public interface ICommandDispatcher
{
	/**
	 * Capability the device announces for command tasks
	 */
	String COMMAND_CAPABILITY_KEY = "command";

	/**
	 * Start the command task; its status is submitted when it is done.
	 * 
	 * @param task
	 *            the command task
	 */
	void dispatchCommand(EdgeGatewayTask task);
}
