// Stand-in for the APM agent's interface of the same name (the agent is served by no registry).
package com.wily.util.feedback;

/**
 * The agent's log.
 */
public interface IModuleFeedbackChannel {

    public void error(Module module, String message);
    public void error(Module module, String message, Throwable cause);
    public void error(String message);
    public boolean isTraceEnabled();
    public void trace(Module module, String message);
    public boolean isDebugEnabled();
    public void debug(String message);
}
