/*
 * Declares the store the manager keeps configs in; every call except findAll and size works by a
 * config's name.
 */
package io.toro.martini.database;

import java.util.List;
import java.util.Optional;

/**
 * Stores database configs by name.
 */
public interface DatabaseConfigRepository {

    void save(Database config);

    boolean delete(String name);

    Optional<Database> findOne(String name);

    List<Database> findAll();

    long size();
}
