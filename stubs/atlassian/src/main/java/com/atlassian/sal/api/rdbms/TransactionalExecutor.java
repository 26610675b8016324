// Stand-in for Atlassian SAL's rdbms API: only what this project calls.
package com.atlassian.sal.api.rdbms;

public interface TransactionalExecutor
{
    <A> A execute(ConnectionCallback<A> callback);
}
