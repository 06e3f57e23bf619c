package io.toro.martini.database;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Gives the context one DataSourceManager that binds started sources into JNDI, made from the
 * context's config repository and all its factories. The context closes it on shutdown.
 */
@Configuration
public class DataSourceManagerConfiguration {

    @Bean
    public DataSourceManager dataSourceManager(DatabaseConfigRepository repository,
                                               List<DataSourceFactory> factories) {
        return new JndiBindingDataSourceManager(new DefaultDataSourceManager(repository, factories));
    }
}
