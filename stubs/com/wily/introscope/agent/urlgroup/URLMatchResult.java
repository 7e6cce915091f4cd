// Stand-in for the APM agent's class of the same name (the agent is served by no registry).
package com.wily.introscope.agent.urlgroup;

/**
 * The URL a URL-group rule formats, and the encoding the URL's parameters were read in.
 */
public class URLMatchResult {

    public static final String kDefaultCharEncoding = "UTF-8";
    public static final URLMatchResult kNotMatched = new URLMatchResult(null, kDefaultCharEncoding);
    private final String formatted;
    private final String charEncoding;

    public URLMatchResult(final String formatted, final String charEncoding) {
        this.formatted = formatted;
        this.charEncoding = charEncoding;
    }

    public String getFormatted() {
        return formatted;
    }

    public String getCharEncoding() {
        return charEncoding;
    }
}
