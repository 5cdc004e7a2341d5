// Stand-in for the host's package dispatcher API: only the members this bundle calls.
package com.ge.dspmicro.device.api.frameworkpkg;

import com.ge.predixmachine.datamodel.gateway.EdgeGatewayTask;

/**
 * Deploys application, configuration and container tasks and reports their status through the cloud gateway.
 */
public interface IPackageDispatcher
{
	/**
	 * Capabilities the device announces for package tasks
	 */
	String APPLICATION_CAPABILITY_KEY = "application";
	String CONFIGURATION_CAPABILITY_KEY = "configuration";
	String CONTAINER_CAPABILITY_KEY = "container";

	/**
	 * Start the package task; its status is submitted when it is done.
	 * 
	 * @param task
	 *            the application, configuration or container task
	 */
	void dispatchPackage(EdgeGatewayTask task);
}
