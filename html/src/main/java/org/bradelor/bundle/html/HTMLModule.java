package org.bradelor.bundle.html;

import java.util.Map;

import org.bradelor.utils.html.skin.Skin;

/** Define a HTML module that can use the HTMLService framework.
 */
public interface HTMLModule {

	/** Return a HTML snippet that can be formatted and returned.
	 */
	public abstract java.lang.String getHTML(Map parameters, Skin skin);
	
	/** Return the name of the HTML module.
	 */
	public abstract java.lang.String getName();
}
