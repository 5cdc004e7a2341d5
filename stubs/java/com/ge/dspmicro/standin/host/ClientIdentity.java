// Stand-in for the host's client identity service: an enrolled device whose cloud is at a URL from a setting.
package com.ge.dspmicro.standin.host;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;

import java.net.URI;
import java.util.UUID;

/**
 * An enrolled device with its id, a UUID derived from it, and the URL of its cloud.
 */
public class ClientIdentity implements IClientIdentity
{
	private String cloudUrl;
	private String deviceId;

	public ClientIdentity(String cloudUrl, String deviceId)
	{
		this.cloudUrl = cloudUrl;
		this.deviceId = deviceId;
	}

	@Override
	public boolean isEnrolled()
	{
		return true;
	}

	@Override
	public String getDeviceId()
	{
		return this.deviceId;
	}

	@Override
	public String getDeviceUUID()
	{
		return UUID.nameUUIDFromBytes(this.deviceId.getBytes()).toString();
	}

	@Override
	public URI getCloudURI(String path)
	{
		return URI.create(this.cloudUrl + String.format(path, this.deviceId));
	}
}
