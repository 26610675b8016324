/*
 * A schema service whose get call blocks until a schema is supplied through fulfilPromise or the
 * wait is ended by cancel.
 */
package cloud.tormevex.rdbms.schema.service;

import cloud.tormevex.rdbms.schema.api.RdbmsSchema;
import cloud.tormevex.rdbms.schema.api.RdbmsSchemaException;
import cloud.tormevex.rdbms.schema.api.RdbmsSchemaService;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * An RdbmsSchemaService implementation which can be fulfilled with a promise.
 */
public class PromisingRdbmsSchemaService implements RdbmsSchemaService {

    final CompletableFuture<RdbmsSchema> promise = new CompletableFuture<>();

    @Override
    public RdbmsSchema get() {
        try {
            // Blocks the caller until the future is completed or cancelled.
            return promise.get();
        } catch (InterruptedException | ExecutionException ex) {
            // Interruption and exceptional completion both reach callers as an
            // RdbmsSchemaException.
            throw new RdbmsSchemaException(ex);
        }
    }

    public void fulfilPromise(RdbmsSchema schema) {
        promise.complete(schema);
    }

    public void cancel() {
        // Any thread blocked in get is released with a CancellationException.
        promise.cancel(true);
    }
}
