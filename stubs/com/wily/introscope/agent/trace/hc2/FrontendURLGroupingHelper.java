// Stand-in for the APM agent's class of the same name (the agent is served by no registry).
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.urlgroup.URLComponents;
import com.wily.introscope.agent.urlgroup.URLMatchResult;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Frontend URL grouping, read from system properties: urlgroup.appname, the application name;
 * urlgroup.rules, the rule ids in match order, separated by commas, each with
 * urlgroup.rule.ID.prefix (a path prefix, or * for every path) and urlgroup.rule.ID.format (the
 * grouped URL, where {query_param:NAME} is filled from the query); urlgroup.clamp, the most
 * distinct URL names, past which new ones are named Default.
 */
public class FrontendURLGroupingHelper {

    private static final Pattern kQueryParam = Pattern.compile("\\{query_param:([^}]*)\\}");
    private static FrontendURLGroupingHelper instance;
    private final String appName = System.getProperty("urlgroup.appname");
    private final List<String[]> rules = new ArrayList<String[]>();
    private final Integer clamp = Integer.getInteger("urlgroup.clamp");
    private final Set<String> urlNames = new HashSet<String>();

    private FrontendURLGroupingHelper() {
        for (final String id : System.getProperty("urlgroup.rules", "").split(",")) {
            if (id.trim().length() > 0) {
                rules.add(new String[] { System.getProperty("urlgroup.rule." + id.trim() + ".prefix", "*"),
                        System.getProperty("urlgroup.rule." + id.trim() + ".format", "") });
            }
        }
    }

    public static synchronized void initializeFrontendURLGroupingHelper(final IAgent agent) {
        instance = new FrontendURLGroupingHelper();
    }

    public static synchronized FrontendURLGroupingHelper getInstance() {
        return instance;
    }

    public String getUserConfiuguredAppName() {
        return appName;
    }

    public int getRuleContainerSize() {
        return rules.size();
    }

    public boolean hasQueryParams() {
        for (final String[] rule : rules) {
            if (kQueryParam.matcher(rule[1]).find()) {
                return true;
            }
        }
        return false;
    }

    public URLMatchResult matchFirstRule(final URLComponents url) {
        for (final String[] rule : rules) {
            if (rule[0].equals("*") || url.getPath().startsWith(rule[0])) {
                final Matcher matcher = kQueryParam.matcher(rule[1]);
                final StringBuffer formatted = new StringBuffer();
                while (matcher.find()) {
                    final String[] values = (String[]) url.getParameterMap().get(matcher.group(1));
                    matcher.appendReplacement(formatted, Matcher.quoteReplacement(values == null ? "" : values[0]));
                }
                matcher.appendTail(formatted);
                return new URLMatchResult(formatted.toString());
            }
        }
        return null;
    }

    public synchronized String applyURLGroupClamp(final String url, final IModuleFeedbackChannel feedback) {
        if (clamp != null && !urlNames.contains(url)) {
            if (urlNames.size() >= clamp) {
                if (feedback.isDebugEnabled()) {
                    feedback.debug("URL clamp of " + clamp + " reached: " + url + " is named Default");
                }
                return "Default";
            }
            urlNames.add(url);
        }
        return url;
    }
}
