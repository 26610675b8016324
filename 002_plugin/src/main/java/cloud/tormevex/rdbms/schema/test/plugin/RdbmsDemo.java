/*
 * Contract for writing fixed demo rows and reading one back as text.
 */
package cloud.tormevex.rdbms.schema.test.plugin;

public interface RdbmsDemo
{
    void insert();

    String select();
}
