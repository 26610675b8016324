// Stand-in for Atlassian's plugin framework API: only what this project calls.
package com.atlassian.plugin.module;

/**
 * Empty here, unlike the library's ModuleFactory, which declares createModule.
 */
public interface ModuleFactory
{
}
