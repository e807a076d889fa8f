/*
 * Declares the business-object contract for a feed. A feed has a typed entry with a symbol, owning
 * node, stream key and priority, and links to a session, user and room. It also holds last-item,
 * state and handshake objects of any type, and it can render text summaries from a given node's
 * perspective.
 */
package com.tallero.feed;

import com.tallero.node.Node;
import com.tallero.node.NodePK;
import com.tallero.room.RoomPK;
import com.tallero.sess.SessionRecordPK;
import com.tallero.user.UserPK;
import com.sydatro.cbo.BusinessObject;

import java.text.Format;

public interface Feed extends BusinessObject
{
  /**
   * Symbol length limit; the interface itself does not check setSymbol against it.
   */
  public static final int MAX_SYMBOL_LENGTH = 20;
  /**
   * Char codes for the feed type returned by getFeedType and passed to setFeedType.
   */
  public static final char FEED_TYPE_TIERED_SPOT = 'T';
  public static final char FEED_TYPE_SWAP_RATES = 'F';
  public static final char FEED_TYPE_DEPOSIT_RATES = 'D';

  /**
   * Narrows the return type to Feed, so callers need no cast.
   */
  Feed clone();

  public abstract FeedPK getPK();

  public abstract void setPK(FeedPK pk);

  public abstract char getFeedType();

  public abstract void setFeedType(char type);

  public abstract String getSymbol();

  public abstract void setSymbol(String symbol);

  public abstract NodePK getNode();

  public abstract void setNode(NodePK node);

  public abstract int getStreamKey();

  public abstract void setStreamKey(int key);

  public abstract int getStreamPriority();

  public abstract void setStreamPriority(int priority);

  public abstract boolean isHighestPriority();

  public abstract void setHighestPriority(boolean isHighestPriority);

  public abstract SessionRecordPK getSession();

  public abstract void setSession(SessionRecordPK session);

  public abstract UserPK getUser();

  public abstract void setUser(UserPK user);

  public abstract RoomPK getRoom();

  public abstract void setRoom(RoomPK room);

  /**
   * Untyped slots; implementations decide what objects they hold.
   */
  public abstract Object getLastItemUploaded();

  public abstract void setLastItemUploaded(Object item);

  public abstract Object getStateObject();

  public abstract void setStateObject(Object state);

  public abstract Object getHandshakeData();

  public void setHandshakeData(Object o);

  /**
   * Both methods render the feed relative to the given node.
   */
  public abstract String getSummary(Node perspective);

  public abstract String format(Format format, Node perspective);
}
