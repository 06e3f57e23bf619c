package io.toro.martini.database;

/**
 * Thrown when no config is stored under a name.
 */
public class DataSourceNotFoundException extends DatabaseException {

    public DataSourceNotFoundException(String message) {
        super(message);
    }
}
