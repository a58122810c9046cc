package org.bradelor.bundle.html;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.bradelor.bundle.cm.ConfUtil;
import org.bradelor.utils.html.Element;
import org.bradelor.utils.html.Img;
import org.bradelor.utils.html.Table;
import org.bradelor.utils.html.skin.Resources;
import org.bradelor.utils.html.skin.Skin;
import org.bradelor.utils.html.skin.Skinfo;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.log.LogService;

/**
 * Implementation of the HTMLService for the framework.
 */
public class HTMLServiceImpl implements HTMLService {

	/** A request header that indicates that a remote access is in use.
	 */
	public static final String PARAM_REMOTE_ACCESS = "bradelor.remote";
	
	/**
	 * This is static, so the map is shared by every instance. Only non-null skins are stored, so
	 * getSkin(int) returns null for the other types.
	 */
	private static Map m_skins = new HashMap();
	/**
	 * Loaded lazily from the current skin path. getSkin, isPDA, isTV and isMobile all populate it
	 * on first use.
	 */
	private static Skinfo m_skinfo = null;
	/**
	 * Computed from the normal skin, and again after setupSkins(true) reloads m_skinfo.
	 */
	private static String m_defaultPath = null;
	
	public static final String PROP_SKIN_NAME = "hub.skin.name";
	
	/**
	 * Return the image path from the service.
	 * @return the image path.
	 */
	public String getImagePath() {
		if (m_defaultPath == null) {
			if (m_skinfo == null) {
				populateSkinfo();
			}

			if (m_skinfo != null) {
				Skin skin = m_skinfo.getSkin(HTML_NORMAL);
				m_defaultPath = skin.getPath();
			}
		}
		// Example: a skin path of "/default" gives "/skin/default/images/". Callers append a file
		// name directly, as in "error.gif".
		return new StringBuffer(SKIN_ALIAS).append(m_defaultPath)
		.append("/images").append("/").toString();
	}

	/**
	 * Return the image path for this specific user type.
	 * @param request the servlet HTTP request.
	 * @return the image path for the user.
	 */
	public String getImagePath(HttpServletRequest request) {
		if (m_defaultPath == null) {
			if (m_skinfo == null) {
				populateSkinfo();
			}

			if (m_skinfo != null) {
				Skin skin = m_skinfo.getSkin(HTML_NORMAL);
				m_defaultPath = skin.getPath();
			}
		}
		

		String path = m_defaultPath;
		// A request-specific skin overrides the default path.
		Skin skin = this.getSkin(request);
		if (skin != null) {
			path = skin.getPath();
		}
		return new StringBuffer(SKIN_ALIAS).append(path)
			.append("/images").append("/").toString();
	}
	
	
	
	/** Return a skin for the user based on the request.
	 * Mobile, PDA and TV clients are checked in turn, falling back
	 * to the normal skin.
	 * 
	 * @param request the servlet request.
	 * @return the skin for the type of user.
	 */
	public Skin getSkin(HttpServletRequest request) {
		// make sure we have a skin dir
		if (m_defaultPath == null) {
			if (m_skinfo == null) {
				populateSkinfo();
			}
			if (m_skinfo == null) {
				return null;
			}
			Skin skin = m_skinfo.getSkin(HTML_NORMAL);
			m_defaultPath = skin.getPath();
		}
		Skin skin = null;
		// The order matters: a request matching both the mobile and PDA tests gets the mobile
		// skin.
		if (this.isMobile(request)) {
			skin = m_skinfo.getSkin(HTML_MOBILE);
		} else if (this.isPDA(request)) {
			skin = m_skinfo.getSkin(HTML_PDA);
		} else if (this.isTV(request)) {
			skin = m_skinfo.getSkin(HTML_TV);
		} else {
			skin = m_skinfo.getSkin(HTML_NORMAL);
		}
		return skin;
	}
	
	
	/**
	 * Return a default error icon for the HTMLService.
	 * @return a default Img element for the normal error icon.
	 */
	public Img getErrorIcon() {
		Img err = new Img(getImagePath() + "error.gif", "error");
		return err;
	}

	/**
	 * Return a default remove icon for the HTMLService.
	 * @return a default Img element for the remove icon.
	 */
	public Img getRemoveIcon() {
		Img err = new Img(getImagePath() + "remove.gif", "remove");
		return err;
	}

	/** Determine whether the request came from a remote host, typically via the bridge.	 
	 * @param request the servlet request.
	 * @return true if a remote access, false if local.
	 */
	public boolean isRemoteAccess(HttpServletRequest request) {
		// Only the presence of the header counts. Any value, even an empty one, means remote.
		String ra = request.getHeader(PARAM_REMOTE_ACCESS);
		if (ra != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Check to see if this is a PDA or not.
	 * @param request the servlet request.
	 * @return true if it is a recognised PDA, false otherwise.
	 */
	public boolean isPDA(HttpServletRequest request)  {

		if (m_skinfo == null) {
			populateSkinfo();
		}

		Skin pdaskin = m_skinfo.getSkin(HTML_PDA);
		if (pdaskin != null) {
			return pdaskin.checkMatch(request);
		}

		return false;
	}

	/**
	 * Check to see if it is a TV or not.
	 * @param request the servlet request.
	 * @return true if it is a TV, false otherwise. 
	 */
	public boolean isTV(HttpServletRequest request){
		
		if (m_skinfo == null) {
			populateSkinfo();
		}
		
		// getSession() creates a session when none exists, so every call may start one.
		HttpSession session = request.getSession();
		
		boolean tv=false;

		Skin tvskin = m_skinfo.getSkin(HTML_TV);
		if (tvskin != null) {
			// The skin match is tried first. The session flag is consulted only when the match
			// fails.
			tv = tvskin.checkMatch(request);
		}
		
		if (tv) {
			return true;
		}
		
		// Any Boolean value, including FALSE, counts as TV. A non-Boolean attribute value throws
		// ClassCastException.
		Boolean yes = (Boolean) session.getAttribute(TAG_IS_TV);
		if (yes != null) {
			return true;
		}
		return false;
	}

	/**
	 * Check to see if it is a mobile device or not.
	 * 
	 * @param request the servlet request.
	 * @return true if it is a mobile device, false otherwise. 
	 */
	public boolean isMobile(HttpServletRequest request){
		if (m_skinfo == null) {
			populateSkinfo();
		}
		Skin mskin = m_skinfo.getSkin(HTML_MOBILE);
		if (mskin != null) {
			return mskin.checkMatch(request);
		}

		return false;
	}
	
	
	/**
	 * Set the skin for the HTML based system.
	 * @param type the type of skin to set.
	 * @param skin the skin instance to use.
	 */
	public void setSkin(int type, Skin skin) {
		// Integer keys compare by value, so getSkin(int) finds this entry. A later call for the
		// same type replaces it.
		m_skins.put(new Integer(type), skin);
	}
	
	/**
	 * Get a particular skin by reference.
	 * @param  type the HTML type.
	 * @return the skin for the type supplied.
	 */
	public Skin getSkin(int type) {
		return (Skin) m_skins.get(new Integer(type));
	}
	
	/**
	 * Set the response type (application/xhtml+xml or other) dependent on the user agent.
	 * @param request the servlet request.
	 * @param response the servlet response.
	 */
	public void setContentType(HttpServletRequest request, HttpServletResponse response) {
		
		// Only mobile clients get an XHTML type. WAP XHTML wins when the Accept header lists both.
		// Matching is by substring, so q-values are ignored.
		if (isMobile(request)) {
			String acceptHeader = request.getHeader("accept"); 
			if ((acceptHeader != null) && (acceptHeader.indexOf("application/vnd.wap.xhtml+xml") != -1)) {
				response.setContentType("application/vnd.wap.xhtml+xml");
			} else if ((acceptHeader != null) && (acceptHeader.indexOf("application/xhtml+xml") != -1)) {
				response.setContentType("application/xhtml+xml");
			} else {
				response.setContentType("text/html");
			}
		} else {
			response.setContentType("text/html");
		}
	}

	/** Return a special table suitable for use with a TV.
	 * The links are typically used with the colour remote buttons on the TV remote.
	 * @param redText the red text value.
	 * @param greenText the green text value.
	 * @param yellowText the yellow text value.
	 * @param blueText the blue text value.
	 * @return a Html Table that can be added to a Div or directly to a body.
	 */
	public Table getTVBar(String redText, String greenText, String yellowText, String blueText) {
	
		Table tvBar = new Table();
		tvBar.setStyleClass("tvbar");
		Table.Row row = tvBar.addRow();

		// A null text omits its column. The remaining columns still claim 25% each, so two texts
		// fill only half the row.
		if (redText != null) {
			Element col1 = row.addColumn();			
			Img red = new Img(getImagePath() + "red_dot.gif", "Red");
			col1.setStyleClass("red");
			col1.addAttribute("width", "25%");
			col1.addChild(red);
			col1.addChild(redText);
		}
		
		if (greenText != null) {
			Element col2 = row.addColumn();			
			Img grn = new Img(getImagePath() + "green_dot.gif", "Green");
			col2.setStyleClass("green");
			col2.addAttribute("width", "25%");
			col2.addChild(grn);
			col2.addChild(greenText);
		}
		
		if (yellowText != null) {
			Element col3 = row.addColumn();
			Img yel = new Img(getImagePath() + "yellow_dot.gif", "Yellow");
			col3.setStyleClass("yellow");		
			col3.addAttribute("width", "25%");			
			col3.addChild(yel);
			col3.addChild(yellowText);
		}
		
		if (blueText != null) {
			Element col4 = row.addColumn();			
			Img blu = new Img(getImagePath() + "blue_dot.gif", "Blue");
			col4.setStyleClass("blue");
			col4.addAttribute("width", "25%");
			col4.addChild(blu);
			col4.addChild(blueText);
		}
		
		return tvBar;
	}
	
	/** Return a left-right table suitable for use with a TV.
	 * The links are typically used with the left and right arrow buttons on the TV remote.
	 * @param leftText the text on the left.
	 * @param rightText the text on the right.
	 * @return the Html Table with the correct divs added to left and right.
	 */
	public Table getTVLRBar(String leftText, String rightText) {
		Table tvBar = new Table();
		tvBar.setStyleClass("tvbar");
		Table.Row row = tvBar.addRow();

		if (leftText != null) {
			Element col = row.addColumn();			
			Img left = new Img(getImagePath() + "left-arrow.gif", "Left");
			col.setStyleClass("tvleft");
			col.addAttribute("width", "50%");			
			col.addChild(left);
			col.addChild(leftText);
		}

		if (rightText != null) {
			Element col = row.addColumn();			
			Img right = new Img(getImagePath() + "right-arrow.gif", "Right");
			col.setStyleClass("tvright");
			col.addAttribute("width", "50%");			
			// Text comes before the arrow here, so the arrow sits at the outer edge. The left
			// column puts its arrow first.
			col.addChild(rightText);
			col.addChild(right);
		}

		return tvBar;
	}

	/** Return the current skin directory path for the system.
	 * @return the current skin path, or the non-canonical path on a read error.
	 */
	public String getCurrentSkinPath() {
		// Example: a configured name "blue" becomes "/blue", giving "./skins/blue". A null or
		// empty name gives "./skins/default". A leading slash or backslash is kept as given.
		String skinpath = SKINS_DIR + DEFAULT_SKIN;
		String skin = ConfUtil.getProperty(HTMLActivator.HTML_PID, PROP_SKIN_NAME);
		if (skin != null && !skin.equalsIgnoreCase("")) {
			if (!skin.startsWith("/") && !skin.startsWith("\\")) {
				skin = new StringBuffer("/").append(skin).toString();
			} 
			skinpath = SKINS_DIR + skin;
		}
		File fp = new File(skinpath);
		try {
			// A missing directory is created together with any missing parents.
			if (!fp.exists()) {
				LogService log = HTMLActivator.getLogService();
				if (log != null) {
					log.log(LogService.LOG_ERROR, new StringBuffer("Failed to find skins directory: ").append(skinpath).append(" creating it for the first time.").toString());
				}
				fp.mkdirs();
			}
			// Canonicalising resolves "." against the working directory. On IOException the
			// relative form is returned instead.
			return fp.getCanonicalPath();
		} catch (IOException ioe) {
			return skinpath;
		}
	}

	/** Return a particular resource file from any of the resource directories.
	 * @param fileName the fileName to return.
	 * @return the resource file if it was found, or null if not.
	 */
	public String getResourceFile(String fileName) {
		// File appends the leading-slash child to the parent, giving <skin path>/resources.
		File res = new File(getCurrentSkinPath(), RESOURCES_DIR);
		if (res.exists()) {
			byte[] bytes = null;
			try {
				File resFile = new File(res, fileName);
				try (FileInputStream fis = new FileInputStream(resFile)) {
					FileChannel chan = fis.getChannel();
					// The buffer is sized to the whole file length, cast to int.
					ByteBuffer buff = ByteBuffer.allocate((int)chan.size());
					chan.read(buff);
					bytes = buff.array();
				}
			} catch (IOException ioe) {
				// ignore
			}
			// Any I/O failure, including a missing file, leaves bytes null, and the method returns
			// null.
			if (bytes != null) {
				// The bytes are decoded with the platform default charset.
				return new String(bytes);
			}
		}
		return null;
	}
	
	/** Setup all the skins for the BradeLor system. 
	 * @param renew true to renew skins, false to get cached ones.
	 */
	public void setupSkins(boolean renew) {
		// Passing renew reloads Skinfo even when it is cached, which rereads the configured skin
		// name.
		if ((m_skinfo == null) || renew) {
			m_defaultPath = null;
			populateSkinfo();
		}

		if (m_skinfo != null) {
			
			for (int i=0; i<HTML_TYPES.length; i++) {
				
				Skin skin = m_skinfo.getSkin(HTML_TYPES[i]);
				// Types without a skin keep whatever map entry they already had; it is not
				// cleared.
				if (skin != null) {
					this.setSkin(HTML_TYPES[i], skin);
				}
			}

		} else {
			LogService ls = HTMLActivator.getLogService();
			if (ls != null) {
				ls.log(LogService.LOG_ERROR, "Failed to setup skins for this system!");
			}
		}		
	}
	
	/** Get a resource at the given base for the key.
	 * @param resourceBase the resource base.
	 * @param key the key to fetch.
	 * @return the resource for the given string.
	 */
	public String getResource(String resourceBase, String key) {
		// Returns "" rather than null when Skinfo is not loaded. This method does not load it.
		if (m_skinfo != null) {
			Resources res = m_skinfo.getResources();
			if (res != null) {
				return res.getResource(resourceBase, key);
			}
		}
		return "";
	}
	
	/**
	 * The skin path is recomputed on every call, so a changed skin name takes effect on reload.
	 */
	private void populateSkinfo() {
		m_skinfo = Skinfo.getSkinfo(getCurrentSkinPath(),
				HTMLActivator.getLogService());
	}
	
	
	/**
	 * Tell the HTML service that it's time to initialise (unpack skins etc.)
	 */
	public void initialise() {
		// get the log service
		LogService log = HTMLActivator.getLogService();
		if (log != null) {
			log.log(LogService.LOG_INFO, "Registering HTML resources.");
		}
		BundleContext context = HTMLActivator.getContext();

		HTMLService htmlservice = HTMLActivator.getHTMLService();

		ServiceReference ref = context.getServiceReference(org.osgi.service.http.HttpService.class.getName());
		HttpService httpService = (HttpService)context.getService(ref);
		if (httpService != null) {

			String skinpath = htmlservice.getCurrentSkinPath();
			// Any exception from unregister, registerResources or setupSkins skips the remaining
			// steps and is only logged.
			try {
				httpService.unregister(HTMLService.SKIN_ALIAS);
				httpService.registerResources(HTMLService.SKIN_ALIAS, skinpath, new SkinResourceContext());
				// Skins are reloaded after the directory is registered, because setupSkins(true)
				// rereads the current skin path.
				htmlservice.setupSkins(true);
			} catch (Exception e) {
				if (log != null) {
					log.log(LogService.LOG_ERROR, "Failed to setup skins in call to initialise.", e);
				}
			}
		}
	}
	
	/**
	 * Treats each resource name as a filesystem path. A null MIME type leaves content typing to
	 * the HttpService.
	 */
	class SkinResourceContext implements HttpContext {

		public boolean handleSecurity(HttpServletRequest request,
				HttpServletResponse response) throws IOException {
			return true;
		}
		
		public URL getResource(String name) {
			File f = new File(name);
			// The HttpService may pass the name without its leading '/' (Felix's does).
			if (!f.isAbsolute()) f = new File("/" + name);
			// Returns null for files that do not exist.
			if (f.exists()) {
				try {
					return f.toURL();
				} catch (MalformedURLException e) {
					// ignore
				}
			}
			return null;
		}
		
		public String getMimeType(String name) {
			return null;
		}
		
	}
}
