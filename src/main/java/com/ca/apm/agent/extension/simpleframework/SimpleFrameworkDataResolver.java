/*
 * Extracts URL details from the request object passed as the first argument of a traced call,
 * reading it through reflection. parseURLInfo stores scheme, port, host and path in the call's
 * invocation data, while getHttpMethod and getQuery both store and return their value. Host and
 * port come from the "Host" header, or from the local side of the request's socket channel when
 * there is no such header. Each public method acts only when the call has at least two parameters
 * and catches and logs its own failures, so a failure part-way leaves the keys written so far in
 * place.
 */
package com.ca.apm.agent.extension.simpleframework;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.Module;

import java.net.InetAddress;
import java.nio.channels.SocketChannel;

public class SimpleFrameworkDataResolver implements ISimpleFrameworkDataResolver {

    private static Module module=SimpleFrameworkConstants.SIMPLEFRAMEWORK_MODULE;	    
    /**
     * Single shared instance; it holds no per-request state, since every result goes into the
     * InvocationData passed in.
     */
    private static final ISimpleFrameworkDataResolver instance= new SimpleFrameworkDataResolver();

    private SimpleFrameworkDataResolver(){
        // Constructor for singleton frontend resolver used internally
    }
    
	public static ISimpleFrameworkDataResolver getInstance(){
		return instance;
	}
			
    @Override
	public void parseURLInfo(final IAgent agent, final InvocationData invocData) {
        if (invocData.getInvocationParameterCount() >= 2) {
			final Object request = invocData.getInvocationParameterAsObject(0);
			try {
	            	checkNotNull(request);
	            	// isSecure picks the scheme and its default port; the default is written first
	            	// so the port key stays set even if no real port is found below.
	            	final Object secure = ReflectionUtils.invokeMethodOnObject(request, "isSecure", new Class[0], new Object[0]);
	            	checkNotNull(secure);
	            	// A non-Boolean result throws ClassCastException here, which the catch below
	            	// logs; protocol and port are then left unset.
	            	final Boolean isSecure=(Boolean)secure;
	            	if(isSecure) {
	            		invocData.put(SimpleFrameworkConstants.SIMPLEFRAMEWORK_PROTOCOL_KEY_PREFIX,SimpleFrameworkConstants.SIMPLEFRAMEWORK_HTTPS_PROTOCOL);
	            		invocData.put(SimpleFrameworkConstants.SIMPLEFRAMEWORK_PORT_KEY_PREFIX,SimpleFrameworkConstants.SIMPLEFRAMEWORK_DEFAULT_HTTPS_PORT_INT);
	            	}else {
	            		invocData.put(SimpleFrameworkConstants.SIMPLEFRAMEWORK_PROTOCOL_KEY_PREFIX,SimpleFrameworkConstants.SIMPLEFRAMEWORK_HTTP_PROTOCOL);
	            		invocData.put(SimpleFrameworkConstants.SIMPLEFRAMEWORK_PORT_KEY_PREFIX,SimpleFrameworkConstants.SIMPLEFRAMEWORK_DEFAULT_HTTP_PORT_INT);
	            	}
	            	// Out-parameter for getHostAndPortDetails: index 0 is the host or null, index
	            	// 1 the port text, where "-1" means no port was found.
	            	final String[] hostPortData={null,"-1"};
	            	
	            	getHostAndPortDetails(request,agent,hostPortData);            	
	            	// A non-numeric port after the colon, such as "h:abc", makes parseInt throw,
	            	// so the catch logs it and neither host nor path is stored.
	            	final int port = Integer.parseInt(hostPortData[1]);
	            	if(hostPortData[0] != null) {
	            		invocData.put(SimpleFrameworkConstants.SIMPLEFRAMEWORK_HOST_KEY_PREFIX,hostPortData[0]);
	            	}
	            	// Only a found port overrides the scheme default; for "h:8080" on plain http
	            	// the stored port changes from 80 to 8080.
	            	if(port > -1) {
	            		invocData.put(SimpleFrameworkConstants.SIMPLEFRAMEWORK_PORT_KEY_PREFIX,port);
	            	}	
	            	final Object path = ReflectionUtils.invokeMethodOnObject(request, "getPath", new Class[0], new Object[0]);
	            	checkNotNull(path);
	            	
	            	// getPath is called twice: first on the request for its path object, then on
	            	// that object for the path text that is stored.
	            	final Object strPath = ReflectionUtils.invokeMethodOnObject(path, "getPath", new Class[0], new Object[0]);
	            	checkNotNull(strPath);
	            	invocData.put(SimpleFrameworkConstants.SIMPLEFRAMEWORK_PATH_KEY_PREFIX,strPath);
	            	
            } catch (final Exception ex) {
            	agent.IAgent_getModuleFeedback().error(module,"ParseURLInfo() : Unable to get URL Information", ex);
            }
		}
        
    }
    
    @Override
    public String getHttpMethod(final IAgent agent, final InvocationData invocData) {
		String httpMethod = null;
		if (invocData.getInvocationParameterCount() >= 2) {
			final Object request = invocData.getInvocationParameterAsObject(0);

			try {
				// A null request yields a null method instead of throwing, so nothing is stored
				// and null is returned.
				final Object method = request != null ? ReflectionUtils.invokeMethodOnObject(request, "getMethod", new Class[0], new Object[0]) : null;
				// Caches the request's method under the method key and returns it.
				httpMethod = (String) method;
				if (httpMethod != null) {
					invocData.put(SimpleFrameworkConstants.SIMPLEFRAMEWORK_METHOD_KEY_PREFIX, httpMethod);
				}
			} catch (final Exception ex) {
				agent.IAgent_getModuleFeedback().error(module,"getHttpMethod() : Unable to fetch HTTP Method Information", ex);
			}
		}
		return httpMethod;
	}
    
    @Override
	public String getQuery(final IAgent agent, final InvocationData invocData) {
		String queryString = null;
		if (invocData.getInvocationParameterCount() >= 2) {
			final Object request = invocData.getInvocationParameterAsObject(0);
			try {
				// A null request or query object throws into the catch, which logs it and returns
				// null.
				checkNotNull(request);
			    final Object query = ReflectionUtils.invokeMethodOnObject(request, "getQuery", new Class[0], new Object[0]);
			    checkNotNull(query);
			    final Object strQuery= ReflectionUtils.invokeMethodOnObject(query, "toString", new Class[0], new Object[0]);
                queryString = (String)strQuery;
                // An empty query string is returned to the caller but not stored under the query
                // key.
                if (queryString!=null && queryString.length()>0){
                    invocData.put(SimpleFrameworkConstants.SIMPLEFRAMEWORK_QUERY_KEY_PREFIX,queryString);
                }
			} catch(final Exception ex) {
			    agent.IAgent_getModuleFeedback().error(module,"getQuery() : Unable to fetch query Information", ex);
			}
		}
		return queryString;
	}
	
	private void getHostAndPortDetails(final Object request, final IAgent agent, final String[] hostPort){
    	String hostUrl=null;
    	try{
    		// Reads the "Host" header reflectively; a null result means there is no such header
    		// and switches to the socket channel.
    		final Object hostAndPortDetails= ReflectionUtils.invokeMethodOnObject(request, "getValue", new Class[] { String.class }, new Object[] { "Host" });
    		if (hostAndPortDetails!=null) {
    			// A non-String header value throws ClassCastException, which the catch logs,
    			// leaving both outputs untouched.
    			hostUrl=(String)hostAndPortDetails;
    			
    			final int colonIndex= hostUrl.lastIndexOf(':');
    			// A Host value with no colon, such as "example.com", sets neither host nor port,
    			// so parseURLInfo stores no host and keeps the scheme's default port.
    			if(colonIndex != -1) {
    				hostPort[0]=hostUrl.substring(0, colonIndex);
    				final String strport=hostUrl.substring(colonIndex+1);
    				if(strport!=null && strport.length()>0) {
    					// Text after the last colon, so "h:8080" gives "8080" and "[::1]:8080" keeps
    					// host "[::1]"; a bare "h:" still sets the host but keeps port "-1".
    					hostPort[1]=strport;
    				}  					
    			}
    		}else {
    			getHostAndPortFromSocketChannel(request,hostPort,agent);
    		}
    	}catch(final Exception ex){
    	    agent.IAgent_getModuleFeedback().error(module,"getHostAndPortDetails() : Unable to get Host and Port Information", ex);
    	}
    	
    }
  
	/**
	 * Used when the request carries no Host header: reads the local address and port
	 * from the socket channel held in the request's "channel" field.
	 */
	private void getHostAndPortFromSocketChannel(final Object request, final String[] hostPort, final IAgent agent) {
		try {
			final Object channel = ReflectionUtils.getFieldValueOfObject(request.getClass(), request, "channel");
			checkNotNull(channel);

			final Object socket = ReflectionUtils.invokeMethodOnObject(channel, "getSocket", new Class[0], new Object[0]);
			// Only an NIO SocketChannel is read; any other getSocket result leaves host and port
			// unchanged.
			if (socket instanceof SocketChannel) {
				final SocketChannel socketChannel = (SocketChannel) socket;
				final InetAddress address = socketChannel.socket().getLocalAddress();
				if (address != null) {
					hostPort[0] = address.getHostAddress();
				}
				// Set even when no local address is known; an unbound socket reports -1 here,
				// which parseURLInfo treats as no port.
				hostPort[1] = String.valueOf(socketChannel.socket().getLocalPort());
			}
		} catch (final Exception ex) {
			agent.IAgent_getModuleFeedback().error(module, "getHostAndPortFromSocketChannel() : Unable to get Host and Port Information", ex);
		}
	}

	/**
	 * Throws a checked Exception so that a null from any reflective step jumps straight to the
	 * caller's catch and gets logged.
	 */
	private void checkNotNull(final Object obj) throws Exception {
		if (obj==null) {
            throw new Exception("Object refernce can not be null");
        }

	}

}
