package cloud.tormevex.rdbms.schema.api;

import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import javax.annotation.Nonnull;

/**
 * Provided an object that allows RDBMS tables and views sandboxing
 */
public interface RdbmsSchema
{
    /**
     * Both accessors are declared never null; callers need no null checks.
     */
    @Nonnull
    TransactionalExecutorFactory getFactory();

    @Nonnull
    RdbmsSandbox getSandbox();
}
