package org.bradelor.bundle.html;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bradelor.utils.html.skin.Skin;

/** Utility methods for use with the HTML bundle.
 * These methods can be invoked from within JSP.
 */
public class HTMLUtil {
	
	/** Get a particular skin by reference.
	 * @param  type the HTML type.
	 * @return the skin for the type supplied.
	 */
	public static Skin getSkin(int type) {
		// Every wrapper here resolves the service on each call. When it is absent they return null
		// for skins and resource files, "" for image paths and resources, and false for checks.
		// Each call depends on HTMLActivator.start having set the context.
		HTMLService svc = HTMLActivator.getHTMLService();
		if (svc != null) {
			return svc.getSkin(type);
		}
		return null;
	}

	/** Return a skin for the user based on the request.
	 * @param request the servlet request.
	 * @return the skin for the type of user.
	 */
	public static Skin getSkin(HttpServletRequest request) {
		HTMLService svc = HTMLActivator.getHTMLService();
		if (svc != null) {
			return svc.getSkin(request);
		}
		return null;
	}

	/** Return a particular resource file from any of the resource directories.
	 * @param fileName the fileName to return.
	 * @return the resource file if it was found, or null if not.
	 */
	public static String getResourceFile(String fileName) {
		// A null result does not tell a missing service apart from a missing file.
		HTMLService svc = HTMLActivator.getHTMLService();
		if (svc != null) {
			return svc.getResourceFile(fileName);
		}
		return null;
	}
	
	/** Get a resource at the given base for the key.
	 * @param resourceBase the resource base.
	 * @param key the key to fetch.
	 * @return the resource for the given string.
	 */
	public static String getResource(String resourceBase, String key) {
		HTMLService svc = HTMLActivator.getHTMLService();
		if (svc != null) {
			return svc.getResource(resourceBase, key);
		}
		return "";
	}
	
	/**
	 * Determine whether the request came from a remote host, typically via the bridge.
	 * 
	 * @param request the servlet request.
	 * @return true if a remote access, false if local.
	 */
	public static boolean isRemoteAccess(HttpServletRequest request) {
		HTMLService svc = HTMLActivator.getHTMLService();
		if (svc != null) {
			return svc.isRemoteAccess(request);
		}
		return false;
	}
	
	/**
	 * Return the image path from the service.
	 * 
	 * @return the image path.
	 */
	public static java.lang.String getImagePath() {
		HTMLService svc = HTMLActivator.getHTMLService();
		if (svc != null) {
			return svc.getImagePath();
		}
		// With the empty fallback, callers that append a file name end up with the bare file name.
		return "";
	}

	/**
	 * Return the image path for this specific user type.
	 * @param request the servlet HTTP request.
	 * @return the image path for the user.
	 */
	public static java.lang.String getImagePath(HttpServletRequest request) {
		HTMLService svc = HTMLActivator.getHTMLService();
		if (svc != null) {
			return svc.getImagePath(request);
		}
		return "";
	}
		
	/**
	 * Check to see if this is a PDA or not.
	 * @param request the servlet request.
	 * @return true if it is a recognised PDA, false otherwise.
	 */
	public static boolean isPDA(HttpServletRequest request) {
		HTMLService svc = HTMLActivator.getHTMLService();
		if (svc != null) {
			return svc.isPDA(request);
		}
		return false;
	}

	/**
	 * Check to see if it is a TV or not.
	 * @param request the servlet request.
	 * @return true if it is a TV, false otherwise. 
	 */
	public static boolean isTV(HttpServletRequest request) {
		// Besides the skin match, this is true when the session carries the TV flag.
		HTMLService svc = HTMLActivator.getHTMLService();
		if (svc != null) {
			return svc.isTV(request);
		}
		return false;
	}
	
	/**
	 * Check to see if it is a mobile device or not.
	 * @param request the servlet request.
	 * @return true if it is a mobile device, false otherwise. 
	 */
	public static boolean isMobile(HttpServletRequest request) {
		HTMLService svc = HTMLActivator.getHTMLService();
		if (svc != null) {
			return svc.isMobile(request);
		}
		return false;		
	}
	
	/**
	 * Set the response type (application/xhtml+xml or other) dependent on the user agent.
	 * @param request the servlet request.
	 * @param response the servlet response.
	 */
	public static void setContentType(HttpServletRequest request, HttpServletResponse response) {
		HTMLService svc = HTMLActivator.getHTMLService();
		if (svc != null) {
			// When the service is absent, the response content type is left untouched.
			svc.setContentType(request, response);
		}
	}
}
