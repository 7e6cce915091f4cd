package com.ca.apm.agent.extension.simpleframework.example;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ProbeInformation;
import com.wily.introscope.agent.trace.hc2.FrontendTracer;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.StandardErrorFeedbackChannel;
import com.wily.util.properties.AttributeListing;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.core.Container;
import org.simpleframework.http.core.ContainerSocketProcessor;
import org.simpleframework.transport.connect.SocketConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the APM agent's part, and no more: serves HTTP on 127.0.0.1 with the Simple framework and,
 * around each handle(Request, Response), runs the tracers that simpleframework.pbd maps onto it,
 * then answers (and prints) the frontend component name, the transaction trace parameters and the
 * correlation id.
 */
public class SimpleFrameworkExample implements Container {

    /**
     * Passed to every InvocationData, and its identification to every tracer, so tracers see this
     * class as the probed one.
     */
    private final ProbeInformation probe = new ProbeInformation(new ProbeIdentification(SimpleFrameworkExample.class));
    private final List<ASingleInstanceTracerFactory> tracers;

    public SimpleFrameworkExample() throws Exception {
        final IModuleFeedbackChannel feedback = new StandardErrorFeedbackChannel();
        // The lambda is the agent: IAgent has one method, which here always returns the same
        // standard-error feedback channel.
        tracers = loadTracers(() -> feedback, probe.getProbeIdentification(), this);
    }

    /**
     * Creates the tracers of the PBD's trace directives, in their order, as the agent does: by the
     * class each tracer name is mapped to, with the directive's metric name.
     */
    public static List<ASingleInstanceTracerFactory> loadTracers(final IAgent agent, final ProbeIdentification probe, final Object tracedObject) throws Exception {
        final Map<String, String> classNames = new HashMap<String, String>();
        final List<ASingleInstanceTracerFactory> tracers = new ArrayList<ASingleInstanceTracerFactory>();
        try (BufferedReader pbd = new BufferedReader(new InputStreamReader(SimpleFrameworkExample.class.getResourceAsStream("/simpleframework.pbd"), "UTF-8"))) {
            for (String line = pbd.readLine(); line != null; line = pbd.readLine()) {
                // A blank line splits to a single empty word, which matches neither branch and is
                // skipped.
                final String[] words = line.trim().split("\\s+");
                if (words[0].equals("SetTracerClassMapping:")) {
                    // Mappings go into the map as they are read, so a mapping line must come
                    // before any directive that uses its tracer name; for example
                    // "SetTracerClassMapping: T a.B" maps T to class a.B.
                    classNames.put(words[1], words[2]);
                } else if (words[0].startsWith("TraceOneMethodWithParameters")) {
                    final AttributeListing parameters = new AttributeListing();
                    // The metric name is the text between the line's first and last double quote,
                    // so a line ending in "Frontends|Apps" gives Frontends|Apps.
                    parameters.setProperty(AttributeListing.kMetricName, line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')));
                    // The fourth word is the tracer name, looked up in the mappings read so far;
                    // the class needs a public constructor with exactly these four parameter
                    // types.
                    tracers.add((ASingleInstanceTracerFactory) Class.forName(classNames.get(words[3]))
                            .getConstructor(IAgent.class, AttributeListing.class, ProbeIdentification.class, Object.class)
                            .newInstance(agent, parameters, probe, tracedObject));
                }
            }
        }
        return tracers;
    }

    @Override
    public void handle(final Request request, final Response response) {
        final InvocationData invocData = new InvocationData(new Object[] { request, response }, probe);
        for (int i = 0; i < tracers.size(); i++) {
            // The index passed is the tracer's position in the list, and finishTrace is given the
            // same index below.
            tracers.get(i).ITracer_startTrace(i, invocData);
        }
        final Map<String, Object> parameters = new LinkedHashMap<String, Object>();
        // A callback is present only if a tracer set one during startTrace.
        if (invocData.getParameterCallback() != null) {
            invocData.getParameterCallback().IInvocationDataParameterCallback_addParameters(invocData, parameters);
        }
        // The component name is whatever a tracer stored under kComponentNameKey during
        // startTrace; with no such tracer, "null" is written.
        final StringBuilder answer = new StringBuilder().append(invocData.get(FrontendTracer.kComponentNameKey)).append('\n');
        for (final Map.Entry<String, Object> parameter : parameters.entrySet()) {
            answer.append(parameter.getKey()).append('=').append(parameter.getValue()).append('\n');
        }
        // This reads and clears the thread's correlation id, so an id adopted during this request
        // cannot show up in a later request run on the same thread.
        final String correlationId = CorrelationId.endTransaction();
        answer.append(correlationId == null ? "no correlation id" : "correlation id " + correlationId).append('\n');
        System.out.print(answer);
        try {
            final byte[] body = answer.toString().getBytes("UTF-8");
            response.setValue("Content-Type", "text/plain; charset=UTF-8");
            // The length is in UTF-8 bytes, not characters, so non-ASCII text is counted
            // correctly.
            response.setContentLength(body.length);
            response.getOutputStream().write(body);
            response.close();
        } catch (final IOException ex) {
            // A failed write is only reported; the tracers below are still finished.
            System.err.println("Unable to answer: " + ex);
        }
        // Finishing after the answer is written means the measured time includes sending the
        // response.
        for (int i = 0; i < tracers.size(); i++) {
            tracers.get(i).ITracer_finishTrace(i, invocData);
        }
    }

    /**
     * Serves on the port given as the first argument, 8080 by default.
     */
    public static void main(final String[] args) throws Exception {
        // A non-numeric first argument makes parseInt throw and ends the program.
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new SocketConnection(new ContainerSocketProcessor(new SimpleFrameworkExample())).connect(new InetSocketAddress("127.0.0.1", port));
        System.out.println("Serving on http://127.0.0.1:" + port + "/");
    }
}
