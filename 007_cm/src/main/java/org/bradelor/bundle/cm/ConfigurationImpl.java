package org.bradelor.bundle.cm;

import java.io.IOException;
import java.util.Dictionary;

import org.osgi.service.cm.Configuration;

public class ConfigurationImpl implements Configuration {

	private ConfigurationDAO m_dao = null;
	private Dictionary m_props = null;
	private String m_pid = null;
	private String m_location = null;
	
	public ConfigurationImpl (String pid, String location, ConfigurationDAO properties)
	{
		m_dao = properties;
		// Properties are read once here; getProperties returns this same dictionary, so changes to
		// it persist only through update.
		m_props = m_dao.getProperties(pid);
		m_pid = pid;
		m_location = location;
	}
	
	public String getPid() {
		return m_pid;
	}

	public Dictionary getProperties() {
		return m_props;
	}

	public void update(Dictionary properties) throws IOException {
		m_props = properties;
		m_dao.saveProperties(m_props, m_pid);
	}

	public void delete() throws IOException {
		m_dao.deleteProperties(m_pid);
	}
	
	public String getFactoryPid()
	{
		return "org.bradelor.bundle.cm";
	}

	/**
	 * Re-saves the held dictionary; a null dictionary saves nothing.
	 */
	public void update() throws IOException {
		m_dao.saveProperties(m_props, m_pid);
	}

	public void setBundleLocation(String location) {
		m_location = location;		
	}

	public String getBundleLocation() {
		return m_location;
	}

}
