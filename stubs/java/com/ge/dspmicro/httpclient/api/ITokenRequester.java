// Stand-in for the host's HTTP client API: only the members this bundle calls.
package com.ge.dspmicro.httpclient.api;

import org.apache.http.HttpException;

/**
 * Requests access tokens for the cloud.
 */
public interface ITokenRequester
{
	OAuthSuccessResponse requestAccessToken() throws HttpException;
}
