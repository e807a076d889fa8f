/*
 * Keeps a registry of quote listeners keyed by symbol and contributor, where a null part means
 * that part is not qualified. Within each key, listeners are further split by the ThreadModel they
 * should be called on. Every add and remove overload funnels into the four-argument form, which
 * updates the nested map under this object's monitor. Subclasses call fireExternalQuoteReceived
 * for each quote: it copies the matching listeners under the lock, then delivers outside it, one
 * ThreadModel at a time, waiting for each batch to finish before starting the next. Perishable
 * state changes reach every registration the same way.
 */
package com.tallero.util;

import com.tallero.plugin.Viewable;
import com.tallero.plugin.Viewer;
import com.sydatro.client.ThreadModel;
import com.sydatro.gui.AbstractPerishable;
import com.sydatro.util.ArrayUtil;
import com.sydatro.util.ExceptionUtil;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

/**
 * Convenience implementation of ExternalQuoteSource and Viewable.
 */
public abstract class AbstractExternalQuoteSource extends AbstractPerishable
        implements ExternalQuoteSource, Viewable {

    /**
     * Map key pairing a symbol with a contributor; either may be null, and two null parts compare
     * equal.
     */
    private static class QuoteStreamKey{
        private String _symbol, _contrib;
        QuoteStreamKey(String symbol, String contrib){
            _symbol = symbol;
            _contrib = contrib;
        }

        /**
         * Null parts contribute 0, so (null, null) hashes to 0; equal keys have equal parts and so
         * produce equal sums, which keeps this consistent with equals.
         */
        public int hashCode() {
            return (_symbol == null ? 0 : _symbol.hashCode())
                 + (_contrib ==null ? 0 : 71213 * _contrib.hashCode());
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof QuoteStreamKey)) {
                return false;
            }
            QuoteStreamKey that = (QuoteStreamKey)obj, self = this;
            // Each part matches when both sides are the same reference, including both null, or
            // when equals says so; a null on only one side never matches.
            return (that._symbol == self._symbol
                            || that._symbol != null
                                && that._symbol.equals(self._symbol))
                    &&
                    (that._contrib == self._contrib
                            || that._contrib != null
                                && that._contrib.equals(self._contrib));
        }
    }

    /**
     * Protected so subclasses can fire property changes that reach listeners added through the
     * methods below.
     */
    protected final PropertyChangeSupport _propertyChangeSupport
        = new PropertyChangeSupport(this);

    /**
     * Maps a (symbol, contributor) key to a ThreadModel, then to the listeners for that key on
     * that model; a null ThreadModel means calling on the firing thread. Empty entries are pruned
     * on removal, so no empty arrays or inner maps are kept. Guarded by this object's monitor.
     */
    private final Map<QuoteStreamKey, Map<ThreadModel, ExternalQuoteListener[]> > _listenersMap
        = new HashMap<QuoteStreamKey, Map<ThreadModel, ExternalQuoteListener[]>>();


    //////////////////// spray of propertyChangeSupport ////////////////////////////

    public void addPropertyChangeListener(PropertyChangeListener l) {
        _propertyChangeSupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        _propertyChangeSupport.removePropertyChangeListener(l);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener l) {
        _propertyChangeSupport.addPropertyChangeListener(propertyName, l);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener l) {
        _propertyChangeSupport.removePropertyChangeListener(propertyName, l);
    }

    ///////////////////////////////////////////////////////////////////////////

   /////////////// listener managment ////////////////////////////////////////

    /* For the various Quote add/removeListener methods,
     * the provided args delineate the desired "firehose" of
     * incoming quotes.  A listener may register generally for all
     * quotes, or may qualify by symbol, and/or by contributor.
     * Listener will be notified anytime any quote
     * which matches the registration criteria is received
     * by the ExternalQuoteSource.
     *
     * The ExternalQuoteListener is not provided the subset quotes
     * which match his registration criteria; he is always provided
     * the full quote.
     */

    public void addExternalQuoteListener(ExternalQuoteListener l) {
        // Null symbol and contributor register for every quote; a null model means delivery on the
        // firing thread.
        addExternalQuoteListener(null, null, null, l);
    }

    public void removeExternalQuoteListener(ExternalQuoteListener l) {
        removeExternalQuoteListener(null, null, null, l);
    }

    public void addExternalQuoteListener(String symbol,
                                            ExternalQuoteListener l) {
        addExternalQuoteListener(symbol, null, null, l);
    }

    public void removeExternalQuoteListener(String symbol,
                                            ExternalQuoteListener l) {
        removeExternalQuoteListener(symbol, null, null, l);
    }

    public void addExternalQuoteListener(String symbol,
                                        String contrib,
                                        ExternalQuoteListener l) {
        addExternalQuoteListener(symbol, contrib, null, l);
    }

    public void removeExternalQuoteListener(String symbol,
                                            String contrib,
                                            ExternalQuoteListener l) {
        removeExternalQuoteListener(symbol, contrib, null, l);
    }

    /**
     * Keys are built from the raw arguments, so removal must pass the same symbol, contributor and
     * model used here. The inner map is created on first use of a key. Because ArrayUtil.add's
     * returned array is the one kept, it is put back each time.
     */
    public synchronized void addExternalQuoteListener(String symbol,
                                                    String contrib,
                                                    ThreadModel model,
                                                    ExternalQuoteListener l)
    {
        QuoteStreamKey key = new QuoteStreamKey(symbol, contrib);
        Map<ThreadModel, ExternalQuoteListener[]> listenersByThreadModel
            = _listenersMap.get(key);
        if (listenersByThreadModel == null) {
            listenersByThreadModel
                = new HashMap<ThreadModel, ExternalQuoteListener[]>(1);
            _listenersMap.put(key, listenersByThreadModel);
        }

        ExternalQuoteListener[] listeners = listenersByThreadModel.get(model);
        if (listeners == null) {
            listeners = new ExternalQuoteListener[]{l};
        } else {
            listeners = (ExternalQuoteListener[]) ArrayUtil.add(listeners, l);
        }
        listenersByThreadModel.put(model, listeners);
    }

    /**
     * Inverse of add: drops l from the key and model array, then prunes the model entry and then
     * the key entry once they become empty. Does nothing when the key was never registered.
     */
    public synchronized void removeExternalQuoteListener(String symbol,
                                                    String contrib,
                                                    ThreadModel model,
                                                    ExternalQuoteListener l)
    {
        QuoteStreamKey key = new QuoteStreamKey(symbol, contrib);
        Map<ThreadModel, ExternalQuoteListener[]> listenersByThreadModel
            = _listenersMap.get(key);
        if (listenersByThreadModel == null) {
            return;
        }
        ExternalQuoteListener[] listeners = listenersByThreadModel.get(model);
        listeners = (ExternalQuoteListener[]) ArrayUtil.remove(listeners, l);
        if (listeners.length != 0) {
          listenersByThreadModel.put(model, listeners);
        }
        else {
          listenersByThreadModel.remove(model);
          if (listenersByThreadModel.isEmpty()) {
            _listenersMap.remove(key);
          }
        }
    }

    /**
     * Adds each source array to whatever the destination already holds for the same ThreadModel.
     * For a model already present, it builds a new array so no stored array is written into; the
     * first array for a model is stored as is. A null source, meaning no registrations for that
     * key, is skipped. Example: destination {m: [a]} plus source {m: [b, c], null: [d]} gives {m:
     * [a, b, c], null: [d]}.
     */
    private void mergeListenersByThreadModel(
        Map<ThreadModel, ExternalQuoteListener[]> destination,
        Map<ThreadModel, ExternalQuoteListener[]> source)
    {
        if (source == null) {
            //do nothing
        } else {
            for ( Map.Entry<ThreadModel, ExternalQuoteListener[]> models
                         : source.entrySet() )
            {
                ThreadModel tm = models.getKey();
                ExternalQuoteListener[] ls =models.getValue();

                ExternalQuoteListener[] listeners = destination.get(tm);
                if (listeners == null) {
                   listeners = ls;
                }
                else {
                   ExternalQuoteListener[] newlisteners
                     = new ExternalQuoteListener[listeners.length + ls.length];
                   System.arraycopy(listeners, 0, newlisteners, 0, listeners.length);
                   System.arraycopy(ls, 0, newlisteners, listeners.length, ls.length);
                   listeners = newlisteners;
                }
                destination.put(tm, listeners);
            }
        }
    }

    /**
     * Gathers listeners from four keys: all quotes, this symbol, this contributor, and this symbol
     * with this contributor. A listener registered under more than one of these gets the quote once per
     * registration.
     */
    protected void fireExternalQuoteReceived(final UnparsedQuote quote) {
        // A new map for each call holds this delivery's listeners, so registration changes made
        // during delivery do not alter it.
        Map<ThreadModel, ExternalQuoteListener[]> listenersByThreadModel
            = new HashMap<ThreadModel, ExternalQuoteListener[]>(3);

        // Only the lookup holds the lock; the delivery loop below runs without this source's
        // monitor held.
        synchronized (this) {
            mergeListenersByThreadModel(listenersByThreadModel,
                _listenersMap.get(new QuoteStreamKey(null, null)));

            mergeListenersByThreadModel(listenersByThreadModel,
                _listenersMap.get(new QuoteStreamKey(quote.getSymbol(), null)));

            // With a null contributor this key would be (null, null), whose listeners were already
            // merged above.
            if (quote.getContributor() != null) {
                mergeListenersByThreadModel(listenersByThreadModel,
                    _listenersMap.get(new QuoteStreamKey(null, quote.getContributor())));
            }

            mergeListenersByThreadModel(listenersByThreadModel,
                    _listenersMap.get(
                        new QuoteStreamKey(quote.getSymbol(), quote.getContributor())));
        }

        // One pass per ThreadModel. Within a model, listeners are called in merge order:
        // all-quotes, then symbol, then contributor, then symbol with contributor.
        for ( Map.Entry<ThreadModel,ExternalQuoteListener[]> entry
                 : listenersByThreadModel.entrySet() )
        {
            ThreadModel model = entry.getKey();
            final ExternalQuoteListener[] listeners
                = entry.getValue();

            // A one-element array lets the anonymous Runnable set the flag, and it also serves as
            // the monitor for the wait below.
            final boolean[] doneRef = {false};
            Runnable m = new Runnable(){
                public void run() {
                    try {
                        for (ExternalQuoteListener l : listeners) {
                            // Each call is wrapped separately, so a listener throwing
                            // RuntimeException does not stop the rest.
                            try {
                                l.externalQuoteReceived(
                                    AbstractExternalQuoteSource.this, quote);
                            } catch (RuntimeException e) {
                                ExceptionUtil.handleExceptionOrPrintOOPS(e);
                            }
                        }
                    }finally{
                        // Runs in finally so the waiting thread is released even if something
                        // other than a RuntimeException escapes the loop.
                        synchronized(doneRef) {
                            doneRef[0] = true;
                            doneRef.notifyAll();
                        }
                    }
                }
            };
            // A null model runs the batch here on the calling thread. Otherwise the batch is
            // handed to the model and this thread blocks until run has set the flag. As a result,
            // each model's batch finishes before the next model starts, and the method returns
            // only after every listener has been called.
            if (model == null) {
                m.run();
            }else {
                model.invokeLater(m);
                synchronized(doneRef){
                    // The loop re-checks the flag, so any wakeup before run has finished,
                    // including one from an interrupt, goes back to waiting.
                    while(!doneRef[0]){
                        try {
                            doneRef.wait();
                        } catch (InterruptedException e) {}
                    }
                }
            }
        }
    }

    /** super.firePerishableStateChanged and then fireExternalQuoteStateChanged */
    protected void firePerishableStateChanged(boolean nowFresh, boolean nowDisconnected)
    {
        super.firePerishableStateChanged(nowFresh, nowDisconnected);
        fireExternalQuoteStateChanged(nowFresh, nowDisconnected);
    }

    /**
     * Uses the same copy-then-deliver scheme as fireExternalQuoteReceived, but the copy merges
     * every key in the registry. Each registration therefore gets the state change whatever its
     * symbol or contributor, and a listener registered under two keys is called twice.
     */
    protected void fireExternalQuoteStateChanged(
        final boolean nowFresh, final boolean nowDisconnected)
    {
        Map<ThreadModel, ExternalQuoteListener[]> listenersByThreadModel
            = new HashMap<ThreadModel, ExternalQuoteListener[]>(3);

        synchronized (this) {
            for ( Map<ThreadModel, ExternalQuoteListener[]> listenerMap
                         : _listenersMap.values() )
            {
               mergeListenersByThreadModel(listenersByThreadModel, listenerMap);
           }
        }

        for ( Map.Entry<ThreadModel,ExternalQuoteListener[]> entry
                 : listenersByThreadModel.entrySet() )
        {
            ThreadModel model = entry.getKey();
            final ExternalQuoteListener[] listeners
                = entry.getValue();

            final boolean[] doneRef = {false};
            Runnable m = new Runnable(){
                public void run() {
                    try {
                        for (ExternalQuoteListener l : listeners) {
                            try {
                                l.externalQuoteStateChanged(
                                  AbstractExternalQuoteSource.this,
                                  nowFresh, nowDisconnected);
                            } catch (RuntimeException e) {
                                ExceptionUtil.handleExceptionOrPrintOOPS(e);
                            }
                        }
                    }finally{
                        synchronized(doneRef) {
                            doneRef[0] = true;
                            doneRef.notifyAll();
                        }
                    }
                }
            };
            if (model == null) {
                m.run();
            }else {
                model.invokeLater(m);
                synchronized(doneRef){
                    while(!doneRef[0]){
                        try {
                            doneRef.wait();
                        } catch (InterruptedException e) {}
                    }
                }
            }
        }
    }

    /**
     * Each call returns a new view bound to this source.
     */
    public Viewer createViewableComponent() {
        return  new ExternalQuoteSourceView(this);
    }
}
