// Stand-in for the host's HTTP client API: only the members this bundle calls.
package com.ge.dspmicro.httpclient.api;

/**
 * The status and body of a response from the cloud.
 */
public class HttpResponseWrapper
{
	private int statusCode;
	private String reasonPhrase;
	private byte[] content;

	public HttpResponseWrapper(int statusCode, String reasonPhrase, byte[] content)
	{
		this.statusCode = statusCode;
		this.reasonPhrase = reasonPhrase;
		this.content = content;
	}

	public int getStatusCode()
	{
		return this.statusCode;
	}

	public String getReasonPhrase()
	{
		return this.reasonPhrase;
	}

	public byte[] getContentAsBytes()
	{
		return this.content;
	}
}
