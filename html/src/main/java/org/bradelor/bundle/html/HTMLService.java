package org.bradelor.bundle.html;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bradelor.utils.html.Img;
import org.bradelor.utils.html.Table;
import org.bradelor.utils.html.skin.Skin;

/**
 * A HTMLService supplies access to a common HTML header and footer for
 * all services within the BradeLor. The idea is that each bundle can
 * create it's content for the body of the HTML page, which will then be
 * wrapped in a common header and footer. This will supply common citations,
 * copyright and menu items for the BradeLor.
 */
public interface HTMLService {

	/**
	 * The path is relative to the process working directory. getCurrentSkinPath appends
	 * DEFAULT_SKIN or the configured skin name to it.
	 */
	public static final String SKINS_DIR = "./skins";	
	/**
	 * Resolved under the current skin directory by getResourceFile.
	 */
	public static final String RESOURCES_DIR = "/resources";
	public static final String DEFAULT_SKIN = "/default";
	
	/**
	 * Type codes used as keys for skins in Skinfo and the skin map. HTML_TYPES lists every code,
	 * and setupSkins walks it to fill the map.
	 */
	public static final int HTML_NORMAL = 1;
	public static final int HTML_PDA = 2;
	public static final int HTML_TV = 3;
	public static final int HTML_MOBILE = 4;
	public static final int[] HTML_TYPES = new int[] { HTML_NORMAL, HTML_PDA, HTML_TV, HTML_MOBILE };
	
	/**
	 * Session attribute name. Any non-null Boolean stored here makes isTV return true, even
	 * Boolean.FALSE.
	 */
	public static final String TAG_IS_TV = "html.istv";
	/**
	 * The skin directory is served under this alias. Image paths are built as SKIN_ALIAS + skin
	 * path + "/images/", so a skin path of "/default" gives "/skin/default/images/".
	 */
	public static final String SKIN_ALIAS = "/skin";
	public static final String STYLE_ALIAS = "/style";
	public static final String SCRIPT_ALIAS = "/script";
	public static final String IMAGE_ALIAS = "/images";

	/**
	 * Tell the HTML service that it's time to initialise (unpack skins etc.)
	 */
	public abstract void initialise();
	
	/**
	 * Return the image path from the service.
	 * @return the image path.
	 */
	public abstract java.lang.String getImagePath();

	/**
	 * Return the image path for this specific user type.
	 * @param request the servlet HTTP request.
	 * @return the image path for the user.
	 */
	public abstract java.lang.String getImagePath(HttpServletRequest request);
	
	/**
	 * Return a default error icon for the HTMLService.
	 * @return a default Img element for the normal error icon.
	 */
	public abstract Img getErrorIcon();
	
	/**
	 * Return a default remove icon for the HTMLService.
	 * @return a default Img element for the remove icon.
	 */
	public abstract Img getRemoveIcon();

	/** Determine whether the request came from a remote host, typically via the bridge.	 
	 * @param request the servlet request.
	 * @return true if a remote access, false if local.
	 */
	public abstract boolean isRemoteAccess(HttpServletRequest request);
	
	/**
	 * Check to see if this is a PDA or not.
	 * @param request the servlet request.
	 * @return true if it is a recognised PDA, false otherwise.
	 */
	public abstract boolean isPDA(HttpServletRequest request);

	/**
	 * Check to see if it is a TV or not.
	 * @param request the servlet request.
	 * @return true if it is a TV, false otherwise. 
	 */
	public abstract boolean isTV(HttpServletRequest request);
	
	/**
	 * True when the mobile skin's match test accepts the request. Mobile is checked before PDA and
	 * TV when choosing a skin.
	 */
	public boolean isMobile(HttpServletRequest request);
	
	/**
	 * Set the skin for the HTML based system.
	 * @param type the type of skin to set.
	 * @param skin the skin instance to use.
	 */
	public abstract void setSkin(int type, Skin skin);
	
	/**
	 * Get a particular skin by reference.
	 * @param  type the HTML type.
	 * @return the skin for the type supplied.
	 */
	public abstract Skin getSkin(int type);
	
	/** Return a skin for the user based on the request.
	 * @param request the servlet request.
	 * @return the skin for the type of user.
	 */
	public abstract Skin getSkin(HttpServletRequest request);
	
	/**
	 * Set the response type (application/xhtml+xml or other) dependent on the user agent.
	 * @param request the servlet request.
	 * @param response the servlet response.
	 */
	public abstract void setContentType(HttpServletRequest request, HttpServletResponse response);

	/** Return a special table suitable for use with a TV.
	 * The links are typically used with the colour remote buttons on the TV remote.
	 * @param redText the red text value.
	 * @param greenText the green text value.
	 * @param yellowText the yellow text value.
	 * @param blueText the blue text value.
	 * @return a Html Table that can be added to a Div or directly to a body.
	 */
	public abstract Table getTVBar(String redText, String greenText, String yellowText, String blueText);
	
	/** Return a left right TV bar.
	 * @param leftText the text on the left.
	 * @param rightText the text on the right.
	 * @return the Html Table with the correct divs added to left and right.
	 */
	public abstract Table getTVLRBar(String leftText, String rightText);

	/** Return the current skin directory path for the system.
	 * @return the current skin path, or the non-canonical path on a read error.
	 */
	public abstract String getCurrentSkinPath();

	/** Return a particular resource file from any of the resource directories.
	 * @param fileName the fileName to return.
	 * @return the resource file if it was found, or null if not.
	 */
	public abstract String getResourceFile(String fileName);

	/** Setup all the skins for the BradeLor system. 
	 * @param renew true to renew skins, false to get cached ones.
	 */
	public abstract void setupSkins(boolean renew);
	
	/** Get a resource at the given base for the key.
	 * @param resourceBase the resource base.
	 * @param key the key to fetch.
	 * @return the resource for the given string.
	 */
	public abstract String getResource(String resourceBase, String key);
}
