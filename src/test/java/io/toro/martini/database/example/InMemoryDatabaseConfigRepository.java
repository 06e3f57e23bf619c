/*
 * Keeps configs in a concurrent map keyed by name, so saving a name again replaces the earlier
 * config.
 */
package io.toro.martini.database.example;

import io.toro.martini.database.Database;
import io.toro.martini.database.DatabaseConfigRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The caller's config store, kept in memory: stands in for the larger program's.
 */
public final class InMemoryDatabaseConfigRepository implements DatabaseConfigRepository {

    /**
     * ConcurrentHashMap rejects null keys and values, so a config with a null name makes save
     * throw NullPointerException.
     */
    private final Map<String, Database> configs = new ConcurrentHashMap<>();

    @Override
    public void save(Database config) {
        configs.put(config.name(), config);
    }

    @Override
    public boolean delete(String name) {
        // Gives true only when a config was stored under the name.
        return configs.remove(name) != null;
    }

    @Override
    public Optional<Database> findOne(String name) {
        return Optional.ofNullable(configs.get(name));
    }

    @Override
    public List<Database> findAll() {
        // Returns a copy, so changes to the list don't reach the map; its order is the map's
        // iteration order, not the order of saving.
        return new ArrayList<>(configs.values());
    }

    @Override
    public long size() {
        return configs.size();
    }
}
