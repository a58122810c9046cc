/*
 * Wraps one pid's properties, loaded once through ConfigurationDAO when constructed and held in
 * memory. Both update methods pass the held dictionary to saveProperties, which removes rows for
 * dropped keys and inserts or updates String values. delete clears the pid's stored rows.
 */
package org.bradelor.bundle.cm;

import java.io.IOException;
import java.util.Dictionary;

import org.bradelor.bundle.database.DAOException;
import org.osgi.service.cm.Configuration;

public class ConfigurationImpl implements Configuration {

	private ConfigurationDAO m_dao = null;
	private Dictionary m_props = null;
	private String m_pid = null;
	private String m_location = null;
	
	public ConfigurationImpl (String pid, String location, ConfigurationDAO dao)
	{
		m_dao = dao;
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

	/**
	 * The held dictionary is replaced before saving, so it keeps the new properties even when
	 * saving fails.
	 */
	public void update(Dictionary properties) throws IOException {
		m_props = properties;
		try {
			m_dao.saveProperties(m_props, m_pid);
		} catch (DAOException e) {
			throw new IOException("Failed to save configuration " + m_pid, e);
		}
	}

	/**
	 * Only stored rows go; the held dictionary stays as loaded, so a later update() writes it
	 * back.
	 */
	public void delete() throws IOException {
		m_dao.deleteProperties(m_pid);
	}
	
	public String getFactoryPid()
	{
		return null;
	}

	/**
	 * Re-saves the held dictionary; a null dictionary saves nothing.
	 */
	public void update() throws IOException {
		try {
			m_dao.saveProperties(m_props, m_pid);
		} catch (DAOException e) {
			throw new IOException("Failed to save configuration " + m_pid, e);
		}
	}

	public void setBundleLocation(String location) {
		m_location = location;		
	}

	public String getBundleLocation() {
		return m_location;
	}

}
