/*
 * Runs the example's container end to end on a loopback port and checks the plain-text answer:
 * component name on the first line, then the trace parameters, then the correlation id on the last
 * line. serve() starts a server on a free port. send() and get() write hand-made HTTP requests
 * over a raw socket and return only the body. URL-grouping tests set urlgroup.* system properties
 * before serve(), and stop() closes the server and clears those properties after every test, so no
 * test sees another's configuration. The last two tests call the resolver and the frontend tracer
 * directly, with RequestWithoutPath objects instead of a served request.
 */
package com.ca.apm.agent.extension.simpleframework;

import com.ca.apm.agent.extension.simpleframework.example.SimpleFrameworkExample;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.FrontendTracer;
import com.wily.util.feedback.StandardErrorFeedbackChannel;
import com.wily.util.properties.AttributeListing;
import org.junit.After;
import org.junit.Test;
import org.simpleframework.http.core.ContainerSocketProcessor;
import org.simpleframework.transport.connect.Connection;
import org.simpleframework.transport.connect.SocketConnection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The jobs through the example's container, served by the Simple framework on loopback.
 */
public class SimpleFrameworkExtensionTest {

    /**
     * Component names start with this prefix; the tests append the port, "|URLs|" and the grouped
     * path.
     */
    private static final String NAME = "Frontends|Apps|SimpleFramework-SimpleFrameworkExample hosted on";
    /**
     * The constructor reference implements IAgent, so every call for module feedback returns a new
     * standard-error channel.
     */
    private static final IAgent AGENT = StandardErrorFeedbackChannel::new;
    private Connection connection;
    private int port;

    /** A request as the resolver reads it, with a Host header and an empty query but no path. */
    public static class RequestWithoutPath {
        private final String host;

        RequestWithoutPath(final String host) {
            this.host = host;
        }

        public boolean isSecure() {
            return false;
        }

        /**
         * The same host is returned for whatever header name is asked.
         */
        public String getValue(final String name) {
            return host;
        }

        public String getQuery() {
            return "";
        }
    }

    /** Serves the example with one thread, so that each request runs on the thread of the last. */
    private void serve() throws Exception {
        // The second argument gives the processor one thread, so the correlation-id test's request
        // without CorID runs on the thread that just handled one with it.
        connection = new SocketConnection(new ContainerSocketProcessor(new SimpleFrameworkExample(), 1));
        // Port 0 lets the system pick a free port; the bound address that connect returns gives
        // the real port.
        port = ((InetSocketAddress) connection.connect(new InetSocketAddress("127.0.0.1", 0))).getPort();
    }

    private String send(final String request) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write(request.getBytes("UTF-8"));
            final InputStream in = socket.getInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reading to end of stream only ends because each request asks the server to close the
            // connection (Connection: close, or HTTP/1.0).
            for (int b = in.read(); b != -1; b = in.read()) {
                out.write(b);
            }
            final String answer = out.toString("UTF-8");
            // Everything up to and including the first blank line is the status line and headers;
            // only the body is returned.
            return answer.substring(answer.indexOf("\r\n\r\n") + 4);
        }
    }

    private String get(final String target, final String headers) throws Exception {
        return send("GET " + target + " HTTP/1.1\r\n" + headers + "Connection: close\r\n\r\n");
    }

    @After
    public void stop() throws Exception {
        // Null when the test never called serve().
        if (connection != null) {
            connection.close();
        }
        // System properties live for the whole JVM, so urlgroup.* values would otherwise leak into
        // the following tests.
        for (final String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("urlgroup.")) {
                System.clearProperty(name);
            }
        }
    }

    @Test
    public void frontendIsNamedByPortAndPathFromHostHeaderOrSocket() throws Exception {
        serve();
        // The port comes from the Host header, and the query is left out of the path.
        assertTrue(get("/cart/view?item=7", "Host: shop.example:8081\r\n").startsWith(NAME + "8081|URLs|/cart/view\n"));
        // A Host header without a port gives port 80.
        assertTrue(get("/cart", "Host: shop.example\r\n").startsWith(NAME + "80|URLs|/cart\n"));
        // An HTTP/1.0 request without Host: host and port come from the socket's local end.
        assertTrue(send("GET /old HTTP/1.0\r\n\r\n").startsWith(NAME + port + "|URLs|/old\n"));
        // A port that is not a number stops path parsing.
        final String answer = get("/cart", "Host: shop.example:abc\r\n");
        // The bad port still yields port 80, but the path becomes UnknownURL and no URL parameter
        // is reported.
        assertTrue(answer.startsWith(NAME + "80|URLs|UnknownURL\n"));
        assertFalse(answer.contains("URL=/cart"));
    }

    @Test
    public void configuredApplicationNameNamesFrontendAndParameter() throws Exception {
        System.setProperty("urlgroup.appname", "Shop");
        serve();
        final String answer = get("/cart", "Host: shop.example\r\n");
        // The configured name takes the place of "SimpleFramework" in the component name.
        assertTrue(answer.startsWith("Frontends|Apps|Shop-SimpleFrameworkExample hosted on80|URLs|/cart\n"));
        assertTrue(answer.contains("Application Name=Shop\n"));
    }

    @Test
    public void urlIsGroupedByFirstMatchingRuleThenClamped() throws Exception {
        // Rules are tried in this order, so /cart/view matches item even though the cart prefix
        // /cart also covers it.
        System.setProperty("urlgroup.rules", "item,cart");
        System.setProperty("urlgroup.rule.item.prefix", "/cart/view");
        System.setProperty("urlgroup.rule.item.format", "/cart/item-{query_param:item}");
        System.setProperty("urlgroup.rule.cart.prefix", "/cart");
        System.setProperty("urlgroup.rule.cart.format", "/cart/*");
        System.setProperty("urlgroup.clamp", "3");
        serve();
        // Rules need the host, which only a Host header with a port gives.
        assertTrue(get("/cart/view?item=7", "Host: h:80\r\n").startsWith(NAME + "80|URLs|/cart/item-7\n"));
        assertTrue(get("/cart/list", "Host: h:80\r\n").startsWith(NAME + "80|URLs|/cart/*\n"));
        // No rule matches: the raw path, colons made '%'.
        final String answer = get("/a:b", "Host: h:80\r\n");
        assertTrue(answer.startsWith(NAME + "80|URLs|/a%b\n"));
        // The URL parameter keeps the raw path with its colon; only the component name has it
        // replaced.
        assertTrue(answer.contains("URL=/a:b\n"));
        // The clamp of three names is reached: new names are Default, known ones stay.
        assertTrue(get("/help", "Host: h:80\r\n").startsWith(NAME + "80|URLs|Default\n"));
        assertTrue(get("/cart/view?item=7", "Host: h:80\r\n").startsWith(NAME + "80|URLs|/cart/item-7\n"));
    }

    @Test
    public void traceParametersOfGetAndPost() throws Exception {
        serve();
        // Parameters appear in the order the callback adds them, kept by the example's
        // LinkedHashMap.
        assertTrue(get("/cart/view?item=7", "Host: shop.example:8081\r\n").contains(
                "\nURL=/cart/view\nScheme=http\nURL Query=item=7\nHTTP Method=GET\nApplication Name=SimpleFramework\n"));
        // Content-Length 0 tells the server there is no body to wait for.
        assertTrue(send("POST /cart HTTP/1.1\r\nHost: h\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").contains("\nHTTP Method=POST\n"));
    }

    @Test
    public void nonEmptyCorIDHeaderBecomesCorrelationId() throws Exception {
        serve();
        // The CorID header's value becomes the correlation id reported at the end of the answer.
        assertTrue(get("/", "Host: h\r\nCorID: abc\r\n").endsWith("\ncorrelation id abc\n"));
        assertTrue(get("/", "Host: h\r\n").endsWith("\nno correlation id\n"));
        // An empty CorID counts as no header at all.
        assertTrue(get("/", "Host: h\r\nCorID: \r\n").endsWith("\nno correlation id\n"));
    }

    @Test
    public void pbdMapsBothTracersWithTheAgentsConstructor() throws Exception {
        // A null traced object is enough here, since only the tracers' classes and names are
        // checked.
        final List<ASingleInstanceTracerFactory> tracers = SimpleFrameworkExample.loadTracers(AGENT, new ProbeIdentification(SimpleFrameworkExample.class), null);
        assertEquals(2, tracers.size());
        assertEquals(SimpleFrameworkFrontendTracer.class, tracers.get(0).getClass());
        assertEquals("Frontends|Apps", ((FrontendTracer) tracers.get(0)).getFormattedName());
        assertEquals(SimpleFrameworkCorrelationTracer.class, tracers.get(1).getClass());
    }

    @Test
    public void resolverNeedsTwoParametersAndCachesNoEmptyQuery() {
        final ISimpleFrameworkDataResolver resolver = SimpleFrameworkDataResolver.getInstance();
        // With only one invocation parameter, no port is stored in the call's data.
        final InvocationData single = new InvocationData(new Object[] { new RequestWithoutPath("h:81") }, null);
        resolver.parseURLInfo(AGENT, single);
        assertNull(single.get(SimpleFrameworkConstants.SIMPLEFRAMEWORK_PORT_KEY_PREFIX));
        final InvocationData pair = new InvocationData(new Object[] { new RequestWithoutPath("h:81"), null }, null);
        // The query comes back empty and is not cached under the query key.
        assertEquals("", resolver.getQuery(AGENT, pair));
        assertNull(pair.get(SimpleFrameworkConstants.SIMPLEFRAMEWORK_QUERY_KEY_PREFIX));
    }

    @Test
    public void namingFallsBackForGoodAfterHundredConsecutiveFailures() {
        final AttributeListing parameters = new AttributeListing();
        parameters.setProperty(AttributeListing.kMetricName, "Frontends|Apps");
        final SimpleFrameworkFrontendTracer tracer = new SimpleFrameworkFrontendTracer(AGENT, parameters, new ProbeIdentification(SimpleFrameworkExample.class), null);
        try {
            // Without probe information each new port's name fails to build.
            for (int i = 1; i <= 100; i++) {
                assertFalse(SimpleFrameworkFrontendTracer.haveGivenUpGettingCompName);
                tracer.ITracer_startTrace(0, new InvocationData(new Object[] { new RequestWithoutPath("h:" + i), null }, null));
            }
            assertTrue(SimpleFrameworkFrontendTracer.haveGivenUpGettingCompName);
            final InvocationData invocData = new InvocationData(new Object[] { new RequestWithoutPath("h:1000"), null }, null);
            // Once the tracer has given up, a new port gets the directive's formatted name,
            // Frontends|Apps.
            tracer.ITracer_startTrace(0, invocData);
            assertEquals("Frontends|Apps", invocData.get(FrontendTracer.kComponentNameKey));
        } finally {
            // The flag is static, so it is reset even on failure to keep later tests naming
            // components normally.
            SimpleFrameworkFrontendTracer.haveGivenUpGettingCompName = false;
        }
    }
}
