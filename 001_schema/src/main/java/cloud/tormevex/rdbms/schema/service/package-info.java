/**
 * Every method parameter in this service package is non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package cloud.tormevex.rdbms.schema.service;

import javax.annotation.ParametersAreNonnullByDefault;
