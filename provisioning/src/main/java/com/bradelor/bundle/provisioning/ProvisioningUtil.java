package com.bradelor.bundle.provisioning;

/**
 * Stateless facade: every accessor reads or writes through
 * ProvisioningActivator.getManagementAgent() on each call and caches nothing, so results follow
 * the agent's current state.
 */
public class ProvisioningUtil {
	/** Action Parameter **/
	public final static String ACTION_PARAM = "action.param";

	/**
	 * Action to Retrieve File
	 */
	public final static int ACTION_GET_FILE = -1;
	/**
	 * Action to Retrieve Hub runtime information
	 */
	public final static int ACTION_GET_INFO = -5;
	/**
	 * Action to return list of folders and files for the
	 * path specified by the Hub.
	 */
	public final static int ACTION_GET_USER_FOLDERS = -6;
	/**
	 * Action to create a user folder
	 */
	public static final int ACTION_CREATE_USER_FOLDER = -7;
	/**
	 * Action to upload a file into remote storage area
	 */
	public static final int ACTION_UPLOAD_USER_FILE = -8;
	/**
	 * Action to confirm a file retrieval
	 */
	public static final int ACTION_GET_FILE_CONFIRM = -9;
	
	/**
	 * Id of the Hub
	 */
	public static final String PARAM_HUB_ID = "hub.id";
	/**
	 * the version of the Hub
	 */
	public static final String PARAM_HUB_VERSION = "hub.version";
	/**
	 * the OS of the machine where the hub is running
	 */
	public static final String PARAM_HUB_OS = "hub.os";
	/**
	 * parameter for a specific folder or file path
	 */
	public static final String PARAM_FILENAME = "file.name";
	/**
	 * parameter for an offset in a file
	 */
	public static final String PARAM_OFFSET = "file.off";
	/**
	 * parameter for the file size
	 */
	public static final String PARAM_SIZE = "file.size";
	
	/**
	 * get the license key for the hub
	 */
	public static String getLicenseKey() {
		// The agent is looked up again on every call rather than held in a field.
		return ProvisioningActivator.getManagementAgent().getLicenseKey();
	}
	
	/**
	 * return the version
	 */
	public static String getVersion() {
		return ProvisioningActivator.getManagementAgent().getVersion();
	}
	
	/**
	 * get the BradeLor Secure URL
	 */
	public static String getSecureOnlineURL() {
		return ProvisioningActivator.getManagementAgent().getSecureURL();
	}
	
	/**
	 * get the authorization flag
	 */
	public static boolean isAuthorized(){
		return ProvisioningActivator.getManagementAgent().isAuthorized();
	}
	
	/**
	 * get the name of the online server
	 */
	public static String getOnlineName(){
		return ProvisioningActivator.getManagementAgent().getOnlineName();
	}
	
	/**
	 * set the name of the online server
	 */
	public static void setOnlineName(String name){
		// Writes go straight to the agent; this class keeps no copy to keep in step.
		ProvisioningActivator.getManagementAgent().setOnlineName(name);
	}
	
	
	/**
	 * set the license key for the hub
	 */
	public static void setLicenseKey(String key) {
		ProvisioningActivator.getManagementAgent().setLicenseKey(key);
	}
	
	/**
	 * set the version
	 */
	public static void setVersion(String version) {
		ProvisioningActivator.getManagementAgent().setVersion(version);
	}
	
}
