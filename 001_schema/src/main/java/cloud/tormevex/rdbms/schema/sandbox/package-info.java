/**
 * Every method parameter in this sandbox package is non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package cloud.tormevex.rdbms.schema.sandbox;

import javax.annotation.ParametersAreNonnullByDefault;
