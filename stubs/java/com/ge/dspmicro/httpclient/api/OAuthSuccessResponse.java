// Stand-in for the host's HTTP client API: only the members this bundle calls.
package com.ge.dspmicro.httpclient.api;

/**
 * An access token and how long it lasts.
 */
public class OAuthSuccessResponse
{
	private String accessToken;
	private int expiresIn;

	/**
	 * @param expiresIn
	 *            seconds until the token expires
	 */
	public OAuthSuccessResponse(String accessToken, int expiresIn)
	{
		this.accessToken = accessToken;
		this.expiresIn = expiresIn;
	}

	public String getAccess_token()
	{
		return this.accessToken;
	}

	public int getExpires_in()
	{
		return this.expiresIn;
	}
}
