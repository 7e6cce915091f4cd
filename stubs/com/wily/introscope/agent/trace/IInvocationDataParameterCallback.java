// Stand-in for the APM agent's interface of the same name (the agent is served by no registry).
package com.wily.introscope.agent.trace;

import java.util.Map;

/**
 * Asked by the agent for the transaction trace parameters of a traced call.
 */
public interface IInvocationDataParameterCallback {

    public void IInvocationDataParameterCallback_addParameters(InvocationData invocData, Map parameters);
}
