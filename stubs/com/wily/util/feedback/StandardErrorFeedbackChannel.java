// Stand-in for the APM agent's log (the agent is served by no registry): writes to standard error.
package com.wily.util.feedback;

/**
 * Errors are always written; debug and trace lines only when the system properties
 * feedback.debug and feedback.trace are "true".
 */
public class StandardErrorFeedbackChannel implements IModuleFeedbackChannel {

    @Override
    public void error(final Module module, final String message) {
        System.err.println("[ERROR] [" + module + "] " + message);
    }

    @Override
    public void error(final Module module, final String message, final Throwable cause) {
        error(module, message + ": " + cause);
    }

    @Override
    public void error(final String message) {
        System.err.println("[ERROR] " + message);
    }

    @Override
    public boolean isTraceEnabled() {
        return Boolean.getBoolean("feedback.trace");
    }

    @Override
    public void trace(final Module module, final String message) {
        System.err.println("[TRACE] [" + module + "] " + message);
    }

    @Override
    public boolean isDebugEnabled() {
        return Boolean.getBoolean("feedback.debug");
    }

    @Override
    public void debug(final String message) {
        System.err.println("[DEBUG] " + message);
    }
}
