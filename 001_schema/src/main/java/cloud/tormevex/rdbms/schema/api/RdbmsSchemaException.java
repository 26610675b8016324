/*
 * Unchecked exception that the schema code throws in place of checked SQL, timeout and future
 * failures, keeping their cause.
 */
package cloud.tormevex.rdbms.schema.api;

public class RdbmsSchemaException extends RuntimeException
{
    public RdbmsSchemaException()
    {
    }

    public RdbmsSchemaException(final Throwable cause)
    {
        super(cause);
    }

    public RdbmsSchemaException(final String message)
    {
        super(message);
    }

    public RdbmsSchemaException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
