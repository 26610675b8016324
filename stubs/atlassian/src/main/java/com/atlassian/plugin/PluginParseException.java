// Stand-in for Atlassian's plugin framework API: only what this project calls.
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException
{
    public PluginParseException(final String message)
    {
        super(message);
    }
}
