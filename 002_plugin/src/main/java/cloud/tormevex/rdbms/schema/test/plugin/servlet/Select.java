/*
 * Servlet whose GET runs the demo select and returns its string as plain text, which is either the
 * found username or the no-results message.
 */
package cloud.tormevex.rdbms.schema.test.plugin.servlet;

import cloud.tormevex.rdbms.schema.test.plugin.RdbmsDemo;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Select extends HttpServlet
{
    private static final Logger log = LoggerFactory.getLogger(Select.class);

    private final RdbmsDemo rdbmsDemo;

    @Inject
    public Select(RdbmsDemo rdbmsDemo)
    {
        // Stored once at construction and shared by every request this servlet serves.
        this.rdbmsDemo = rdbmsDemo;
        log.debug("constructing");
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
    {
        // Any failure from select propagates before the content type is set or the body is
        // written.
        String results = rdbmsDemo.select();
        resp.setContentType("text/plain");
        resp.getWriter().
                print(results);
    }
}
