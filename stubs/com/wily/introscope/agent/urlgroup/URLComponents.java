// Stand-in for the APM agent's class of the same name (the agent is served by no registry).
package com.wily.introscope.agent.urlgroup;

import java.util.Map;

/**
 * The parts of a request URL that URL-group rules match on.
 */
public class URLComponents {

    private final String protocol;
    private final String host;
    private final int port;
    private final String path;
    private final Map parameterMap;

    public URLComponents(final String protocol, final String host, final int port, final String path, final Map parameterMap) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.path = path;
        this.parameterMap = parameterMap;
    }

    public String getPath() {
        return path;
    }

    /**
     * Query parameter name to String[] values.
     */
    public Map getParameterMap() {
        return parameterMap;
    }

    @Override
    public String toString() {
        return protocol + "://" + host + ":" + port + path + " " + parameterMap.keySet();
    }
}
