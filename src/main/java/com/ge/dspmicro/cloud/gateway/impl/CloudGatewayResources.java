/*
 * Looks up message text in one resource bundle through a single lazily created shared instance,
 * returning the key itself when the bundle or the key is missing, and can fill the text's
 * placeholders with MessageFormat arguments.
 */
package com.ge.dspmicro.cloud.gateway.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudGatewayResources
{
	private static final String BUNDLE = "CloudGatewayResources";
	private static Logger _logger = LoggerFactory.getLogger(CloudGatewayResources.class);

	private static CloudGatewayResources _resource = null;

	private ResourceBundle resources;


	protected CloudGatewayResources()
	{
		try
		{
			resources = ResourceBundle.getBundle(BUNDLE);
		}
		catch (MissingResourceException ee)
		{
			_logger.error("Missing Resource Bundle " + BUNDLE, ee);
		}
	}

	public static CloudGatewayResources getInstance()
	{
		if (_resource == null)
		{
			_resource = new CloudGatewayResources();
		}
		return _resource;
	}

	public ResourceBundle getResourceBundle()
	{
		return resources;
	}

	public String getString(String key)
	{
		if (resources == null)
		{
			_logger.error("Missing Resource Bundle " + BUNDLE);
			// The key comes back unchanged, so callers still get printable text when the bundle
			// failed to load.
			return key;
		}

		try
		{
			return resources.getString(key);
		}
		catch (MissingResourceException ee)
		{
			_logger.warn("Missing resource key=" + key);
			return key;
		}
	}

	public String getString(String key, Object... args)
	{
		// The looked-up text, or the key on a miss, becomes the pattern, so "{0} failed" with
		// argument "sync" gives "sync failed".
		MessageFormat formatter = new MessageFormat(getString(key));
		return formatter.format(args);
	}
}
