// Stand-in for the host's token requester (a sign-in service): hands out a fresh random token each time.
package com.ge.dspmicro.standin.host;

import com.ge.dspmicro.httpclient.api.ITokenRequester;
import com.ge.dspmicro.httpclient.api.OAuthSuccessResponse;

import java.util.UUID;

/**
 * Gives a fresh random access token that expires in an hour.
 */
public class TokenRequester implements ITokenRequester
{
	@Override
	public OAuthSuccessResponse requestAccessToken()
	{
		return new OAuthSuccessResponse(UUID.randomUUID().toString(), 3600);
	}
}
