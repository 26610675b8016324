package cloud.tormevex.rdbms.schema.sandbox;

import cloud.tormevex.rdbms.schema.api.RdbmsSandbox;

/**
 * An RdbmsSandbox with extra internal methods
 */
public interface Sandbox extends RdbmsSandbox {

    /**
     * Ending that sandbox() appends to a name.
     */
    String getSuffix();

    /**
     * Prefix that also marks a name as sandboxed.
     */
    String getAoPrefix();
}
