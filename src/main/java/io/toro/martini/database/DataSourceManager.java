package io.toro.martini.database;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

import java.util.List;
import java.util.Optional;

/**
 * Keeps database configs and the data sources started from them, by config name.
 */
public interface DataSourceManager extends AutoCloseable {

    /**
     * Gives the running instance for the name, or an offline view of its stored config.
     */
    default DataSource getDataSource(String name) {
        return getDataSource(name, DataSource.class);
    }

    <T extends DataSource> T getDataSource(String name, Class<T> clazz);

    void saveConfig(Database config);

    boolean deleteConfig(String name);

    void testConfig(Database config) throws DatabaseException;

    Optional<Database> getConfig(String name);

    @Deprecated
    boolean containsDataSource(String name);

    void startDataSource(String name);

    void stopDataSource(String name);

    @Deprecated
    List<DataSource> getDataSources();

    Page<DataSource> getDataSources(Pageable pageable);
}
