/**
 * Every method parameter in this task package is non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package cloud.tormevex.rdbms.schema.task;

import javax.annotation.ParametersAreNonnullByDefault;
