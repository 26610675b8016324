/*
 * Plugin module descriptor for the rdbms-schema element. init checks the migrations attribute and
 * the plugin type, then submits a MigrationTask to the task executor. The task builds a sandbox
 * from the plugin's bundle, runs the Flyway migrations to the latest version, and reports the
 * schema, or the failure, to the service factory and to schemaFuture. getModule reads schemaFuture
 * without waiting. So the module is only available after the migration has finished, and it fails
 * while the migration is still running or after it has failed.
 */
package cloud.tormevex.rdbms.schema.module;

import cloud.tormevex.rdbms.schema.api.RdbmsSchema;
import cloud.tormevex.rdbms.schema.api.RdbmsSchemaException;
import cloud.tormevex.rdbms.schema.flyway.FlywaySchemaMigration;
import cloud.tormevex.rdbms.schema.flyway.FlywaySchemaMigrationProvider;
import cloud.tormevex.rdbms.schema.sandbox.BundleSandbox;
import cloud.tormevex.rdbms.schema.sandbox.Sandbox;
import cloud.tormevex.rdbms.schema.service.RdbmsSchemaServiceFactory;
import cloud.tormevex.rdbms.schema.task.RdbmsTaskExecutor;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.osgi.factory.OsgiPlugin;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.refapp.api.ConnectionProvider;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;

import org.dom4j.Element;
import org.osgi.framework.Bundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * AtlassianRdbmsSchemaModuleDescriptor is responsible for creating RdbmsSchema modules, which
 * then can create sandboxed RDBMS access to its internal DB objects.
 * </p>
 * <p>
 * Descriptor also indicates DB schema modification to be done in configured parts of the plugin,
 * implying that objects created are tightly coupled to plugin.
 * </p>
 */
public class AtlassianRdbmsSchemaModuleDescriptor extends AbstractModuleDescriptor<RdbmsSchema>
{

    private static final Logger log = LoggerFactory.getLogger(AtlassianRdbmsSchemaModuleDescriptor.class);


    protected static final String ELEM_SCHEMA = "rdbms-schema";
    protected static final String ATTR_MIGRATIONS = "migrations";

    /**
     * A timeout of zero makes getModule non-blocking: get returns at once when the future is
     * complete and otherwise throws TimeoutException.
     */
    private static final int MODULE_TIMEOUT = 0;
    private final RdbmsSchemaServiceFactory promisingServiceFactory;
    private final TransactionalExecutorFactory transactionalExecutorFactory;
    private final ConnectionProvider connectionProvider;
    private final RdbmsTaskExecutor taskExecutor;
    /**
     * Completed by the migration task on success and cancelled on failure. It is the only link
     * between that task and getModule.
     */
    private final CompletableFuture<RdbmsSchema> schemaFuture = new CompletableFuture<>();
    private final FlywaySchemaMigrationProvider flywaySchemaMigrationProvider;


    public AtlassianRdbmsSchemaModuleDescriptor(
            @ComponentImport final ModuleFactory moduleFactory,
            @ComponentImport final ConnectionProvider connectionProvider,
            @ComponentImport final TransactionalExecutorFactory transactionalExecutorFactory,
            final RdbmsSchemaServiceFactory promisingServiceFactory,
            final RdbmsTaskExecutor rdbmsTaskExecutor,
            final FlywaySchemaMigrationProvider flywaySchemaMigrationProvider)
    {
        super(moduleFactory);
        log.debug("constructing");
        this.connectionProvider = connectionProvider;
        this.promisingServiceFactory = promisingServiceFactory;
        this.transactionalExecutorFactory = transactionalExecutorFactory;
        this.taskExecutor = rdbmsTaskExecutor;
        this.flywaySchemaMigrationProvider = flywaySchemaMigrationProvider;

    }

    @Override
    public void init(@Nonnull final Plugin plugin, @Nonnull final Element element) throws PluginParseException
    {
        final String migrations = element.attributeValue(ATTR_MIGRATIONS);
        // Both checks run before super.init, so an invalid element never initialises the base
        // descriptor or starts a migration.
        if (migrations == null)
        {
            throw new PluginParseException("missing attribute 'migrations' in 'rdbms-schema' element for plugin '" + plugin + "'\n" +
                    "you must name a http://www.flywaydb.org/ migration files in your plugin's classloader by these comma-separated locations");
        }
        if (!(plugin instanceof OsgiPlugin))
        {
            throw new PluginParseException("unable to create AtlassianRdbmsSchemaModuleDescriptor module for plugin which is not an OsgiPlugin '" + plugin + "'");
        }
        final OsgiPlugin osgiPlugin = (OsgiPlugin) plugin;

        super.init(plugin, element);

        // The migration runs on the task executor, not on the caller's thread, so init can return
        // before the schema exists.
        taskExecutor.submit(new MigrationTask(osgiPlugin, migrations));
    }

    private class MigrationTask implements Callable<Void>
    {
        private final OsgiPlugin osgiPlugin;
        private final String migrations;

        public MigrationTask(final OsgiPlugin osgiPlugin, final String migrations)
        {
            this.osgiPlugin = osgiPlugin;
            this.migrations = migrations;

        }

        @Override
        public Void call() throws SQLException
        {
            final Bundle bundle = osgiPlugin.getBundle();
            // The sandbox comes from the bundle, so its table names, Flyway history table and
            // placeholders are derived from that bundle.
            final Sandbox sandbox = new BundleSandbox(bundle);
            try
            {
                final FlywaySchemaMigration flywaySchemaMigration = flywaySchemaMigrationProvider.get(
                        connectionProvider, sandbox, osgiPlugin.getClassLoader(), migrations);
                // The migration runs to the latest version, which applies every pending script
                // found in the locations.
                flywaySchemaMigration.migrate(FlywaySchemaMigration.LATEST_VERSION);

                final RdbmsSchema schema = new AtlassianRdbmsSchemaModule(transactionalExecutorFactory, sandbox);
                // The service factory is told about the schema before the future completes, so by
                // the time getModule succeeds the factory already knows the schema.
                promisingServiceFactory.markUpgraded(bundle, schema);
                schemaFuture.complete(schema);
                return null;
            } catch (final Throwable t)
            {
                promisingServiceFactory.markFailed(bundle);
                // Once the future is cancelled, get throws CancellationException. That exception
                // is not in getModule's catch list, so it reaches the caller as it is.
                schemaFuture.cancel(true);
                throw t;
            }
        }

        @Override
        public String toString()
        {
            return "MigrationTask{" +
                    "osgiPlugin=" + osgiPlugin +
                    ", migrations='" + migrations + '\'' +
                    '}';
        }
    }

    @Override
    public RdbmsSchema getModule()
    {
        try
        {
            // For example, a call made while the migration is running times out at once and is
            // rethrown as RdbmsSchemaException.
            return schemaFuture.get(MODULE_TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e)
        {
            throw new RdbmsSchemaException(e);
        }
    }
}
