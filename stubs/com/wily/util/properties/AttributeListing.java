// Stand-in for the APM agent's class of the same name (the agent is served by no registry).
package com.wily.util.properties;

import java.util.Properties;

/**
 * The directive parameters the agent hands a tracer; the metric name of a trace directive is
 * held under kMetricName.
 */
public class AttributeListing extends Properties {

    public static final String kMetricName = "metricName";
}
