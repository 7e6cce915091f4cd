/*
 * Contract for pulling request details out of a traced call's invocation data: URL parts are
 * parsed into it, while the HTTP method and query are returned.
 */
package com.ca.apm.agent.extension.simpleframework;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;

public interface ISimpleFrameworkDataResolver {
    

    public void parseURLInfo(IAgent agent, InvocationData invocData);
    public String getHttpMethod(IAgent agent, InvocationData invocData);
    public String getQuery(IAgent agent, InvocationData invocData);
}
