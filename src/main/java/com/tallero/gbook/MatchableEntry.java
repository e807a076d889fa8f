/*
 * Defines the read-only view of an order-book entry that matching code reads and sorts: side,
 * price, sizes, time stamps, routing and settlement-date details. Three comparators give a total
 * order over entries, and each ends with the same chain of placed generation, then longValue, so
 * it returns 0 only when every compared key is equal. The price comparator puts the better price
 * first among same-side entries and falls back to time priority when sides differ or prices tie.
 */
package com.tallero.gbook;

import com.tallero.feed.FeedPK;
import com.tallero.house.HousePK;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.node.RoutingRole;
import com.tallero.order.OrderPK;
import com.tallero.user.UserPK;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Day;
import com.sydatro.util.Immutable;

import java.util.Comparator;

public interface MatchableEntry
extends Immutable, Comparable<MatchableEntry> 
{
//	======================================================================
//	Package constants
	
	int BID_SIDE = 0;
	/**
	 * CMP_BY_PRICE_THEN_TIME works out its price direction as the sum of both sides minus one, so
	 * it relies on bids being 0 and offers 1.
	 */
	int OFFER_SIDE = 1;
	
	int SCOPE_LOCAL = 1;
	int SCOPE_NATIONAL = 2;
	int SCOPE_GLOBAL = 3;
	
	/** Compare MatchableEntries by placed time (ties broken by placed generation, then long value). */
	Comparator<MatchableEntry> CMP_BY_PLACEMENT_TIME = new Comparator<MatchableEntry>()
	{
		public int compare(MatchableEntry e1, MatchableEntry e2)
		{
			long m1 = e1.getPlacedTime();
			long m2 = e2.getPlacedTime();
			// Each key is compared with explicit tests rather than by subtraction, because a long
			// difference cast to int could overflow and flip the sign.
			if (m1 != m2) return (m1 < m2)? -1 : 1;

			int g1 = e1.getPlacedGeneration();
			int g2 = e2.getPlacedGeneration();
			if (g1 != g2) return (g1 < g2)? -1 : 1;

			long l1 = e1.longValue();
			long l2 = e2.longValue();
			if (l1 != l2) return (l1 < l2)? -1 : 1;

			return 0;
		}

		@Override
		public String toString()
		{
			return "CMP_BY_PLACEMENT_TIME";
		}
	};
	
	/** Compare MatchableEntries by time priority (ties broken by placed generation, then long value). */
	Comparator<MatchableEntry> CMP_BY_TIME_PRIORITY = new Comparator<MatchableEntry>()
	{
		public int compare(MatchableEntry e1, MatchableEntry e2)
		{
			long m1 = e1.getTimePriority();
			long m2 = e2.getTimePriority();
			if (m1 != m2) return (m1 < m2)? -1 : 1;

			int g1 = e1.getPlacedGeneration();
			int g2 = e2.getPlacedGeneration();
			if (g1 != g2) return (g1 < g2)? -1 : 1;

			long l1 = e1.longValue();
			long l2 = e2.longValue();
			if (l1 != l2) return (l1 < l2)? -1 : 1;

			return 0;
		}

		@Override
		public String toString()
		{
			return "CMP_BY_TIME_PRIORITY";
		}
	};
	
	/** Compare MatchableEntries by price, then time priority (ties broken by placed generation, then long value). 
	 * Null prices sort first. Entries on the same side compare by price: higher bids first, lower offers first.
	 * */
	Comparator<MatchableEntry> CMP_BY_PRICE_THEN_TIME = new Comparator<MatchableEntry>()
	{
		public int compare(MatchableEntry e1, MatchableEntry e2)
		{
			if (e1 == e2) return 0;

			DecimalValue p1 = e1.getPrice();
			DecimalValue p2 = e2.getPrice();
			// Two null prices fall through to the time-based keys; when exactly one price is null,
			// that entry comes first.
			if (p1 == null)
			{
				if (p2 != null) return -1;
			}
			else if (p2 == null)
			{
				return 1;
			}
			else
			{
				// Two bids give 0+0-1 = -1, so the price comparison is negated: for bids at 1.25
				// and 1.20, compareTo is positive, times -1 is negative, and 1.25 sorts first. Two
				// offers give +1, so the lower price sorts first. A bid against an offer gives 0
				// and skips price entirely.
				int bidOfr = e1.getSide() + e2.getSide() - 1;
				if (bidOfr != 0)
				{
					int c = bidOfr * p1.compareTo(p2);
					if (c != 0) return c;
				}
			}

			long m1 = e1.getTimePriority();
			long m2 = e2.getTimePriority();
			if (m1 != m2) return (m1 < m2)? -1 : 1;

			int g1 = e1.getPlacedGeneration();
			int g2 = e2.getPlacedGeneration();
			if (g1 != g2) return (g1 < g2)? -1 : 1;

			long l1 = e1.longValue();
			long l2 = e2.longValue();
			if (l1 != l2) return (l1 < l2)? -1 : 1;

			return 0;
		}

		@Override
		public String toString()
		{
			return "CMP_BY_PRICE_THEN_TIME";
		}
	};
	
// ======================================================================
// MatchableEntry implementation methods

	long getPlacedTime();
	int getPlacedGeneration();
	long getTimePriority();
	long getExpirationTime();
	/**
	 * longValue is the last tie-breaker in every comparator, so entries that also match on it and
	 * on the earlier keys compare as 0, and a sorted set would keep only one of them.
	 */
	long longValue();

	OrderPK getOrder();
	FeedPK getFeed();
	UserPK getUser();
	String getNodeName();
	NodePK getNode();
	RoutingRole getRoutingRole();
	HousePK getHouse();

	boolean isSpot();
	boolean isForward();
	boolean isSwap();
	Day getForwardDay();
	Day getSwapNearDay();
	Day getSwapFarDay();


	int  getSide();
	DecimalValue getPrice();
	DecimalValue getLinkedSpotPrice();
	DecimalValue getAvailableSize();
	DecimalValue getAvailableCashSize();
	DecimalValue getMatchSizeIncrement();
	DecimalValue getMinimumMatchSize();
	int getRoutingGroupMask();
	NodePKSet getTargetNodes();
	char getSourceType();
	char getProcessingType();
	int getFlags();

	boolean isStrictLimit();
	boolean isAllOrNone();
	boolean isSupportPrice();
	boolean isCrobarPermitted();
	boolean isExternalRoutingNotAllowed();
	boolean isOffSite();
	int getScope();

	Object getFeedItemHolder();
	Object getCustomQuoteData();

	int compareTo(MatchableEntry o);	

	String toShortString();
}
