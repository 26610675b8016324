/*
 * Holds the name and type of a database table or view and renders the SQL statement that drops it.
 */
package cloud.tormevex.rdbms.schema.jdbc;

import java.util.Optional;

class DbObject
{
    final String name;

    final Type type;


    public static enum Type
    {
        TABLE, VIEW;

        public static Optional<Type> of(final String typeName)
        {
            for (final DbObject.Type dbType : Type.values())
            {
                // The match is exact and case-sensitive, so "TABLE" maps to TABLE, while "SYSTEM
                // TABLE", "table" or "SEQUENCE" yield empty.
                if (typeName.equals(dbType.name()))
                {
                    return Optional.of(dbType);
                }
            }
            return Optional.empty();
        }
    }


    public DbObject(final String name, final Type type)
    {
        this.name = name;
        this.type = type;
    }

    public String getDropStatement()
    {
        // The name goes in unquoted, for example "DROP VIEW IF EXISTS foo CASCADE"; CASCADE also
        // drops objects that depend on it.
        return "DROP " + type.name() + " IF EXISTS " + name + " CASCADE";
    }

    @Override
    public String toString()
    {
        return "DbObject{" +
                "name=" + name +
                ", type=" + type +
                '}';
    }
}
