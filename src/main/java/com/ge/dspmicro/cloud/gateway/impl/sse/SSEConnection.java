/*
 * Runs a background thread that keeps one long-lived HTTP GET open to the cloud's SSE endpoint and
 * turns each received sync notice into an OSGi event. run calls connect over and over until
 * shutdown. connect blocks until a token requester and an enrolled client identity are both set.
 * It then builds the request with a bearer token cached by getToken and reads the response body
 * until it ends. The setters change fields the running thread reads, then interrupt it so a
 * pending wait or sleep ends and readiness is checked again.
 */
package com.ge.dspmicro.cloud.gateway.impl.sse;

import com.ge.dspmicro.cloud.gateway.api.EdgeGatewayEvents;
import com.ge.dspmicro.cloud.gateway.impl.CloudGatewayResources;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.httpclient.api.ITokenRequester;
import com.ge.dspmicro.httpclient.api.OAuthSuccessResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSEConnection extends Thread {

	private static Logger _logger = LoggerFactory.getLogger(SSEConnection.class);
	private static CloudGatewayResources _resources = CloudGatewayResources.getInstance();
	/**
	 * Defines time buffer (in millis) for getting new token before current token expires
	 */
	private static final long BUFFER_TIME = 30000;
	/**
	 * Defines time to sleep (in millis) when connection lost due to unexpected error
	 */
	private static final long SLEEP_TIME = 5000;
	/**
	 * Defines time to wait (in millis) for waiting for establishing connection
	 */
	private static final int ESTABLISH_CONNECTION_TIMEOUT = 30000;
	/**
	 * Event the cloud sends when it has the next task for this device
	 */
	private static final String SYNC_EVENT = "SYNC_NEXT_TASK";

	/**
	 * Set only by shutdown; both the retry loop in run and the readiness wait in connect stop on
	 * it.
	 */
	private boolean isShutdown = false;
	private ITokenRequester tokenRequester;
	private IClientIdentity clientIdentity;
	private EventAdmin eventAdmin;

	private CloseableHttpClient httpClient;
	/**
	 * Epoch time in milliseconds at which the cached token expires; it starts at 0, so the first
	 * getToken call always requests a token.
	 */
	private long expirationTime;
	private OAuthSuccessResponse lastSuccessResponse;
	private String token;
	private URI sseUri;
	private RequestConfig requestConfig;
	private HttpGet httpGet;
	private Map<String, String> props = new HashMap<String, String>();
	private Event notifyEvent;

	/**
	 * Monitor that connect waits on until the client is ready; the setters wake that wait by
	 * interrupting the thread, not by notifying.
	 */
	private Object lock = new Object();

	@Override
	public void run() {

		// Only the wait for a connection from the client's pool is limited here, to 30 seconds.
		RequestConfig.Builder configBuilder = RequestConfig.custom();
		configBuilder.setConnectionRequestTimeout(ESTABLISH_CONNECTION_TIMEOUT);
		this.requestConfig = configBuilder.build();

		while (!this.isShutdown) {
			try {
				connect();
			} catch (SSEConnectionException e1) {
				try {
					sleep(SLEEP_TIME);
				} catch (InterruptedException e) {
				}
			} catch (Throwable ee) {
				_logger.error(_resources.getString("SSEConnection.error"), ee);
			}
		}

	}

	public void shutdown() {
		if (_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("SSEConnection.shutting-down"));
		}
		this.isShutdown = true;
		// The interrupt ends a wait in connect or a sleep in run, so the loop sees the flag
		// promptly.
		this.interrupt();
	}

	public boolean isRunning() {
		return !this.isShutdown && isConnectedToCloud();
	}

	public boolean isConnectedToCloud() {
		// Ready only when a token requester is present and the client identity reports itself
		// enrolled.
		return this.tokenRequester != null && this.clientIdentity != null && this.clientIdentity.isEnrolled();
	}

	/**
	 * Attempt to establishing SSE connection to the cloud
	 */
	public void connect() throws SSEConnectionException {
		// First check to make sure we have all the required settings and that
		// it's a valid uri
		// Block on a lock until we are ready to enroll
		try {
			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("SSEConnection.unable-to-connect"));
			}
			// An interrupt from a setter or shutdown throws InterruptedException here; connect
			// then returns normally and run calls it again to recheck.
			synchronized (lock) {
				while (!this.isShutdown && !isConnectedToCloud()) {
					lock.wait();
				}
			}
		} catch (InterruptedException e) {
			return;
		}

		// setClientIdentity usually fills this; it is resolved here when the identity was not yet
		// enrolled at the time it was set.
		if (this.sseUri == null) {
			this.sseUri = this.clientIdentity.getCloudURI("/svc/gateway/v1/sseconnect/%s");
		}

		updateCloudRequest();

		if (_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("SSEConnection.request-exec", httpGet.getRequestLine()));
		}
		// try-with-resources closes the response, and with it the connection, when the stream ends
		// or fails.
		try (CloseableHttpResponse response = this.httpClient.execute(this.httpGet)) {

			int status = response.getStatusLine().getStatusCode();

			// Any non-2xx status, for example 401, becomes SSEConnectionException so run pauses
			// before retrying.
			if (status < 200 || status >= 300) {
				String errMsg = _resources.getString("SSEConnection.sse-connection.not-established", status,
						response.getStatusLine().getReasonPhrase());
				if (_logger.isDebugEnabled()) {
					_logger.debug(errMsg);
				}
				throw new SSEConnectionException(errMsg);
			}

			HttpEntity entity = response.getEntity();

			if (entity == null) {
				String errMsg = _resources.getString("SSEConnection.no-content-available");
				if (_logger.isDebugEnabled()) {
					_logger.error(errMsg);
				}
				throw new SSEConnectionException(errMsg);
			}

			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("SSEConnection.connection.success"));
			}

			try (InputStream stream = entity.getContent()) {
				byte[] buffer = new byte[1024];
				int bytesRead;
				// Reads until end of stream (-1). Each read's bytes are decoded with the platform
				// charset and trimmed, so a chunk matches only if it holds exactly the event name,
				// case ignored.
				while ((bytesRead = stream.read(buffer)) >= 0) {
					String eventReceived = new String(buffer, 0, bytesRead).trim();
					if (_logger.isDebugEnabled()) {
						_logger.debug(_resources.getString("SSEConnection.new-event", eventReceived));
					}
					if (eventReceived.equalsIgnoreCase(SYNC_EVENT)) {
						// The shared props map is cleared and refilled before each event is posted
						// asynchronously.
						this.props.clear();
						this.props.put("Event", eventReceived);
						this.notifyEvent = new Event(EdgeGatewayEvents.NOTIFY_EVENT, props);
						this.eventAdmin.postEvent(notifyEvent);
					}

				}
				if (_logger.isDebugEnabled()) {
					_logger.debug(_resources.getString("SSEConnection.sse-connection.closed"));
				}
			}
		}

		catch (IllegalStateException | IOException e) {
			String errMsg = _resources.getString("SSEConnection.request-exec.fail", e.getMessage());
			_logger.error(errMsg);
			throw new SSEConnectionException(errMsg, e);
		}

	}

	/**
	 * Prepare the request with the SSE uri and a current access_token
	 *
	 * @throws SSEConnectionException
	 */
	private void updateCloudRequest() throws SSEConnectionException {
		// The request is rebuilt only when the URI object differs from the one it holds; the token
		// and headers are refreshed on every call.
		if (this.httpGet == null || this.httpGet.getURI() != this.sseUri) {
			this.httpGet = new HttpGet(this.sseUri);
			this.httpGet.setConfig(this.requestConfig);
		}

		try {
			this.token = getToken();
		} catch (HttpException e) {
			String errMsg = _resources.getString("SSEConnection.error.getting-token", e.getMessage());
			_logger.error(errMsg);
			throw new SSEConnectionException(errMsg, e);
		}

		this.httpGet.removeHeaders("Authorization");
		this.httpGet.setHeader("Authorization", "Bearer " + this.token);
		this.httpGet.setHeader("Predix-Device-UUID", this.clientIdentity.getDeviceUUID());
	}

	/**
	 * Initialize new access_token when it expires
	 *
	 * @throws HttpException
	 */
	private String getToken() throws HttpException {
		long currentTime = new Date().getTime();

		// Example: with expires_in 3600 fetched at time t, expirationTime is t + 3,600,000 ms, and
		// a new token is requested on any call from t + 3,570,000 ms on.
		if ((this.expirationTime - currentTime) < BUFFER_TIME) {
			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("SSEConnection.requesting-token.default-scopes"));
			}
			this.lastSuccessResponse = this.tokenRequester.requestAccessToken();
			// expires_in is in seconds; multiplying by 1000L converts it to milliseconds in long
			// arithmetic.
			this.expirationTime = currentTime + this.lastSuccessResponse.getExpires_in() * 1000L;

			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("SSEConnection.new-token", this.lastSuccessResponse.getExpires_in()));
			}
		}
		return this.lastSuccessResponse.getAccess_token();
	}

	public void setClientIdentity(IClientIdentity clientIdentity) {
		this.clientIdentity = clientIdentity;
		// The endpoint URI is resolved right away only for an enrolled identity; the interrupt
		// then wakes connect to recheck readiness.
		if (this.clientIdentity != null && this.clientIdentity.isEnrolled()) {
			this.sseUri = this.clientIdentity.getCloudURI("/svc/gateway/v1/sseconnect/%s");
		}
		this.interrupt();
	}

	public void setTokenRequester(ITokenRequester tokenRequester) {
		this.tokenRequester = tokenRequester;
		// Wakes a waiting connect so it rechecks readiness with the new requester.
		this.interrupt();
	}

	public void setEventAdmin(EventAdmin eventAdminService) {
		// This setter does not wake the thread; connect posts to eventAdmin without a null check,
		// so it must be set before a sync event arrives.
		this.eventAdmin = eventAdminService;
	}

	public void setHttpClient(CloseableHttpClient httpClient) {
		// connect executes through this client directly, so it must be set before the identity and
		// requester make the connection ready.
		this.httpClient = httpClient;
	}

}
