/*
 * Hands each requesting bundle an RdbmsSchemaService whose schema depends on that bundle's upgrade
 * outcome. If markUpgraded or markFailed has already recorded an outcome, getService returns a
 * SuppliedRdbmsSchemaService or throws. Otherwise it returns a pending
 * PromisingRdbmsSchemaService, which a later markUpgraded fulfils or markFailed cancels. Both maps
 * are guarded by the lock on promises. A synchronous bundle listener, added after construction and
 * removed before destruction, forgets a bundle's entries when that bundle stops.
 */
package cloud.tormevex.rdbms.schema.service;

import cloud.tormevex.rdbms.schema.api.RdbmsSchema;
import cloud.tormevex.rdbms.schema.api.RdbmsSchemaException;
import cloud.tormevex.rdbms.schema.api.RdbmsSchemaService;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;

/**
 * A ServiceFactory which can create an RdbmsSchemaService that blocks and waits until the RdbmsSchema upgrade completes
 * before providing a usable service.
 */
@Named
@ExportAsService(RdbmsSchemaService.class)
public class RdbmsSchemaServiceFactory implements ServiceFactory<RdbmsSchemaService> {

    private final BundleContext bundleContext;
    private final SynchronousBundleListener bundleListener;
    /**
     * Pending services for bundles whose upgrade has no recorded outcome yet, with at most one per
     * bundle.
     */
    private final Map<Bundle, PromisingRdbmsSchemaService> promises = new HashMap<>();
    /**
     * Recorded outcome per bundle, where an empty Optional means the upgrade failed.
     */
    private final Map<Bundle, Optional<RdbmsSchema>> upgradedBundles = new HashMap<>();

    @Inject
    public RdbmsSchemaServiceFactory(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        bundleListener = new BundleEventListener();
    }

    @PostConstruct
    private void postConstruct() {
        bundleContext.addBundleListener(bundleListener);
    }

    @PreDestroy
    private void preDestroy() {
        bundleContext.removeBundleListener(bundleListener);
        // Cancel all promised services
        synchronized (promises) {
            // Pending services are cancelled so that no consumer stays blocked after this factory
            // goes away.
            promises.values().stream().forEach(PromisingRdbmsSchemaService::cancel);
            promises.clear();
        }
    }

    @Override
    public RdbmsSchemaService getService(Bundle bundle, ServiceRegistration<RdbmsSchemaService> serviceRegistration) {
        synchronized (promises) {
            // The outcome map is checked first, so a bundle that asks after the upgrade gets an
            // immediate answer instead of a promise.
            if (upgradedBundles.containsKey(bundle)) {
                // Upgrade already finished: supply the schema directly, or fail if the upgrade failed
                return upgradedBundles.get(bundle)
                        .map(SuppliedRdbmsSchemaService::new)
                        .orElseThrow(() -> new RdbmsSchemaException("Schema upgrade failed"));
            }
            // Repeated requests from one bundle before the outcome share the same pending service.
            return promises.computeIfAbsent(bundle, b -> new PromisingRdbmsSchemaService());
        }
    }

    @Override
    public void ungetService(Bundle bundle, ServiceRegistration<RdbmsSchemaService> serviceRegistration, RdbmsSchemaService service) {
        // Only pending services need releasing; a supplied service holds nothing to cancel.
        if (service instanceof PromisingRdbmsSchemaService) {
            ((PromisingRdbmsSchemaService) service).cancel();
            synchronized (promises) {
                promises.remove(bundle);
            }
        }
    }

    public void markUpgraded(Bundle bundle, RdbmsSchema schema) {
        // Any consumer already waiting on the pending service wakes up with the schema.
        removePendingService(bundle, Optional.of(schema))
                .ifPresent(s -> s.fulfilPromise(schema));
    }

    public void markFailed(Bundle bundle) {
        removePendingService(bundle, Optional.empty())
                .ifPresent(PromisingRdbmsSchemaService::cancel);
    }

    /**
     * Recording the outcome and taking the pending service under one lock means a concurrent
     * getService either sees the outcome or gets the promise that is completed here. Completion
     * itself happens after the lock is released.
     */
    private Optional<PromisingRdbmsSchemaService> removePendingService(Bundle bundle, Optional<RdbmsSchema> schema) {
        final Optional<PromisingRdbmsSchemaService> pendingService;
        synchronized (promises) {
            upgradedBundles.put(bundle, schema);
            pendingService = Optional.ofNullable(promises.remove(bundle));
        }
        return pendingService;
    }

    private class BundleEventListener implements SynchronousBundleListener {

        @Override
        public void bundleChanged(BundleEvent event) {
            // Clearing on STOPPING makes a restarted bundle wait for a fresh outcome instead of
            // reusing the old schema or failure.
            if (event.getType() == BundleEvent.STOPPING) {
                final PromisingRdbmsSchemaService pendingService;
                synchronized (promises) {
                    upgradedBundles.remove(event.getBundle());
                    pendingService = promises.remove(event.getBundle());
                }
                if (pendingService != null) {
                    pendingService.cancel();
                }
            }
        }
    }
}
