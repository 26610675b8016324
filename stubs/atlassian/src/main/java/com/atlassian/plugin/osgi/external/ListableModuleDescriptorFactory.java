// Stand-in for Atlassian's plugin framework API: only what this project calls.
package com.atlassian.plugin.osgi.external;

import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;

public interface ListableModuleDescriptorFactory
{
    AbstractModuleDescriptor<?> getModuleDescriptor(String type);
}
