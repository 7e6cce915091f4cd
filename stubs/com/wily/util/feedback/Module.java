// Stand-in for the APM agent's class of the same name (the agent is served by no registry).
package com.wily.util.feedback;

/**
 * Names the part of the agent or extension that a feedback message comes from.
 */
public class Module {

    private final String name;

    public Module(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
