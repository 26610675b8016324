/*
 * Checks against a live PostgreSQL database, reached through the refapp.jdbc.url system property,
 * that SchemaCleaner.dropAllObjects removes a table and a view named inside a bundle's sandbox and
 * leaves an unsandboxed table alone. The test creates all three objects and commits, then runs the
 * cleaner on the same connection. It then asks to_regclass about each name: null means the object
 * is gone, and the name itself means it is still there. The outside table is dropped at the end by
 * hand, because the cleaner is expected to leave it.
 */
package cloud.tormevex.rdbms.schema.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import cloud.tormevex.rdbms.schema.sandbox.BundleSandbox;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Optional;

import org.junit.Test;
import org.osgi.framework.Bundle;

public class SchemaCleanerTest
{
    @Test
    public void dropsTheSandboxsTablesAndViewsAndNothingElse() throws Exception
    {
        final Bundle bundle = mock(Bundle.class);
        when(bundle.getSymbolicName()).thenReturn("cloud.tormevex.rdbms.schema.test.cleaner");
        final BundleSandbox sandbox = new BundleSandbox(bundle);
        final String table = sandbox.sandbox("t");
        final String view = sandbox.sandbox("v");
        try (Connection connection = DriverManager.getConnection(System.getProperty("refapp.jdbc.url")))
        {
            connection.setAutoCommit(false);
            final Statement statement = connection.createStatement();
            // IF NOT EXISTS and OR REPLACE let the setup run again after an earlier failed run
            // left these objects behind.
            statement.execute("CREATE TABLE IF NOT EXISTS " + table + " (ID INTEGER)");
            statement.execute("CREATE OR REPLACE VIEW " + view + " AS SELECT ID FROM " + table);
            statement.execute("CREATE TABLE IF NOT EXISTS outside_the_sandbox (ID INTEGER)");
            connection.commit();

            new SchemaCleaner(sandbox).dropAllObjects(connection, Optional.empty());

            final ResultSet left = statement.executeQuery(
                    "SELECT to_regclass('" + table + "'), to_regclass('" + view + "'), to_regclass('outside_the_sandbox')");
            left.next();
            assertNull(left.getString(1));
            assertNull(left.getString(2));
            assertEquals("outside_the_sandbox", left.getString(3));
            statement.execute("DROP TABLE outside_the_sandbox");
            connection.commit();
        }
    }
}
