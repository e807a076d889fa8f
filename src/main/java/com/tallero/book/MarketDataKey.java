/*
 * MarketDataKey is an immutable key that identifies a market data feed for a six-letter
 * currency-pair symbol. The static factories build spot, swap and exact-amount (XAS) keys, and
 * each with* method returns a copy with one field changed, or this when the value is unchanged.
 * Every instance goes through one private constructor. It checks that both halves of the symbol
 * are known currencies and derives three things from the fields: a name used for toString,
 * hashing, equality and ordering; a dataSpec of semicolon-terminated key=value pairs; and a query.
 * Keys with an amount ignore book-shape settings such as depth, aggregation and increments.
 */
package com.tallero.book;

import com.tallero.node.NodePK;
import com.sydatro.client.Query;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;
import com.sydatro.util.Immutable;
import com.sydatro.util.StringUtil;
import com.sydatro.xml.DOMCustomPrintable;
import com.sydatro.xml.DOMEncoder;

import org.w3c.dom.Element;

public class MarketDataKey implements Immutable, Comparable<MarketDataKey>, DOMCustomPrintable {
    /**
     * Factories pass -1 for depth and priceDepth to mean no limit. The constructor leaves negative
     * depths out of the name, and the encoder skips -1.
     */
    public static final int UNLIMITED_DEPTH = -1;
    public static final String BEST = "best";
    public static final String LINKED = "linked";
    private final String _symbol;
    private final String _swapTenorList;
    private final String _outrightTenor;
    private final String _swapProvider;
    private final DecimalValue _amount;
    private final boolean _rhsAmount;
    private final boolean _oneTicketOnly;
    private final boolean _aggregatedBook;
    private final int _depth;
    private final int _priceDepth;
    private final DecimalValue _sizeIncrement;
    private final DecimalValue _priceIncrement;
    private final NodePK _perspectiveNode;
    private final String _advancedProperties;
    /**
     * Holds the derived identity string. Two keys with the same name differ only in the full swap
     * tenor list or advanced properties, because the name carries just their hashes.
     */
    private final String _name;
    /**
     * Holds the semicolon-terminated key=value pairs built next to the name, or null when no pair
     * applies.
     */
    private final String _dataSpec;
    /**
     * Built from the symbol alone, so keys for the same pair share the same query whatever their
     * tenor, amount or depth.
     */
    private final Query _query;

    public static MarketDataKey getSpotKey(String PSymbol) {
        // Every optional part is unset, so the name is the symbol plus "_SPOT" (for example
        // "EURUSD_SPOT") and the dataSpec is null.
        return new MarketDataKey(PSymbol, (String)null, (String)null, (String)null, (DecimalValue)null, false, false, false, -1, -1, (DecimalValue)null, (DecimalValue)null, (NodePK)null, (String)null);
    }

    public static MarketDataKey getSwapKey(String PSymbol, String PSwapTenorList) {
        // The name becomes the symbol plus "_SW" plus the hex hash of the tenor list. The dataSpec
        // holds the full list.
        return new MarketDataKey(PSymbol, PSwapTenorList, (String)null, (String)null, (DecimalValue)null, false, false, false, -1, -1, (DecimalValue)null, (DecimalValue)null, (NodePK)null, (String)null);
    }

    public static MarketDataKey getXASSpotKey(String PSymbol, DecimalValue PSize, boolean PRhsSize, boolean POneTicketOnly) {
        // The outright tenor "SPOT" is stored in the outright field. isSpot therefore returns
        // false for these keys.
        return getXASForwardKey(PSymbol, "SPOT", "linked", PSize, PRhsSize, POneTicketOnly);
    }

    public static MarketDataKey getXASForwardKey(String PSymbol, String POutrightTenor, String PSwapProvider, DecimalValue PSize, boolean PRhsSize, boolean POneTicketOnly) {
        // The size is checked before the symbol. A null size fails on the signum call, before any
        // IllegalArgumentException can be thrown.
        if (PSize.signum() <= 0) {
            throw new IllegalArgumentException("XAS size must be positive");
        } else if (PSymbol.length() != 6) {
            throw new IllegalArgumentException("Symbol must be of the form XXXYYY");
        } else {
            return new MarketDataKey(PSymbol, (String)null, POutrightTenor, PSwapProvider, PSize, PRhsSize, POneTicketOnly, false, -1, -1, (DecimalValue)null, (DecimalValue)null, (NodePK)null, (String)null);
        }
    }

    /**
     * Every key is built here, so the name, dataSpec and query always match the field values.
     * Nothing is checked here about which combinations of fields make sense.
     */
    private MarketDataKey(String PSymbol, String PSwapTenorList, String POutrightTenor, String PSwapProvider, DecimalValue PAmount, boolean PRhsAmount, boolean POneTicketOnly, boolean PAggregatedBook, int PDepth, int PPriceDepth, DecimalValue PSizeIncrement, DecimalValue PPriceIncrement, NodePK PPerspectiveNode, String PAdvancedProperties) {
        this._symbol = PSymbol;
        this._swapTenorList = PSwapTenorList;
        this._outrightTenor = POutrightTenor;
        this._swapProvider = PSwapProvider;
        this._amount = PAmount;
        this._rhsAmount = PRhsAmount;
        this._oneTicketOnly = POneTicketOnly;
        this._aggregatedBook = PAggregatedBook;
        this._depth = PDepth;
        this._priceDepth = PPriceDepth;
        this._sizeIncrement = PSizeIncrement;
        this._priceIncrement = PPriceIncrement;
        this._perspectiveNode = PPerspectiveNode;
        this._advancedProperties = PAdvancedProperties;

        Currency base;
        Currency d;
        // A null symbol or one shorter than six characters fails inside this try. The caller then
        // sees the same IllegalArgumentException as for an unknown currency code.
        try {
            base = Currency.get(PSymbol.substring(0, 3));
            d = Currency.get(PSymbol.substring(3, 6));
        } catch (Exception e) {
            throw new IllegalArgumentException("unrecognized symbol '" + PSymbol + "'");
        }

        this._query = BookQuery.symbol().isEqual(this._symbol).and(BookQuery.businessDaysFromSpot().isEqual(0));
        StringBuilder nameStr = new StringBuilder(PSymbol);
        StringBuilder nameStr2 = new StringBuilder();
        // The outright tenor takes precedence. When both a tenor and a swap list are set, only the
        // tenor shows up in the name and dataSpec, but equals still compares the list. For
        // getXASSpotKey the name starts "EURUSD_SPOT_linked".
        if (this._outrightTenor != null) {
            nameStr.append("_").append(this._outrightTenor);
            nameStr.append("_").append(this._swapProvider);
            nameStr2.append("outrightTenor=").append(this._outrightTenor).append(";");
            nameStr2.append("swapProvider=").append(this._swapProvider).append(";");
        } else if (this._swapTenorList != null) {
            nameStr.append("_SW");
            // Only the hash is used here, to keep the name short. Two different lists could share
            // a name, so equals and compareTo also compare the full string.
            StringUtil.appendHexValue(nameStr, this._swapTenorList.hashCode());
            nameStr2.append("swapTenorList=").append(this._swapTenorList).append(";");
        } else {
            nameStr.append("_SPOT");
        }

        int n;
        // The node is written as its lock-order minor number, for example "_N7". A key with a node
        // reports isDealable false.
        if (this._perspectiveNode != null) {
            n = this._perspectiveNode.getLockOrderMinor();
            nameStr.append("_N").append(n);
            nameStr2.append("node=").append(n).append(";");
        }

        // Book-shape parts are named only for keys without an amount. Exact-amount keys encode the
        // amount, its currency and the fill mode instead.
        if (PAmount == null) {
            if (this._aggregatedBook) {
                nameStr.append("_AGG");
                nameStr2.append("aggregatedBook=true;");
            }

            // A negative depth means the depth is unset, so a key from a factory (-1) gets no "_D"
            // suffix.
            if (this._depth >= 0) {
                nameStr.append("_D").append(this._depth);
                nameStr2.append("depth=").append(this._depth).append(";");
            }

            if (this._priceDepth >= 0) {
                nameStr.append("_PD").append(this._priceDepth);
                nameStr2.append("priceDepth=").append(this._priceDepth).append(";");
            }

            if (this._sizeIncrement != null) {
                nameStr.append("_SI").append(this._sizeIncrement);
                nameStr2.append("matchSizeIncrement=").append(this._sizeIncrement).append(";");
            }

            // The price increment changes the name but adds no dataSpec pair. Two keys that differ
            // only in the increment share a dataSpec but are not equal.
            if (this._priceIncrement != null) {
                nameStr.append("_PI").append(this._priceIncrement);
            }
        } else {
            // The amount's currency comes from the symbol's second half when rhsAmount is true,
            // and from the first half otherwise. For "EURUSD" with rhsAmount false the suffix ends
            // "_EUR", followed by "_AON" if oneTicketOnly is set and "_FOK" if not.
            Currency c = this._rhsAmount ? d : base;
            nameStr.append("_").append(this._amount);
            nameStr.append("_").append(c);
            nameStr.append(this._oneTicketOnly ? "_AON" : "_FOK");
            nameStr2.append("exactAmount=").append(this._amount).append(";");
            nameStr2.append("exactCurrency=").append(c).append(";");
            nameStr2.append("exactAON=").append(this._oneTicketOnly).append(";");
        }

        if (this._advancedProperties != null) {
            nameStr.append("_AP");
            StringUtil.appendHexValue(nameStr, this._advancedProperties.hashCode());
            // The properties string is appended verbatim to the dataSpec, with no separator added
            // after it.
            nameStr2.append(this._advancedProperties);
        }

        this._name = nameStr.toString();
        // The dataSpec is null when no pair was written. This is the case for a spot key with no
        // node, no depth, no size increment and no advanced properties.
        this._dataSpec = nameStr2.length() == 0 ? null : nameStr2.toString();
    }

    public MarketDataKey withSwapTenorList(String PSwapTenorList) {
        // An identity check followed by equals means an unchanged value, including null over null,
        // returns this without rebuilding the name.
        return PSwapTenorList != this._swapTenorList && (PSwapTenorList == null || !PSwapTenorList.equals(this._swapTenorList)) ? new MarketDataKey(this._symbol, PSwapTenorList, this._outrightTenor, this._swapProvider, this._amount, this._rhsAmount, this._oneTicketOnly, this._aggregatedBook, this._depth, this._priceDepth, this._sizeIncrement, this._priceIncrement, this._perspectiveNode, this._advancedProperties) : this;
    }

    public MarketDataKey withOutrightTenor(String POutrightTenor) {
        return POutrightTenor != this._outrightTenor && (POutrightTenor == null || !POutrightTenor.equals(this._outrightTenor)) ? new MarketDataKey(this._symbol, this._swapTenorList, POutrightTenor, this._swapProvider, this._amount, this._rhsAmount, this._oneTicketOnly, this._aggregatedBook, this._depth, this._priceDepth, this._sizeIncrement, this._priceIncrement, this._perspectiveNode, this._advancedProperties) : this;
    }

    public MarketDataKey withSwapProvider(String PSwapProvider) {
        return PSwapProvider != this._swapProvider && (PSwapProvider == null || !PSwapProvider.equals(this._swapProvider)) ? new MarketDataKey(this._symbol, this._swapTenorList, this._outrightTenor, PSwapProvider, this._amount, this._rhsAmount, this._oneTicketOnly, this._aggregatedBook, this._depth, this._priceDepth, this._sizeIncrement, this._priceIncrement, this._perspectiveNode, this._advancedProperties) : this;
    }

    public MarketDataKey withAmount(boolean PRhsAmount, DecimalValue PAmount) {
        // Both the side flag and the amount must match for this to be returned. Changing only
        // rhsAmount still builds a new key, because the currency in the name changes.
        return PRhsAmount == this._rhsAmount && (PAmount == this._amount || PAmount != null && PAmount.equals(this._amount)) ? this : new MarketDataKey(this._symbol, this._swapTenorList, this._outrightTenor, this._swapProvider, PAmount, PRhsAmount, this._oneTicketOnly, this._aggregatedBook, this._depth, this._priceDepth, this._sizeIncrement, this._priceIncrement, this._perspectiveNode, this._advancedProperties);
    }

    public MarketDataKey withPerspectiveNode(NodePK PPerspectiveNode) {
        return PPerspectiveNode != this._perspectiveNode && (PPerspectiveNode == null || !PPerspectiveNode.equals(this._perspectiveNode)) ? new MarketDataKey(this._symbol, this._swapTenorList, this._outrightTenor, this._swapProvider, this._amount, this._rhsAmount, this._oneTicketOnly, this._aggregatedBook, this._depth, this._priceDepth, this._sizeIncrement, this._priceIncrement, PPerspectiveNode, this._advancedProperties) : this;
    }

    public MarketDataKey withAggregatedBook(boolean PAggregatedBook) {
        // Aggregation has no effect on an exact-amount key, so the request is ignored rather than
        // rejected.
        if (this._amount != null) {
            return this;
        } else if (PAggregatedBook == this._aggregatedBook) {
            return this;
        } else {
            return new MarketDataKey(this._symbol, this._swapTenorList, this._outrightTenor, this._swapProvider, this._amount, this._rhsAmount, this._oneTicketOnly, PAggregatedBook, this._depth, this._priceDepth, this._sizeIncrement, this._priceIncrement, this._perspectiveNode, this._advancedProperties);
        }
    }

    public MarketDataKey withDepth(int PDepth) {
        if (this._amount != null) {
            return this;
        } else if (PDepth == this._depth) {
            return this;
        } else {
            // Setting the depth clears the price depth to -1, so a key carries at most one of the
            // two limits.
            return new MarketDataKey(this._symbol, this._swapTenorList, this._outrightTenor, this._swapProvider, this._amount, this._rhsAmount, this._oneTicketOnly, this._aggregatedBook, PDepth, -1, this._sizeIncrement, this._priceIncrement, this._perspectiveNode, this._advancedProperties);
        }
    }

    public MarketDataKey withPriceDepth(int PPriceDepth) {
        if (this._amount != null) {
            return this;
        } else if (PPriceDepth == this._priceDepth) {
            return this;
        } else {
            // Setting the price depth clears the depth to -1, which mirrors withDepth.
            return new MarketDataKey(this._symbol, this._swapTenorList, this._outrightTenor, this._swapProvider, this._amount, this._rhsAmount, this._oneTicketOnly, this._aggregatedBook, -1, PPriceDepth, this._sizeIncrement, this._priceIncrement, this._perspectiveNode, this._advancedProperties);
        }
    }

    public MarketDataKey withSizeIncrement(DecimalValue PSizeIncrement) {
        // Like the other book-shape setters, this returns the key unchanged when an amount is set.
        if (this._amount != null) {
            return this;
        } else {
            return PSizeIncrement != this._sizeIncrement && (PSizeIncrement == null || !PSizeIncrement.equals(this._sizeIncrement)) ? new MarketDataKey(this._symbol, this._swapTenorList, this._outrightTenor, this._swapProvider, this._amount, this._rhsAmount, this._oneTicketOnly, this._aggregatedBook, this._depth, this._priceDepth, PSizeIncrement, this._priceIncrement, this._perspectiveNode, this._advancedProperties) : this;
        }
    }

    public MarketDataKey withPriceIncrement(DecimalValue PPriceIncrement) {
        if (this._amount != null) {
            return this;
        } else {
            return PPriceIncrement != this._priceIncrement && (PPriceIncrement == null || !PPriceIncrement.equals(this._priceIncrement)) ? new MarketDataKey(this._symbol, this._swapTenorList, this._outrightTenor, this._swapProvider, this._amount, this._rhsAmount, this._oneTicketOnly, this._aggregatedBook, this._depth, this._priceDepth, this._sizeIncrement, PPriceIncrement, this._perspectiveNode, this._advancedProperties) : this;
        }
    }

    public MarketDataKey withAdvancedProperties(String PAdvancedProperties) {
        return PAdvancedProperties != this._advancedProperties && (PAdvancedProperties == null || !PAdvancedProperties.equals(this._advancedProperties)) ? new MarketDataKey(this._symbol, this._swapTenorList, this._outrightTenor, this._swapProvider, this._amount, this._rhsAmount, this._oneTicketOnly, this._aggregatedBook, this._depth, this._priceDepth, this._sizeIncrement, this._priceIncrement, this._perspectiveNode, PAdvancedProperties) : this;
    }

    public String getSymbol() {
        return this._symbol;
    }

    public String getSwapTenorList() {
        return this._swapTenorList;
    }

    public String getOutrightTenor() {
        return this._outrightTenor;
    }

    public String getSwapProvider() {
        return this._swapProvider;
    }

    public boolean isSpot() {
        // This is true only when neither tenor field is set. Exact-amount spot keys carry the
        // outright tenor "SPOT" and so report false.
        return this._swapTenorList == null && this._outrightTenor == null;
    }

    public boolean isDealable() {
        // Only keys without a perspective node count as dealable.
        return this._perspectiveNode == null;
    }

    public DecimalValue getAmount() {
        return this._amount;
    }

    public boolean isRhsAmount() {
        return this._rhsAmount;
    }

    public boolean isOneTicketOnly() {
        return this._oneTicketOnly;
    }

    public boolean isAggregatedBook() {
        return this._aggregatedBook;
    }

    public int getDepth() {
        return this._depth;
    }

    public int getPriceDepth() {
        return this._priceDepth;
    }

    public DecimalValue getSizeIncrement() {
        return this._sizeIncrement;
    }

    public DecimalValue getPriceIncrement() {
        return this._priceIncrement;
    }

    public NodePK getPerspectiveNode() {
        return this._perspectiveNode;
    }

    public String getAdvancedProperties() {
        return this._advancedProperties;
    }

    public String getName() {
        return this._name;
    }

    public String getDataSpec() {
        return this._dataSpec;
    }

    public Query getQuery() {
        return this._query;
    }

    public String toString() {
        return this._name;
    }

    public boolean equals(Object PObject) {
        if (this == PObject) {
            return true;
        } else if (PObject != null && this.getClass() == PObject.getClass()) {
            MarketDataKey that = (MarketDataKey)PObject;
            // The name is compared first because it captures most fields cheaply. The swap list
            // and advanced properties are then compared in full, because the name holds only their
            // hashes.
            if (!this._name.equals(that._name)) {
                return false;
            } else if (!eq(this._swapTenorList, that._swapTenorList)) {
                return false;
            } else {
                return eq(this._advancedProperties, that._advancedProperties);
            }
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Keys that are equal always have equal names, so hashing the name alone is consistent
        // with equals.
        return this._name.hashCode();
    }

    public int compareTo(MarketDataKey that) {
        int rc = this._name.compareTo(that._name);
        if (rc == 0) {
            // A null swap list or properties string is ordered as the empty string.
            rc = compare(this._swapTenorList, that._swapTenorList, "");
        }

        if (rc == 0) {
            rc = compare(this._advancedProperties, that._advancedProperties, "");
        }

        return rc;
    }

    private static <T> boolean eq(T x, T y) {
        return x == y || x != null && x.equals(y);
    }

    /**
     * Null operands are replaced by defaultValue before comparing, so the default itself must not
     * be null.
     */
    private static <T extends Comparable<T>> int compare(T x, T y, T defaultValue) {
        if (x == null) {
            x = defaultValue;
        }

        if (y == null) {
            y = defaultValue;
        }

        return x.compareTo(y);
    }

    public String defaultElementName() {
        return null;
    }

    /**
     * Only the fields that are set are written. The amount, rhsAmount and oneTicketOnly are
     * written together, and only when an amount exists. The perspective node is written as its
     * lock-order minor number.
     */
    public void encodeToElement(DOMEncoder PDE, Element PElement) {
        PElement.appendChild(PDE.encodeString("symbol", this._symbol));
        if (this._swapTenorList != null) {
            PElement.appendChild(PDE.encodeString("swapTenorList", this._swapTenorList));
        }

        if (this._outrightTenor != null) {
            PElement.appendChild(PDE.encodeString("outrightTenor", this._outrightTenor));
        }

        if (this._swapProvider != null) {
            PElement.appendChild(PDE.encodeString("swapProvider", this._swapProvider));
        }

        if (this._amount != null) {
            PElement.appendChild(PDE.encodeDecimalValueNoUnits("amount", this._amount));
            PElement.appendChild(PDE.encodeBoolean("rhsAmount", this._rhsAmount));
            PElement.appendChild(PDE.encodeBoolean("oneTicketOnly", this._oneTicketOnly));
        }

        if (this._depth != -1) {
            PElement.appendChild(PDE.encodeInt("depth", this._depth));
        }

        if (this._priceDepth != -1) {
            PElement.appendChild(PDE.encodeInt("priceDepth", this._priceDepth));
        }

        if (this._sizeIncrement != null) {
            PElement.appendChild(PDE.encodeDecimalValueNoUnits("sizeIncrement", this._sizeIncrement));
        }

        if (this._priceIncrement != null) {
            PElement.appendChild(PDE.encodeDecimalValueNoUnits("priceIncrement", this._priceIncrement));
        }

        if (this._perspectiveNode != null) {
            PElement.appendChild(PDE.encodeInt("perspectiveNode", this._perspectiveNode.getLockOrderMinor()));
        }

        if (this._advancedProperties != null) {
            PElement.appendChild(PDE.encodeString("advancedProperties", this._advancedProperties));
        }

    }
}
