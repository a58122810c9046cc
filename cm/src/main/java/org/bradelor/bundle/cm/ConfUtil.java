/*
 * Static helpers that read, set or remove one string property of a configuration found by pid
 * through the activator's shared admin. Each call fetches the configuration and works on its
 * property dictionary. For writes, it hands the changed dictionary back to update. Failures are
 * logged as fatal and swallowed, so callers just get null or no effect.
 */
package org.bradelor.bundle.cm;

import java.io.IOException;
import java.util.Dictionary;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.service.cm.Configuration;

public class ConfUtil {

	public static final Log m_logger = LogFactory.getLog(ConfUtil.class);

	
 	public static String getProperty(String pid, String key)
 	{
 		Configuration conf = getConfiguration(pid);
 		if (conf != null)
 		{
 			Dictionary dict = conf.getProperties();
 			if (dict != null)
 			{
 				return (String)dict.get(key);
 			}
 		}
 		return null;
 	}
 	
 	/**
 	 * Nothing is written when the configuration has no property dictionary yet, so this method
 	 * cannot add the first property for a pid.
 	 */
 	public static void setProperty(String pid, String key, String value)
 	{
 		Configuration conf = getConfiguration(pid);
 		if (conf != null)
 		{
 			Dictionary dict = conf.getProperties();
 			if (dict != null)
 			{
 				dict.put(key, value);
 				try
 				{
 					conf.update(dict);
 				}
 				catch (IOException e)
 				{
 					m_logger.fatal("Failed to set configuration property", e);
 				}
 			}
 		}
 	}
 	
 	public static void removeProperty(String pid, String key)
 	{
 		Configuration conf = getConfiguration(pid);
 		if (conf != null)
 		{
 			Dictionary dict = conf.getProperties();
 			if (dict != null)
 			{
 				dict.remove(key);
 				try
 				{
 					conf.update(dict);
 				}
 				catch (IOException e)
 				{
					m_logger.fatal("Failed to remove configuration property", e);
 				}
 			}
 		}
 	}
 	 	
 	/**
 	 * Returns null when the bundle is not started (no admin) or the lookup throws IOException.
 	 * Both cases are logged, and the public helpers then do nothing.
 	 */
 	private static Configuration getConfiguration(String pid)
 	{
 		final ConfigurationAdminImpl adm = CMActivator.getConfigurationAdmin();
 		if (adm == null)
 		{
 			m_logger.fatal("No configuration admin for pid: " + pid);
 			return null;
 		}
 		try
 		{
 			return adm.getConfiguration(pid);
 		}
 		catch (IOException e)
 		{
 			m_logger.fatal("Failed to get configuration for pid: " + pid, e);
 		}
 		return null;
 	}

	
}
