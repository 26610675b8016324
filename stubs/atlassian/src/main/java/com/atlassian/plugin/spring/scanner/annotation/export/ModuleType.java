// Stand-in for Atlassian's spring scanner annotations: only what this project uses.
package com.atlassian.plugin.spring.scanner.annotation.export;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ModuleType
{
    Class<?>[] value();
}
