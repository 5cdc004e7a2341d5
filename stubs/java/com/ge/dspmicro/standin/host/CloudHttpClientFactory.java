// Stand-in for the host's cloud HTTP client factory: its clients POST with Apache HttpClient.
package com.ge.dspmicro.standin.host;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Creates clients that post to the cloud and wrap its answer; a client answers null when the cloud can't be reached.
 */
public class CloudHttpClientFactory implements IPredixCloudHttpClientFactory
{
	private static class CloudHttpClient implements IHttpClient
	{
		private CloseableHttpClient httpClient = HttpClients.createDefault();

		@Override
		public HttpResponseWrapper post(URI uri, HttpEntity entity)
		{
			HttpPost post = new HttpPost(uri);
			post.setEntity(entity);
			try (CloseableHttpResponse response = this.httpClient.execute(post))
			{
				byte[] content = response.getEntity() == null ? null : EntityUtils.toByteArray(response.getEntity());
				return new HttpResponseWrapper(response.getStatusLine().getStatusCode(),
						response.getStatusLine().getReasonPhrase(), content);
			}
			catch (IOException e)
			{
				return null;
			}
		}
	}

	@Override
	public IHttpClient createPredixCloudHttpClient()
	{
		return new CloudHttpClient();
	}

	@Override
	public void deleteHttpClient(IHttpClient httpClient)
	{
		try
		{
			((CloudHttpClient) httpClient).httpClient.close();
		}
		catch (IOException e)
		{
			// already gone
		}
	}
}
