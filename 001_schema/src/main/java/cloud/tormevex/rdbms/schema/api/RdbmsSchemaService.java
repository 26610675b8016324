package cloud.tormevex.rdbms.schema.api;

/**
 * <h1>Atlassian RDBMS Schema Support</h1>
 * <p>
 * Gives plugins access to their sandboxed RDBMS schema.
 * </p>
 */
public interface RdbmsSchemaService
{
    /**
     * <p>
     * Returns RDBMS access point, that ensures table names sandboxing and
     * provides access to the TransactionalExecutorFactory.
     * </p>
     *
     * @return table names sanboxing wrapper object
     **/
    RdbmsSchema get();
}
