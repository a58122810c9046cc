package com.bradelor.bundle.provisioning;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.provisioning.ProvisioningService;

/**
 * The activator for the provisioning bundle, this bundle will active the 
 * other provisioning classes.
 * 
 * The ProvisionActivator class will register the ProvisionServiceImpl as 
 * an implementation of the ProvisioningService. It will also active the 
 * ManagementAgent.
 * 
 * The ProvisioningService will have been initialised with information 
 * describing how the management agent should act.
 * 
 */
public class ProvisioningActivator implements BundleActivator {
	
	/**
	 * The ManagementAgent, created in the start method and used in the checkforUpdates.
	 */
	private static ManagementAgent m_ma = null;

	public void start(BundleContext context) throws Exception {
		//Create the provisioning service and register it.
		ProvisioningService psi = new ProvisioningServiceImpl();
		context.registerService(ProvisioningService.class.getName(), psi, null);

		//Create and kick of the Management Agent
		m_ma = new ManagementAgent(context, psi);
		MARunner marun = new MARunner();
		Thread t = new Thread(marun, "Management Agent");
		t.start();

	}

	public void stop(BundleContext context) throws Exception {
		m_ma = null;
	}
	
	/**
	 * This is a simple nested class that will allow the management agent
	 * to run updates on a seperate thread from the modules startup. This
	 * allows the modules to begin startup process so that a failed provisioning
	 * attempt does not prevent the system from being started.
	 * 
	 * The check for updates is run once.
	 * 
	 */
	private class MARunner implements Runnable  {
		
		public void run() {
			// stop may already have cleared the agent
			ManagementAgent ma = m_ma;
			if (ma != null) {
				ma.checkForUpdates();
			}
		}

	}
	
	public static ManagementAgent getManagementAgent() {
		return m_ma;
	}


}
