// Stand-in for Atlassian's RefApp, the host program that loads plugins: it does the host's part for
// the two plugins of this project and no more (OSGi through Apache Felix, servlets through Jetty,
// PostgreSQL through the refapp.jdbc.url setting).
package com.atlassian.refapp;

import cloud.tormevex.rdbms.schema.api.RdbmsSchemaService;
import cloud.tormevex.rdbms.schema.flyway.FlywaySchemaMigrationProvider;
import cloud.tormevex.rdbms.schema.module.AtlassianRdbmsSchemaModuleFactory;
import cloud.tormevex.rdbms.schema.service.RdbmsSchemaServiceFactory;
import cloud.tormevex.rdbms.schema.task.RdbmsTaskExecutor;
import cloud.tormevex.rdbms.schema.test.plugin.RdbmsDemoImpl;

import com.atlassian.plugin.hostcontainer.HostContainer;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.osgi.external.ListableModuleDescriptorFactory;
import com.atlassian.plugin.osgi.factory.OsgiPlugin;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.refapp.api.ConnectionProvider;
import com.atlassian.sal.api.rdbms.ConnectionCallback;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.Servlet;
import javax.sql.DataSource;

import org.apache.felix.framework.Felix;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.postgresql.ds.PGSimpleDataSource;

public class RefApp implements HostContainer
{
    private final List<Object> components = new ArrayList<>();

    public static void main(final String[] args) throws Exception
    {
        start().join();
    }

    /**
     * Loads both plugins and serves the test plugin's servlets on the refapp.http.port setting
     */
    public static Server start() throws Exception
    {
        return new RefApp().run();
    }

    private Server run() throws Exception
    {
        final PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setURL(System.getProperty("refapp.jdbc.url", "jdbc:postgresql://localhost:5432/test?user=postgres"));
        components.add((ConnectionProvider) () -> dataSource);
        components.add((TransactionalExecutorFactory) (readOnly, newTransaction) -> executor(dataSource, readOnly));
        components.add(new ModuleFactory() {});

        final Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("refapp").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        final Felix felix = new Felix(config);
        felix.start();

        // the schema plugin's components
        final BundleContext schemaContext = install(felix, read("001_schema")).getBundleContext();
        final RdbmsSchemaServiceFactory serviceFactory = new RdbmsSchemaServiceFactory(schemaContext);
        // Runs the factory's @PostConstruct methods by reflection and registers the factory under
        // the interfaces its ExportAsService names; in Atlassian's hosts, the plugin's Spring
        // context does both when the plugin starts.
        call(serviceFactory, PostConstruct.class);
        schemaContext.registerService(Arrays.stream(serviceFactory.getClass().getAnnotation(ExportAsService.class).value())
                .map(Class::getName).toArray(String[]::new), serviceFactory, null);
        components.add(new RdbmsTaskExecutor());
        components.add(new FlywaySchemaMigrationProvider());
        components.add(serviceFactory);
        final ListableModuleDescriptorFactory moduleType = new AtlassianRdbmsSchemaModuleFactory(this);

        // the test plugin, with its RdbmsSchemaService from OSGi
        final Document descriptor = read("002_plugin");
        final Bundle bundle = install(felix, descriptor);
        final BundleContext context = bundle.getBundleContext();
        components.add(context.getService(context.getServiceReference(RdbmsSchemaService.class)));
        components.add(create(RdbmsDemoImpl.class));
        final OsgiPlugin plugin = new OsgiPlugin(bundle, RefApp.class.getClassLoader());
        final Server server = new Server(Integer.getInteger("refapp.http.port", 5990));
        final ServletContextHandler servlets = new ServletContextHandler(server, "/plugins/servlet");
        for (final Element element : descriptor.getRootElement().elements())
        {
            if ("servlet".equals(element.getName()))
            {
                // The servlet class comes from RefApp's own class loader, which is what the
                // plugin's loader is here; in Atlassian's RefApp it is loaded from the plugin's
                // bundle.
                final Class<?> servlet = plugin.getClassLoader().loadClass(element.attributeValue("class"));
                servlets.addServlet(new ServletHolder((Servlet) create(servlet)), element.elementText("url-pattern"));
            }
            else
            {
                // Every element that is not a servlet goes to the one schema module factory,
                // whereas Atlassian's host chooses among all registered module descriptor
                // factories by the element's name.
                moduleType.getModuleDescriptor(element.getName()).init(plugin, element);
            }
        }

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try
            {
                server.stop();
                for (final Object component : components)
                {
                    call(component, PreDestroy.class);
                }
                felix.stop();
            } catch (final Exception e)
            {
                e.printStackTrace();
            }
        }));
        server.start();
        System.out.println("RefApp serving on port " + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
        return server;
    }

    /**
     * Creates a class through its public constructor, each argument found by type among the components
     */
    @Override
    public <T> T create(final Class<T> moduleClass)
    {
        // Takes the first public constructor, and for each parameter the first component, in the
        // order added, that is an instance of its type; in Atlassian's hosts, the plugin's Spring
        // context wires components instead.
        final Constructor<?> constructor = moduleClass.getConstructors()[0];
        final Object[] arguments = Arrays.stream(constructor.getParameterTypes())
                .map(type -> components.stream().filter(type::isInstance).findFirst()
                        .orElseThrow(() -> new IllegalStateException("No component of " + type + " for " + moduleClass)))
                .toArray();
        try
        {
            return moduleClass.cast(constructor.newInstance(arguments));
        } catch (final ReflectiveOperationException e)
        {
            throw new IllegalStateException("Could not create " + moduleClass, e);
        }
    }

    private static Document read(final String plugin) throws Exception
    {
        return new SAXReader().read(RefApp.class.getResource("/" + plugin + "/atlassian-plugin.xml"));
    }

    /**
     * Installs and starts a manifest-only bundle named by the plugin's key: its classes load from the host's class path
     */
    private static Bundle install(final Felix felix, final Document descriptor) throws Exception
    {
        final String key = descriptor.getRootElement().attributeValue("key");
        final Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        manifest.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, key);
        final ByteArrayOutputStream jar = new ByteArrayOutputStream();
        new JarOutputStream(jar, manifest).close();
        final Bundle bundle = felix.getBundleContext().installBundle(key, new ByteArrayInputStream(jar.toByteArray()));
        bundle.start();
        return bundle;
    }

    private static void call(final Object component, final Class<? extends Annotation> annotation) throws Exception
    {
        for (final Method method : component.getClass().getDeclaredMethods())
        {
            if (method.isAnnotationPresent(annotation))
            {
                method.setAccessible(true);
                method.invoke(component);
            }
        }
    }

    /**
     * Runs each callback on one connection in a transaction: committed after, rolled back on a failure
     */
    private static TransactionalExecutor executor(final DataSource dataSource, final boolean readOnly)
    {
        return new TransactionalExecutor()
        {
            @Override
            public <A> A execute(final ConnectionCallback<A> callback)
            {
                try (Connection connection = dataSource.getConnection())
                {
                    connection.setAutoCommit(false);
                    connection.setReadOnly(readOnly);
                    try
                    {
                        final A result = callback.execute(connection);
                        connection.commit();
                        return result;
                    } catch (final RuntimeException | SQLException e)
                    {
                        connection.rollback();
                        throw e;
                    }
                } catch (final SQLException e)
                {
                    throw new IllegalStateException(e);
                }
            }
        };
    }
}
