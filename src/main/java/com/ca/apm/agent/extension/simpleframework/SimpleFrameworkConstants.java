/*
 * Shared constants for the extension: the correlation header name, default ports and schemes, the
 * keys under which request details are stored in a call's invocation data, and the text pieces
 * used to build component names.
 */
package com.ca.apm.agent.extension.simpleframework;

import com.wily.util.feedback.Module;

public class SimpleFrameworkConstants {
    
	/**
	 * Throws so the class can never be instantiated, even through reflection; only its static
	 * fields are meant to be used.
	 */
	private SimpleFrameworkConstants() {
		throw new IllegalStateException("Utility class for defining simple framework extension constants");
	}

	public static final String SIMPLEFRAMEWORK_CORRELATION_ATTR_NAME = "CorID";
    public static final String SIMPLEFRAMEWORK_DEFAULT_HTTP_PORT ="80";
    public static final String SIMPLEFRAMEWORK_DEFAULT_HTTPS_PORT ="443";
    /**
     * Integer forms of the default ports; these, not the strings, are what the resolver stores
     * under the port key, and the frontend tracer casts that value back to Integer.
     */
    public static final Integer SIMPLEFRAMEWORK_DEFAULT_HTTP_PORT_INT =Integer.valueOf(80);
    public static final Integer SIMPLEFRAMEWORK_DEFAULT_HTTPS_PORT_INT =Integer.valueOf(443);
    public static final String SIMPLEFRAMEWORK_HTTP_PROTOCOL ="http";
    public static final String SIMPLEFRAMEWORK_HTTPS_PROTOCOL ="https";

    /**
     * Keys into the invocation data; the resolver writes protocol, port, host, path, query and
     * method under them, and the frontend tracer reads them and caches its normalized URL and
     * match result under the later keys.
     */
    public static final String SIMPLEFRAMEWORK_URL_KEY_PREFIX = "SimpleFramework.HttpURI.Url.Key";
    public static final String SIMPLEFRAMEWORK_TYPE_KEY_PREFIX = "SimpleFramework.HttpURI.Type.Key";
    public static final String SIMPLEFRAMEWORK_PROTOCOL_KEY_PREFIX = "SimpleFramework.HttpURI.Protocol.Key";
    public static final String SIMPLEFRAMEWORK_HOST_KEY_PREFIX = "SimpleFramework.HttpURI.Host.Key";
    public static final String SIMPLEFRAMEWORK_PORT_KEY_PREFIX = "SimpleFramework.HttpURI.Port.Key";
    public static final String SIMPLEFRAMEWORK_PATH_KEY_PREFIX = "SimpleFramework.HttpURI.Path.Key";
    public static final String SIMPLEFRAMEWORK_QUERY_KEY_PREFIX = "SimpleFramework.HttpURI.Query.Key";
    public static final String SIMPLEFRAMEWORK_METHOD_KEY_PREFIX = "SimpleFramework.HttpURI.Method.Key";
    public static final String SIMPLEFRAMEWORK_URL_KEY_PREFIX_FOR_TT = "SimpleFramework.HttpURI.Url.TT.Key";    
    public static final String SIMPLEFRAMEWORK_NORMALIZED_URL_KEY_PREFIX_FOR_TT = "SimpleFramework.HttpURI.Url.normalized.Key";
    public static final String SIMPLEFRAMEWORK_URL_MATCH_RESULT_KEY = "SimpleFramework.URLMatchResult";
    public static final String SIMPLEFRAMEWORK = "SimpleFramework";
    public static final Module SIMPLEFRAMEWORK_MODULE = new Module(SIMPLEFRAMEWORK);    
    /**
     * Joined into component names as "<app>-<container> hosted on<port>"; no space is added
     * between "hosted on" and the port.
     */
    public static final String STRING_SEPERATOR = "-";  
    public static final String HOSTED_PORT_STRING="hosted on";
    public static final String STRING_SPACE=" ";

}
