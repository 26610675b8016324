/**
 * Marks every parameter in this package as non-null by default.
 */
@ParametersAreNonnullByDefault
package cloud.tormevex.rdbms.schema.jdbc;

import javax.annotation.ParametersAreNonnullByDefault;
