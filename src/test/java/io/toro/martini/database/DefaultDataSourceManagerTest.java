/*
 * Exercises DefaultDataSourceManager directly against the in-memory repository and an H2 factory.
 * The rules it pins down: running configs can't be saved or deleted, testing a config leaves it
 * offline, a running source is handed back as the same instance until stopped, and closing the
 * manager closes each running pool. The factory is subclassed so each test can see which sources
 * were closed, and in what order.
 */
package io.toro.martini.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.martini.database.example.H2DataSourceFactory;
import io.toro.martini.database.example.InMemoryDatabaseConfigRepository;

import java.util.ArrayList;
import java.util.List;

import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DefaultDataSourceManagerTest {

    private final InMemoryDatabaseConfigRepository repository = new InMemoryDatabaseConfigRepository();
    private final List<String> closedNames = new ArrayList<>();
    /**
     * The anonymous factory records each closed config name before disposing the pool, which lets
     * a test check the order of closes through closedNames.
     */
    private final DefaultDataSourceManager manager =
        new DefaultDataSourceManager(repository, List.of(new H2DataSourceFactory() {
            @Override
            public void close(DataSource dataSource) {
                closedNames.add(dataSource.getConfig().name());
                super.close(dataSource);
            }
        }));

    /**
     * The tests expect this url to be unreachable, so testConfig and startDataSource fail on it.
     */
    private static final Database BAD =
        new Database("bad", Database.Type.JDBC, "jdbc:h2:tcp://localhost:1/none");

    private static Database jdbc(String name) {
        return new Database(name, Database.Type.JDBC, "jdbc:h2:mem:" + name);
    }

    private Database saved(String name) {
        Database config = jdbc(name);
        manager.saveConfig(config);
        return config;
    }

    @AfterEach
    void close() {
        // Closing the manager after each test disposes any pool still running;
        // closeClosesRunningSources has already closed it once by then.
        manager.close();
    }

    @Test
    void savesConfigsButNotUnrecognizedOrRunningOnes() {
        Database orders = saved("orders");
        assertEquals(orders, manager.getConfig("orders").get());

        // Saving is refused when the type is UNRECOGNIZED, before any factory is asked.
        assertThrows(IllegalArgumentException.class,
            () -> manager.saveConfig(new Database("odd", Database.Type.UNRECOGNIZED, "x")));
        manager.startDataSource("orders");
        assertThrows(IllegalStateException.class, () -> manager.saveConfig(orders));
    }

    @Test
    void deletesConfigsButNotRunningOnes() {
        // Deleting a name that was never saved gives false instead of throwing.
        assertFalse(manager.deleteConfig(""));
        saved("orders");
        manager.startDataSource("orders");
        assertThrows(IllegalStateException.class, () -> manager.deleteConfig("orders"));

        manager.stopDataSource("orders");
        assertTrue(manager.deleteConfig("orders"));
        assertTrue(manager.getConfig("orders").isEmpty());
    }

    @Test
    void testsConfigWithoutLeavingItRunning() {
        // testConfig must clean up after itself: the name is still offline afterwards.
        manager.testConfig(saved("orders"));
        assertInstanceOf(OfflineDataSource.class, manager.getDataSource("orders"));

        assertThrows(DatabaseException.class, () -> manager.testConfig(BAD));
    }

    @Test
    void startsAndStopsDataSources() {
        saved("orders");
        manager.startDataSource("orders");
        DataSource running = manager.getDataSource("orders");
        assertInstanceOf(RunningDataSource.class, running);
        assertEquals(Database.Status.STARTED, running.getStatus());
        // While the source runs, every lookup returns the same object, not a new one.
        assertSame(running, manager.getDataSource("orders"));

        manager.stopDataSource("orders");
        assertInstanceOf(OfflineDataSource.class, manager.getDataSource("orders"));
        assertEquals(Database.Status.STOPPED, manager.getDataSource("orders").getStatus());

        // The start on BAD fails with IllegalStateException and the source stays STOPPED, yet
        // closedNames then holds "bad" after "orders", so a failed start still hands its source
        // back to the factory's close.
        manager.saveConfig(BAD);
        assertThrows(IllegalStateException.class, () -> manager.startDataSource("bad"));
        assertEquals(Database.Status.STOPPED, manager.getDataSource("bad").getStatus());
        assertEquals(List.of("orders", "bad"), closedNames);
    }

    @Test
    void getsOfflineViewWhenUnknownOrTypeDoesNotFit() {
        // An unknown name fails with DataSourceNotFoundException rather than returning null.
        assertThrows(DataSourceNotFoundException.class, () -> manager.getDataSource("none"));

        saved("orders");
        manager.startDataSource("orders");
        // Asking for OfflineDataSource while the source runs gives an offline view of the config,
        // whose status is STOPPED, instead of a cast error.
        OfflineDataSource offline = manager.getDataSource("orders", OfflineDataSource.class);
        assertEquals(Database.Status.STOPPED, offline.getStatus());
    }

    @Test
    void listsAndPagesAllConfigs() {
        saved("a");
        saved("b");
        saved("c");
        manager.startDataSource("b");

        // The list holds one entry per saved config, with the running one as the very instance
        // getDataSource returns.
        List<DataSource> all = manager.getDataSources();
        assertEquals(3, all.size());
        assertSame(manager.getDataSource("b"), all.stream()
            .filter(ds -> ds.getConfig().name().equals("b")).findFirst().get());

        // Offset 1 and page size 1 give the second entry only: with a, b and c listed, content
        // holds all.get(1) and the total is still 3.
        Page<DataSource> page = manager.getDataSources(new Pageable(1, 1));
        assertEquals(1, page.getContent().size());
        assertEquals(all.get(1).getConfig(), page.getContent().get(0).getConfig());
        assertEquals(3, page.getTotal());
    }

    @Test
    void closeClosesRunningSources() {
        saved("orders");
        manager.startDataSource("orders");
        // The pool is fetched before close so the test can check afterwards that it was disposed.
        JdbcConnectionPool pool = (JdbcConnectionPool) manager.getDataSource("orders").getJNDIObject();

        manager.close();
        assertThrows(IllegalStateException.class, pool::getConnection);
        assertThrows(DatabaseException.class, () -> manager.getDataSource("orders"));
    }

    @Test
    void refusesTypesNoFactorySupports() {
        // No factory supports REDIS, so both starting and even an offline lookup fail, since an
        // offline view is also made by a factory.
        manager.saveConfig(new Database("cache", Database.Type.REDIS, "redis://localhost"));
        assertThrows(DatabaseException.class, () -> manager.startDataSource("cache"));
        assertThrows(DatabaseException.class, () -> manager.getDataSource("cache"));
    }
}
