// Stand-in for Atlassian RefApp's API: only what this project calls.
package com.atlassian.refapp.api;

import javax.sql.DataSource;

public interface ConnectionProvider
{
    DataSource dataSource();
}
