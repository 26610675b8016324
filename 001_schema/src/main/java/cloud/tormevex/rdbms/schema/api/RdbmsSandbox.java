package cloud.tormevex.rdbms.schema.api;

/**
 * Initialized sandbox for sandboxing RDBMS objects
 */
public interface RdbmsSandbox
{
    /**
     * Gets sandboxed version of the provided name
     */
    String sandbox(String name);

    /**
     * Checks whether provided name is sandboxed
     */
    boolean isSandboxed(final String name);
}
