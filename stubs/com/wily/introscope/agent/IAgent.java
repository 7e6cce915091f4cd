// Stand-in for the APM agent's interface of the same name (the agent is served by no registry).
package com.wily.introscope.agent;

import com.wily.util.feedback.IModuleFeedbackChannel;

/**
 * The agent as its tracers see it.
 */
public interface IAgent {

    public IModuleFeedbackChannel IAgent_getModuleFeedback();
}
