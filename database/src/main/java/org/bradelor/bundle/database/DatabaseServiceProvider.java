package org.bradelor.bundle.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.osgi.service.log.LogService;

/**
 * All state is static: one shared connection, guarded by DB_USE_LOCK. Every public operation holds
 * that lock, so statements run strictly one at a time.
 */
public abstract class DatabaseServiceProvider {
    ///////////////////////////////
    /////// STATIC VARIABLES  /////
    ///////////////////////////////
    private static final int MAX_COUNT_BEFORE_SHUTDOWN = 200;

    private static Object DB_USE_LOCK = new Object();

    private static int m_actionCount = 0;
    private static String m_dbFileNamePrefix = null;
    private static Connection m_connection = null;

    /**
     * Starts true, so access is allowed even before openAccess() is called.
     */
    private static boolean m_open = true;

    private static String m_dbPath = null;

    ///////////////////////////////
    ///////////// METHODS  ///////
    ///////////////////////////////
    /**
     * Sets the prefix to use for database file names
     * 
     * @param dbFileNamePrefix
     *            the dbFileNamePrefix
     */
    public static void setFileNamePrefix(String dbFileNamePrefix) {
        m_dbFileNamePrefix = dbFileNamePrefix;
        // This is only used to derive the folder. For "local" getParent() returns null; for
        // "data/local" it returns "data".
        File file = new File(m_dbFileNamePrefix + ".properties");
        m_dbPath = file.getParent();
    }

    /**
     * Method: getDBFilePath Description: Gets the location of the database
     * folder.
     * 
     * @return String: the path to the database folder
     */
    public static String getDBFilePath() {
        return m_dbPath;
    }

    /**
     * Connects to the database if there is no open connection yet
     */
    public static void connect() throws Exception {
        synchronized (DB_USE_LOCK) {
            if ((m_connection == null) || (m_connection.isClosed())) {
                // A lock file left on disk is removed before connecting. A failed delete is only
                // logged, and the connect is still attempted.
                File file = new File(m_dbFileNamePrefix + ".lck");
                if (file.exists()) {
                    if (!(file.delete())) {
                        DatabaseActivator.log(LogService.LOG_ERROR, "Failed to remove db lock file!");
                    }
                }

                Class.forName("org.hsqldb.jdbcDriver");
                m_connection = DriverManager.getConnection("jdbc:hsqldb:" + m_dbFileNamePrefix, "sa", "");
                // With autocommit on, each statement commits on its own; no transaction spans
                // several calls.
                m_connection.createStatement().execute("SET AUTOCOMMIT TRUE");
            }
        }
    }

    /** Shutdown the database, and close the connection */
    public static void shutdown(boolean fast) throws SQLException {
        synchronized (DB_USE_LOCK) {
            // Does nothing if there is no connection or it is already closed.
            if ((m_connection != null) && (!m_connection.isClosed())) {
                if (fast) {
                    m_connection.createStatement().execute("SHUTDOWN");
                } else {
                    m_connection.createStatement().execute("SHUTDOWN COMPACT");
                }
                m_connection.close();
            }
        }
    }

    /**
     * Sets the open flag to false denying all attempts to access the database
     * until it is opened again. Useful for when a shutdown is about to occur.
     */
    public static void closeAccess() {
        // Taking the lock means this waits for the operation in progress to finish, but it does
        // not wait for threads queued behind it.
        synchronized (DB_USE_LOCK) {
            m_open = false;
        }
    }

    /**
     * Sets the open flag to true allowing all attempts to access the database
     * until it is closed again, and wakes up any waiting threads.
     */
    public static void openAccess() {
        synchronized (DB_USE_LOCK) {
            m_open = true;
            // Wakes every thread waiting in checkOpen.
            DB_USE_LOCK.notifyAll();
        }
    }

    /**
     * Executes an insert in the database, returning primary key object on
     * success.
     * 
     * @param holder
     *            the holder for the pending insert operation
     * @return object the primary key object on success. null if no key was
     *         returned
     * @throws DAOException
     *             on error
     */
    public static Object insert(DAOTransactionHolder holder) throws DAOException {
        synchronized (DB_USE_LOCK) {
            // checkOpen may wait, releasing DB_USE_LOCK even though it is held here. Monitors are
            // reentrant, and wait() releases all holds.
            checkOpen();
            checkActionCount();

            Object pk = null;
            PreparedStatement stmt = null;
            Statement identityStmt = null;
            try {
                String sql = holder.getSQL();
                DatabaseActivator.log(LogService.LOG_DEBUG, sql);
                stmt = m_connection.prepareStatement(sql);
                holder.doParameterBinding(stmt);
                stmt.executeUpdate();

                // IDENTITY() reports the last identity generated on this connection. The lock
                // keeps another insert from running between the two statements. pk stays null if
                // no row comes back.
                identityStmt = m_connection.createStatement();
                ResultSet rs = identityStmt.executeQuery("CALL IDENTITY()");
                if ((rs != null) && rs.next()) {
                    pk = rs.getObject(1);
                }

            } catch (SQLException ex) {
                throw new DAOException(ex);
            } finally {
                close(identityStmt, null);
                close(stmt, null);
            }
            return pk;
        }
    }

    /**
     * Executes an update in the database
     * 
     * @param holder
     *            the holder for the pending update operation
     * @throws DAOException
     *             on error
     */
    public static void update(DAOTransactionHolder holder) throws DAOException {
        synchronized (DB_USE_LOCK) {
            checkOpen();
            checkActionCount();

            PreparedStatement stmt = null;
            try {
                String sql = holder.getSQL();
                DatabaseActivator.log(LogService.LOG_DEBUG, sql);
                stmt = m_connection.prepareStatement(sql);
                holder.doParameterBinding(stmt);
                // An update count other than 1 (none or several rows) is only logged, not treated
                // as an error.
                if (stmt.executeUpdate() != 1) {
                    DatabaseActivator.log(LogService.LOG_DEBUG, "No rows were updated");
                }
            } catch (SQLException ex) {
                throw new DAOException(ex);
            } finally {
                close(stmt, null);
            }
        }
    }

    /**
     * Executes a delete in the database
     * 
     * @param holder
     *            the holder for the pending delete operation
     * @throws DAOException
     *             on error
     */
    public static void delete(DAOTransactionHolder holder) throws DAOException {
        synchronized (DB_USE_LOCK) {
            checkOpen();
            checkActionCount();

            PreparedStatement stmt = null;
            try {
                String sql = holder.getSQL();
                DatabaseActivator.log(LogService.LOG_DEBUG, sql);
                stmt = m_connection.prepareStatement(sql);
                holder.doParameterBinding(stmt);
                stmt.executeUpdate();
            } catch (SQLException ex) {
                throw new DAOException(ex);
            } finally {
                close(stmt, null);
            }
        }
    }

    /**
     * Executes a select on the database returning the resuts
     * 
     * @param holder
     *            the holder for the pending select operation
     * @return Object - the resultant sets
     * @throws DAOException
     *             on error
     * 
     */
    public static Object select(DAOTransactionHolder holder) throws DAOException {
        synchronized (DB_USE_LOCK) {
            checkOpen();

            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                String sql = holder.getSQL();
                DatabaseActivator.log(LogService.LOG_DEBUG, sql);
                stmt = m_connection.prepareStatement(sql);
                holder.doParameterBinding(stmt);
                rs = stmt.executeQuery();
                // readResults must copy everything it needs now. The result set and statement are
                // closed in finally, right after this value is computed.
                return holder.readResults(rs);

            } catch (SQLException ex) {
                throw new DAOException(ex);
            } finally {
                close(stmt, rs);
            }
        }
    }

    /**
     * Execute a query using the statement method of executing
     * 
     * @param query
     *            the query to execute on the database
     * @throws DAOException
     *             on error
     */
    public static void execute(String query) throws DAOException {
        synchronized (DB_USE_LOCK) {
            checkOpen();
            checkActionCount();

            Statement stmt = null;
            try {
                DatabaseActivator.log(LogService.LOG_DEBUG, query);
                stmt = m_connection.createStatement();
                stmt.executeQuery(query);
            } catch (SQLException ex) {
                throw new DAOException(ex);
            } finally {
                close(stmt, null);
            }
        }
    }

    /**
     * Closes the connection and resultset in a silent manner. Null values are
     * allowed.
     * 
     * @param statement
     *            the statement to close
     * @param rs
     *            the result set to close
     */
    private static void close(Statement statement, ResultSet rs) {
        // The result set is closed before its statement. Close failures are only logged.
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                DatabaseActivator.log(LogService.LOG_WARNING, "Failed to close result set", e);
            }
        }
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                DatabaseActivator.log(LogService.LOG_WARNING, "Failed to close statement", e);
            }
        }
    }

    /**
     * Increments the action count and determines if it needs to cycle the
     * database.
     * 
     * @throws DAOException
     */
    private static void checkActionCount() throws DAOException {
        // Always called while the caller holds DB_USE_LOCK.
        m_actionCount++;
        if (m_actionCount > MAX_COUNT_BEFORE_SHUTDOWN) {
            try {
                DatabaseActivator.log(LogService.LOG_DEBUG, "Peforming local database cycle");
                shutdown(false);
                // Reset only after a successful shutdown. If shutdown throws, the count stays
                // above 200 and the next counted call tries again.
                m_actionCount = 0;
                DatabaseActivator.log(LogService.LOG_ERROR, "Finished peforming local database cycle");
            } catch (Exception e) {
                DatabaseActivator.log(LogService.LOG_ERROR, "Failed while performing shutdown and reconnect on local DB", e);
                throw new DAOException("Failed while performing shutdown and reconnect on local DB", e);
            }
            try {
                // If reconnect fails, the count is already 0 and the connection is closed. The
                // next checkOpen tries to connect again.
                connect();
            } catch (Exception e) {
                DatabaseActivator.log(LogService.LOG_ERROR, "Failed to reconnect to local DB", e);
                throw new DAOException("Failed to reconnect to local DB", e);
            }
        }
    }

    /**
     * Checks to see if the database is open for access. If not open, this will
     * block the current thread until it is opened. On success access, this will
     * also open the connection if it is not open.
     */
    private static void checkOpen() throws DAOException {
        synchronized (DB_USE_LOCK) {
            // The loop re-checks after every wakeup. An interrupt does not end the wait; only
            // openAccess() does.
            while (!m_open) {
                try {
                    DB_USE_LOCK.wait();
                } catch (InterruptedException e) {
                    // empty
                }
            }

            // A failed connect is logged and thrown, so the caller does not use a missing or
            // closed connection.
            try {
                if ((m_connection == null) || (m_connection.isClosed())) {
                    connect();
                }
            } catch (Exception e) {
                DatabaseActivator.log(LogService.LOG_ERROR, "Failed to open connection to local database", e);
                throw new DAOException("Failed to open connection to local database", e);
            }
        }
    }
}
