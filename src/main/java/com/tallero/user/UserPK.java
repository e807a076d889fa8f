package com.tallero.user;

import com.sydatro.locks.AbstractPrimaryKey;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMDecoder;

import java.io.IOException;

import org.w3c.dom.Element;

/**
 * A primary-key wrapper for the <code>int</code> uniquely 
 * identifying a user within the application.
 *
 * @see Factory
 **/

public class UserPK
extends AbstractPrimaryKey
{

  /**
   * The UID comes from a helper, not a literal.
   */
  private static final long serialVersionUID = SerialVersionHelper.getUID(UserPK.class);

  /**
   * Partial lock order for objects of this class.  
   **/

  public static final int LOCK_ORDER_MAJOR = 150;


  /**
   * Implements the abstract <code>FACTORY</code> pattern 
   * as a nested class for the specific type of PK.
   **/

  public static class Factory
  extends AbstractPrimaryKey.AbstractFactory
  {
    /**
     * Builds the concrete key type for the shared factory. Every UserPK the factory creates comes
     * through here.
     */
    protected AbstractPrimaryKey newInstance(int packed)
    {
      return new UserPK(packed);
    }
  }

  /**
   * Well-known instance of the {@see Factory}.
   **/

  public static final Factory FACTORY = new Factory();

  /**
   * Returns a wrapped primary key instance for the given int value.
   **/

  public static UserPK get(int packed)
  {
    return (UserPK) FACTORY.get(packed, null);
  }

  /**
   * Returns a wrapped UserPK for the given string value.
   **/

  public static UserPK get(String str)
  throws NumberFormatException
  {
    return (UserPK) FACTORY.get(str);
  }

  /**
   * Initializes a new PK with the given int value.
   **/

  UserPK(int packedValue)
  {
    // Every UserPK carries the same major lock order. Changing 150 moves user locks relative to
    // other key types.
    super(LOCK_ORDER_MAJOR, packedValue);
  }

  /**
   * Constructs an uninitialized instance.  It <i>should not</i> otherwise
   * be used in normal application development.
   **/

  public UserPK()
  {
    // Do nothing.
  }

  /**
   * {@inheritDoc}
   **/

  public int getLockOrderMajor()
  {
    // Must match the value passed to the superclass and UserPKSet.getLockOrderMajor.
    return LOCK_ORDER_MAJOR;
  }

  /**
   * Replaces a deserialized instance with the {@code UserPK}
   * held by the {@see #FACTORY} for the same value.
   **/

  public Object readResolve()
  {
    // Hands back the factory's instance for this value, so a deserialized key becomes the
    // factory's key rather than a separate copy. The packed value is narrowed to int, the type it
    // was created from.
    return FACTORY.get((int) _packed, this);
  }

  /**
   * Manages compressed storage of {@see UserPK}s.
   **/

  public static final P PACKER = new P();

  public static class P
  extends AbstractPacker
  {
    public Object readPacked(PackedDataSource source)
    throws IOException, ClassNotFoundException
    {
      // A stored key whose value is -1234 reads back as null, so that value cannot round-trip as a
      // real key.
      int value = source.readInt();

      // -1234 marks a null key on the wire
      return (value == -1234 ? null : FACTORY.get(value, null));
    }

    public void writePacked(PackedDataSink sink, Object object)
    throws IOException
    {
      // Must write the same sentinel that readPacked tests for.
      sink.writeInt(object == null ? -1234 : (int) ((UserPK) object)._packed);
    }
  }

  /**
   * Returns the well-known static packer instance for the class.
   **/

  public Packer getPacker()
  {
    return UserPK.PACKER;
  }

  public String toString()
  {
    // Example: key 42 prints as "User:42".
    return "User:" + (int) _packed;
  }

  public static Object decodeFromElement(DOMDecoder decoder, Element element) {
    // The element's child text is parsed as the key number. Non-numeric text throws
    // NumberFormatException.
    return get(decoder.getChildTextValue(element));
  }


}

/* End of UserPK.java */
