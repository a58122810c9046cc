package org.bradelor.bundle.database;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * Description: Called as OSGi Bundle Activator to manage creating and
 * destroying the database services.
 */
public class DatabaseActivator implements BundleActivator {

    private static LogService m_logservice = null;
    private static BundleContext m_context = null;

    /**
     * This becomes the database file prefix, relative to the working directory, e.g. "local.lck"
     * and the URL "jdbc:hsqldb:local".
     */
    private static final String DB_NAME = "local";

    public DatabaseActivator() {
        super();
    }

    /**
     * Called on startup, Starts the local database service.
     * 
     * @param context
     *            the context of the bundle
     * @throws Exception
     *             on error
     */
    @Override
    public void start(BundleContext context) throws Exception {
        //Local Database
        m_context = context;
        // The prefix must be set before connect() builds the URL. openAccess() comes last, to
        // release threads blocked in checkOpen. Errors are logged, not rethrown, so the bundle
        // still starts.
        try {
            DatabaseServiceProvider.setFileNamePrefix(DB_NAME);
            DatabaseServiceProvider.connect();
            DatabaseServiceProvider.openAccess();
        } catch (Exception e) {
            log(LogService.LOG_ERROR, "Failed to start local client database", e);
        }
    }

    /**
     * Called when the bundle is stopped. Clean up the databases.
     * 
     * @param context
     *            the context of the bundle
     * @throws Exception
     *             on error
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        // Closing access first makes later database calls block instead of reconnecting.
        // shutdown(false) compacts the database.
        DatabaseServiceProvider.closeAccess();
        DatabaseServiceProvider.shutdown(false);
        m_logservice = null;
        m_context = null;
    }

    /**
     * Logs the message (with no throwable to the log service if available.
     * 
     * @param level
     *            the level of message to record
     * @param msg
     *            the message to record
     */
    public static void log(int level, String msg) {
        log(level, msg, null);
    }

    /**
     * Logs the message (with throwable) to the log service if available.
     * 
     * @param level
     *            the level of message to record
     * @param msg
     *            the message to record
     * @param t
     *            any throwable associated with the message
     */
    public static void log(int level, String msg, Throwable t) {
        // When no service is cached, m_context is dereferenced, so the lookup needs the bundle to
        // be between start and stop.
        if (m_logservice == null) {
            ServiceReference ref = m_context.getServiceReference(LogService.class.getName());
            if (ref != null) {
                m_logservice = (LogService) m_context.getService(ref);
            }
        }
        // If no LogService is registered, the message is dropped and the lookup is repeated on the
        // next call.
        if (m_logservice != null) {
            m_logservice.log(level, msg, t);
        }
    }
}
