package io.toro.martini.database;

/**
 * Creates and closes the data sources of the database types it supports.
 */
public interface DataSourceFactory {

    boolean supports(Database config);

    RunningDataSource createRunning(Database config);

    OfflineDataSource createOffline(Database config);

    void close(DataSource dataSource);
}
