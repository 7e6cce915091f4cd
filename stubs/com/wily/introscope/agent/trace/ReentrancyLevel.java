// Stand-in for the APM agent's type of the same name (the agent is served by no registry).
package com.wily.introscope.agent.trace;

/**
 * How nested calls are traced: kInstance traces nested calls on the same object once.
 */
public enum ReentrancyLevel {
    kInstance
}
