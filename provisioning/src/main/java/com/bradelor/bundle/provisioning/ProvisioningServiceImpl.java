package com.bradelor.bundle.provisioning;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipInputStream;

import org.osgi.service.provisioning.ProvisioningService;

/**
 * This is an implementation of the ProvisioningService and attempts
 * to be a useable implementation for the ManagementAgent. The initial
 * data is read from, or saved to, a local file.
 *
 */
public class ProvisioningServiceImpl implements ProvisioningService {

	private static final Log m_logger = new Log(ProvisioningServiceImpl.class);
	
	/**
	 * The name of the local file being used for storage. This file will be
	 * created in the local file dir set up by the constructor.
	 */
	private static final String PROVISIONING_FILE = "provision.properties";
	
	/**
	 * The default directory used to store local provisioning information.
	 */
	public static final String DEFAULT_FILE_DIR = ".bradelor";
	
	/**
	 * The default SPID.
	 */
	public static final String DEFAULT_SPID = "BradeLor";
	
	/**
	 * The default license key, used until a definitive license key is set.
	 */
	public static final String DEFAULT_LICENSE_KEY = "be0dbe0dbe0dbe0dbe0dbe0dbe0dbe0d";
	
	/**
	 * The default online host.
	 */
	private static final String DEFAULT_HOST_URL = "https://provisioning.example";


	/**
	 * The default alias to the managementInfo on the host.
	 */
	private static final String DEFAULT_MGT_ALIAS = "/managementinfo";
	

	/**
	 * The default version.
	 */
	private static final String DEFAULT_VERSION = "0.0.0";
	
	/**
	 * The default name of the trust store for this implementation.
	 */
	private static final String DEFAULT_TS_NAME = "clienttrust";
	
	/**
	 * The default trust store password of this implementation.
	 */
	private static final String DEFAULT_TS_PWD = "<truststore-password>";
	
	/**
	 * The private dir where provisioning information is stored.
	 */
	public static final String PROVISIONING_FILE_DIR = "provisioning.file.dir";
	
	/**
	 * Security URL of host, used for https send/receives to host.
	 */
	public static final String PROVISIONING_HOST_URL = "provisioning.host.url";
	
	/**
	 * Managment Info Alias to be paired with host url for contacting managmeent info.
	 */
	public static final String PROVISIONING_MGT_ALIAS = "provisioning.mgt.agent";
	
	/**
	 * Online name of the client.
	 */
	public static final String PROVISIONING_NAME = "provisioning.name";
	
	/**
	 * Provisioning version.
	 */
	public static final String PROVISIONING_VERSION = "provisioning.version";
	
	/**
	 * Trust store and password for tuinel to online service.
	 */
	public static final String PROVISIONING_TRUSTSTORE_NAME = "provisioning.truststore.name";
	public static final String PROVISIONING_TRUSTSTORE_PASSWORD = "provisioning.truststore.password";
	
	/**
	 * The Dicitonary where all values are stored in key-value pairs.
	 */
	private Dictionary m_info = null;
	
	/**
	 * The path to the provisioning file
	 */
	private String m_filePath = null;

	public ProvisioningServiceImpl() {
		m_info = new Hashtable();
		String userdir = System.getProperty("user.dir");
		File dir = new File(userdir, DEFAULT_FILE_DIR);
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				m_logger.fatal("Failed to make directory for storing properties.");
			}
		}
		m_filePath = dir.getPath();
		m_info.put(PROVISIONING_FILE_DIR, m_filePath);
		if (!readProvisionInfo()) {
			m_info.put(PROVISIONING_SPID, DEFAULT_SPID);
			m_info.put(PROVISIONING_AGENT_CONFIG, DEFAULT_LICENSE_KEY);
			m_info.put(PROVISIONING_HOST_URL, DEFAULT_HOST_URL);
			m_info.put(PROVISIONING_MGT_ALIAS, DEFAULT_MGT_ALIAS);
			m_info.put(PROVISIONING_TRUSTSTORE_NAME, DEFAULT_TS_NAME);
			m_info.put(PROVISIONING_TRUSTSTORE_PASSWORD, DEFAULT_TS_PWD);
			m_info.put(PROVISIONING_VERSION, DEFAULT_VERSION);
			m_info.put(PROVISIONING_NAME, DEFAULT_SPID);
			saveInfo();
		}
	}

	/**
	 * Method returns the information read from local file, if local information
	 * was not available the default information is used.
	 * @return informationAsDictionary A collection with the information in it
	 */
	public Dictionary getInformation() {
		return m_info;
	}

	/**
	 * Replace the information held in memory.
	 * @param info
	 */
	public void setInformation(Dictionary info) {
		m_info = info;
	}

	/**
	 * Add all entries of the given dictionary to the information.
	 * @param dic
	 */
	public void addInformation(Dictionary dic) {
		Enumeration enumer = dic.keys();
		while (enumer.hasMoreElements()) {
			String key = (String)enumer.nextElement();
			m_info.put(key, dic.get(key));
		}
		
	}

	/**
	 * Not supported, the stream is ignored.
	 * @param zip
	 */
	public void addInformation(ZipInputStream zip) throws IOException {
	}
	
	private boolean readProvisionInfo() {
		boolean ok = false;
		File f = new File(m_filePath, PROVISIONING_FILE);
		try (InputStream fis = new FileInputStream(f)) {
			Properties props = new Properties();
			props.load(fis);
			Iterator iter = props.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry prop = (Map.Entry)iter.next();
				m_info.put(prop.getKey(), prop.getValue());
			}
			ok = true;
		} catch (IOException e) {
		}
		return ok;
	}
	
	/**
	 * Save the provisioning iformation back to the local file system.
	 * The provisioning information is stored in a properties file
	 * called PROVISIONING_FILE.
	 */
	private void saveInfo() {
		Properties sprops = new Properties();
		Enumeration enumer = m_info.keys();
		while (enumer.hasMoreElements()) {
			String key = (String)enumer.nextElement();
			String value = (String)m_info.get(key);
			sprops.put(key, value);
		}
		File f = new File(m_filePath, PROVISIONING_FILE);
		if (f.exists()) {
			f.delete();
		}

		try {
			if (f.createNewFile()) {
				try (FileOutputStream fos = new FileOutputStream(f)) {
					sprops.store(fos, "BradeLor Provisioning Store");
				}
			}
			else {
				m_logger.fatal("Failed to create provisioing store file.");
			}
		} catch (Exception e) {
			m_logger.fatal("Failed to create provisioing store file.", e);
		}
	}

}
