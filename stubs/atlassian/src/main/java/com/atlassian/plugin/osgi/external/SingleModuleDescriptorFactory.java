// Stand-in for Atlassian's plugin framework API: only what this project calls.
package com.atlassian.plugin.osgi.external;

import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.hostcontainer.HostContainer;

public class SingleModuleDescriptorFactory<T extends AbstractModuleDescriptor<?>> implements ListableModuleDescriptorFactory
{
    private final HostContainer hostContainer;
    private final String type;
    private final Class<T> descriptorClass;

    public SingleModuleDescriptorFactory(final HostContainer hostContainer, final String type, final Class<T> descriptorClass)
    {
        this.hostContainer = hostContainer;
        this.type = type;
        this.descriptorClass = descriptorClass;
    }

    @Override
    public T getModuleDescriptor(final String type)
    {
        return this.type.equals(type) ? hostContainer.create(descriptorClass) : null;
    }
}
