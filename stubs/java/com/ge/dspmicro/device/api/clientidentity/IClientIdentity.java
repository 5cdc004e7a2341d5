// Stand-in for the host's client identity API: only the members this bundle calls.
package com.ge.dspmicro.device.api.clientidentity;

import java.net.URI;

/**
 * Identity of the enrolled device and the address of its cloud.
 */
public interface IClientIdentity
{
	/**
	 * @return true if the device is enrolled with the cloud
	 */
	boolean isEnrolled();

	/**
	 * @return the id of the device
	 */
	String getDeviceId();

	/**
	 * @return the UUID of the device
	 */
	String getDeviceUUID();

	/**
	 * @param path
	 *            path on the cloud; a %s in it stands for the device id.
	 * @return the cloud's URI for the path
	 */
	URI getCloudURI(String path);
}
