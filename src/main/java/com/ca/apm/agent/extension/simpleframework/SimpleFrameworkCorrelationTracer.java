/*
 * Picks up an incoming correlation ID at the start of a traced call. The first invocation
 * parameter is asked for its "CorID" value through a reflective getValue(String) call, and a
 * non-empty String result is turned into a CorrelationId; anything else is ignored. Failures are
 * logged to the extension's feedback module instead of being thrown into the traced code.
 * Finishing a trace does nothing, the factory never reports itself shut off, and its reentrancy
 * level is fixed once at construction.
 */
package com.ca.apm.agent.extension.simpleframework;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

public class SimpleFrameworkCorrelationTracer  extends ASingleInstanceTracerFactory {
    
    private ReentrancyLevel reentrancyLevel;
    private static Module module = SimpleFrameworkConstants.SIMPLEFRAMEWORK_MODULE;

    public SimpleFrameworkCorrelationTracer(final IAgent agent, final AttributeListing attribListing, final ProbeIdentification probeInfo, final Object tracerLocalStateObject) {
        super(agent, attribListing, probeInfo, tracerLocalStateObject);
        // Computed once per factory from instance-level reentrancy and returned unchanged by
        // ITracerFactory_getReentrancyLevel.
        reentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kInstance);
    }

    @Override
    public void ITracer_startTrace(final int tracerIndex,final InvocationData invocData) {
        try{
            final Object requestParam = invocData.getInvocationParameterAsObject(0);
            if (requestParam != null) {
                final Object corrid = ReflectionUtils.invokeMethodOnObject(requestParam, "getValue", new Class[] { String.class }, new Object[] { SimpleFrameworkConstants.SIMPLEFRAMEWORK_CORRELATION_ATTR_NAME });
                // The instanceof check also rejects null and non-String values, so a missing
                // header or an empty "" value creates no CorrelationId.
                if (corrid instanceof String && !corrid.equals("")) {
                    new CorrelationId(corrid.toString());
                }

            }

        } catch(final Exception ex){
            getAgent().IAgent_getModuleFeedback().error(module, "ITracer_startTrace "+invocData+"  ITracer_startTrace exception "+ ex);
        }

    }

    @Override
    public void ITracer_finishTrace(final int tracerIndex, final InvocationData invocData) {
        // Does not require any finish trace handling
    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return this.reentrancyLevel;
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        return false;
    }

}
