// Stand-in for the APM agent's class of the same name (the agent is served by no registry).
package com.wily.introscope.agent.urlgroup;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

/**
 * Query string parsing.
 */
public class TomcatUtil {

    private TomcatUtil() {
    }

    /**
     * Adds each name=value pair of the query to the map as name to String[] values, URL-decoded in
     * the given encoding; a repeated name collects its values in order. A bad escape or an unknown
     * encoding throws.
     */
    public static void parseParameters(final Map map, final String query, final String encoding) throws UnsupportedEncodingException {
        for (final String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            final int equals = pair.indexOf('=');
            final String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), encoding);
            final String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), encoding);
            final String[] old = (String[]) map.get(name);
            final String[] values = new String[old == null ? 1 : old.length + 1];
            if (old != null) {
                System.arraycopy(old, 0, values, 0, old.length);
            }
            values[values.length - 1] = value;
            map.put(name, values);
        }
    }
}
