package com.tallero.sess;

import com.sydatro.locks.AbstractPrimaryKey;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMDecoder;

import org.w3c.dom.Element;

/**
 * The SessionRecordPK is the primary key class for a SessionRecord.
 */

public class SessionRecordPK
  extends AbstractPrimaryKey
{
  private static final long serialVersionUID = SerialVersionHelper.getUID(SessionRecordPK.class);

  /** Factory class for SessionRecordPK instances. */

  public static class Factory
    extends AbstractPrimaryKey.AbstractFactory
  {
    @Override
    protected AbstractPrimaryKey newInstance(int packed)
    {
      return new SessionRecordPK(packed);
    }
  }

  /** Reusable SessionRecordPK Factory instance */

  public static final Factory FACTORY = new Factory();

  /**
   * get a SessionRecordPK with the given packed value.
   *
   * @param packed the desired packed value
   *
   * @return a SessionRecordPK with the given packed value
   */

  public static SessionRecordPK get(int packed)
  {
    return (SessionRecordPK)FACTORY.get(packed, null);
  }

  /**
   * get a SessionRecordPK with the given string-encoded packed value.
   *
   * @param text a String-encoded integer containing the packed form of the desired PK
   *
   * @return a SessionRecordPK with the given packed value
   *
   * @throws NumberFormatException if the given String does not represent a valid 
   *         integer value.
   */

  public static SessionRecordPK get(String text) throws NumberFormatException
  {
    // A malformed string throws NumberFormatException.
    return (SessionRecordPK)FACTORY.get(text);
  }

  /**
   * get a SessionRecordPK instance with packed value set to that given
   *
   * @param packed the packed value
   */

  SessionRecordPK(int packed)
  {
    // Every SessionRecordPK uses lock order major 20.
    super(LOCK_ORDER_MAJOR, packed);
  }

  /**
   * default constructor only for Externalizable
   */

  public SessionRecordPK()
  {
    super();
  }

  /** the lock order major of SessionRecordPKs */

  public static final int LOCK_ORDER_MAJOR = 20;

  /** get the lock order major of SessionRecordPKs */

  @Override
  public int getLockOrderMajor()
  {
    return LOCK_ORDER_MAJOR;
  }

  /**
   * ensure only one copy of a given SessionRecordPK exists
   *
   * @return the SessionRecordPK we really want to use
   */

  public Object readResolve()
  {
    // Passing this lets the factory return its existing instance for the packed value in place of
    // the freshly deserialized copy.
    return FACTORY.get((int)_packed, this);
  }

  /** Packer implementation allows SessionRecordPKs to be packed to DataStreams */

  public final static P PACKER = new P();

  /** Packer implementation; -1234 stands for null */

  public static class P
    extends com.sydatro.nio.AbstractPacker
  {
    @Override
    public Object readPacked(PackedDataSource source)
      throws java.io.IOException, ClassNotFoundException
    {
      int key = source.readInt();

      // -1234 marks null. A key whose packed value is -1234 therefore reads back as null.
      return key == -1234 ? null : SessionRecordPK.FACTORY.get(key, null);
    }

    @Override
    public void writePacked(PackedDataSink sink,
                            Object value)
      throws java.io.IOException
    {
      // Exactly one int is written per key, matching the single readInt in readPacked.
      sink.writeInt(value == null ? -1234 : (int)(((SessionRecordPK)value)._packed));
    }
  }

  /**
   * @return PACKER
   */

  public Packer getPacker()
  {
    return PACKER;
  }

  @Override
  public String toString()
  {
    // A packed value of 42 gives "SessionRecord:42".
    return "SessionRecord:" + ((int)_packed);
  }

  /**
   * Decodes SessionRecordPK objects.
   *
   * @param decoder the DOM decoder
   * @param ele the element holding the packed value
   * @return the fetched object
   */

  public static Object decodeFromElement(DOMDecoder decoder, Element ele)
  {
    // The child text must be a decimal integer, or NumberFormatException propagates.
    return get(decoder.getChildTextValue(ele));
  }
}
