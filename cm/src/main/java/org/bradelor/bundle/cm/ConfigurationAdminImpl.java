/*
 * Serves configurations by pid from an in-memory map, creating a ConfigurationImpl tied to one
 * shared ConfigurationDAO on first request. Factory creation and listing return null.
 */
package org.bradelor.bundle.cm;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public class ConfigurationAdminImpl implements ConfigurationAdmin {

	private ConfigurationDAO m_dao = null;
	private Map m_configs = null;
	
	public ConfigurationAdminImpl()
	{
		m_configs = new HashMap();
		m_dao = new ConfigurationDAO();
	}
	
	public Configuration createFactoryConfiguration(String factoryPid)
			throws IOException {
		return null;
	}

	public Configuration createFactoryConfiguration(String factoryPid, String location)
			throws IOException {
		return null;
	}

	/**
	 * Unlike the one-argument form, a newly built instance is not stored in m_configs, so each
	 * call for an uncached pid yields a separate object carrying the given location.
	 */
	public Configuration getConfiguration(String pid, String location)
			throws IOException {
		Configuration conf = (Configuration) m_configs.get(pid);
		if (conf == null)
		{
			conf = new ConfigurationImpl(pid, location, m_dao);
		}
		return conf;
	}

	/**
	 * The first call for a pid caches an instance with a null location. Later calls, including the
	 * two-argument form, return that same object.
	 */
	public Configuration getConfiguration(String pid) throws IOException {
		Configuration conf = (Configuration) m_configs.get(pid);
		if (conf == null)
		{
			conf = new ConfigurationImpl(pid, null,  m_dao);
			m_configs.put(pid, conf);
		}
		return conf;
	}

	public Configuration[] listConfigurations(String filter) throws IOException,
			InvalidSyntaxException {
		return null;
	}

}
