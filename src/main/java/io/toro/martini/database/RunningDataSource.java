package io.toro.martini.database;

/**
 * A started data source, kept by the manager until it is stopped.
 */
public interface RunningDataSource extends DataSource {
}
