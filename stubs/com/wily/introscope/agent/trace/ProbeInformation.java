// Stand-in for the APM agent's class of the same name (the agent is served by no registry).
package com.wily.introscope.agent.trace;

/**
 * What the agent knows of the probe a traced call runs through.
 */
public class ProbeInformation {

    private final ProbeIdentification probeIdentification;

    public ProbeInformation(final ProbeIdentification probeIdentification) {
        this.probeIdentification = probeIdentification;
    }

    public ProbeIdentification getProbeIdentification() {
        return probeIdentification;
    }
}
