/*
 * Manages named data sources: configurations live in a repository, and started instances are kept
 * in an in-memory map keyed by name. A source is built by the first factory in the list whose
 * supports accepts its config. Callers read a source with getDataSource, which returns the running
 * instance or else a new offline one built from the stored config. startDataSource and
 * stopDataSource add and remove map entries, and a name's config can't be saved or deleted while
 * it is in the map. close closes every running source once, and afterwards getDataSource throws.
 */
package io.toro.martini.database;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Strings.isNullOrEmpty;

import io.toro.common.data.DefaultPage;
import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultDataSourceManager implements DataSourceManager {

    private static final Logger logger = LoggerFactory.getLogger(DefaultDataSourceManager.class);

    private final DatabaseConfigRepository repository;
    private final List<DataSourceFactory> factories;
    /**
     * Name to started source; the only record of what is running, shared by start, stop, get, test
     * and close and safe to change from several threads.
     */
    private final Map<String, RunningDataSource> runningDataSources;
    /**
     * Set once by close; among these methods only getDataSource checks it, so start and stop still
     * run after close.
     */
    private final AtomicBoolean closed;

    /**
     * Passed as seconds to isValid by both testConfig and the start-up check in startDataSource.
     */
    private long testConnectionTimeout = 10L;  // seconds

    public DefaultDataSourceManager(DatabaseConfigRepository repository, List<DataSourceFactory> factories) {
        this.repository = checkNotNull(repository, "null repository");
        this.factories = checkNotNull(factories, "null factories");
        this.runningDataSources = new ConcurrentHashMap<>(8);
        this.closed = new AtomicBoolean(false);
    }

    /**
     * Sets the timeout to use when testing connection.
     *
     * @param testConnectionTimeout timeout to use when testing in seconds
     */
    public void setTestConnectionTimeout(long testConnectionTimeout) {
        this.testConnectionTimeout = testConnectionTimeout;
    }

    @Override
    public <T extends DataSource> T getDataSource(String name, Class<T> clazz) {
        checkArgument(!isNullOrEmpty(name), "name is empty");

        if (closed.get()) {
            throw new DatabaseException("Manager is already closed");
        }

        // When the running instance isn't assignable to clazz, or was removed between these two
        // calls, the method falls through and builds a new offline source from the stored config.
        if (runningDataSources.containsKey(name)) {
            RunningDataSource runningDataSource = runningDataSources.get(name);
            if (runningDataSource != null && clazz.isAssignableFrom(runningDataSource.getClass())) {
                return (T) runningDataSource;
            }
        }

        // Throws DataSourceNotFoundException when no config is stored under this name.
        Database config = getRequiredConfig(name);
        return (T) createOfflineDataSource(config);
    }

    @Override
    public void saveConfig(Database config) {
        checkArgument(config != null, "null config");
        checkArgument(config.type() != Database.Type.UNRECOGNIZED,
            "Unrecognized database type, name=" + config.name());

        // Stop and close find the factory through the running source's own config, so a running
        // name's stored config is kept frozen until it is stopped.
        if (runningDataSources.containsKey(config.name())) {
            throw new IllegalStateException("Can't modify configuration of a running data source " +
                "with name '" + config.name() + "'");
        }

        repository.save(config);
    }

    @Override
    public boolean deleteConfig(String name) {
        // A null or empty name gives false here rather than the argument error that getDataSource
        // raises.
        if (isNullOrEmpty(name)) {
            return false;
        }

        if (runningDataSources.containsKey(name)) {
            throw new IllegalStateException("Can't delete configuration of a running data source " +
                "with name '" + name + "'");
        }

        return repository.delete(name);
    }

    @Override
    public void testConfig(Database config) throws DatabaseException {
        checkArgument(config != null, "null config");

        // An already running source is tested in place and left open, since closer stays a no-op;
        // only a source created here gets closed.
        DataSource ds = runningDataSources.get(config.name());
        Runnable closer = () -> {};

        if (ds == null) {
            DataSourceFactory factory = getRequiredFactory(config);
            ds = factory.createRunning(config);
            // Lambdas need an effectively final reference, and ds is reassigned above.
            DataSource finalDs = ds;
            closer = () -> factory.close(finalDs);
        }

        try (Connection connection = ds.getDatabaseConnection()) {
            connection.isValid(testConnectionTimeout, TimeUnit.SECONDS);
        } finally {
            // Runs even when opening the connection throws, so a temporary source never outlives
            // the test.
            closer.run();
        }
    }

    @Override
    public Optional<Database> getConfig(String name) {
        return repository.findOne(name);
    }

    @Override
    @Deprecated
    public boolean containsDataSource(String name) {
        // True for a name that is running or merely stored.
        return runningDataSources.containsKey(name) || repository.findOne(name).isPresent();
    }

    @Override
    public void startDataSource(String name) {
        // A running name returns at once without rereading its config or testing it again.
        if (runningDataSources.containsKey(name)) {
            return;
        }

        Database config = getRequiredConfig(name);
        startDataSource(config);
    }

    private void startDataSource(Database config) {

        // computeIfAbsent creates and tests at most one source per name. If the test throws, the
        // new source is closed, the exception propagates and no entry is stored, so the name stays
        // stopped.
        runningDataSources.computeIfAbsent(config.name(), it -> {
            RunningDataSource dataSource = createRunningDataSource(config);

            // Test the connection when initializing.
            try (Connection connection = dataSource.getDatabaseConnection()) {
                connection.isValid(testConnectionTimeout, TimeUnit.SECONDS);
            } catch (Exception ex) {
                getRequiredFactory(config).close(dataSource);
                throw new IllegalStateException(ex);
            }

            return dataSource;
        });
    }

    @Override
    public void stopDataSource(String name) {
        if (!runningDataSources.containsKey(name)) {
            return;  // no-op
        }

        RunningDataSource rds = runningDataSources.get(name);
        // The two-argument remove drops the entry only if it still maps to this instance, so when
        // two threads stop the same name, only the one that removed it closes it.
        if (!runningDataSources.remove(name, rds)) {
            return;
        }
        // The factory is found from the config the source was started with, matching the one that
        // created it.
        DataSourceFactory factory = getRequiredFactory(rds.getConfig());
        factory.close(rds);
    }

    @Override
    @Deprecated
    public List<DataSource> getDataSources() {
        // One entry per stored config in repository order: the running instance when one exists,
        // otherwise a fresh offline source.
        return repository.findAll().stream()
            .map(d -> Optional.<DataSource>ofNullable(runningDataSources.get(d.name()))
                .orElseGet(() -> createOfflineDataSource(d))
            )
            .collect(Collectors.toList());
    }

    @Override
    public Page<DataSource> getDataSources(Pageable pageable) {
        // Paging is done in memory over the full list; for offset 20 and page size 10 this builds
        // every source, then keeps items 20 to 29, with the total taken from repository.size().
        List<DataSource> sources = getDataSources().stream()
            .skip(pageable.getOffset())
            .limit(pageable.getPageSize())
            .collect(Collectors.toList());
        return new DefaultPage<>(sources, pageable, repository.size());
    }

    @Override
    public void close() {
        // compareAndSet lets only the first caller do the closing; every later call returns at
        // once.
        if (!closed.compareAndSet(false, true)) {
            return;
        }

        for (Map.Entry<String, RunningDataSource> entry : runningDataSources.entrySet()) {
            RunningDataSource ds = entry.getValue();
            // Each source is closed in its own try, so one failing close is logged and the loop
            // goes on to the rest.
            try {
                DataSourceFactory factory = getRequiredFactory(ds.getConfig());
                factory.close(ds);
            } catch (Exception ex) {
                logger.warn("Unable to completely close '{} due to exception: {}", entry.getKey(), ex);
            }
        }
        // Cleared only after the loop, so the entries are still present while each source is
        // closed.
        runningDataSources.clear();
    }

    private RunningDataSource createRunningDataSource(Database config) {
        DataSourceFactory factory = getRequiredFactory(config);
        return factory.createRunning(config);
    }

    private OfflineDataSource createOfflineDataSource(Database config) {
        DataSourceFactory factory = getRequiredFactory(config);
        return factory.createOffline(config);
    }

    private DataSourceFactory getRequiredFactory(Database config) {
        // The list order decides: when two factories support the same config, the earlier one is
        // always used.
        Optional<DataSourceFactory> factory = factories.stream()
            .filter(f -> f.supports(config))
            .findFirst();

        if (!factory.isPresent()) {
            // this means that there's no factory available in the classpath that
            // supports this specific type of database.
            throw new DatabaseException("No available factory supports '" + config + "'. " +
                "Does the class exist in the classpath?");
        }

        return factory.get();
    }

    private Database getRequiredConfig(String name) {
        Optional<Database> config = repository.findOne(name);
        if (!config.isPresent()) {
            throw new DataSourceNotFoundException("No such database configuration found " +
                "for name '" + name + "'");
        }

        return config.get();
    }

}
