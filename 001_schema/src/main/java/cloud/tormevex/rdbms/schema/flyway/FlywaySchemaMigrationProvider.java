package cloud.tormevex.rdbms.schema.flyway;

import cloud.tormevex.rdbms.schema.sandbox.Sandbox;

import com.atlassian.refapp.api.ConnectionProvider;

import javax.inject.Named;

/**
 * Use to get flyway migration manager
 */
@Named
public class FlywaySchemaMigrationProvider
{

    /**
     * Gets a {@link FlywaySchemaMigration} for the given sandbox and migration locations
     *
     */
    public FlywaySchemaMigration get(
            final ConnectionProvider connectionProvider,
            final Sandbox sandbox,
            final ClassLoader classLoader,
            final String migrationLocations)
    {
        // A fresh migrator is built on every call; nothing is cached between plugins.
        return new FlywaySchemaMigration(connectionProvider, sandbox, classLoader, migrationLocations);
    }
}
