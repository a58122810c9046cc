/*
 * Starts the license service with the OSGi bundle, registering it and keeping a static copy for
 * callers without a BundleContext.
 */
package com.bradelor.bundle.licensing;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class LicenseActivator implements BundleActivator {

	private static LicenseService licenseService = null;
	
	@Override
	public void start(BundleContext bundleContext) throws Exception {
		
		licenseService = new LicenseService();
		bundleContext.registerService(LicenseService.class.getName(), licenseService, null);
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		
		// From here until the next start, getLicenseService returns null.
		licenseService = null;
	}
	
	public static LicenseService getLicenseService() {
		
		return licenseService;
	}

}
