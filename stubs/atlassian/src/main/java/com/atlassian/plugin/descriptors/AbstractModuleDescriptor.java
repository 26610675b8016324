// Stand-in for Atlassian's plugin framework API: only what this project calls.
package com.atlassian.plugin.descriptors;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;

import org.dom4j.Element;

public abstract class AbstractModuleDescriptor<T>
{
    protected Plugin plugin;
    protected String key;

    /**
     * The module factory argument is dropped here, whereas Atlassian's class keeps it for creating
     * modules.
     */
    public AbstractModuleDescriptor(final ModuleFactory moduleFactory)
    {
    }

    public void init(final Plugin plugin, final Element element) throws PluginParseException
    {
        this.plugin = plugin;
        this.key = element.attributeValue("key");
    }

    public abstract T getModule();
}
