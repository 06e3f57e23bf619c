package io.toro.martini.database;

/**
 * Thrown when a database can't be reached or a data source can't be made.
 */
public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
