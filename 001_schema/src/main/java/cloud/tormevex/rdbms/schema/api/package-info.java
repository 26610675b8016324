/**
 * Marks every parameter in this package as non-null by default.
 */
@ParametersAreNonnullByDefault
package cloud.tormevex.rdbms.schema.api;

import javax.annotation.ParametersAreNonnullByDefault;
