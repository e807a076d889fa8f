/*
 * Supplies UI text as an in-memory ResourceBundle. Each makeRes call stores a default value under
 * a key in one static map during class initialization and returns the key, so the constants here
 * hold keys, not text. That map backs handleGetObject and getKeys for every instance, and
 * getBundle loads the bundle through ResourceBundle's standard lookup by this class's name.
 */
package com.tallero.node;

import com.sydatro.log.LoggingContext;
import com.sydatro.util.Iterators;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class Res
    extends ResourceBundle
{
    /**
     * log and _values must be declared before the first makeRes call below, because static
     * initializers run top to bottom and makeRes uses both.
     */
    private static final LoggingContext log =
            LoggingContext.Factory.create("i18n", Res.class.getName());

    private static final Map<String, Object> _values =
            new HashMap<String, Object>();

    public static ResourceBundle getBundle()
    {
        return ResourceBundle.getBundle(Res.class.getName());
    }

    /**
     * Holds the key bridging.matrix.block.all; the display text "Block all" is reached through the
     * bundle.
     */
    static final String BRIDGING_MATRIX_BLOCK_ALL_NAME =
            makeRes("bridging.matrix.block.all", "Block all");

    static final String BRIDGING_MATRIX_ALLOW_ALL_NO_MARKUP_NAME =
            makeRes("bridging.matrix.allow.all.no.markup", "Allow routing, no markup");

    static final String BRIDGING_MATRIX_NO_BRIDGING_NAME =
            makeRes("bridging.matrix.no.bridging", "No routing (single-hop only)");

    /**
     * The stored value is a pattern with positions {0} and {1}.
     */
    static final String BRIDGING_MATRIX_NUMBERED_NAME_FMT =
            makeRes("bridging.matrix.numbered.name.fmt", "Matrix {0} ({1})");

    /**
     * Uses MessageFormat choice syntax, where "0<" means greater than zero. For example, with
     * {0}=12, {1}="LDN", {6}=2, {9}=0, {3}=4, {4}="Alpha", {8}=0 and {7}=1, it gives: node #12
     * "LDN", 2 active users, in house #4 "Alpha", client node of 1 active edges.
     */
    public static final String DEFAULT_SUMMARY_FMT =
            "node #{0} \"{1}\", {6,choice,0#|0<{6} active users, }" +
                    "{9,choice,0#|1#credit extender, }" +
                    "in house #{3} \"{4}\"" +
                    "{8,choice,0#|0<, host node of {8} active edges}" +
                    "{7,choice,0#|0<, client node of {7} active edges}";

    /**
     * SUMMARY_FMT holds the key node.summary, whose default value is DEFAULT_SUMMARY_FMT.
     */
    public static final String SUMMARY_FMT =
            makeRes("node.summary", DEFAULT_SUMMARY_FMT);

    /**
     * Key/value pairs of the form Node.<property>.<attribute>. The property segment matches the
     * property names in NodeQuery's accessors, and the attributes are name, desc, mnemonic, hidden
     * and expert.
     */
    private static final String[][] browserProps =
            {
            {"Node.PK.name", "Primary Key"},
            {"Node.PK.desc",
             "<html>The number that uniquely identifies a single Node<br>" +
             "inside the server.</html>"},
            {"Node.PK.hidden", "true"},
            {"Node.shortName.name", "Short Name"},
            {"Node.shortName.mnemonic", "S"},
            {"Node.shortName.desc",
             "<html>The node's unique short name.</html>"},
            {"Node.longName.name", "Long Name"},
            {"Node.longName.mnemonic", "L"},
            {"Node.longName.desc",
             "<html>The node's more descriptive name.</html>"},
            {"Node.house.name", "House"},
            {"Node.house.mnemonic", "H"},
            {"Node.house.desc",
             "<html>This is the \"house\", or group of credit nodes, to which<br>" +
             "this Node belongs.</html>"},
            {"Node.activeUsers.name", "Active Users"},
            {"Node.activeUsers.expert", "true"},
            {"Node.activeClientEdges.name", "Active Client Edges"},
            {"Node.activeClientEdges.expert", "true"},
            {"Node.activeHostedEdges.name", "Active Hosted Edges"},
            {"Node.activeHostedEdges.expert", "true"},
            {"Node.creditExtender.name", "Credit Extender"},
            {"Node.creditExtender.mnemonic", "X"},
            {"Node.creditExtender.desc",
             "<html>Set to true if this node can extend credit to other credit nodes.</html>"},
            {"Node.routingGroupNames.name", "Routing Group Names"},
            {"Node.routingGroupNames.desc",
             "<html>The names of counterparty groups used by this node for liquidity routing purposes.</html>"},
            {"Node.routingGroupNames.expert", "true"},
            {"Node.routingGroupOverrides.hidden", "true"},
            {"Node.matchingRuleSet.name", "Routing Rules for Matching"},
            {"Node.matchingRuleSet.expert", "true"},
            {"Node.rfqRuleSet.name", "Routing Rules for RFQ"},
            {"Node.rfqRuleSet.expert", "true"},
            {"Node.allocationData.hidden", "true"},
            {"Node.facilitiesXML.name", "Custom Facility Configuration"},
            {"Node.facilitiesXML.expert", "true"},
            {"Node.allowedViewingNodes.expert", "true"},
            {"Node.allowedViewingNodes.name", "Allowed Viewing Nodes"},
            {"Node.allowedViewingNodes.desc",
             "<html>Controls access to this Node instance.  Stores the set of Nodes<br>" +
             "that are allowed at least read-only access to this instance.</html>"},
            };

    static {
        // Each pair is registered under prop[0]; a repeated key replaces the earlier value and
        // logs a warning.
        for (String[] prop: browserProps) {
            makeRes(prop[0], prop[1]);
            }
    }

    public Object handleGetObject(String key)
    {
        // Returns null for an unknown key; ResourceBundle then tries the parent bundle, and
        // getObject throws MissingResourceException if no bundle has the key.
        return _values.get(key);
    }

    public Enumeration<String> getKeys()
    {
        // Lists only the keys in this class's own map.
        return Iterators.asEnumeration(_values.keySet());
    }

    protected static String makeRes(String key, Object value)
    {
        log.debug("makeRes: " + key + "=" + value);
        // put returns the previous value, so a non-null result means the key was already defined;
        // the new value is the one kept.
        if (_values.put(key, value) != null) {
            log.warn("makeRes: duplicate definition for " + key);
        }
        // Returning the key lets a constant declaration register its default text and keep the key
        // in a single expression.
        return key;
    }
}
