package com.ge.dspmicro.cloud.gateway.api;

/**
 * The list of topics for the parser
 *
 */
public class EdgeGatewayEvents {
	
	/**
	 * Base topic for the events posted
	 */
	public static final String CLOUD_GATEWAY_TOPIC = "com/ge/dspmicro/device/cloudgateway/";

	/**
	 * Post when ever new files are available in the system
	 */
	public static final String NOTIFY_EVENT = CLOUD_GATEWAY_TOPIC + "NOTIFY";
}
