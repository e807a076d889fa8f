/*
 * Adds valuation listeners to a weakly held singleton and ties its collectability to them.
 * Instances start collectable, any listener pins them, and removing a listener unpins only when no
 * valuation or perishable listener remains. Rate events go to the listeners on the caller's
 * thread.
 */
package com.tallero.util;

import com.sydatro.gui.Perishable;
import com.sydatro.util.Currency;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractValuationSingleton<K, T extends AbstractValuationSingleton<K,T>>
    extends AbstractWeakSingleton<K,T>  implements Valuation {

    private final CopyOnWriteArrayList<Valuation.Listener>
        _listeners = new CopyOnWriteArrayList<Valuation.Listener>();

    protected AbstractValuationSingleton(K instanceKey,
                                    InstanceHolder<K, T> holder) {
        // Passing true lets a newly built instance be collected until a listener is added.
        super(instanceKey, holder, true);
    }

    public void addPerishableListener(Perishable.Listener l) {
        super.addPerishableListener(l);
        setAllowsGC(false);
    }

    public void removePerishableListener(Perishable.Listener l) {
        super.removePerishableListener(l);
        // Recomputed from both lists, since either kind of listener keeps the instance pinned.
        setAllowsGC(
            _listeners.isEmpty() && getPerishableListeners().isEmpty());
    }

    public void addValuationListener(Valuation.Listener l) {
        _listeners.add(l);
        setAllowsGC(false);
    }

    public void removeValuationListener(Valuation.Listener l) {
        _listeners.remove(l);
        setAllowsGC(
            _listeners.isEmpty() && getPerishableListeners().isEmpty());
    }

    protected void fireRatesChanged(Currency valuationCcy, Currency supportingCcy)
    {
        // Iterates a copy-on-write snapshot, so listeners added or removed during the loop do not
        // affect this pass.
        for (Valuation.Listener l: _listeners) {
            l.ratesChanged(this, valuationCcy, supportingCcy);
        }
    }

    protected void fireRateAvailabilityChanged(Currency valuationCcy, Currency supportingCcy, boolean areAvailable)
    {
        for (Valuation.Listener l : _listeners){
            l.rateAvailabilityChanged(this, valuationCcy, supportingCcy, areAvailable);
        }
    }
}
