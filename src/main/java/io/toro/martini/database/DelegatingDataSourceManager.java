/*
 * Forwards every DataSourceManager call unchanged to the manager given at construction, returning
 * its results and letting its exceptions pass. Subclasses override only the calls they need to
 * extend and reach the wrapped manager through super.
 */
package io.toro.martini.database;

import com.google.common.base.Preconditions;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

import java.util.List;
import java.util.Optional;

/**
 * DataSourceManager that delegates calls to actual implementation.
 */
class DelegatingDataSourceManager implements DataSourceManager {

    /**
     * Actual implementation of DataSourceManager being delegated.
     */
    final DataSourceManager delegate;

    DelegatingDataSourceManager(DataSourceManager delegate) {
        // A null delegate fails here at once instead of on the first forwarded call.
        this.delegate = Preconditions.checkNotNull(delegate, "null delegate");
    }

    @Override
    public DataSource getDataSource(String name) {
        return delegate.getDataSource(name);
    }

    @Override
    public <T extends DataSource> T getDataSource(String name, Class<T> clazz) {
        return delegate.getDataSource(name, clazz);
    }

    @Override
    public void saveConfig(Database config) {
        delegate.saveConfig(config);
    }

    @Override
    public boolean deleteConfig(String name) {
        return delegate.deleteConfig(name);
    }

    @Override
    public void testConfig(Database config) throws DatabaseException {
        delegate.testConfig(config);
    }

    @Override
    public Optional<Database> getConfig(String name) {
        return delegate.getConfig(name);
    }

    @Override
    public boolean containsDataSource(String name) {
        return delegate.containsDataSource(name);
    }

    @Override
    public void startDataSource(String name) {
        delegate.startDataSource(name);
    }

    @Override
    public void stopDataSource(String name) {
        delegate.stopDataSource(name);
    }

    @Override
    public List<DataSource> getDataSources() {
        return delegate.getDataSources();
    }

    @Override
    public Page<DataSource> getDataSources(Pageable pageable) {
        return delegate.getDataSources(pageable);
    }

    @Override
    @Deprecated
    public void close() throws Exception {
        delegate.close();
    }
}
