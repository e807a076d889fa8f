/*
 * Collects every business object reachable from a root key. The caller loads each pending key and
 * passes the value to addValue. addValue records it, reads the keys the value references according
 * to its type, and returns only the keys it newly marked pending, so each is fetched once. This
 * repeats until isComplete. shareValues then hands over the collected map exactly once, and later
 * addValue calls throw. Edge counterparties are followed only for perspective nodes, and 'G'
 * adjustments are expanded only when they are the root.
 */
package com.tallero.util.event;

import com.tallero.adj.BalanceAdjustment;
import com.tallero.deal.Deal;
import com.tallero.edge.Edge;
import com.tallero.flow.Flow;
import com.tallero.node.NodePKSet;
import com.tallero.order.Order;
import com.tallero.pti.PostTradeInstruction;
import com.tallero.quote.Quote;
import com.tallero.quotereq.QuoteRequest;
import com.tallero.quotereq.QuoteRequestTargetInfo;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.locks.PrimaryKeyCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

class AssociatedValueClosure
{
   private final PrimaryKey _rootKey;
   /**
    * Keys requested but not yet supplied, kept in a TreeSet ordered by the keys' natural ordering;
    * it starts with the root key alone.
    */
   private final Set<PrimaryKey> _pendingKeys = new TreeSet<PrimaryKey>();
   /**
    * A read-only view created on first request and reused; being a view, it reflects later changes
    * to the pending set.
    */
   private Set<PrimaryKey> _publicPendingKeys;
   /**
    * Values supplied so far, possibly including nulls; shareValues sets the field to null to mark
    * the map as handed over.
    */
   private Map<PrimaryKey, BusinessObject> _values = new HashMap<PrimaryKey, BusinessObject>();

   AssociatedValueClosure (PrimaryKey rootKey) {
      _rootKey = rootKey;
      _pendingKeys.add(rootKey);
   }

   public PrimaryKey getRootKey () {
      return _rootKey;
   }

   public boolean isComplete () {
      return _pendingKeys.isEmpty();
   }

   public Set<PrimaryKey> getPendingKeys () {
      if (_publicPendingKeys == null) {
         _publicPendingKeys = Collections.unmodifiableSet(_pendingKeys);
      }
      return _publicPendingKeys;
   }

   public List addValue (PrimaryKey pk, BusinessObject cbo, NodePKSet perspectiveNodes) {
      if (_values == null) {
         throw new IllegalStateException("addValue cannot be called after shareValues: " + pk);
      }
      // remove runs first, so a pending key is consumed; an already loaded key may be supplied
      // again and its value is overwritten. Any other key is rejected.
      if (!_pendingKeys.remove(pk) && !_values.containsKey(pk)) {
         throw new IllegalArgumentException("addValue for unrequested value: " + pk);
      }
      // A null value is stored too; it matches none of the type checks below, so it yields an
      // empty list, and getValue later tells it apart from an absent key through containsKey.
      _values.put(pk, cbo);
      List pending = null;
      if (cbo instanceof PostTradeInstruction) {
         PostTradeInstruction pti = (PostTradeInstruction)cbo;
         pending = addPending(pending, pti.getUser());
         pending = addPending(pending, pti.getNode());
         pending = addPending(pending, pti.getTargetNode());
         pending = addPending(pending, pti.getCurrencyPair());
         pending = addPending(pending, pti.getDeals());
         pending = addPending(pending, pti.getBalanceAdjustments());
         pending = addPending(pending, pti.getFlows());
         pending = addPending(pending, pti.getCreatedAdjustment());
      }
      else if (cbo instanceof BalanceAdjustment) {
         BalanceAdjustment adj = (BalanceAdjustment)cbo;
         // 'G' adjustments are only followed when they are the root of the closure
         if (adj.getAdjustmentType() == 'G' && !pk.equals(_rootKey)) {
            return Collections.EMPTY_LIST;
         }
         pending = addPending(pending, adj.getEdges());
         pending = addPending(pending, adj.getHostNodes());
         pending = addPending(pending, adj.getClientNodes());
         pending = addPending(pending, adj.getQuote());
         pending = addPending(pending, adj.getAggregationInstruction());
         pending = addPending(pending, adj.getRequesterAllocationInstruction());
         pending = addPending(pending, adj.getResponderAllocationInstruction());
         pending = addPending(pending, adj.getEntryNode());
         pending = addPending(pending, adj.getEntryUser());
         pending = addPending(pending, adj.getCreatedFlows());
         pending = addPending(pending, adj.getCanceledFlows());
      }
      else if (cbo instanceof Deal) {
         Deal deal = (Deal)cbo;
         pending = addPending(pending, deal.getCurrencyPair());
         pending = addPending(pending, deal.getRoom());
         pending = addPending(pending, deal.getAggressorOrder());
         pending = addPending(pending, deal.getAggressorNode());
         pending = addPending(pending, deal.getAggressorAllocationInstruction());
         pending = addPending(pending, deal.getNonAggressorOrder());
         pending = addPending(pending, deal.getNonAggressorNode());
         pending = addPending(pending, deal.getNonAggressorAllocationInstruction());
         pending = addPending(pending, deal.getEdges());
         pending = addPending(pending, deal.getHostNodes());
         pending = addPending(pending, deal.getClientNodes());
         pending = addPending(pending, deal.getFlows());
      }
      else if (cbo instanceof Flow) {
         Flow flow = (Flow)cbo;
         pending = addPending(pending, flow.getEdge());
         pending = addPending(pending, flow.getHostNode());
         pending = addPending(pending, flow.getClientNode());
         pending = addPending(pending, flow.getDeal());
         pending = addPending(pending, flow.getBalanceAdjustment());
         pending = addPending(pending, flow.getCancelingBalanceAdjustment());
      }
      else if (cbo instanceof Edge) {
         Edge edge = (Edge)cbo;
         // Each counterparty is followed only when its side's node is among the perspective nodes;
         // a null set means both sides are followed.
         if (perspectiveNodes == null || perspectiveNodes.contains(edge.getHostNode())) {
            pending = addPending(pending, edge.getHostCounterparty());
         }
         if (perspectiveNodes == null || perspectiveNodes.contains(edge.getClientNode())) {
            pending = addPending(pending, edge.getClientCounterparty());
         }
      }
      else if (cbo instanceof Order) {
         Order order = (Order)cbo;
         pending = addPending(pending, order.getRoom());
         pending = addPending(pending, order.getUser());
      }
      else if (cbo instanceof Quote) {
         Quote quote = (Quote)cbo;
         pending = addPending(pending, quote.getQuoteRequest());
         pending = addPending(pending, quote.getRequestingNode());
         pending = addPending(pending, quote.getEdges());
         pending = addPending(pending, quote.getHostNodes());
         pending = addPending(pending, quote.getClientNodes());
         pending = addPending(pending, quote.getUser());
         pending = addPending(pending, quote.getNode());
      }
      else if (cbo instanceof QuoteRequest) {
         QuoteRequest req = (QuoteRequest)cbo;
         pending = addPending(pending, req.getTargetNodes());
         pending = addPending(pending, req.getUser());
         pending = addPending(pending, req.getNode());
         // The previous node of every connectivity map entry is also followed.
         for (QuoteRequestTargetInfo ti: (Collection<QuoteRequestTargetInfo>)req.getConnectivityMap().values()) {
            pending = addPending(pending, ti.getPreviousNode());
         }
      }
      // pending stays null when nothing new was found, so it is replaced by an empty list and
      // callers never receive null.
      if (pending == null) {
         pending = Collections.emptyList();
      }
      return pending;
   }

   public boolean isPendingOn (PrimaryKey pk) {
      return _pendingKeys.contains(pk);
   }
   
   public BusinessObject getValue (PrimaryKey pk) {
      BusinessObject val = _values.get(pk);
      // A stored null is returned as null, and a key still pending also gives null; a key that was
      // never requested throws IllegalArgumentException.
      if (val == null && !_values.containsKey(pk)) {
         if (_pendingKeys.contains(pk)) {
            return null;
         }
         throw new IllegalArgumentException(pk + " is not in closure");
      }
      return val;
   }

   public Map<PrimaryKey, BusinessObject> shareValues () {
      // The map is swapped out before the check, so the first call returns it and every later call
      // finds null and throws.
      Map<PrimaryKey, BusinessObject> values = _values;
      _values = null;
      if (values != null) {
         return values;
      }
      throw new IllegalStateException("shareValues may be called only once");
   }

   List<PrimaryKey> addPending (List<PrimaryKey> pending, PrimaryKey pk) {
      // Null keys, keys already loaded and keys already pending are skipped, because the set's add
      // returns false for a duplicate; so a key referenced by two objects is returned only once.
      if (pk != null
          && !_values.containsKey(pk)
          && _pendingKeys.add(pk))
      {
         // The list is created only when the first new key appears, which lets addValue see null
         // for "nothing new".
         if (pending == null) {
            pending = new ArrayList<PrimaryKey>();
         }
         pending.add(pk);
      }
      return pending;
   }

   List<PrimaryKey> addPending (List<PrimaryKey> pending, PrimaryKeyCollection<? extends PrimaryKey> pkColl) {
      // A null collection adds nothing; otherwise each key goes through the single-key rule above.
      if (pkColl != null) {
         for (PrimaryKey pk : pkColl) {
            pending = addPending(pending, pk);
         }
      }
      return pending;
   }

}
