package com.bradelor.bundle.provisioning;

import java.util.ArrayList;
import java.util.List;

/**
 * This class holds the management information used by the ManagementAgent.
 * The management agents algorithm is described in the
 * managementAgent.checkForUpdates method.
 * 
 * This class follows the Java Bean pattern.
 *  
 */
public class ManagementInfo {
	
	/**
	 * A list of all the BundleInfo's that need to be installed/updated on the
	 * client device.
	 */
	private List bundles = new ArrayList();
	
	/**
	 * Indicates if this info is to be used locally as is.
	 */
	private boolean local = false;
	
	/**
	 * Determines if installed bundles whose location matches the required
	 * location are updated from that location.
	 */
	private boolean doupdates = false;
	
	/**
	 * Get a list of all the BundleInfo object associated with this info.
	 */
	public List getRequiredBundleInfos() {
		return bundles;
	}
	
	public boolean isLocal() {
		return local;
	}
	
	public boolean doUpdates() {
		return doupdates;
	}

}
