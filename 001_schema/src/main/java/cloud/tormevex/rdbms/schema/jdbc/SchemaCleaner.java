/*
 * Drops every sandboxed table and view visible on a connection. SandboxEnumeration supplies the
 * objects, and each one is dropped with its own statement and commit. When no schema is given, the
 * enumeration asks the connection for its current one.
 */
package cloud.tormevex.rdbms.schema.jdbc;

import cloud.tormevex.rdbms.schema.api.RdbmsSandbox;
import cloud.tormevex.rdbms.schema.api.RdbmsSchemaException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaCleaner
{
    private static final Logger log = LoggerFactory.getLogger(SchemaCleaner.class);
    private final RdbmsSandbox sandbox;


    public SchemaCleaner(final RdbmsSandbox sandbox)
    {
        this.sandbox = sandbox;
    }

    public void dropAllObjects(final Connection connection, final Optional<String> schema)
    {
        // The list is built once before any drop, so objects created during the loop are not seen.
        final Collection<DbObject> dbObjects = new SandboxEnumeration(connection, schema, sandbox).build();
        for (final DbObject dbObject : dbObjects)
        {
            try (final PreparedStatement statement = connection.prepareStatement(dbObject.getDropStatement()))
            {
                statement.execute();
                // Each drop is committed on its own, so drops done before a later failure stay
                // committed.
                connection.commit();
            } catch (final SQLException e)
            {
                // The first failure ends the loop, and the remaining objects are left in place.
                throw new RdbmsSchemaException("Failed to drop " + dbObject, e);
            }
        }
    }

}
