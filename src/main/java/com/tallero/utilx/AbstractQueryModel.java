/*
 * Holds the shared filter state of a query (node and user key sets, a timestamp range and a
 * sliding window length) as bean properties whose setters check their input and notify
 * PropertyChangeListeners through _changeSupport. Subclasses get copying, value equality and
 * hashing over the same five fields, and StringBuilder helpers that render keys and time ranges as
 * readable text. copyFrom goes through the setters, while clone makes a shallow copy. Because
 * _changeSupport is transient and bound to one instance, clone and readObject each rebuild it, so
 * listeners never carry over to a copy or survive serialization.
 */
package com.tallero.utilx;

import com.tallero.edge.EdgePK;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.user.UserPK;
import com.tallero.user.UserPKSet;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.text.FastDateFormat;
import com.sydatro.util.Day;
import com.sydatro.xml.XMLUtil;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * Base class for query-related classes.
 */
public abstract class AbstractQueryModel implements Cloneable,Serializable
  {
  /**
   * The value computed for the class while _changeSupport was final, so models serialized then
   * still read.
   */
  private static final long serialVersionUID=-5216637044137481456L;

  /**
   * Transient and rebuilt in clone and readObject; without that, a clone would notify the
   * original's listeners and a deserialized model would hold null here.
   */
  protected transient PropertyChangeSupport _changeSupport=new PropertyChangeSupport(this);

  /**
   * Lower bound enforced by setSlidingWindowMillis; fixed per instance at construction.
   */
  private final long _minSlidingWindowMillis;

  /**
   * All five filter fields may be null; setNodes and setUsers accept null but reject an empty set.
   */
  private NodePKSet _nodes;
  private UserPKSet _users;
  private Long _minTimestamp;
  private Long _maxTimestamp;
  private Long _slidingWindowMillis;

  public AbstractQueryModel(long minSlidingWindowMillis)
    {
    _minSlidingWindowMillis=minSlidingWindowMillis;
    }

  /**
   * Copies through the setters, so each value is checked and fires its own change event; a sliding
   * window below this model's minimum throws after nodes, users and both timestamps have already
   * been replaced.
   */
  public void copyFrom(AbstractQueryModel that)
    {
    setNodes(that.getNodes());
    setUsers(that.getUsers());
    setMinTimestamp(that.getMinTimestamp());
    setMaxTimestamp(that.getMaxTimestamp());
    setSlidingWindowMillis(that.getSlidingWindowMillis());
    }

  /**
   * Shallow copy: the node and user sets are shared with the original, and the copy gets a fresh
   * PropertyChangeSupport with no listeners.
   */
  @Override
  public AbstractQueryModel clone()
    {
    try
      {
      AbstractQueryModel copy=(AbstractQueryModel)super.clone();
      copy._changeSupport=new PropertyChangeSupport(copy);
      return copy;
      }

    catch (CloneNotSupportedException e)
      { throw new RuntimeException("Can't happen",e); }
    }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
    in.defaultReadObject();
    _changeSupport=new PropertyChangeSupport(this);
    }

  public void addPropertyChangeListener (PropertyChangeListener l)
    { _changeSupport.addPropertyChangeListener(l); }

  public void removePropertyChangeListener (PropertyChangeListener l)
    { _changeSupport.removePropertyChangeListener(l); }

  public void addPropertyChangeListener (String name, PropertyChangeListener l)
    { _changeSupport.addPropertyChangeListener(name,l); }

  public void removePropertyChangeListener (String name, PropertyChangeListener l)
    { _changeSupport.removePropertyChangeListener(name,l); }

  public Long getSlidingWindowMillis()
    { return _slidingWindowMillis; }

  public void setSlidingWindowMillis(Long slidingWindowMillis)
    {
    // Null passes; otherwise, with a minimum of 60000, a value of 30000 throws and leaves the
    // field unchanged.
    if (slidingWindowMillis!=null && slidingWindowMillis<_minSlidingWindowMillis)
      throw new IllegalArgumentException("slidingWindowMillis must be at least "+_minSlidingWindowMillis);

    Long old=_slidingWindowMillis;
    _slidingWindowMillis=slidingWindowMillis;

    if (old!=slidingWindowMillis)
      _changeSupport.firePropertyChange("slidingWindowMillis",old,slidingWindowMillis);
    }

  public NodePKSet getNodes()
    { return _nodes; }

  public void setNodes(NodePKSet nodes)
    {
    if (nodes!=null && nodes.isEmpty())
      throw new IllegalArgumentException("allowed node set must be non-empty or null");

    NodePKSet old=_nodes;
    _nodes=nodes;

    // Fired on every call; PropertyChangeSupport itself drops the event when old and new are equal
    // and non-null.
    _changeSupport.firePropertyChange("nodes",old,nodes);
    }

  public UserPKSet getUsers()
    { return _users; }

  public void setUsers(UserPKSet users)
    {
    if (users!=null && users.isEmpty())
      throw new IllegalArgumentException("allowed user set must be non-empty or null");

    UserPKSet old=_users;
    _users=users;

    _changeSupport.firePropertyChange("users",old,users);
    }

  public Long getMinTimestamp()
    { return _minTimestamp; }

  public void setMinTimestamp(Long minTimestamp)
    {
    Long old=_minTimestamp;
    _minTimestamp=minTimestamp;

    if (old!=minTimestamp)
      _changeSupport.firePropertyChange("minTimestamp",old,minTimestamp);
    }

  public Long getMaxTimestamp()
    { return _maxTimestamp; }

  public void setMaxTimestamp(Long maxTimestamp)
    {
    Long old=_maxTimestamp;
    _maxTimestamp=maxTimestamp;

    if (old!=maxTimestamp)
      _changeSupport.firePropertyChange("maxTimestamp",old,maxTimestamp);
    }

  @Override
  public String toString()
    {
    FastDateFormat df=FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss",Day.TZ_UTC,Locale.US);

    System.out.println(">>> min: "+(_minTimestamp==null ? "null" : df.format(_minTimestamp.longValue())));
    System.out.println(">>> max: "+(_maxTimestamp==null ? "null" : df.format(_maxTimestamp.longValue())));
    System.out.println(">>> sliding: "+(_slidingWindowMillis==null ? "null" : df.format(_slidingWindowMillis.longValue())));

    return XMLUtil.toDebugString(this,2);
    }

  @Override
  public boolean equals(Object obj)
    {
    // Compares through the getters, so overridden getters take part; fields added by subclasses
    // are not compared here.
    if (this==obj)
      return true;
    else if (!(obj instanceof AbstractQueryModel))
      return false;

    AbstractQueryModel that=(AbstractQueryModel)obj;

    return obj_eq(_nodes,that.getNodes()) && obj_eq(_users,that.getUsers()) &&
      obj_eq(_minTimestamp,that.getMinTimestamp()) && obj_eq(_maxTimestamp,that.getMaxTimestamp()) &&
      obj_eq(_slidingWindowMillis,that.getSlidingWindowMillis());
    }

  protected static boolean obj_eq(Object o1,Object o2)
    { return (o1==o2 || (o1!=null && o1.equals(o2))); }

  @Override
  public int hashCode()
    {
    // Combines the same five fields that equals compares, with null counting as 0, so equal models
    // hash equally.
    int h=_nodes!=null ? _nodes.hashCode() : 0;

    h=h*29 + (_users!=null ? _users.hashCode() : 0);
    h=h*29 + (_minTimestamp!=null ? _minTimestamp.hashCode() : 0);
    h=h*29 + (_maxTimestamp!=null ? _maxTimestamp.hashCode() : 0);
    h=h*29 + (_slidingWindowMillis!=null ? _slidingWindowMillis.hashCode() : 0);

    return h;
    }

  protected StringBuilder appendName(StringBuilder sb, PrimaryKey pk, Map<? extends PrimaryKey,String> nameMap)
    {
    // Lookup order is a name from nameMap, else a type prefix plus getLockOrderMinor(), else the
    // key's own toString, with the first matching type check winning; an unnamed NodePK whose
    // minor is 42 becomes node #42.
    String name=(nameMap==null ? null : nameMap.get(pk));

    if (name!=null)
      sb.append(name);
    else
      {
      String prefix=null;

      if (pk instanceof EdgePK)
        prefix="edge #";

      else if (pk instanceof NodePK)
        prefix="node #";

      else if (pk instanceof UserPK)
        prefix="user #";

      if (prefix!=null)
        sb.append(prefix).append(pk.getLockOrderMinor());

      else
        sb.append(pk);
      }

    return sb;
    }

  protected StringBuilder appendNames(StringBuilder sb, Collection<? extends PrimaryKey> pks, Map<? extends PrimaryKey,String> nameMap)
    {
    // Despite its name, first turns true after the first key, so a comma and space go before every
    // key but the first; an empty collection appends nothing.
    boolean first=false;

    for (PrimaryKey pk : pks)
      {
      if (first)
        sb.append(", ");

      appendName(sb,pk,nameMap);
      first=true;
      }

    return sb;
    }

  protected StringBuilder appendTimestamp(StringBuilder sb, Long minTimestamp, Long maxTimestamp)
    {
    FastDateFormat df=FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss",Day.TZ_UTC,Locale.US);

    // Dates print in UTC; with both bounds null nothing is appended.
    if (minTimestamp!=null && maxTimestamp!=null)
      sb.append("between ").append(df.format(minTimestamp)).append(" and ").append(df.format(maxTimestamp));

    else if (minTimestamp!=null)
      sb.append("on or after ").append(df.format(minTimestamp));

    else if (maxTimestamp!=null)
      sb.append("on or before ").append(df.format(maxTimestamp));

    return sb;
    }
  }
