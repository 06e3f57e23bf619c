/*
 * Runs the library inside a Spring context with JNDI set up, and prints one line for each
 * name=jdbcUrl argument. Each argument is saved, tested, started, looked up in JNDI and queried
 * with SELECT 1. A failure is printed and the loop moves on to the next argument. The configs are
 * then listed through one page, and each listed config is stopped and deleted, with stop first
 * because a running config can't be deleted. Closing the context at the end closes the manager.
 */
package io.toro.martini.database.example;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.martini.database.DataSource;
import io.toro.martini.database.DataSourceManager;
import io.toro.martini.database.DataSourceManagerConfiguration;
import io.toro.martini.database.Database;

import java.sql.ResultSet;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.xbean.spring.jndi.SpringInitialContextFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts the library as a host program would: saves, tests, starts and looks up each
 * name=jdbcUrl argument in JNDI, lists them, then stops and deletes them.
 */
public final class DataSourceManagerExample {

    public static void main(String[] args) {
        // Without arguments there is nothing to save, so only the usage line is printed.
        if (args.length == 0) {
            System.out.println("usage: name=jdbcUrl [name=jdbcUrl ...]");
            return;
        }

        // Try-with-resources closes the context on exit, which closes the manager and any pool
        // still running.
        try (AnnotationConfigApplicationContext context = createContext()) {
            DataSourceManager manager = context.getBean(DataSourceManager.class);
            for (String arg : args) {
                // The limit of 2 keeps any later '=' in the url: "a=jdbc:h2:mem:a;X=1" gives name
                // "a" and url "jdbc:h2:mem:a;X=1". An argument with no '=' gives a one-item array,
                // so nameAndUrl[1] throws inside the try below and is reported as a failure.
                String[] nameAndUrl = arg.split("=", 2);
                try {
                    String name = nameAndUrl[0];
                    Database config = new Database(name, Database.Type.JDBC, nameAndUrl[1]);
                    manager.saveConfig(config);
                    manager.testConfig(config);
                    manager.startDataSource(name);
                    String key = "java:comp/env/jdbc/" + name;
                    // The bound object is the H2 pool, which implements javax.sql.DataSource, so
                    // the cast lets plain JDBC code use it.
                    javax.sql.DataSource bound = (javax.sql.DataSource) new InitialContext().lookup(key);
                    try (java.sql.Connection connection = bound.getConnection();
                         ResultSet result = connection.createStatement().executeQuery("SELECT 1")) {
                        // The cursor starts before the first row, so next must be called before
                        // getInt.
                        result.next();
                        System.out.println(name + ": started, bound at " + key + ", SELECT 1 gave "
                            + result.getInt(1));
                    }
                } catch (Exception ex) {
                    // The catch sits inside the loop, so one bad argument doesn't stop the others.
                    System.out.println(nameAndUrl[0] + ": failed: " + ex.getMessage());
                }
            }

            // Offset 0 and a page size equal to the argument count cover every config saved above,
            // since each argument saves at most one name.
            Page<DataSource> page = manager.getDataSources(new Pageable(0, args.length));
            for (DataSource dataSource : page.getContent()) {
                System.out.println(dataSource.getConfig().name() + " " + dataSource.getStatus());
            }
            System.out.println("total: " + page.getTotal());

            for (DataSource dataSource : page.getContent()) {
                // Stopping comes before deleting, because the manager refuses to delete a running
                // config.
                manager.stopDataSource(dataSource.getConfig().name());
                manager.deleteConfig(dataSource.getConfig().name());
            }
        }
    }

    /**
     * Sets up the JNDI naming service that the host program would give, and joins the caller's
     * repository and factory with the library's configuration.
     */
    public static AnnotationConfigApplicationContext createContext() {
        // Sets up the in-memory JNDI context, and the property below makes each new InitialContext
        // use it, which both the binding manager and the lookups above rely on.
        SpringInitialContextFactory.makeInitialContext();
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, SpringInitialContextFactory.class.getName());

        // Beans are registered before refresh, so the configuration's factory method can be given
        // the repository and a list holding the H2 factory.
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.registerBean(InMemoryDatabaseConfigRepository.class);
        context.registerBean(H2DataSourceFactory.class);
        context.register(DataSourceManagerConfiguration.class);
        context.refresh();
        return context;
    }
}
