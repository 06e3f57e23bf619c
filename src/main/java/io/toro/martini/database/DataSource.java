package io.toro.martini.database;

/**
 * A data source made from a stored config, running or offline.
 */
public interface DataSource {

    Database getConfig();

    Database.Status getStatus();

    Connection getDatabaseConnection();

    /**
     * The object bound into JNDI while the source runs, such as a JDBC connection pool.
     */
    Object getJNDIObject();
}
