/*
 * Extends the forwarding manager so that starting a data source also binds its JNDI object, and
 * stopping it removes that binding. The delegate always does the start or stop first, and then the
 * source is read back and its status is checked before JNDI is touched. The binding key joins a
 * fixed namespace, a per-type segment and the config name. Naming failures are only logged, so a
 * start or stop still succeeds when binding fails.
 */
package io.toro.martini.database;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Properties;

import javax.naming.NamingException;

import org.apache.xbean.spring.jndi.DefaultContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jndi.JndiTemplate;

/**
 * A DataSourceManager that binds datasources to JNDI when they're
 * started, and unbinds them when they're stopped.
 */
final class JndiBindingDataSourceManager extends DelegatingDataSourceManager {

    private static final Logger logger =
        LoggerFactory.getLogger(JndiBindingDataSourceManager.class);

    /**
     * Namespace to use when binding.
     */
    private static final String JNDI_NAMESPACE = "java:comp/env/";

    /**
     * Types missing from this map fail in createJndiKey with a NullPointerException, after the
     * delegate has already started or stopped the source.
     */
    private Map<Database.Type, String> keys = ImmutableMap.of(
        Database.Type.CASSANDRA, "cassandra",
        Database.Type.JDBC, "jdbc",
        Database.Type.MONGODB, "mongodb",
        Database.Type.REDIS, "redis"
    );

    @VisibleForTesting
    final JndiTemplate jndi;

    JndiBindingDataSourceManager(DataSourceManager delegate) {
        // Empty properties leave the JndiTemplate with the default environment.
        this(delegate, new Properties());
    }
    JndiBindingDataSourceManager(DataSourceManager delegate, Properties jndiEnvProperties) {
        super(delegate);
        jndi = new JndiTemplate(jndiEnvProperties);
    }

    @Override
    public void startDataSource(String name) {
        super.startDataSource(name);
        // Read back after starting so the status check and the key both use the delegate's current
        // view of the source.
        DataSource dataSource = super.getDataSource(name);

        Preconditions.checkState(dataSource.getStatus() == Database.Status.STARTED,
            "Expecting datasource '%s' to be started at this point, but wasn't", name);

        try {
            String key = createJndiKey(dataSource);
            // A real object already bound under the key is left in place, so calling start again
            // doesn't rebind.
            if (jndiObjectExists(key)) {
                return;
            }

            // rebind replaces whatever is bound, including an empty context node that
            // jndiObjectExists treated as absent.
            jndi.rebind(key, dataSource.getJNDIObject());
            logger.info("Successfully bound datasource to '{}'", key);

        } catch (NamingException ex) {
            // The source stays started even though it is not reachable through JNDI.
            logger.warn("Encountered an exception while binding '{}' to jndi: {}",
                dataSource.getConfig().name(), ex.getMessage());
        }
    }

    @Override
    public void stopDataSource(String name) {
        super.stopDataSource(name);
        // After the stop this lookup gives the delegate's non-running view of the source, and that
        // view must report STOPPED.
        DataSource dataSource = super.getDataSource(name);

        Preconditions.checkState(dataSource.getStatus() == Database.Status.STOPPED,
            "Expecting datasource '%s' to be stopped at this point, but wasn't", name);

        try {
            String key = createJndiKey(dataSource);
            jndi.unbind(key);
            logger.info("Successfully unbound datasource from '{}'", key);

        } catch (NamingException ex) {
            logger.warn("Encountered an exception while unbinding '{}' from jndi: {}",
                dataSource.getConfig().name(), ex.getMessage());
        }
    }

    private String createJndiKey(DataSource dataSource) {
        Database.Type databaseType = dataSource.getConfig().type();
        String key = keys.get(databaseType);
        Preconditions.checkNotNull(key, "No jndi key found for database type=" + databaseType);

        // For example, a JDBC config named orders gives java:comp/env/jdbc/orders.
        return JNDI_NAMESPACE + key + "/" + dataSource.getConfig().name();
    }

    private boolean jndiObjectExists(String name) {
        try {
            Object o = jndi.lookup(name);
            // A lookup that lands on a context node rather than a bound object counts as nothing
            // bound, as does any naming error.
            return o != null && !(o instanceof DefaultContext);
        } catch (NamingException e) {
            return false;
        }
    }

}
