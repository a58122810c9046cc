/*
 * Base class for data-access objects that hands each insert, update, delete, select or raw SQL
 * call to the shared static DatabaseServiceProvider. A DAOTransactionHolder supplies the SQL,
 * binds its parameters and reads the results. Constructing a subclass runs its table check. Each
 * delegating method is synchronized on the DAO instance, and the provider also serializes all
 * calls on its own lock. The silent variants log a DAOException instead of throwing it, and return
 * null where a value is expected.
 */
package org.bradelor.bundle.database;

import org.osgi.service.log.LogService;

public abstract class DAO {
  private static final String DROP_TABLE_START = "DROP TABLE ";
  private static final String DROP_TABLE_END = " IF EXISTS";
  private static final String SET_TABLE_START = "SET TABLE ";
  private static final String SET_TABLE_MIDDLE = " SOURCE \"";
  private static final String SET_TABLE_END = ";fs=|\"";

  protected static final int INSERT = 1;
  protected static final int UPDATE = 2;
  protected static final int SELECT = 3;
  protected static final int DELETE = 4;

  protected DAO() {
    try {
      // Called from the superclass constructor, so the subclass's field initializers and
      // constructor body have not yet run. Any exception is logged, so construction still
      // succeeds.
      initCheckDBTable();
    } catch (Exception e) {
      DatabaseActivator.log(LogService.LOG_ERROR, "Failed initial check for correct DB table structure", e);
    }
  }

  protected void dropTable(String tableName) throws DAOException {
    // For example, "USERS" yields "DROP TABLE USERS IF EXISTS". The name is appended without
    // quoting.
    StringBuffer sql = new StringBuffer(DROP_TABLE_START);
    sql.append(tableName);
    sql.append(DROP_TABLE_END);
    execute(sql.toString());
  }

  protected void setTable(String tableName, String filename) throws DAOException {
    // For example, ("T", "t.csv") yields SET TABLE T SOURCE "t.csv;fs=|", so the fields in the
    // source file are separated by '|'.
    StringBuffer sql = new StringBuffer(SET_TABLE_START);
    sql.append(tableName);
    sql.append(SET_TABLE_MIDDLE);
    sql.append(filename);
    sql.append(SET_TABLE_END);
    execute(sql.toString());
  }

  protected abstract void initCheckDBTable() throws DAOException;

  protected synchronized Object insert(DAOTransactionHolder holder) throws DAOException {
    return DatabaseServiceProvider.insert(holder);
  }

  protected synchronized void update(DAOTransactionHolder holder) throws DAOException {
    DatabaseServiceProvider.update(holder);
  }

  protected synchronized void delete(DAOTransactionHolder holder) throws DAOException {
    DatabaseServiceProvider.delete(holder);
  }

  protected synchronized Object select(DAOTransactionHolder holder) throws DAOException {
    return DatabaseServiceProvider.select(holder);
  }

  protected synchronized void execute(String query) throws DAOException {
    DatabaseServiceProvider.execute(query);
  }

  protected synchronized Object silentSelect(DAOTransactionHolder holder) {
    // Stays null both when the select fails and when readResults returns null, so callers cannot
    // tell the two apart.
    Object retVals = null;
    try {
      retVals = select(holder);
    } catch (DAOException e) {
      DatabaseActivator.log(LogService.LOG_ERROR, "Failed to execute select sql", e);
    }
    return retVals;
  }

  protected synchronized void silentUpdate(DAOTransactionHolder holder) {
    try {
      update(holder);
    } catch (DAOException e) {
      DatabaseActivator.log(LogService.LOG_ERROR, "Failed to execute update sql", e);
    }
  }

  protected synchronized Object silentInsert(DAOTransactionHolder holder) {
    try {
      return insert(holder);
    } catch (DAOException e) {
      DatabaseActivator.log(LogService.LOG_ERROR, "Failed to execute insert sql", e);
    }
    // Reached only after a logged failure, but a successful insert that gets no identity key also
    // returns null.
    return null;
  }

  protected synchronized void silentDelete(DAOTransactionHolder holder) {
    try {
      delete(holder);
    } catch (DAOException e) {
      DatabaseActivator.log(LogService.LOG_ERROR, "Failed to execute delete sql", e);
    }
  }

}
