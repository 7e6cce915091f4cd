/*
 * Frontend tracer for incoming HTTP requests. At trace start it has the data resolver record
 * scheme, host, port and path in the invocation data, registers itself as the call's parameter
 * callback, and then runs the inherited frontend logic. Blame keys and component names are built
 * from the application name, the port and a normalized URL, which is computed once per call from
 * URL grouping rules or the raw path and cached in the invocation data. A static error counter
 * shared by all instances turns off custom names after 100 consecutive failures, and the parameter
 * callback copies the recorded details into trace parameters.
 */
package com.ca.apm.agent.extension.simpleframework;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.ABlameComponent;
import com.wily.introscope.agent.trace.hc2.FrontendTracer;
import com.wily.introscope.agent.trace.hc2.FrontendURLGroupingHelper;
import com.wily.introscope.agent.urlgroup.TomcatUtil;
import com.wily.introscope.agent.urlgroup.URLComponents;
import com.wily.introscope.agent.urlgroup.URLMatchResult;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SimpleFrameworkFrontendTracer extends FrontendTracer implements IInvocationDataParameterCallback {
    private static final Module module = SimpleFrameworkConstants.SIMPLEFRAMEWORK_MODULE;
    private final IAgent agent;
    private final IModuleFeedbackChannel feedback;
    /**
     * Resolver used by every method here; a subclass that overrides getDataResolver changes it for
     * all of them.
     */
    private ISimpleFrameworkDataResolver dataResolver;
    private static final String URL_NODE_STRING = "|URLs|";
    private static final String DEFAULT_CHARACTER_ENCODING="UTF-8";
    private FrontendURLGroupingHelper frontendURLGroupingHelper;
    /**
     * Counts consecutive getComponentName failures across all instances; any success resets it to
     * zero.
     */
    private static int compNameErrorCount = 0;
    private static final int COMP_NAME_CONSECUTIVE_ERROR_THRESHOLD = 100;
    /**
     * Once set after the threshold is reached, both getBlameKey and getComponentName skip custom
     * naming; nothing in this class sets it back to false.
     */
    protected static boolean haveGivenUpGettingCompName = false;

    public SimpleFrameworkFrontendTracer(final IAgent theAgent, final AttributeListing parameters, final ProbeIdentification probe, final Object sampleTracedObject) {
        super(theAgent, parameters, probe, sampleTracedObject);
        agent = theAgent;
        feedback = agent.IAgent_getModuleFeedback();
        dataResolver = getDataResolver();
        // The grouping helper is initialized with the agent before getInstance is read, and that
        // helper supplies the app name, URL clamp and grouping rules used below.
        FrontendURLGroupingHelper.initializeFrontendURLGroupingHelper(agent);
        frontendURLGroupingHelper = FrontendURLGroupingHelper.getInstance();
    }

    public ISimpleFrameworkDataResolver getDataResolver() {
        return SimpleFrameworkDataResolver.getInstance();
    }

    @Override
    public void ITracer_startTrace(final int tracerIndex, final InvocationData invocData) {
        try {
            // URL parts are recorded before the inherited start runs; parseURLInfo logs its own
            // failures, and the inherited start still runs if this block throws.
            dataResolver.parseURLInfo(agent, invocData);
            // Registers this tracer so IInvocationDataParameterCallback_addParameters is called
            // with this call's data; skipped if the call above throws.
            invocData.setParameterCallback(this);
        } catch(final Exception ex) {               
            feedback.error(module,"ITracer_startTrace - unable to resolve URI infromation", ex);
        }
        super.ITracer_startTrace(tracerIndex, invocData);
    }


    @Override
    protected Object getBlameKey(final InvocationData invocData) {
        if(!haveGivenUpGettingCompName){
            Object requestURI = null;
            if (invocData.getInvocationParameterCount()> 0 ){
                // Reuses the normalized URL cached by an earlier getNormalizedURL call for this
                // invocation, computing it only when absent.
                requestURI = invocData.get(SimpleFrameworkConstants.SIMPLEFRAMEWORK_NORMALIZED_URL_KEY_PREFIX_FOR_TT);  
                if (requestURI==null){
                    requestURI = getNormalizedURL(getAgent(),invocData);
                }
                // May be null if parseURLInfo failed before storing a port; the key then carries
                // null in that slot.
                final Object serverPortAsInteger = invocData.get(SimpleFrameworkConstants.SIMPLEFRAMEWORK_PORT_KEY_PREFIX);
                // The key holds app name and port, plus the URL when one is known; for app
                // "SimpleFramework", port 8080 and URL "/orders" it is ["SimpleFramework", 8080,
                // "/orders"].
                int blameComponentKeyLength=2;
                int requestURIIndex=-1;
                if (requestURI!=null){
                    requestURIIndex=blameComponentKeyLength++;
                }
                final Object blameComponentKey[] = new Object[blameComponentKeyLength];
                final String userConfiguredAppName = frontendURLGroupingHelper.getUserConfiuguredAppName();
                if(userConfiguredAppName !=null && userConfiguredAppName.length() >0){
                    blameComponentKey[0] = userConfiguredAppName;
                } else{
                    blameComponentKey[0] = SimpleFrameworkConstants.SIMPLEFRAMEWORK;
                }
                blameComponentKey[1] = serverPortAsInteger;
                // requestURIIndex is 2 only when a URL was found and stays -1 otherwise, so this
                // check matches the null test above.
                if (requestURIIndex>0){
                    blameComponentKey[requestURIIndex] = requestURI;
                }  
                return ABlameComponent.getArrayInstance(blameComponentKey);  
            }
        }
        // Reached when custom names have been given up or the call has no parameters.
        return getComponentName(invocData);
    }

    protected String getComponentName(final InvocationData invocData) {
        String result = null;
        if (!haveGivenUpGettingCompName) {  
            Object request=null;
            if(invocData.getInvocationParameterCount()>=2) {
                request = invocData.getInvocationParameterAsObject(0);
            }   
            if (request != null) {              
                try {
                    final String url =  getNormalizedURL(getAgent(),invocData);
                    String appName = "";
                    String simpleContainerName="";                 
                    final Object serverPortAsInteger = invocData.get(SimpleFrameworkConstants.SIMPLEFRAMEWORK_PORT_KEY_PREFIX);
                    // The port was stored as an Integer by the resolver; a null here prints as
                    // "null" in the name.
                    final Integer port = (Integer)serverPortAsInteger;
                    final String userConfiguredAppName = frontendURLGroupingHelper.getUserConfiuguredAppName();
                    simpleContainerName=invocData.getProbeInformation().getProbeIdentification().getRuntimeSimpleClassName();                  
                    if(userConfiguredAppName !=null && userConfiguredAppName.length() >0){
                        appName = userConfiguredAppName;
                    }else{
                        appName = SimpleFrameworkConstants.SIMPLEFRAMEWORK;
                    }
                    final StringBuffer sb = new StringBuffer();
                    // The inherited formatted name is used as the prefix only if it already
                    // contains "Frontends"; otherwise "Frontends|Apps|" is used.
                    String prefix =getFormattedName() + "|";
                    if (!prefix.contains("Frontends")){
                        prefix = "Frontends|Apps|";
                    }
                    sb.append(prefix);
                    // With the default prefix, no configured app name, container class Container,
                    // port 8080 and URL "/orders", the result is
                    // "Frontends|Apps|SimpleFramework-Container hosted on8080|URLs|/orders".
                    sb.append(appName +SimpleFrameworkConstants.STRING_SEPERATOR+simpleContainerName+ SimpleFrameworkConstants.STRING_SPACE);
                    sb.append(SimpleFrameworkConstants.HOSTED_PORT_STRING + port);
                    sb.append(URL_NODE_STRING);
                    sb.append(url);
                    result = sb.toString();
                    compNameErrorCount = 0;
                } catch (final Exception ex) {
                    getModuleFeedback().error("An error occurred while formatting servlet metrics: " + ex);
                    // After 100 failures in a row with no success between them, custom naming is
                    // given up for all instances.
                    if (++compNameErrorCount >= COMP_NAME_CONSECUTIVE_ERROR_THRESHOLD) {
                        haveGivenUpGettingCompName = true;
                    }
                }
            }
        }
        // Null when names are given up, the request is missing or formatting failed; the inherited
        // parameterized name is used instead.
        if (result == null){
            result = formatParameterizedName(invocData);
        }
        // Interned so equal component names share one String instance.
        return result.intern();    
    }


    private String getNormalizedURL(final IAgent agent,final InvocationData invocData){
        // Cached value for this invocation, stored with colons intact; only the returned copy has
        // them replaced below.
        String result= (String)invocData.get(SimpleFrameworkConstants.SIMPLEFRAMEWORK_NORMALIZED_URL_KEY_PREFIX_FOR_TT);

        if(result == null){
            // Sources in order: cached match result, a fresh grouping match, then the stored path,
            // then "UnknownURL".
            URLMatchResult matchResult = (URLMatchResult) invocData.get(SimpleFrameworkConstants.SIMPLEFRAMEWORK_URL_MATCH_RESULT_KEY);
            if(matchResult == null){
                matchResult = doURLMatch(agent,invocData);
            }
            if (matchResult !=null){
                result =matchResult.getFormatted();
            }
            if (result== null){
                final Object path=invocData.get(SimpleFrameworkConstants.SIMPLEFRAMEWORK_PATH_KEY_PREFIX);
                if (path!=null){
                    result= (String)path;
                }else{
                    result= "UnknownURL";
                }

            }
            // The grouping clamp is applied before caching, so later calls in this invocation
            // reuse the clamped value.
            result = frontendURLGroupingHelper.applyURLGroupClamp(result,agent.IAgent_getModuleFeedback());  
            invocData.put(SimpleFrameworkConstants.SIMPLEFRAMEWORK_NORMALIZED_URL_KEY_PREFIX_FOR_TT,result);
        }
        if(result !=null) {
            // Colons become '%', so "/a:b" is returned as "/a%b".
            result=result.replace(':', '%');
        }
        return result;
    }

    private URLMatchResult doURLMatch(final IAgent agent,final InvocationData invocData) {
        final FrontendURLGroupingHelper urlGroupingHelper = FrontendURLGroupingHelper.getInstance();
        URLMatchResult result = null;
        // With no grouping rules the match is kNotMatched, and no URL parts are read.
        if (urlGroupingHelper.getRuleContainerSize() != 0) {  
            try {
                Map parameterMap = Collections.emptyMap();
                if (urlGroupingHelper.hasQueryParams()) {
                    // The query is fetched and parsed only when some rule looks at query
                    // parameters; getQuery also caches it under the query key.
                    parameterMap = getParameterMap(dataResolver.getQuery(agent,invocData));
                }
                final String protocol = (String) invocData.get(SimpleFrameworkConstants.SIMPLEFRAMEWORK_PROTOCOL_KEY_PREFIX);
                final String domain = (String) invocData.get(SimpleFrameworkConstants.SIMPLEFRAMEWORK_HOST_KEY_PREFIX);
                final Integer port = (Integer) invocData.get(SimpleFrameworkConstants.SIMPLEFRAMEWORK_PORT_KEY_PREFIX);
                final String path = (String) invocData.get(SimpleFrameworkConstants.SIMPLEFRAMEWORK_PATH_KEY_PREFIX);
                // A missing path, host or port gives null without caching any match result.
                if(path == null || domain == null || port == null){
                    return null;
                }
                final URLComponents comps = new URLComponents(protocol, domain, port, path, parameterMap);
                result = urlGroupingHelper.matchFirstRule(comps);
                if (feedback.isTraceEnabled()) {
                    feedback.trace(kModule, "doURLMatch: matchFirstRule(" + comps + ") -> " + (result == null ? result : result.getFormatted() + ", " + result.getCharEncoding()));
                }
            } catch (final Exception e) {
                // a failed match is logged and leaves the result unset
                feedback.error(module, "doURLMatch - unable to match the URL grouping rules", e);
            }

        } else {
            result = URLMatchResult.kNotMatched;
        }

        // Caches the result under the match-result key for this invocation, including null when
        // matching threw.
        invocData.put(SimpleFrameworkConstants.SIMPLEFRAMEWORK_URL_MATCH_RESULT_KEY, result);
        return result;

    }

    /**
     * Parses a query string into a name-to-values map using UTF-8; null, empty or unparsable input
     * gives an immutable empty map, and a parse error discards any entries already added.
     */
    public Map getParameterMap(final String queryString) {  

        if (queryString != null && queryString.length()>0) {

            final Map localMap = new HashMap();  


            try {
                TomcatUtil.parseParameters(localMap,queryString,DEFAULT_CHARACTER_ENCODING) ;      
                if(feedback != null && feedback.isDebugEnabled()) {
                    // Debug only: each key's values are joined with ';', so values ["1","2"] are
                    // logged as "1;2".
                    final Set<Map.Entry<String, String[]>> mapEntries = localMap.entrySet();

                    for (final Map.Entry<String, String[]> currEntry : mapEntries) {
                        final String[] values = currEntry.getValue();
                        String valuesString = null;
                        for (final String currValue : values) {
                            if (valuesString == null ) {
                                valuesString = currValue;
                            } else  {
                                valuesString=valuesString.concat(";" + currValue);
                            }           
                        }
                        feedback.debug("getParameterMap: key-" + currEntry.getKey() + " value-" + valuesString);
                    }
                }

            } catch(final Exception ex){
                return Collections.emptyMap();
            }

            return localMap;
        }
        return Collections.emptyMap();
    }

    @Override
    public void IInvocationDataParameterCallback_addParameters(final InvocationData invocData, final Map parameters) {
        // Copies stored details into the named trace parameters; a missing value leaves its
        // parameter untouched.
        setMapParameters(SimpleFrameworkConstants.SIMPLEFRAMEWORK_PATH_KEY_PREFIX, "URL", invocData, parameters);
        setMapParameters(SimpleFrameworkConstants.SIMPLEFRAMEWORK_PROTOCOL_KEY_PREFIX, "Scheme", invocData, parameters);
        setMapParameters(SimpleFrameworkConstants.SIMPLEFRAMEWORK_QUERY_KEY_PREFIX, "URL Query", invocData, parameters);
        final String query=(String)parameters.get("URL Query");
        // With no cached query the resolver is asked, and it caches the query; a null answer is
        // still put under "URL Query".
        if(query ==null) {
            parameters.put("URL Query", dataResolver.getQuery(agent, invocData));
        }   
        setMapParameters(SimpleFrameworkConstants.SIMPLEFRAMEWORK_METHOD_KEY_PREFIX, "HTTP Method", invocData, parameters);
        final String httpMethod=(String)parameters.get("HTTP Method");
        if(httpMethod ==null) {
            // Same fallback for the method: getHttpMethod caches the value and may return null,
            // which is put as is.
            parameters.put("HTTP Method", dataResolver.getHttpMethod(agent, invocData));
        }
        final String appName = frontendURLGroupingHelper.getUserConfiuguredAppName();
        // Same app-name rule as the blame key and component name: the configured name when
        // non-empty, else "SimpleFramework".
        if(appName !=null && appName.length() >0){
            parameters.put("Application Name", appName);
        }else{
            parameters.put("Application Name", SimpleFrameworkConstants.SIMPLEFRAMEWORK);
        }
    }

    private void setMapParameters(final String key, final String parameterKey, final InvocationData invocData, final Map parameters) {
        // Stored values are cast to String, so a non-String value under the key throws
        // ClassCastException here.
        final String value=(String)invocData.get(key);
        if(value !=null) {
            parameters.put(parameterKey,value);
        }   
    }
}
