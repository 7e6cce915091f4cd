// Stand-in for the APM agent's class of the same name (the agent is served by no registry).
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Names the frontend component of each traced call from its blame key, keeps the name in the
 * call's data under kComponentNameKey, and reports the component's response at finish on
 * standard output.
 */
public abstract class FrontendTracer extends ASingleInstanceTracerFactory {

    public static final Module kModule = new Module("FrontendTracer");
    public static final String kComponentNameKey = "FrontendTracer.ComponentName";
    private static final String kStartTimeKey = "FrontendTracer.StartTime";
    private final Map<Object, String> componentNames = new ConcurrentHashMap<Object, String>();
    private final String formattedName;

    public FrontendTracer(final IAgent agent, final AttributeListing parameters, final ProbeIdentification probe, final Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        formattedName = parameters.getProperty(AttributeListing.kMetricName, "").replace("{classname}", probe.getRuntimeSimpleClassName());
    }

    protected abstract Object getBlameKey(InvocationData invocData);

    protected abstract String getComponentName(InvocationData invocData);

    @Override
    public void ITracer_startTrace(final int tracerIndex, final InvocationData invocData) {
        final Object key = getBlameKey(invocData);
        String name = key instanceof String ? (String) key : componentNames.get(key);
        if (name == null) {
            name = getComponentName(invocData);
            componentNames.put(key, name);
        }
        invocData.put(kComponentNameKey, name);
        invocData.put(kStartTimeKey, System.currentTimeMillis());
    }

    @Override
    public void ITracer_finishTrace(final int tracerIndex, final InvocationData invocData) {
        final long elapsed = System.currentTimeMillis() - (Long) invocData.get(kStartTimeKey);
        System.out.println(invocData.get(kComponentNameKey) + "|Average Response Time (ms): " + elapsed);
    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return calculateReentrancyLevel(ReentrancyLevel.kInstance);
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    /**
     * The metric name the directive gives, {classname} filled.
     */
    public String getFormattedName() {
        return formattedName;
    }

    /**
     * The name a call gets when no component name can be built.
     */
    public String formatParameterizedName(final InvocationData invocData) {
        return formattedName;
    }

    public IModuleFeedbackChannel getModuleFeedback() {
        return getAgent().IAgent_getModuleFeedback();
    }
}
