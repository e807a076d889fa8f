package com.tallero.room;

import com.sydatro.locks.AbstractPrimaryKey;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMDecoder;

import java.io.IOException;

import org.w3c.dom.Element;

public class RoomPK extends AbstractPrimaryKey {

  private static final long serialVersionUID = SerialVersionHelper.getUID(RoomPK.class);

  /**
   * RoomPKSet reports this same constant, so keys and sets of keys share one lock order.
   */
  public static final int LOCK_ORDER_MAJOR = 120;

  public static class Factory extends AbstractFactory {
    public Factory() {}
    protected AbstractPrimaryKey newInstance(int packed) {return new RoomPK(packed);}
  }

  public static final Factory FACTORY = new Factory();

  /**
   * Goes through FACTORY, the same path readResolve uses to keep one instance per packed value.
   */
  public static RoomPK get(int packed) {return (RoomPK)FACTORY.get(packed, null);}
  /**
   * Throws NumberFormatException when the text does not parse.
   */
  public static RoomPK get(String string) throws NumberFormatException {return (RoomPK)FACTORY.get(string);}

  // Construction normally occurs through the FACTORY.
  RoomPK(int packed) {
    super(LOCK_ORDER_MAJOR, packed);
  }

  public RoomPK() {
    // Okay not to pack for construction because final packed value
    // will be set on a subsequent round trip through readResolve.
  }

  /**
   * Required to maintain PK singletons during deserialization.
   */
  public Object readResolve() {
    // We must explicitly resolve to a singleton every time.
    return FACTORY.get((int)_packed, this);
  }

  // ------------------------------------------------------------------------
  // Data Retrieval Methods

  public int getLockOrderMajor() {
    return LOCK_ORDER_MAJOR;
  }

  // ------------------------------------------------------------------------
  /**
   * Standard <code>Packer</code> for compact transport.<p>
   */
  public static final P PACKER = new P();

  public static class P extends AbstractPacker {

    public P() {}

    public Object readPacked(PackedDataSource in) throws IOException, ClassNotFoundException {
      int packed = in.readInt();
      // -1234 marks a null key
      return (packed == -1234) ? null : RoomPK.FACTORY.get(packed, null);
    }

    public void writePacked(PackedDataSink out, Object obj) throws IOException {
      // -1234 is reserved for null and must match the check in readPacked. The packed value is
      // narrowed to int.
      out.writeInt((obj == null) ? -1234 : (int)((RoomPK)obj)._packed);
    }

  }

  /**
   * Returns the <code>Packer</code> for this class.<p>
   */
  public Packer getPacker() {return PACKER;}
  
  // ------------------------------------------------------------------------

  public String toString() {
    // For example, packed value 42 prints as "Room:42".
    return "Room:" + (int)_packed;
  }

  /*
   * An XML element containing nothing but the primary key.
   * For use in embedded representations of all tables linked to a primary key.
   */
  public static Object decodeFromElement(DOMDecoder dec, Element elem) {
    // Text that does not parse throws NumberFormatException.
    return RoomPK.get(dec.getChildTextValue(elem));
  }

}
