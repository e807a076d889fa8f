/*
 * Describes a quote request business object: an amount in one currency against a counter currency,
 * a settlement time, which sides (buy, sell) are wanted and a requested duration. It also carries
 * routing data as node sets and as connectivity and route strings, alongside map views from
 * getConnectivityMap and getRouteMap and the originating session, user and node. Responses are
 * held as an immutable map from responding node to quote key, and freeze state as a reason code
 * with a frozen time. getSummary and format render the request for a given node and user.
 */
package com.tallero.quotereq;

import com.tallero.node.Node;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.quote.QuotePK;
import com.tallero.sess.SessionRecordPK;
import com.tallero.user.User;
import com.tallero.user.UserPK;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.map.ImmutableHashMap;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;

import java.text.Format;
import java.util.Map;

public interface QuoteRequest extends BusinessObject {
    /**
     * Upper length bounds for the connectivity string, the route string and the client-supplied
     * request info.
     */
    public static final int MAX_CONNECTIVITY_STR_LENGTH = 4000;
    public static final int MAX_ROUTE_STR_LENGTH = 4000;
    public static final int MAX_CLIENT_QUOTE_REQUEST_INFO_LENGTH = 100;
    
    /**
     * Source type codes returned by getSourceType; CreateQuoteCmd uses the same 'M' and 'A' values
     * for manually entered and automated quotes.
     */
    public static final char SOURCE_TYPE_MANUAL = 'M'; 
    public static final char SOURCE_TYPE_AUTOMATED = 'A';
    
    /**
     * Freeze reason codes returned by getFreezeReason: a space means the request is not yet
     * frozen, and each letter names why it was frozen.
     */
    public static final char FREEZE_REASON_NOT_YET_FROZEN = ' '; 
    public static final char FREEZE_REASON_USER_CANCELED = 'u'; 
    public static final char FREEZE_REASON_QUOTE_ACCEPTED = 'a'; 
    public static final char FREEZE_REASON_EXPIRATION = 'x'; 
    public static final char FREEZE_REASON_LOGOUT = 'l'; 

    // 30 minutes
    public static final long EXPIRATION_INTERVAL                = 1800000L;
    /**
     * Upper length bound for a rendering of nodes as a string.
     */
    public static final int MAX_NODE_TO_STRING_LENGTH = 4000;

    /**
     * Narrows the return type so callers get a QuoteRequest without a cast.
     */
    public QuoteRequest clone();

    public QuoteRequestPK getPK();

    public void setPK(QuoteRequestPK pk);

    public Currency getAmountCurrency();

    public void setAmountCurrency(Currency ac);

    public Currency getCounterCurrency();

    public void setCounterCurrency(Currency c);

    public DecimalValue getAmount();

    public void setAmount(DecimalValue amount);

    public long getSettlementTime();

    public void setSettlementTime(long st);

    public boolean isRequestSellQuote();

    public void setRequestSellQuote(boolean b);

    public boolean isRequestBuyQuote();

    public void setRequestBuyQuote(boolean b);

    public int getRequestedDuration();

    public void setRequestedDuration(int d);

    public NodePKSet getTargetNodes();

    public void setTargetNodes(NodePKSet q);

    public NodePKSet getReceivingNodes();

    public void setReceivingNodes(NodePKSet q);

    public String getConnectivityStr();

    public void setConnectivityStr(String cs);

    public String getRouteStr();

    public void setRouteStr(String rs);

    public SessionRecordPK getSession();

    public void setSession(SessionRecordPK session);

    public UserPK getUser();

    public void setUser(UserPK u);

    public NodePK getNode();

    public void setNode(NodePK node);
    
    public char getSourceType();
    
    public void setSourceType(char type);

    public long getCreatedTime();
    
    public void setCreatedTime( long time );
    
    public String getClientQuoteRequestInfo();
    
    public void setClientQuoteRequestInfo( String info );

    /**
     * Keyed by responding node, so each node maps to at most one quote key.
     */
    public ImmutableHashMap<NodePK, QuotePK> getQuoteResponseByNode();
    
    public void setQuoteResponseByNode(ImmutableHashMap<NodePK, QuotePK> responseByNode );
    
    public char getFreezeReason();

    public void setFreezeReason( char c );

    public long getFrozenTime();

    public void setFrozenTime(long ts);

    public Map getConnectivityMap();

    public NodePK getPreviousNode(NodePK nodePK);

    public boolean canIssueManualQuote(NodePK node );

    public boolean canIssueAutoQuote(NodePK node );

    public Map getRouteMap();

    public String getSummary(Node node, User user);

    /**
     * Create a string from the given template for this quote request.
     *
     * @param format The format to use as a template.
     * @param node The node to format the quote request for.
     * @param user The user to format the quote request for.
     */
    public String format(Format format, Node node, User user);
}
