// Stand-in for the host's HTTP client API: only the members this bundle calls.
package com.ge.dspmicro.httpclient.api;

import java.net.URI;

import org.apache.http.HttpEntity;

/**
 * HTTP client to the cloud.
 */
public interface IHttpClient
{
	/**
	 * @return the cloud's response, or null if the cloud could not be reached
	 */
	HttpResponseWrapper post(URI uri, HttpEntity entity) throws InterruptedException;
}
