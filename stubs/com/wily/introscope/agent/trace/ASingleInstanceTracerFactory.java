// Stand-in for the APM agent's class of the same name (the agent is served by no registry).
package com.wily.introscope.agent.trace;

import com.wily.introscope.agent.IAgent;
import com.wily.util.properties.AttributeListing;

/**
 * A tracer the agent creates once per directive and calls around each traced call.
 */
public abstract class ASingleInstanceTracerFactory {

    private final IAgent agent;

    public ASingleInstanceTracerFactory(final IAgent agent, final AttributeListing parameters, final ProbeIdentification probe, final Object sampleTracedObject) {
        this.agent = agent;
    }

    public IAgent getAgent() {
        return agent;
    }

    protected ReentrancyLevel calculateReentrancyLevel(final ReentrancyLevel requested) {
        return requested;
    }

    public abstract void ITracer_startTrace(int tracerIndex, InvocationData invocData);
    public abstract void ITracer_finishTrace(int tracerIndex, InvocationData invocData);
    public abstract ReentrancyLevel ITracerFactory_getReentrancyLevel();
    public abstract boolean ITracerFactory_isShutoff();
}
