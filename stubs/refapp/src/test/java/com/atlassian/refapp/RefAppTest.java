package com.atlassian.refapp;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import cloud.tormevex.rdbms.schema.jdbc.SchemaCleaner;
import cloud.tormevex.rdbms.schema.sandbox.BundleSandbox;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Optional;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class RefAppTest
{
    private static String get(final Server server, final String servlet) throws Exception
    {
        final int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        try (InputStream response = new URL("http://localhost:" + port + "/plugins/servlet/" + servlet).openStream())
        {
            return new String(response.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void dropTheTestPluginsSandbox() throws Exception
    {
        final Bundle bundle = mock(Bundle.class);
        when(bundle.getSymbolicName()).thenReturn("cloud.tormevex.rdbms.schema.test.plugin");
        try (Connection connection = DriverManager.getConnection(System.getProperty("refapp.jdbc.url")))
        {
            connection.setAutoCommit(false);
            new SchemaCleaner(new BundleSandbox(bundle)).dropAllObjects(connection, Optional.empty());
        }
    }

    @Test(timeout = 60000)
    public void servesTheTestPluginsInsertAndSelect() throws Exception
    {
        dropTheTestPluginsSandbox();
        System.setProperty("refapp.http.port", "0");
        final Server server = RefApp.start();
        try
        {
            assertEquals("no results!", get(server, "select"));
            assertEquals("inserted some data", get(server, "insert"));
            assertEquals("username = neo", get(server, "select"));
        } finally
        {
            server.stop();
            dropTheTestPluginsSandbox();
        }
    }
}
