package com.bradelor.bundle.provisioning;

import com.thoughtworks.xstream.XStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.provisioning.ProvisioningService;
import org.osgi.service.startlevel.StartLevel;

/**
 * The Management Agent (MA) main class. This class is created by 
 * the provisioning activator, which runs a single check for changes
 * to the management information.
 * 
 * The MA uses two data storage systems, an implementation of
 * org.osgi.service.provisioning.ProvisioningService and a local
 * ManagementInfo xml file. The ProvisioningService provides properties
 * to the MA showing how and who to contact online, with out it we could
 * not contact the server. The local ManagementInfo xml file is read first;
 * if it is marked as local it is used as is, otherwise it is only used
 * when the server can not be contacted. The ManagementInfo xml file is
 * read only and can not be updated using the ManagementAgent.
 * 
 * When contacting the server, https with a valid truststore is used, and
 * if successful the information on the server is compared to the 
 * information on the client. Any missing/out dated bundles will be
 * installed and updated.
 * 
 */
public class ManagementAgent implements HostnameVerifier {
	
	
	private static final Log m_logger = new Log(ManagementAgent.class);
	
	/**
	 * The platform's default host name verifier.
	 */
	private static final HostnameVerifier m_defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	
	/**
	 * The final start level a bundle can be set to.
	 */
	public static final int START_LEVEL_FINAL = 5;
	
	private static final String TRUSTSTORE_FILE = "truststore";
	
	private static final String MGT_INFO_FILE = "mgtinfo.xml";
	
	private static final String SYS_PROP_TRUSTSTORE = "javax.net.ssl.trustStore";
	
	private static final String SYS_PROP_TRUSTSTORE_PWD = "javax.net.ssl.trustStorePassword";
	
	private static final int MAX_NUMBER_RETRIES = 3;
	
	/**
	 * The BundleContext from the provisioning activator, this is used
	 * to manage all the bundles.
	 */
	private BundleContext m_context = null;
	
	/**
	 * The ProvisioningService implementation, used to store values 
	 * and connection settings for contacting the server.
	 */
	private ProvisioningService m_provision = null;
	
	/**
	 * Indicates if the client has been authorized by the server.
	 */
	private boolean m_authorized = false;
	
	/**
	 * Articulates the start leve; value of installed bundles.
	 */
	private StartLevel m_startlevel = null;
	
	
	public ManagementAgent(BundleContext context, ProvisioningService provision) {

		m_context = context;
		m_provision = provision;

		//Get the start level service from the context.
		ServiceReference ref = m_context.getServiceReference(StartLevel.class.getName());
		if (ref != null) {
			m_startlevel = (StartLevel)m_context.getService(ref);
		}
		
	}
	
	/**
	 * Check if the management agent has been authorised yet,
	 * once is has contacted the server and the server indicated
	 * that the client is ok.
	 */
	public boolean isAuthorized() {
		return m_authorized;
	}
	
	/**
	 * This method is responsible for checking for any new bundles
	 * or versions that need installing.
	 * 
	 * Algorithm is:
	 * get Management Info (fro local or remote)
	 * if local
	 *   if license key is not default
	 *      set authorised
	 * for each bundle on server side
	 *   if bundle is not installed
	 *     add to install list
	 *   else if version same 
	 *      continue
	 *   else 
	 *      add bundle & server side info to update list
	 * for each bundle being installed
	 *   install the bundle
	 * 
	 * for each bundle being updated
	 *   update the bundle
	 *   
	 * start all bundles
	 *   
	 */
	public boolean checkForUpdates() {
		boolean ok = false;
		
		ManagementInfo info = getManagementInfo();
		if (info != null) {
			List infos = info.getRequiredBundleInfos();
			Bundle[] bundles = m_context.getBundles();
			List installs = new ArrayList();
			List updates = new ArrayList();
			Iterator iter = infos.iterator();
			//Check for new bundles and updates for all existing.
			while (iter.hasNext()) {
				BundleInfo bi = (BundleInfo)iter.next();
				setupProperties(bi);
				Bundle bun = getMatchingBundle(bi, bundles);
				if (bun == null) {
					installs.add(bi);
				}
				if (bun != null && !checkVersion(bi, bun)) {
					bi.setBundle(bun);
					updates.add(bi);
				}
			}
			if (doInstalls(installs)) {
				ok = doUpdates(updates, info);
			}

		}
		
		startAllBundles();
		
		return ok;
	}
	
	/**
	 * Start all bundles.
	 * Called by the checkForUpdate method when complete.
	 */
	private void startAllBundles() {
		Bundle[] buns = m_context.getBundles();
		for (int i=0;i<buns.length;i++) {
			Bundle b = buns[i];
			Dictionary heads = b.getHeaders();
			String name = "Unknown";
			if (heads != null) {
				name = (String)heads.get("Bundle-Name");
			}
			try {
				b.start();
			}
			catch (BundleException e) {
				m_logger.fatal("Failed to start bundle: " + name, e);
			}
		}
		//Set the start level.
		if (m_startlevel != null) {
			m_startlevel.setStartLevel(START_LEVEL_FINAL);
		}

	}
	
	/**
	 * Setup any system properties provided in the bundle info object.
	 * @param info
	 */
	private void setupProperties(BundleInfo info) {
		List props = info.getSystemProperties();
		if (props != null) {
			Iterator iter = props.iterator();
			while (iter.hasNext()) {
				MAProperty prop = (MAProperty)iter.next();
				System.setProperty(prop.getKey(), prop.getValue());
			}
		}
		return;
	}
	
	private boolean doUpdates(List updates, ManagementInfo info) {
		Iterator iter = updates.iterator();
		while (iter.hasNext()) {
			BundleInfo bi = (BundleInfo)iter.next();
			Bundle b = bi.getBundle();
			String reqLoc = bi.getLocation();
			String loc = b.getLocation();
			if (reqLoc.equals(loc)) {
				try {
					if (info.doUpdates()) {
						b.update();
					}
				} catch (BundleException e) {
					m_logger.fatal("Failed to update bundle during provisioing.", e);
					return false;
				}	
			}
			else {
				try {
					URL url = new URL(reqLoc);
					b.update(url.openStream());
				} catch (Exception e) {
					m_logger.fatal("Failed to update bundle from url during provisioing.", e);
					return false;
				}
			}
		}
		return true;
	}
	
	private boolean doInstalls(List installs) {
		Iterator iter = installs.iterator();
		while (iter.hasNext()) {
			BundleInfo bi = (BundleInfo)iter.next();
			try {
				Bundle b = m_context.installBundle(bi.getLocation());
				//Set the start level only if the start level service was found.
				if (m_startlevel != null) {
					int level = bi.getLevel();
					if (level > START_LEVEL_FINAL) {
						//Cap the start level at the final level.
						level = START_LEVEL_FINAL; 
					}
					m_startlevel.setBundleStartLevel(b, level);
				}
			} catch (BundleException e) {
				m_logger.fatal("Failed to install bundle during provisioing.", e);
				return false;
			}
		}
		return true;
	}
	
	private boolean checkVersion(BundleInfo bi, Bundle bun) {
		String reqVersion = bi.getVersion();
		Dictionary heads = bun.getHeaders();
		//Should never be null.
		if (heads != null) { 
			String version = (String)heads.get("Bundle-Version");
			VersionUtil rVersion = VersionUtil.parseVersion(reqVersion);
			VersionUtil cVersion = VersionUtil.parseVersion(version);
			if (rVersion.equals(cVersion)) {
				return true;
			}
		}
		return false;
	}
	
	private Bundle getMatchingBundle(BundleInfo bi, Bundle[] bundles) {
		for (int i=0;i<bundles.length;i++) {
			Bundle b = bundles[i];
			Dictionary heads = b.getHeaders();
			//Should never be null.
			if (heads != null) { 
				String name = (String)heads.get("Bundle-Name");
				if (name != null && name.equalsIgnoreCase(bi.getName())) {
					return b;
				}
			}
		}
		return null;
	}
	
	/**
	 * The agent will first read the local management info. If it is
	 * marked as local it is used as is, and the client counts as
	 * authorised when the license key is not the default one.
	 * Otherwise the server is tried, and the local info is used
	 * when the server can not be contacted.
	 * 
	 * @return A ManagementInfo object containing the information of the management info.
	 */
	private ManagementInfo getManagementInfo() {
		ManagementInfo info = getLocalInfo();
		
		//The local info is marked as local, so we can
		//finish here with configured local managment info.
		if (info != null && info.isLocal()) {
			String key = getLicenseKey();
			if (!ProvisioningServiceImpl.DEFAULT_LICENSE_KEY.equals(key)) {
				m_authorized = true;
			}
			return info;
		}

		//Try to get the info from the server.
		for (int i=0;i<MAX_NUMBER_RETRIES;i++) {
			ManagementInfo tinfo = getInfoFromOnline();
			if (tinfo != null) {
				return tinfo;
			}
		}
		//Fall back to local in event of connection failure.
		return info;
	}
	
	/**
	 * Get the Managment Info from the local file system, if the
	 * file exists.
	 * @return the local info, or null if missing or unreadable
	 */
	private ManagementInfo getLocalInfo() {
		ManagementInfo mi = null;
		File miFile = new File(ProvisioningServiceImpl.DEFAULT_FILE_DIR, MGT_INFO_FILE);
		if (miFile.exists()) {
			FileReader fis = null;
			try {
				fis = new FileReader(miFile);
				mi = parseManagementInfo(fis);
				if (mi != null) {
					m_logger.debug("Found local management information ok.");
				}
			} catch (FileNotFoundException e) {
				m_logger.fatal("Failed to read local managmenet info file", e);
			}
			finally {
				if (fis != null) {
					try {fis.close();} catch (IOException e) {}
				}
			}
		}
		else {
			m_logger.debug("No local managment information found.");
		}
		return mi;
	}
	
	/**
	 * Contact the online server to get the management info, if it can.
	 * 
	 * @return the info from the server, or null on failure
	 */
	private ManagementInfo getInfoFromOnline() {
		//We need to setup the truststore for contacting the online server.
		Dictionary prov = m_provision.getInformation();
		String spid = (String)prov.get(ProvisioningService.PROVISIONING_SPID); 
		String licensekey = (String)prov.get(ProvisioningService.PROVISIONING_AGENT_CONFIG); 
		String secURL = (String)prov.get(ProvisioningServiceImpl.PROVISIONING_HOST_URL); 
		String maURL = (String)prov.get(ProvisioningServiceImpl.PROVISIONING_MGT_ALIAS); 
		setupTruststore();
		HttpURLConnection conn = null;
		BufferedReader buff = null;
		ManagementInfo mi = null; 
		try {
			URL url = new URL(secURL + maURL);
			if (url != null) {
				URLConnection urlConnection = url.openConnection();
				//Only http(s) connections are supported.
				if (HttpURLConnection.class.isAssignableFrom(urlConnection.getClass())) {
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestProperty(ProvisioningService.PROVISIONING_SPID, spid);
					conn.setRequestProperty(ProvisioningService.PROVISIONING_AGENT_CONFIG, licensekey);
					conn.connect();
					int responseCode = conn.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						int length = conn.getContentLength();
						if (length != - 1) {
							buff = new BufferedReader(new InputStreamReader(conn.getInputStream()));
							mi = parseManagementInfo(buff);
							if (mi != null) {
								m_authorized = true;
							}
						}
						else {
							m_logger.warn("Failed to get length of management info from online service.");
						}
					}
					else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
						m_logger.warn("Recieved unauthorized from online service.");
					}
					else {
						m_logger.fatal("Unexpected error from online service.");
					}
				}
				else {
					m_logger.fatal("Unexpected error from online service. No HTTPS connection.");
				}
			}
			else {
				m_logger.fatal("Unable to contact online service with URL: " + secURL + maURL);
			}
		}
		catch (Exception e) {
			m_logger.fatal("Unexpected error while contacting online service.", e);
		}
		finally {
			if (buff != null) {
				try {buff.close();} 
				catch (IOException e) {
					m_logger.warn("Failed to close input stream from online service.", e);
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return mi;
	}
	
	/**
	 * Utility to read the management info xml using XStream.
	 * @param reader
	 * @return the parsed info, or null on failure
	 */
	private ManagementInfo parseManagementInfo(Reader reader) {
		XStream xstream = new XStream();
		xstream.alias("managementinfo", ManagementInfo.class);
		xstream.alias("bundle", BundleInfo.class);
		xstream.alias("property", MAProperty.class);
		xstream.allowTypes(new Class[] {ManagementInfo.class, BundleInfo.class, MAProperty.class});
		try {
			
			Object obj = xstream .fromXML(reader);
			if (ManagementInfo.class.isAssignableFrom(obj.getClass())) {
				ManagementInfo info = (ManagementInfo)obj;
				return info;
			}
			else {
				m_logger.fatal("Class cast problem with management info");
			}
		} catch (Throwable t) {
			m_logger.fatal("Failed to read management information from server", t);
		}
		return null;
	}
	
	/**
	 * Setup the truststore locally for this class.
	 * The truststore is a resource in the package, this is
	 * copied to the local file system and the system properties
	 * are set to point to the truststore.
	 */
	private void setupTruststore() {
		Dictionary prov = m_provision.getInformation();
		String truststore = (String)prov.get(ProvisioningServiceImpl.PROVISIONING_TRUSTSTORE_NAME);
		String tspwd = (String)prov.get(ProvisioningServiceImpl.PROVISIONING_TRUSTSTORE_PASSWORD);
		URL urlLoc = ManagementAgent.class.getResource(truststore);
		File trustFile = new File(ProvisioningServiceImpl.DEFAULT_FILE_DIR, TRUSTSTORE_FILE);
		if (urlLoc != null) {
			FileOutputStream fos = null;
			BufferedInputStream in = null;
			byte[] bytes = new byte[4096];
			try {
				in =  new BufferedInputStream(urlLoc.openStream());
				fos = new FileOutputStream(trustFile);
				int read = -1;
				while ((read=in.read(bytes)) != -1) {
					fos.write(bytes, 0, read);
				}
			}
			catch (Exception e) {
				m_logger.fatal("Failed to setup truststore to contact online service.", e);
			}
			finally {
				if (in != null) {try {in.close();}catch(IOException e){}}
				if (fos != null) {try {fos.close();}catch(IOException e){}}
			}
			String tVal = trustFile.getPath();
			System.setProperty(SYS_PROP_TRUSTSTORE, tVal);
			System.setProperty(SYS_PROP_TRUSTSTORE_PWD, tspwd);
		}
		else {
			m_logger.fatal("Failed to setup truststore to contact online service.");
		}
	}
	
	/**
	 * Used by the HostVerifier, defers to the platform's default verifier.
	 */
	public boolean verify(String hostname, SSLSession session) {
		return m_defaultVerifier.verify(hostname, session);
	}
	
	/**
	 * Get the license key.
	 */
	public String getLicenseKey() {
		Dictionary prov = m_provision.getInformation();
		return (String)prov.get(ProvisioningService.PROVISIONING_AGENT_CONFIG);
	}
	
	/**
	 * Set the license key.
	 * @param key
	 */
	public void setLicenseKey(String key) {
		Dictionary prov = m_provision.getInformation();
		prov.put(ProvisioningService.PROVISIONING_AGENT_CONFIG, key);
		m_provision.setInformation(prov);
	}
	
	public String getVersion() {	
		Dictionary prov = m_provision.getInformation();
		return (String)prov.get(ProvisioningServiceImpl.PROVISIONING_VERSION);
	}
	
	public void setVersion(String version) {
		Dictionary prov = m_provision.getInformation();
		prov.put(ProvisioningServiceImpl.PROVISIONING_VERSION, version);
		m_provision.setInformation(prov);
	}
	
	public String getOnlineName() {	
		Dictionary prov = m_provision.getInformation();
		return (String)prov.get(ProvisioningServiceImpl.PROVISIONING_NAME);
	}
	
	public void setOnlineName(String name) {
		Dictionary prov = m_provision.getInformation();
		prov.put(ProvisioningServiceImpl.PROVISIONING_NAME, name);
		m_provision.setInformation(prov);
	}
	
	public String getSecureURL() {
		Dictionary prov = m_provision.getInformation();
		return (String)prov.get(ProvisioningServiceImpl.PROVISIONING_HOST_URL);
	}
	
}
