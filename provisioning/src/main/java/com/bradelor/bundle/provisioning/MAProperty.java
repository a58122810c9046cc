package com.bradelor.bundle.provisioning;

/**
 * A system property that a bundle needs, read from the management info xml
 * under the alias "property".
 * 
 * This class follows the Java Bean pattern.
 * 
 */
public class MAProperty {

	/**
	 * The name of the system property.
	 */
	private String key = null;

	/**
	 * The value of the system property.
	 */
	private String value = null;

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

}
