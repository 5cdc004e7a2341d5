// Stand-in for the OSGi host runtime: creates the stand-in services, hands them to EdgeGateway and activates it.
package com.ge.dspmicro.standin.host;

import com.ge.dspmicro.cloud.gateway.impl.EdgeGateway;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.http.impl.client.HttpClients;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Runs EdgeGateway against the cloud at -Dcloud.url as the device -Ddevice.id until stopped.
 */
public class Host
{
	/**
	 * Hands the stand-in services to a new EdgeGateway, ready to be activated.
	 */
	public static EdgeGateway create(String cloudUrl, String deviceId)
	{
		EdgeGateway gateway = new EdgeGateway();
		TaskDispatcher dispatcher = new TaskDispatcher(gateway);
		gateway.setClientIdentity(new ClientIdentity(cloudUrl, deviceId));
		gateway.setPredixCloudHttpClientFactory(new CloudHttpClientFactory());
		gateway.setTokenRequester(new TokenRequester());
		gateway.setEventAdmin(new EventAdmin()
		{
			@Override
			public void postEvent(Event event)
			{
				// Unlike OSGi EventAdmin, which keeps a thread's posting order, events posted here
				// may arrive out of order.
				CompletableFuture.runAsync(() -> gateway.handleEvent(event));
			}

			@Override
			public void sendEvent(Event event)
			{
				gateway.handleEvent(event);
			}
		});
		gateway.setHttpClient(HttpClients.createDefault());
		gateway.setDeviceDetails(new DeviceDetail());
		gateway.setCommandDispatcher(dispatcher);
		gateway.setPackageDispatcher(dispatcher);
		return gateway;
	}

	/**
	 * The configuration comes from the system properties (EdgeGateway's keys).
	 */
	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws ConfigurationException
	{
		EdgeGateway gateway = create(System.getProperty("cloud.url", "http://localhost:8080"),
				System.getProperty("device.id", "device-1"));
		gateway.activate((Map<String, ?>) (Map<?, ?>) System.getProperties());
		Runtime.getRuntime().addShutdownHook(new Thread(gateway::deactivate));
	}
}
