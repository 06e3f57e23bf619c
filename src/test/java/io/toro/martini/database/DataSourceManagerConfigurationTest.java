/*
 * Checks the manager the Spring configuration builds: sources are bound into JNDI under
 * java:comp/env/jdbc/ plus the config name while they run and unbound when they stop, a name that
 * is already bound keeps its object, and closing the context closes the manager.
 */
package io.toro.martini.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.toro.martini.database.example.DataSourceManagerExample;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class DataSourceManagerConfigurationTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own context and
     * manager built by the example's createContext.
     */
    private final AnnotationConfigApplicationContext context = DataSourceManagerExample.createContext();
    private final DataSourceManager manager = context.getBean(DataSourceManager.class);

    private void start(String name) {
        manager.saveConfig(new Database(name, Database.Type.JDBC, "jdbc:h2:mem:" + name));
        manager.startDataSource(name);
    }

    /**
     * Also runs after closingContextClosesManager, which has already closed the context itself, so
     * this second close must not fail.
     */
    @AfterEach
    void close() {
        context.close();
    }

    @Test
    void bindsStartedSourceAndUnbindsOnStop() throws NamingException {
        start("orders");
        assertSame(manager.getDataSource("orders").getJNDIObject(),
            new InitialContext().lookup("java:comp/env/jdbc/orders"));

        manager.stopDataSource("orders");
        assertThrows(NamingException.class, () -> new InitialContext().lookup("java:comp/env/jdbc/orders"));
    }

    @Test
    void keepsObjectAlreadyBound() throws NamingException {
        // Binds a plain string under the key first, so the test can tell whether starting a source
        // replaced it.
        new InitialContext().bind("java:comp/env/jdbc/kept", "kept");
        start("kept");
        assertEquals("kept", new InitialContext().lookup("java:comp/env/jdbc/kept"));
    }

    @Test
    void closingContextClosesManager() {
        start("closed");
        context.close();
        // Once the context is closed, the test expects lookups on the manager to fail with
        // DatabaseException, not to return a source.
        assertThrows(DatabaseException.class, () -> manager.getDataSource("closed"));
    }
}
