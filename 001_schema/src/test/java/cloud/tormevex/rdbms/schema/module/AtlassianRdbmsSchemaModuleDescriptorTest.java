/*
 * Drives AtlassianRdbmsSchemaModuleDescriptor against the database named by refapp.jdbc.url, with
 * Flyway migrations from the class path. Each test gets a fresh descriptor, built from a
 * PostgreSQL data source, a transactional executor that returns null, a service factory over a
 * mocked bundle context, and a task executor that records every Future it submits in migrations.
 * That record lets a test wait on the work init starts in the background. Before a test touches
 * the database, sandbox() gives the mocked bundle a symbolic name of its own and drops what that
 * sandbox held, and the test drops it again at its end.
 */
package cloud.tormevex.rdbms.schema.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import cloud.tormevex.rdbms.schema.api.RdbmsSchema;
import cloud.tormevex.rdbms.schema.api.RdbmsSchemaService;
import cloud.tormevex.rdbms.schema.flyway.FlywaySchemaMigration;
import cloud.tormevex.rdbms.schema.flyway.FlywaySchemaMigrationProvider;
import cloud.tormevex.rdbms.schema.jdbc.SchemaCleaner;
import cloud.tormevex.rdbms.schema.sandbox.BundleSandbox;
import cloud.tormevex.rdbms.schema.service.RdbmsSchemaServiceFactory;
import cloud.tormevex.rdbms.schema.task.RdbmsTaskExecutor;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.osgi.factory.OsgiPlugin;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.annotation.PreDestroy;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.postgresql.ds.PGSimpleDataSource;

public class AtlassianRdbmsSchemaModuleDescriptorTest
{
    /**
     * The plugin and the getService calls share this one mock, so the symbolic name stubbed in
     * sandbox() is the one the tests expect the schema's sandbox to follow.
     */
    private final Bundle bundle = mock(Bundle.class);
    private final OsgiPlugin plugin = new OsgiPlugin(bundle, getClass().getClassLoader());
    private final PGSimpleDataSource dataSource = new PGSimpleDataSource();
    private final RdbmsSchemaServiceFactory serviceFactory = new RdbmsSchemaServiceFactory(mock(BundleContext.class));
    /**
     * The overriding submit below fills this list, and the tests take index 0 to be the migration
     * the descriptor submits from init.
     */
    private final List<Future<?>> migrations = new ArrayList<>();
    private final AtlassianRdbmsSchemaModuleDescriptor descriptor = new AtlassianRdbmsSchemaModuleDescriptor(
            new ModuleFactory() {}, () -> dataSource, (readOnly, newTransaction) -> null, serviceFactory,
            new RdbmsTaskExecutor()
            {
                @Override
                public <T> Future<T> submit(final Callable<T> rdbmsTask)
                {
                    final Future<T> migration = super.submit(rdbmsTask);
                    migrations.add(migration);
                    return migration;
                }
            },
            new FlywaySchemaMigrationProvider());

    private static Element schema(final String migrations)
    {
        return DocumentHelper.createElement("rdbms-schema").addAttribute("key", "schema").addAttribute("migrations", migrations);
    }

    /**
     * Must run before init, because it sets the data source URL, which is unset until then, and
     * stubs the symbolic name that the sandbox suffix comes from.
     */
    private BundleSandbox sandbox(final String symbolicName) throws Exception
    {
        when(bundle.getSymbolicName()).thenReturn(symbolicName);
        dataSource.setURL(System.getProperty("refapp.jdbc.url"));
        final BundleSandbox sandbox = new BundleSandbox(bundle);
        dropAll(sandbox);
        return sandbox;
    }

    private void dropAll(final BundleSandbox sandbox) throws Exception
    {
        try (Connection connection = dataSource.getConnection())
        {
            connection.setAutoCommit(false);
            new SchemaCleaner(sandbox).dropAllObjects(connection, Optional.empty());
        }
    }

    @Test
    public void refusesAnElementWithoutMigrationsAndAPluginOutsideOsgi()
    {
        // The first call lacks a migrations attribute and the second passes a plugin that is not
        // an OsgiPlugin; neither may reach the task executor, so the list stays empty.
        assertThrows(PluginParseException.class, () -> descriptor.init(plugin, DocumentHelper.createElement("rdbms-schema")));
        assertThrows(PluginParseException.class, () -> descriptor.init(new Plugin() {}, schema("classpath:db/good")));
        assertTrue(migrations.isEmpty());
    }

    @Test(timeout = 60000)
    public void migratesIntoTheBundlesSandboxThenGivesTheSchema() throws Exception
    {
        final BundleSandbox sandbox = sandbox("cloud.tormevex.rdbms.schema.test.descriptor");
        descriptor.init(plugin, schema("classpath:db/good"));
        // Blocks until the background migration ends, and throws ExecutionException if it failed,
        // so the schema is read only after the migration is done.
        migrations.get(0).get();

        final RdbmsSchema schema = descriptor.getModule();
        assertEquals(sandbox.sandbox("t"), schema.getSandbox().sandbox("t"));
        // The bundle's service must hand back the very module that the descriptor built.
        assertSame(schema, serviceFactory.getService(bundle, null).get());
        try (Connection connection = dataSource.getConnection())
        {
            // fails unless the migration made these, in the sandbox, and kept its version there
            connection.createStatement().executeQuery("SELECT * FROM " + sandbox.sandbox("t") + ", "
                    + sandbox.getAoPrefix() + "V, " + sandbox.sandbox(FlywaySchemaMigration.FLYWAY_SCHEMA_VERSION_TABLENAME));
        }
        dropAll(sandbox);
    }

    @Test(timeout = 60000)
    public void aFailedMigrationFailsTheBundlesServiceRatherThanWaiting() throws Exception
    {
        final BundleSandbox sandbox = sandbox("cloud.tormevex.rdbms.schema.test.broken");
        // The service is taken before init, so it is already waiting when the migration fails.
        final RdbmsSchemaService service = serviceFactory.getService(bundle, null);
        descriptor.init(plugin, schema("classpath:db/broken"));

        assertThrows(ExecutionException.class, migrations.get(0)::get);
        // The failed migration must cancel the pending service, so get ends with
        // CancellationException instead of blocking until the test timeout.
        assertThrows(CancellationException.class, service::get);
        dropAll(sandbox);
    }

    @Test(timeout = 60000)
    public void stoppingTheTaskExecutorEndsItsThreads() throws Exception
    {
        final RdbmsTaskExecutor taskExecutor = new RdbmsTaskExecutor();
        // The task returns the thread it ran on, which is the executor's worker.
        final Thread worker = taskExecutor.submit(Thread::currentThread).get();
        // as the host does when it stops the plugin
        for (final Method method : RdbmsTaskExecutor.class.getDeclaredMethods())
        {
            if (method.isAnnotationPresent(PreDestroy.class))
            {
                method.setAccessible(true);
                method.invoke(taskExecutor);
            }
        }
        // Waits at most ten seconds; a thread still alive after that means the @PreDestroy methods
        // left it running.
        worker.join(10000);
        assertFalse(worker.isAlive());
    }
}
