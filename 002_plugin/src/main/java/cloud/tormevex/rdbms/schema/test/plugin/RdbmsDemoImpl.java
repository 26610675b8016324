/*
 * Runs fixed JDBC statements against sandboxed tables of the schema obtained from the injected
 * schema service. Each public method fetches that schema, builds a transactional executor from the
 * schema's factory and does its work inside the executor's callback, using the connection the
 * executor passes in. SQL failures are rethrown as unchecked exceptions, so they leave the
 * executor and reach the caller.
 */
package cloud.tormevex.rdbms.schema.test.plugin;

import cloud.tormevex.rdbms.schema.api.RdbmsSandbox;
import cloud.tormevex.rdbms.schema.api.RdbmsSchema;
import cloud.tormevex.rdbms.schema.api.RdbmsSchemaService;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class RdbmsDemoImpl implements RdbmsDemo
{
    private static final Logger log = LoggerFactory.getLogger(RdbmsDemoImpl.class);

    @ComponentImport
    private final RdbmsSchemaService rdbmsSchemaService;

    @Inject
    public RdbmsDemoImpl(RdbmsSchemaService rdbmsSchemaService)
    {
        log.debug("constructing");
        this.rdbmsSchemaService = rdbmsSchemaService;
    }

    /**
     * Synchronized on this instance, so concurrent calls reach the schema service one at a time.
     */
    private synchronized RdbmsSchema getRDBMS()
    {
        log.debug("getRDBMS");
        return rdbmsSchemaService.get();
    }

    @Override
    public void insert() {
        final RdbmsSchema schema = getRDBMS();

        TransactionalExecutor executor = schema.getFactory().createExecutor(false, false);
        executor.execute(connection -> {

            final RdbmsSandbox sandbox = schema.getSandbox();
            // Table names come from the sandbox rather than literals; the state row goes in first,
            // and the person row's STATE value '1' matches the ID just given to it.
            try (PreparedStatement state = connection.prepareStatement("INSERT INTO " + sandbox.sandbox("state") + " (ID) VALUES ('1')");
                 PreparedStatement person = connection.prepareStatement("INSERT INTO " + sandbox.sandbox("person") + " (ID, FIRSTNAME, LASTNAME, STATE, USERNAME) VALUES (1, 'John', 'Doe', '1', 'neo')")) {
                state.execute();
                person.execute();
            } catch (SQLException e) {
                throw new RuntimeException("everything's fucked", e);
            }

            // The callback has to return a value; insert has nothing to report, so it returns
            // null.
            return null;
        });
    }

    @Override
    public String select() {
        final RdbmsSchema schema = getRDBMS();
        TransactionalExecutor executor = schema.getFactory().createExecutor(false, false);
        return executor.execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("SELECT USERNAME FROM " + schema.getSandbox().sandbox("person"));
                 ResultSet resultSet = statement.executeQuery()) {

                // With no ORDER BY, only the first row the database happens to return is read; an
                // empty table yields the fixed message instead.
                if (resultSet.next()) {
                    return "username = " + resultSet.getString("USERNAME");
                } else {
                    return "no results!";
                }
            } catch (SQLException e) {
                throw new RuntimeException("everything's fucked", e);
            }

        });

    }
}
