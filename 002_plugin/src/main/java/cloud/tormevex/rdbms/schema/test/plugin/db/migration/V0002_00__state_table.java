/*
 * Flyway JDBC migration that creates a single-column STATE table. The table name carries a suffix
 * taken from the Flyway placeholders, so each sandbox gets its own table.
 */
package cloud.tormevex.rdbms.schema.test.plugin.db.migration;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.flywaydb.core.api.configuration.ConfigurationAware;
import org.flywaydb.core.api.configuration.FlywayConfiguration;
import org.flywaydb.core.api.migration.jdbc.JdbcMigration;

public class V0002_00__state_table implements JdbcMigration, ConfigurationAware {

    FlywayConfiguration flywayConfiguration;

    @Override
    public void setFlywayConfiguration(FlywayConfiguration flywayConfiguration)
    {
        this.flywayConfiguration = flywayConfiguration;
    }


    @Override
    public void migrate(Connection connection) throws Exception {
        // Relies on setFlywayConfiguration having run first; with a suffix of "_A" the table
        // created is STATE_A.
        String sandboxSuffix = flywayConfiguration.getPlaceholders().get("sandbox.suffix");

        try (PreparedStatement ps = connection.prepareStatement("CREATE TABLE STATE" + sandboxSuffix +" (ID SERIAL NOT NULL PRIMARY KEY)")) {
            ps.execute();
        }
    }
}
