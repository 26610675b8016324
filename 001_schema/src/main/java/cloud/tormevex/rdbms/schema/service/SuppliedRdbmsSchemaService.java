/*
 * Wraps an already known schema so that get returns it at once without blocking.
 */
package cloud.tormevex.rdbms.schema.service;

import cloud.tormevex.rdbms.schema.api.RdbmsSchema;
import cloud.tormevex.rdbms.schema.api.RdbmsSchemaService;

/**
 * An RdbmsSchemaService implementation initialised with a provided RdbmsSchema instance.
 */
public class SuppliedRdbmsSchemaService implements RdbmsSchemaService {

    final RdbmsSchema schema;

    public SuppliedRdbmsSchemaService(RdbmsSchema schema) {
        this.schema = schema;
    }

    @Override
    public RdbmsSchema get() {
        return schema;
    }
}
