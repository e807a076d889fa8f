/*
 * Key type for books, whose lock-order major is fixed at 210. Instances come from FACTORY, whose
 * newInstance builds one from a packed int, and readResolve sends deserialized copies back through
 * FACTORY.get. The packed form is a single int with a reserved value for null, and the DOM form is
 * the text of the element's child.
 */
package com.tallero.book;

import com.sydatro.locks.AbstractPrimaryKey;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMDecoder;

import java.io.IOException;

import org.w3c.dom.Element;

public class BookPK extends AbstractPrimaryKey {
   private static final long serialVersionUID = SerialVersionHelper.getUID(BookPK.class);

   public static final int LOCK_ORDER_MAJOR = 210;

   /**
    * Supplies FACTORY with a way to build a BookPK from its packed int.
    */
   public static class Factory extends AbstractPrimaryKey.AbstractFactory {
      protected AbstractPrimaryKey newInstance(int packed) {
         return new BookPK(packed);
      }
   }

   public static final Factory FACTORY = new Factory();

   public static BookPK get(int key) {
      return (BookPK)FACTORY.get(key, null);
   }

   public static BookPK get(String externalForm) throws NumberFormatException {
      return (BookPK)FACTORY.get(externalForm);
   }

   BookPK(int packed) {
      super(LOCK_ORDER_MAJOR, packed);
   }

   public int getLockOrderMajor() {
      return LOCK_ORDER_MAJOR;
   }

   /** public for serialization only-- do not call directly */
   public BookPK() { // for serialization
   }

   /**
    * <code>readResolve</code> is used during deserialization to
    * ensure that a deserialized object may become a singleton
    * if it was one previously.
    */
   public Object readResolve() {
      // Passing this as the second argument lets the factory use the deserialized object for that
      // packed value.
      return FACTORY.get((int)_packed, this);
   }

   public static final P PACKER = new P();

   public static class P extends AbstractPacker {
      public Object readPacked(PackedDataSource in) throws IOException, ClassNotFoundException {
         int packed = in.readInt();
         // -1234 is the null marker written by writePacked, so a key packed as -1234 reads back as
         // null.
         return packed == -1234 ? null : FACTORY.get(packed, null);
      }

      public void writePacked(PackedDataSink out, Object obj) throws IOException {
         out.writeInt(obj == null ? -1234 : (int)((BookPK)obj)._packed);
      }
   }

   public Packer getPacker() {
      return PACKER;
   }

   public String toString() {
      // Example: packed value 42 prints as "Book:42".
      return "Book:" + (int)_packed;
   }

   public static Object decodeFromElement(DOMDecoder decoder, Element element) {
      return BookPK.get(decoder.getChildTextValue(element));
   }
}
