package io.toro.martini.database;

/**
 * A view of a stored config whose source is not running.
 */
public interface OfflineDataSource extends DataSource {
}
