/*
 * Tests RdbmsSchemaServiceFactory's per-bundle state with a mocked bundle context and bundle. A
 * service handed out before the upgrade blocks in get until markUpgraded supplies the schema, and
 * after that a new service gives the same schema. After markFailed, getService itself throws
 * RdbmsSchemaException. A STOPPING event sent to the listener that postConstruct registers clears
 * that state, so getService again returns a waiting PromisingRdbmsSchemaService.
 */
package cloud.tormevex.rdbms.schema.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import cloud.tormevex.rdbms.schema.api.RdbmsSchema;
import cloud.tormevex.rdbms.schema.api.RdbmsSchemaException;
import cloud.tormevex.rdbms.schema.module.AtlassianRdbmsSchemaModule;
import cloud.tormevex.rdbms.schema.sandbox.BundleSandbox;

import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

public class RdbmsSchemaServiceFactoryTest
{
    private final BundleContext context = mock(BundleContext.class);
    private final Bundle bundle = mock(Bundle.class);
    private final RdbmsSchemaServiceFactory factory = new RdbmsSchemaServiceFactory(context);

    @Test(timeout = 10000)
    public void aServiceWaitsForTheUpgradeThenGivesTheSchema() throws Exception
    {
        when(bundle.getSymbolicName()).thenReturn("cloud.tormevex.rdbms.schema.test.factory");
        final RdbmsSchema schema = new AtlassianRdbmsSchemaModule((readOnly, newTransaction) -> null, new BundleSandbox(bundle));
        // get runs on another thread, because on this one it would block the test before
        // markUpgraded could be called.
        final CompletableFuture<RdbmsSchema> before = CompletableFuture.supplyAsync(factory.getService(bundle, null)::get);
        Thread.sleep(200);
        assertFalse(before.isDone());

        factory.markUpgraded(bundle, schema);
        assertSame(schema, before.get());
        assertSame(schema, factory.getService(bundle, null).get());
    }

    @Test
    public void failsOnceTheUpgradeFailedAndForgetsABundleThatStops() throws Exception
    {
        // postConstruct is called by reflection, as the host does, so that it adds its bundle
        // listener to the mocked context, where the captor can pick it up.
        final Method postConstruct = RdbmsSchemaServiceFactory.class.getDeclaredMethod("postConstruct");
        postConstruct.setAccessible(true);
        postConstruct.invoke(factory);
        final ArgumentCaptor<BundleListener> listener = ArgumentCaptor.forClass(BundleListener.class);
        verify(context).addBundleListener(listener.capture());

        factory.markFailed(bundle);
        assertThrows(RdbmsSchemaException.class, () -> factory.getService(bundle, null));

        listener.getValue().bundleChanged(new BundleEvent(BundleEvent.STOPPING, bundle));
        assertTrue(factory.getService(bundle, null) instanceof PromisingRdbmsSchemaService);
    }
}
