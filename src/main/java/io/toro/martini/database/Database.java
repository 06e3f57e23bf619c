package io.toro.martini.database;

/**
 * A stored database config: its name, its type and the url a factory connects to.
 */
public record Database(String name, Type type, String url) {

    public enum Type {
        CASSANDRA, JDBC, MONGODB, REDIS, UNRECOGNIZED
    }

    public enum Status {
        STARTED, STOPPED
    }
}
