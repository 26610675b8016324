// Stand-in for Atlassian's plugin framework API: only what this project calls.
package com.atlassian.plugin.osgi.factory;

import com.atlassian.plugin.Plugin;

import org.osgi.framework.Bundle;

public class OsgiPlugin implements Plugin
{
    private final Bundle bundle;
    private final ClassLoader classLoader;

    public OsgiPlugin(final Bundle bundle, final ClassLoader classLoader)
    {
        this.bundle = bundle;
        this.classLoader = classLoader;
    }

    public Bundle getBundle()
    {
        return bundle;
    }

    /**
     * Returns whatever loader was passed in, whereas Atlassian's OsgiPlugin gives a loader backed
     * by the plugin's bundle.
     */
    public ClassLoader getClassLoader()
    {
        return classLoader;
    }
}
