/*
 * Serves JDBC configs with H2: createRunning wraps a JdbcConnectionPool on the config's url, and
 * createOffline wraps the config alone. The running pool is the object bound into JNDI and the
 * source of connections. Close disposes that pool. Every SQLException is turned into an unchecked
 * DatabaseException by the sql helper, so callers see only the library's exception type.
 */
package io.toro.martini.database.example;

import io.toro.martini.database.Connection;
import io.toro.martini.database.DataSource;
import io.toro.martini.database.DataSourceFactory;
import io.toro.martini.database.Database;
import io.toro.martini.database.DatabaseException;
import io.toro.martini.database.OfflineDataSource;
import io.toro.martini.database.RunningDataSource;

import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import org.h2.jdbcx.JdbcConnectionPool;

/**
 * The caller's JDBC factory: a running source holds an H2 connection pool on the config's url.
 */
public class H2DataSourceFactory implements DataSourceFactory {

    @Override
    public boolean supports(Database config) {
        // Only JDBC configs are claimed; the manager test shows other types getting no source from
        // this factory.
        return config.type() == Database.Type.JDBC;
    }

    @Override
    public RunningDataSource createRunning(Database config) {
        return new Running(config, JdbcConnectionPool.create(config.url(), "", ""));
    }

    @Override
    public OfflineDataSource createOffline(Database config) {
        return new Offline(config);
    }

    /**
     * Expects a source made by createRunning, since only that kind holds a pool. Disposing the
     * pool makes later getConnection calls on it fail, as the manager test checks.
     */
    @Override
    public void close(DataSource dataSource) {
        ((Running) dataSource).pool.dispose();
    }

    private record Running(Database config, JdbcConnectionPool pool) implements RunningDataSource {

        @Override
        public Database getConfig() {
            return config;
        }

        @Override
        public Database.Status getStatus() {
            return Database.Status.STARTED;
        }

        @Override
        public Connection getDatabaseConnection() {
            // Each call takes a new connection from the pool; closing the returned wrapper gives
            // it back.
            java.sql.Connection connection = sql(pool::getConnection);
            return new Connection() {
                @Override
                public boolean isValid(long timeout, TimeUnit unit) {
                    // JDBC takes the timeout in whole seconds as an int, so toSeconds truncates:
                    // 1500 ms becomes 1 second, and 500 ms becomes 0, which JDBC reads as no
                    // timeout.
                    return sql(() -> connection.isValid((int) unit.toSeconds(timeout)));
                }

                @Override
                public void close() {
                    // The lambda returns null only because SqlCall must yield a value.
                    sql(() -> {
                        connection.close();
                        return null;
                    });
                }
            };
        }

        @Override
        public Object getJNDIObject() {
            // The pool itself is bound into JNDI, which is why callers can cast it to
            // javax.sql.DataSource.
            return pool;
        }
    }

    private record Offline(Database config) implements OfflineDataSource {

        @Override
        public Database getConfig() {
            return config;
        }

        @Override
        public Database.Status getStatus() {
            return Database.Status.STOPPED;
        }

        @Override
        public Connection getDatabaseConnection() {
            // An offline source has no pool, so asking it for a connection is an error, not a
            // null.
            throw new DatabaseException("Data source '" + config.name() + "' is not running");
        }

        @Override
        public Object getJNDIObject() {
            // Nothing runs, so there is nothing to bind.
            return null;
        }
    }

    /**
     * Unlike Supplier, this lets the lambda throw SQLException.
     */
    private interface SqlCall<T> {
        T call() throws SQLException;
    }

    /**
     * Runs the call and rethrows any SQLException as a DatabaseException that keeps the message
     * and the cause.
     */
    private static <T> T sql(SqlCall<T> call) {
        try {
            return call.call();
        } catch (SQLException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }
}
