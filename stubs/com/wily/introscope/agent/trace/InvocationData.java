// Stand-in for the APM agent's class of the same name (the agent is served by no registry).
package com.wily.introscope.agent.trace;

import java.util.HashMap;
import java.util.Map;

/**
 * One traced call: its parameters, its probe, and the values its tracers keep for it.
 */
public class InvocationData {

    private final Object[] parameters;
    private final ProbeInformation probeInformation;
    private final Map<Object, Object> values = new HashMap<Object, Object>();
    private IInvocationDataParameterCallback parameterCallback;

    public InvocationData(final Object[] parameters, final ProbeInformation probeInformation) {
        this.parameters = parameters;
        this.probeInformation = probeInformation;
    }

    public int getInvocationParameterCount() {
        return parameters.length;
    }

    public Object getInvocationParameterAsObject(final int index) {
        return parameters[index];
    }

    public ProbeInformation getProbeInformation() {
        return probeInformation;
    }

    /**
     * Returns the value previously held under the key, as Map.put does.
     */
    public Object put(final Object key, final Object value) {
        return values.put(key, value);
    }

    public Object get(final Object key) {
        return values.get(key);
    }

    public void setParameterCallback(final IInvocationDataParameterCallback callback) {
        parameterCallback = callback;
    }

    public IInvocationDataParameterCallback getParameterCallback() {
        return parameterCallback;
    }
}
