package com.tallero.node;

import com.sydatro.map.ImmutableList;
import com.sydatro.map.ImmutableListPacker;
import com.sydatro.map.ImmutableStringList;
import com.sydatro.map.IntHashSet;
import com.sydatro.map.IntIterator;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.Currency;
import com.sydatro.util.IOUtil;
import com.sydatro.util.Immutable;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.WireCompatible;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * The set of Bridging Rules that manages all bridging settings for
 * a given Node.
 */
public class BridgingRuleSet
        implements Immutable, WireCompatible, Externalizable, Packable, DOMCustomRecreatable
{
    private static final long serialVersionUID = SerialVersionHelper.getUID(BridgingRuleSet.class);

    /**
     * An instance that can be used to show that no rules are specified.
     */
    public static final BridgingRuleSet EMPTY = new BridgingRuleSet();
    /** returned when calling toString on an empty list. */
    private static final String EMPTY_PERSISTED_STRING = String.valueOf('|');

    /**
     * Index of {@link BridgingMatrix#BLOCK_ALL}.
     */
    public static final int BLOCK_ALL_INDEX = -3;

    /**
     * Allows all bridging and doesn't apply any markup.
     */
    public static final int ALLOW_ALL_NO_MARKUP_INDEX = -2;

    /**
     * Index of {@link BridgingMatrix#NO_BRIDGING}.
     */
    public static final int NO_BRIDGING_INDEX = -1;

    /**
     * Rules may reference indexes from -3 up to size-1. The negative values -3..-1 select shared
     * special matrices; 0 and above index into _matrices.
     */
    private static final int MIN_INDEX = BLOCK_ALL_INDEX;

    /**
     * toString throws rather than return a representation longer than this.
     */
    private static final int MAX_STRING_REP_LENGTH = 20000;

    private ImmutableList<BridgingRule> _rules;
    private ImmutableList<BridgingMatrix> _matrices;

    //
    //  Construction & Initialization
    //

    /**
     * Creates a new empty BridgingRuleSet.
     */
    public BridgingRuleSet()
    {
        _rules = ImmutableList.empty();
        _matrices = ImmutableList.empty();
    }

    /**
     * Create a new BridgingRuleSet from a persisted String representation.
     */
    public BridgingRuleSet(String persisted)
    {
        _rules = ImmutableList.empty();
        _matrices = ImmutableList.empty();

        // Null, empty and the single marker "|" all give an empty set. "|" is what toString writes
        // for an empty set, so the pair round-trips.
        if ((persisted == null) || (persisted.length() == 0) || persisted.equals(EMPTY_PERSISTED_STRING)) {
            return;
        }
        ImmutableStringList elements = new ImmutableStringList(persisted);

        ArrayList<BridgingRule> rules = null;
        ArrayList<BridgingMatrix> matrices = null;

        // Rules keep their order of appearance, and so do matrices. A rule's matrix index counts
        // only the matrices in the string, so reordering matrices changes what rules point to.
        for (String element : elements) {
            // matrices are marked by a leading '|'
            if (element.charAt(0) == '|') {
                if (matrices == null) {
                    matrices = new ArrayList<BridgingMatrix>();
                }
                matrices.add(new BridgingMatrix(element));
            } else {
                if (rules == null) {
                    rules = new ArrayList<BridgingRule>();
                }
                rules.add(new BridgingRule(element));
            }
        }

        if (rules != null) {
            _rules = new ImmutableList<BridgingRule>(rules);
        }

        if (matrices != null) {
            _matrices = new ImmutableList<BridgingMatrix>(matrices);
        }

        // Parsed input goes through the same index check as lists passed in directly.
        verify();
    }

    /**
     * Create a new BridgingRuleSet from the specified collection of rules.
     */
    public BridgingRuleSet(
            ImmutableList<BridgingRule> rules, ImmutableList<BridgingMatrix> matrices)
    {
        _rules = rules;
        _matrices = matrices;

        verify();
    }

    /**
     * Verify the state meets its preconditions.
     */
    private void verify()
    {
        // ensure that the Matrix values are consistent
        for (BridgingRule rule : _rules) {
            // With 2 matrices the accepted indexes are -3, -2, -1, 0 and 1. Anything else fails
            // construction.
            if (rule.getBridgingMatrixIndex() < MIN_INDEX || rule.getBridgingMatrixIndex() >= _matrices.size()) {
                throw new IllegalArgumentException("bridging rules reference an undefined bridging matrix");
            }
        }

        for (BridgingMatrix matrix : _matrices) {
            if (matrix == null) {
                throw new NullPointerException("missing bridging matrix");
            }
        }
    }

    /**
     * Checks if the markup is specified for the specified group.
     */
    public boolean isMarkupApplied(int bridgingGroup)
    {
        // Only groups SELF_ROUTING_GROUP (0) through MAX_ROUTING_GROUP (11) inclusive are
        // accepted. NIL_ROUTING_GROUP (-1) is rejected here.
        if (bridgingGroup < Node.SELF_ROUTING_GROUP || bridgingGroup > Node.MAX_ROUTING_GROUP) {
            throw new IllegalArgumentException("The specified group " + bridgingGroup + " is invalid");
        }
        // Collecting into a set checks each referenced matrix once, even when many rules share it.
        // Special negative indexes are skipped, so they never report markup.
        IntHashSet bridgingMatrixIndexes = new IntHashSet();
        for (BridgingRule rule : _rules) {
            int index = rule.getBridgingMatrixIndex();
            if (index >= 0) {
                bridgingMatrixIndexes.add(index);
            }
        }
        // look into all the matrix index to see if this group is there
        for (IntIterator iter = bridgingMatrixIndexes.iterator(); iter.hasNext(); ) {
            int index = iter.next();
            if (_matrices.get(index).isMarkupApplied(bridgingGroup)) {
                return true;
            }
        }
        return false;
    }

    //
    //  Accessors
    //

    /**
     * Returns all the rules in this ruleset.
     */
    public ImmutableList<BridgingRule> getRules()
    {
        return _rules;
    }

    /**
     * Returns all the matrices in this ruleset.
     */
    public ImmutableList<BridgingMatrix> getMatrices()
    {
        return _matrices;
    }

    /**
     * Returns the BridgingMatrix configured for the specified FXPair[group] and
     * Node[group].
     */
    public BridgingMatrix getMatrix(Currency FXPairC1, Currency FXPairC2, int FXPairGroup,int NodeGroup)
    {
        // The first matching rule wins, so rule order is precedence. If no rule matches, bridging
        // is blocked.
        for (BridgingRule rule : _rules) {
            if (rule.matches(FXPairC1, FXPairC2, FXPairGroup, NodeGroup)) {
                return getMatrix(rule.getBridgingMatrixIndex());
            }
        }
        return BridgingMatrix.BLOCK_ALL;
    }

    /**
     * Return the matrix with the specified index.
     * If index < 0 return a Special Matrix types.
     */
    public BridgingMatrix getMatrix(int index)
    {
        // Negative indexes return the shared special matrices and never touch _matrices.
        switch (index) {
        case BLOCK_ALL_INDEX:
            return BridgingMatrix.BLOCK_ALL;
        case ALLOW_ALL_NO_MARKUP_INDEX:
            return BridgingMatrix.ALLOW_ALL_NO_MARKUP;
        case NO_BRIDGING_INDEX:
            return BridgingMatrix.NO_BRIDGING;
        default:
            return _matrices.get(index);
        }
    }

    //
    // Externalizable
    //

    @Override
    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException
    {
        // Reads in the same order writeExternal writes: rules, then matrices.
        _rules = (ImmutableList<BridgingRule>) IOUtil.readObject(in);
        _matrices = (ImmutableList<BridgingMatrix>) IOUtil.readObject(in);
    }

    @Override
    public void writeExternal(ObjectOutput out)
            throws IOException
    {
        IOUtil.writeObject(out, _rules);
        IOUtil.writeObject(out, _matrices);
    }

    //
    // Packable
    //

    /** Efficient packer for this type. */
    public static final P PACKER = new P();

    @Override
    public Packer getPacker()
    {
        return PACKER;
    }

    /** Efficient packer for BridgingRuleSet instances. */
    public static class P extends AbstractPacker
    {
        private static final Packer rulesPacker = new ImmutableListPacker(BridgingRule.PACKER, false);
        private static final Packer matricesPacker = new ImmutableListPacker(BridgingMatrix.PACKER, false);

        @Override
        public Object readPacked(PackedDataSource in_)
                throws IOException, ClassNotFoundException
        {
            // A null rules list stands for a null rule set. In that case no matrices list follows,
            // matching writePacked.
            ImmutableList<BridgingRule> rules = (ImmutableList<BridgingRule>) rulesPacker.readPacked(in_);

            return (rules == null) ? null : new BridgingRuleSet(rules,
                    (ImmutableList<BridgingMatrix>) matricesPacker.readPacked(in_));
        }

        @Override
        public void writePacked(PackedDataSink out, Object obj)
                throws IOException
        {
            // A null set writes only the rules slot, so readPacked must not read a matrices list
            // after it.
            if (obj == null) {
                rulesPacker.writePacked(out, null);
            } else {
                final BridgingRuleSet o = (BridgingRuleSet) obj;

                rulesPacker.writePacked(out, o.getRules());
                matricesPacker.writePacked(out, o.getMatrices());
            }
        }
    }

    //
    // Object
    //

    @Override
    public boolean equals (Object other)
    {
        if (this == other) {
            return true;

        } else if (other instanceof BridgingRuleSet) {
            final BridgingRuleSet that = (BridgingRuleSet) other;

            // Both lists are compared in order, so the same rules in a different order are not
            // equal.
            return this._matrices.equals(that._matrices) &&
                this._rules.equals(that._rules);

        } else {
            return false;
        }
    }

    @Override
    public int hashCode ()
    {
        return _rules.hashCode() ^ _matrices.hashCode();
    }

    @Override
    public String toString ()
    {
        // Rules come first and matrices keep their relative order. The string constructor tells
        // matrices apart only by a leading '|', so a round trip needs matrix strings to start with
        // it and rule strings not to.
        String[] elements = new String[_rules.size() + _matrices.size()];

        int ii = 0;
        for (int ll = 0, nn = _rules.size(); ll < nn; ll++) {
            elements[ii++] = _rules.get(ll).toString();
        }

        for (int ll = 0, nn = _matrices.size(); ll < nn; ll++) {
            elements[ii++] = _matrices.get(ll).toString();
        }

        final String value = new ImmutableStringList(elements).toString();
        if (value.length() > MAX_STRING_REP_LENGTH) {
            throw new IllegalStateException("maximum string representation length exceeded " +
                    "(" + value.length() + " > " + MAX_STRING_REP_LENGTH + ")");
        }

        // if the persistent rep is the empty string, instead write just the
        // matrix marker char. This reliably distinguishes the Empty bridging
        // rule set from no rule set at all (e.g. null).
        return value.length() == 0 ? EMPTY_PERSISTED_STRING : value;
    }

    //
    // DOM
    //

    /**
     * From DOMCustomRecreatable.
     */
    @Override
    public String defaultElementName() { return null; }

    /**
     * From DOMCustomRecreatable.
     */
    @Override
    public void encodeToElement (DOMEncoder encoder, Element element)
    {
        // The child names "rules" and "matrices" must match those removed in decodeFromElement.
        element.appendChild(encoder.encode("rules", ImmutableList.class, _rules));
        element.appendChild(encoder.encode("matrices", ImmutableList.class, _matrices));
    }

    /**
     * From DOMCustomRecreatable.
     */
    public static BridgingRuleSet decodeFromElement (DOMDecoder decoder, DOMDecoder.ElementList childElements)
    {
        ImmutableList<BridgingRule> rules = (ImmutableList<BridgingRule>)
                decoder.decode(childElements.remove("rules"), ImmutableList.class);

        ImmutableList<BridgingMatrix> matrices = (ImmutableList<BridgingMatrix>)
                decoder.decode(childElements.remove("matrices"), ImmutableList.class);

        // Decoded lists go through the checking constructor, so a bad matrix index fails here.
        return new BridgingRuleSet(rules, matrices);
    }
}
