// Stand-in for the APM agent's class of the same name (the agent is served by no registry).
package com.wily.introscope.agent.trace;

/**
 * Identifies the instrumented class of a probe.
 */
public class ProbeIdentification {

    private final Class<?> runtimeClass;

    public ProbeIdentification(final Class<?> runtimeClass) {
        this.runtimeClass = runtimeClass;
    }

    public String getRuntimeSimpleClassName() {
        return runtimeClass.getSimpleName();
    }
}
