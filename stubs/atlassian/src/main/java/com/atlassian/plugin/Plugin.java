// Stand-in for Atlassian's plugin framework API: only what this project calls.
package com.atlassian.plugin;

/**
 * Empty here, unlike the library's Plugin, which declares getKey and more.
 */
public interface Plugin
{
}
