/*
 * Declares the accessors of a business object that joins a host node to a client node within a
 * sublicense, keeping a counterparty key for each side, a home currency, balance keys both as a
 * set and mapped by currency, a comment, suspended and closed flags, and the nodes allowed to view
 * it. It stores only keys, so rendering needs the caller to resolve the referenced objects.
 */
package com.tallero.edge;

import com.tallero.bal.BalancePK;
import com.tallero.bal.BalancePKSet;
import com.tallero.ctrpty.Counterparty;
import com.tallero.ctrpty.CounterpartyPK;
import com.tallero.node.Node;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.sublic.SublicensePK;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.map.ImmutableHashMap;
import com.sydatro.util.Currency;

import java.text.Format;

/** 
 * An Edge links a host node and a client node, each with its own counterparty, and holds their balances per currency.
 */
public interface Edge extends BusinessObject
{
	/**
	 * Maximum comment length; the interface itself never checks it.
	 */
	public static final int MAX_COMMENT_LENGTH = 500;

	/**
	 * Narrows the return type to Edge so callers need no cast.
	 */
	public Edge clone();
	
	public EdgePK getPK();
	public void setPK(EdgePK pk);
	
	public SublicensePK getSublicense();
	public void setSublicense(SublicensePK sublic);
	
	public NodePK getHostNode();
	public void setHostNode(NodePK host);
	
	public NodePK getClientNode();
	public void setClientNode(NodePK client);
	
	public boolean isSuspended();
	public void setSuspended(boolean suspended);
	
	public boolean isClosed();
	public void setClosed(boolean closed);
	
	public Currency getHomeCurrency();
	public void setHomeCurrency(Currency ccy);
	
	public CounterpartyPK getHostCounterparty();
	public void setHostCounterparty(CounterpartyPK hctpty);
	
	public CounterpartyPK getClientCounterparty();
	public void setClientCounterparty(CounterpartyPK cctpty);
	
	public BalancePKSet getBalances();
	public void setBalances(BalancePKSet pks);
	
	public ImmutableHashMap<Currency, BalancePK> getBalanceByCurrency();
	public void setBalanceByCurrency(ImmutableHashMap<Currency, BalancePK> balanceByCpty);
	
	public String getComment();
	public void setComment(String comment);
	
	public NodePKSet getAllowedViewingNodes();
	public void setAllowedViewingNodes(NodePKSet nodes);
	
	// Virtual properties
	public String getSummary(Node host, Node client, Counterparty hctpty, Counterparty cctpty);
	
	/**
	 * Callers pass the resolved host, client and both counterparties, since the edge holds only
	 * their keys.
	 */
	public String format(Format formatter, Node host, Node client, Counterparty hctpty, Counterparty cctpty);
}
