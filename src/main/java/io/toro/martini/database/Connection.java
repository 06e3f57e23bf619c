package io.toro.martini.database;

import java.util.concurrent.TimeUnit;

/**
 * A connection to a database, closed without a checked exception.
 */
public interface Connection extends AutoCloseable {

    boolean isValid(long timeout, TimeUnit unit);

    @Override
    void close();
}
