/*
 * Identifies the host operating system from the lower-cased os.name property, read once when the
 * class loads. checkOS does a substring test against that name, and getOSType maps it to a
 * three-letter code.
 */
package org.bradelor.utils;

import java.io.IOException;
import java.util.Properties;

/**
 * 
 * 
 *         Utilites for checking operating system
 * 
 */
public class OSUtil {
	// OS names
	public static final  String	OS_NAME			= System.getProperty("os.name")
														.toLowerCase();
	
	public static final  String	OS_WINDOWS		= "windows";

	public static final  String	OS_LINUX			= "linux";

	public static final  String	OS_MACOSX		= "mac os x";

	public static final  String	OS_SOLARIS			= "solaris";

	// Constants
	public static final  String OS_TYPE_WINDOWS = "win";

	public static final  String OS_TYPE_LINUX = "lin";

	public static final  String OS_TYPE_MAC0SX = "mac";

	public static final  String OS_TYPE_SOLARIS = "sol";

	/**
	 * Matching is by substring, so the argument must be lower case: "win" matches a name
	 * containing "windows".
	 */
	public static boolean checkOS(String osType) {
		return (OS_NAME.indexOf(osType) > -1) ? true : false;
	}

	public static String getOSType() {
		if (OS_NAME.indexOf(OS_LINUX) > -1) {
			return OS_TYPE_LINUX;
		} else if (OS_NAME.indexOf(OS_MACOSX) > -1) {
			return OS_TYPE_MAC0SX;
		} else if (OS_NAME.indexOf(OS_SOLARIS) > -1) {
			return OS_TYPE_SOLARIS;
		}

		// Any name that does not match Linux, Mac OS X or Solaris is reported as Windows.
		return OS_TYPE_WINDOWS;
	}

	public static void main(String[] args) throws IOException {
		// Prints every system property, os.name included, to standard output.
		final Properties props = System.getProperties();
		props.store(System.out, "System Properties");
	}
}
