/*
 * Identifies one order by a packed int and hands out instances through a shared factory instead of
 * the package-private constructor. Each key reports lock order major 40, the value OrderPKSet also
 * returns. Keys come from get(int), from get(String), from decodeFromElement, which parses an
 * element's child text, from readResolve after Java deserialization, and from the nested packer
 * for the binary stream.
 */
package com.tallero.order;

import com.sydatro.locks.AbstractPrimaryKey;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMDecoder;

import java.io.IOException;

import org.w3c.dom.Element;

public class OrderPK extends AbstractPrimaryKey
{
  private static final long serialVersionUID
                           = SerialVersionHelper.getUID(OrderPK.class);

  public static final int LOCK_ORDER_MAJOR = 40;

  public static class Factory extends AbstractFactory
  {
    protected AbstractPrimaryKey newInstance(int packed)
    {
      return new OrderPK(packed);
    }
  }

  public static final Factory FACTORY = new Factory();

  public static OrderPK get(int packed)
  {
    return (OrderPK) FACTORY.get(packed, null);
  }

  public static OrderPK get(String string)
    throws NumberFormatException
  {
    // Text that does not parse as a number raises NumberFormatException, and decodeFromElement
    // passes that on unchanged.
    return (OrderPK) FACTORY.get(string);
  }

  OrderPK(int packed)
  {
    super(LOCK_ORDER_MAJOR, packed);
  }

  public OrderPK()
  {
  }

  public int getLockOrderMajor()
  {
    return LOCK_ORDER_MAJOR;
  }

  public Object readResolve()
  {
    // Java serialization uses the returned object in place of the one just read, so a deserialized
    // key goes back through the factory, with itself passed along.
    return FACTORY.get((int) _packed, this);
  }

  public static final P PACKER = new P();

  public static class P extends AbstractPacker
  {
    // -1234 marks a null key in the packed stream
    public Object readPacked(PackedDataSource buffer)
    throws IOException, ClassNotFoundException 
    {
      int packed = buffer.readInt();
      return packed == -1234 ? null : FACTORY.get(packed, null);
    }

    public void writePacked(PackedDataSink buffer, Object target)
    throws IOException 
    {
      // The packed value is narrowed to int, the same width readPacked reads back.
      buffer.writeInt(target == null ? -1234 : (int) ((OrderPK) target)._packed);
    }
  }

  public Packer getPacker()
  {
    return PACKER;
  }

  public String toString()
  {
    // For example, a key whose packed value is 57 prints as Order:57.
    return "Order:" + (int) _packed;
  }

  public static Object decodeFromElement(DOMDecoder decoder, Element element)
  {
    return get(decoder.getChildTextValue(element));
  }
}
