// Stand-in for the APM agent's class of the same name (the agent is served by no registry).
package com.wily.introscope.agent.transactiontrace;

/**
 * The correlation id of the transaction the current thread is running.
 */
public class CorrelationId {

    private static final ThreadLocal<String> current = new ThreadLocal<String>();

    /**
     * Adopts the id as the current transaction's correlation id.
     */
    public CorrelationId(final String id) {
        current.set(id);
    }

    /**
     * Ends the current transaction: returns its correlation id, null when none was adopted, and
     * forgets it.
     */
    public static String endTransaction() {
        final String id = current.get();
        current.remove();
        return id;
    }
}
