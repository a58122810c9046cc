package com.bradelor.bundle.provisioning;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;

/**
 * This class holds all the information required to mamanage a bundle during installation.
 * An instance of this class is used to read XStreams XML into for management information.
 * 
 * This class follows the Java Bean pattern.
 * 
 */
public class BundleInfo {

	/**
	 * The name of the bundle, obtained from the bundles manifest.
	 */
	private String name = null;
	
	/**
	 * The current version of the boundle.
	 */
	private String version = null;
	
	/**
	 * The url location of the bundle on the server.
	 */
	private String location = null;

	/**
	 * Start level of the bundle, defaults to MAX.
	 */
	private int level = ManagementAgent.START_LEVEL_FINAL;
	
	/**
	 * A list of system properties that need to be set for this bundle
	 * to successfully run.
	 */
	private List properties = new ArrayList();

	/**
	 * Link to the matching installed bundle.
	 */
	private transient Bundle m_bundle = null;
	
	
	/**
	 * Get the bundle name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the bundle version.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Get the bundle level.
	 */
	public int getLevel() {
		return level;
	}

	/**
	 * Get the bundles location.
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * Get the system properties for this bundle.
	 */
	public List getSystemProperties() {
		return properties;
	}

	/**
	 * Set a link between the bundle info and the actual bundle.
	 * @param bun
	 */
	public void setBundle(Bundle bun) {
		m_bundle = bun;
	}

	/**
	 * Get the bundle.
	 */
	public Bundle getBundle() {
		return m_bundle;
	}
		
}
