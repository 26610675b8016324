/*
 * Runs Flyway migrations for one sandbox against the connection provider's data source. The
 * constructor sets everything that does not change between runs: the locations, the data source, a
 * sandboxed history table, the placeholders and the class loader. migrate then adds the baseline
 * and target settings and runs Flyway.
 */
package cloud.tormevex.rdbms.schema.flyway;

import cloud.tormevex.rdbms.schema.sandbox.Sandbox;

import com.atlassian.refapp.api.ConnectionProvider;
import com.google.common.collect.ImmutableMap;

import java.util.Objects;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.MigrationVersion;

/**
 * Migrator that enables the migration to the required version
 */
public class FlywaySchemaMigration
{

    public static final String FLYWAY_SCHEMA_VERSION_TABLENAME = "flyway_schema_version";
    public static final String LATEST_VERSION = MigrationVersion.LATEST.getVersion();
    private final Flyway flyway;

    public FlywaySchemaMigration(
            final ConnectionProvider connectionProvider,
            final Sandbox sandbox,
            final ClassLoader classLoader,
            final String migrations)
    {
        flyway = new Flyway();
        // Locations are comma-separated, so "db/a,db/b" becomes two Flyway locations.
        flyway.setLocations(migrations.split(","));
        flyway.setDataSource(connectionProvider.dataSource());
        // Each sandbox gets its own history table, so version records of different sandboxes in
        // one schema never mix.
        flyway.setTable(sandbox.sandbox(FLYWAY_SCHEMA_VERSION_TABLENAME));
        // Migration scripts can use ${sandbox.suffix} and ${sandbox.aoprefix} to build their
        // sandboxed object names.
        flyway.setPlaceholders(new ImmutableMap.Builder<String, String>()
                .put("sandbox.suffix", sandbox.getSuffix())
                .put("sandbox.aoprefix", sandbox.getAoPrefix())
                .build());
        // requireNonNull makes a missing class loader fail here rather than later, during migrate.
        flyway.setClassLoader(Objects.requireNonNull(classLoader));
    }

    public void migrate(String version)
    {

        // With baseline on migrate set to "0", a schema that already has objects but no history
        // table is baselined instead of refused.
        flyway.setBaselineOnMigrate(true);
        flyway.setBaselineVersionAsString("0");
        flyway.setTarget(MigrationVersion.fromVersion(version));
        flyway.migrate();
    }

}
