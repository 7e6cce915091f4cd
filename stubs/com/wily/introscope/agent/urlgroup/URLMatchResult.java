// Stand-in for the APM agent's class of the same name (the agent is served by no registry).
package com.wily.introscope.agent.urlgroup;

/**
 * The URL a URL-group rule formats; the URL's parameters are read as UTF-8.
 */
public class URLMatchResult {

    public static final URLMatchResult kNotMatched = new URLMatchResult(null);
    private final String formatted;

    public URLMatchResult(final String formatted) {
        this.formatted = formatted;
    }

    public String getFormatted() {
        return formatted;
    }

    public String getCharEncoding() {
        return "UTF-8";
    }
}
