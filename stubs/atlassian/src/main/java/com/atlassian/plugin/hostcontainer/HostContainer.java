// Stand-in for Atlassian's plugin framework API: only what this project calls.
package com.atlassian.plugin.hostcontainer;

public interface HostContainer
{
    <T> T create(Class<T> moduleClass);
}
