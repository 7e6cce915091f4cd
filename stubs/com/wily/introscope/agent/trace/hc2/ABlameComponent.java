// Stand-in for the APM agent's class of the same name (the agent is served by no registry).
package com.wily.introscope.agent.trace.hc2;

import java.util.Arrays;
import java.util.Collections;

/**
 * A blame component, named once per key.
 */
public abstract class ABlameComponent {

    /**
     * A key that equals another made from equal contents.
     */
    public static Object getArrayInstance(final Object[] contents) {
        return Collections.unmodifiableList(Arrays.asList(contents.clone()));
    }
}
