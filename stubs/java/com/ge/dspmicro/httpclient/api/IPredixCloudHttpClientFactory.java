// Stand-in for the host's HTTP client API: only the members this bundle calls.
package com.ge.dspmicro.httpclient.api;

import org.osgi.service.cm.ConfigurationException;

/**
 * Creates and releases HTTP clients to the cloud.
 */
public interface IPredixCloudHttpClientFactory
{
	IHttpClient createPredixCloudHttpClient() throws ConfigurationException;

	void deleteHttpClient(IHttpClient httpClient);
}
