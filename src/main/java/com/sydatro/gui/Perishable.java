/*
 * Models things that are either fresh or stale, can be disconnected, and tell listeners when that
 * changes. DummyPerishable holds a fixed state and ignores listeners, so it never sends a notice;
 * the two constants are ready-made fixed instances. Group combines members: it registers itself as
 * a listener on each member and records the stale ones by identity. After each change it sets its
 * own freshness from whether that record is empty, and a disconnected member disconnects the whole
 * group.
 */
package com.sydatro.gui;

import java.util.IdentityHashMap;

public interface Perishable
{
  public static final Perishable ALWAYS_FRESH = new DummyPerishable(true, false);
  public static final Perishable NEVER_FRESH = new DummyPerishable(false, false);
  
  public interface Listener
  {
    public void perishableStateChanged(Perishable item, boolean isFresh, boolean disconnected);
  }

  public void disconnect();
  public boolean isFresh();
  public boolean isDisconnected();
  
  public void addPerishableListener(Listener listener);
  public void removePerishableListener(Listener listener);

  /**
   * The state is fixed at construction: disconnect() changes nothing and listeners are discarded,
   * so callers never receive a state-change notice from it.
   */
  public static class DummyPerishable implements Perishable
  {
    private final boolean _fresh;
    private final boolean _disconnected;

    public DummyPerishable(boolean fresh, boolean disconnected)
    {
      _fresh = fresh;
      _disconnected = disconnected;
    }

    public void disconnect()
    {
    }

    public boolean isFresh()
    {
      return _fresh;
    }

    public boolean isDisconnected()
    {
      return _disconnected;
    }

    public void addPerishableListener(Listener listener)
    {
    }

    public void removePerishableListener(Listener listener)
    {
    }
  }

  public static class Group extends AbstractPerishable implements Listener
  {
    /**
     * Used as an identity set, and the value is always TRUE. Two distinct members that are
     * equals() to each other are still tracked separately.
     */
    private final IdentityHashMap<Perishable, Boolean> _nonFreshItems = new IdentityHashMap<Perishable, Boolean>();
    
    public void add(Perishable perishable)
    {
      // Once the group is disconnected, new members are neither recorded nor listened to.
      if (isDisconnected())
        return;
      // A member that is already disconnected is not tracked at all; it disconnects the group
      // instead.
      if (perishable.isDisconnected())
      {
        disconnect();
        return;
      }
      
      if (!perishable.isFresh())
        _nonFreshItems.put(perishable, Boolean.TRUE);
      perishable.addPerishableListener(this);
      // For example, add two stale members and the record holds 2, so the group is stale. When one
      // of them later reports fresh, the record drops to 1 and the group is still stale.
      setFresh(_nonFreshItems.isEmpty());
    }

    public void addAll(Perishable... perishableArray)
    {
      if (isDisconnected())
        return;
      
      for (Perishable perishable : perishableArray)
      {
        if (perishable.isDisconnected())
        {
          disconnect();
          continue;
        }
        
        if (!perishable.isFresh())
          _nonFreshItems.put(perishable, Boolean.TRUE);
        perishable.addPerishableListener(this);
      }
      
      // Freshness is recomputed once, after every member has been processed, not once per member.
      setFresh(_nonFreshItems.isEmpty());
    }
    
    public void remove(Perishable perishable)
    {
      // Removing a fresh member leaves the record unchanged, but freshness is still recomputed.
      _nonFreshItems.remove(perishable);
      perishable.removePerishableListener(this);
      setFresh(_nonFreshItems.isEmpty());
    }
    
    public void removeAll(Perishable... perishableArray)
    {
      for (Perishable perishable : perishableArray)
      {
        _nonFreshItems.remove(perishable);
        perishable.removePerishableListener(this);
      }
      setFresh(_nonFreshItems.isEmpty());
    }

    public void perishableStateChanged(Perishable perishable, boolean fresh, boolean disconnected)
    {
      // A disconnect wins over the fresh flag sent with the same notice.
      if (disconnected)
      {
        disconnect();
      }
      else if (!fresh)
      {
        _nonFreshItems.put(perishable, Boolean.TRUE);
        // No check of the record is needed here, because this member's entry guarantees it is not
        // empty.
        setFresh(false);
      }
      else
      {
        _nonFreshItems.remove(perishable);
        setFresh(_nonFreshItems.isEmpty());
      }
    }
  }
}
