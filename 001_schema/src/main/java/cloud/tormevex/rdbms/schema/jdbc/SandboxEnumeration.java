/*
 * Lists the tables and views in a connection's current catalog and schema whose names the sandbox
 * accepts. The constructor reads the metadata, the catalog and the schema once. build then queries
 * the metadata for every object type and keeps only the sandboxed TABLE or VIEW rows. All SQL
 * failures come out as RdbmsSchemaException.
 */
package cloud.tormevex.rdbms.schema.jdbc;

import cloud.tormevex.rdbms.schema.api.RdbmsSandbox;
import cloud.tormevex.rdbms.schema.api.RdbmsSchemaException;

import com.google.common.collect.ImmutableList;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SandboxEnumeration
{
    private static final Logger log = LoggerFactory.getLogger(SandboxEnumeration.class);
    private final Connection connection;
    private final RdbmsSandbox sandbox;
    private final DatabaseMetaData snapshot;
    private final String catalog;
    private final String currentSchema;

    public SandboxEnumeration(
            final Connection connection,
            final Optional<String> currentSchema,
            final RdbmsSandbox sandbox)
    {
        this.connection = connection;
        this.sandbox = Objects.requireNonNull(sandbox);
        try
        {
            // Metadata and catalog are read once here, so build reuses them. A failure stops
            // construction before any enumeration.
            snapshot = connection.getMetaData();
            catalog = connection.getCatalog();
        } catch (final SQLException e)
        {
            throw new RdbmsSchemaException("Could not enumerate objects in the sandbox " + sandbox, e);
        }
        // only ask the driver for the current schema when none was given
        this.currentSchema = currentSchema.orElseGet(this::getCurrentSchema);
    }

    public Collection<DbObject> build()
    {
        log.debug("START building sandbox object enumeration");
        // Null name and type patterns ask for every object in the catalog and schema; filtering
        // happens below.
        try (final ResultSet tables = snapshot.getTables(catalog, currentSchema, null, null))
        {
            final ImmutableList.Builder<DbObject> enumerationBuilder = ImmutableList.builder();
            while (tables.next())
            {
                final String tableName = tables.getString("TABLE_NAME");
                final String tableType = tables.getString("TABLE_TYPE");
                // Names are checked against the sandbox first, so objects of other sandboxes are
                // never considered, even if they have a supported type.
                if (!sandbox.isSandboxed(tableName))
                {
                    log.debug("Ignoring  [{},{}]: not from our sandbox", tableType, tableName);
                    continue;
                }
                // Types such as "SYSTEM TABLE" or "INDEX" are skipped, because Type.of only
                // matches TABLE and VIEW.
                final Optional<DbObject.Type> dbType = DbObject.Type.of(tableType);
                if (!dbType.isPresent())
                {
                    log.debug("Ignoring  [{},{}]: not supported type", tableType, tableName);
                    continue;
                }

                final DbObject dbObject = new DbObject(tableName, dbType.get());
                log.debug("Adding {}", dbObject);
                enumerationBuilder.add(dbObject);
            }
            log.debug("JDBC objects cache calculation END");
            // The result is immutable; with no matching objects it is an empty list.
            return enumerationBuilder.build();
        } catch (final SQLException e)
        {
            throw new RdbmsSchemaException("Could not build a database snapshot", e);
        }
    }

    private String getCurrentSchema()
    {
        try
        {
            return connection.getSchema();
        } catch (AbstractMethodError | SQLException e)
        {
            throw new RdbmsSchemaException("Can't find current schema", e);
        }
    }
}
