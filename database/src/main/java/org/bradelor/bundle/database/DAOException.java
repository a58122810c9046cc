package org.bradelor.bundle.database;

/**
 * Thrown by the database layer when a statement or the connection fails.
 */
public class DAOException extends Exception {

    private static final long serialVersionUID = 1L;

    public DAOException(Throwable cause) {
        super(cause);
    }

    public DAOException(String message, Throwable cause) {
        super(message, cause);
    }
}
