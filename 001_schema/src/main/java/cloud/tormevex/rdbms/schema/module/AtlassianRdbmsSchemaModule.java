/*
 * Pairs a transactional executor factory with a sandbox. This is the RdbmsSchema a plugin gets
 * once its migrations have run.
 */
package cloud.tormevex.rdbms.schema.module;

import cloud.tormevex.rdbms.schema.api.RdbmsSandbox;
import cloud.tormevex.rdbms.schema.api.RdbmsSchema;

import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import java.util.Objects;

import javax.annotation.Nonnull;

public class AtlassianRdbmsSchemaModule implements RdbmsSchema
{
    private final TransactionalExecutorFactory transactionalExecutorFactory;
    private final RdbmsSandbox sandbox;

    public AtlassianRdbmsSchemaModule(
            final TransactionalExecutorFactory transactionalExecutorFactory,
            final RdbmsSandbox sandbox)
    {
        // Both arguments are checked at construction, which keeps the @Nonnull contract of the
        // getters.
        this.transactionalExecutorFactory = Objects.requireNonNull(transactionalExecutorFactory);
        this.sandbox = Objects.requireNonNull(sandbox);
    }

    @Nonnull
    @Override
    public TransactionalExecutorFactory getFactory()
    {
        return transactionalExecutorFactory;
    }

    @Nonnull
    @Override
    public RdbmsSandbox getSandbox()
    {
        return sandbox;
    }
}
