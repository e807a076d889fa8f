/*
 * Holds one immutable book entry: a price, a signed size, optional matching constraints, keys for
 * its order, node and user, optional swap days, and an int flag word. It converts to and from
 * three formats: an Externalizable stream with a presence bitmap, a packed form through PACKER,
 * and DOM elements. Each reader consumes fields in the exact order its writer emits them.
 * aggregate merges two matching entries into one whose size is the sum of theirs. better picks the
 * preferable entry of two, with the direction set by the sign of the size.
 */
package com.tallero.book;

import com.tallero.node.NodePK;
import com.tallero.order.OrderPK;
import com.tallero.user.UserPK;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.math.DecimalValue;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.Day;
import com.sydatro.util.IOUtil;
import com.sydatro.util.Immutable;
import com.sydatro.util.WireCompatible;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;
import com.sydatro.xml.XMLUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.w3c.dom.Element;

public final class BookEntry implements Immutable, WireCompatible, Externalizable, DOMCustomRecreatable, Packable {
   static final long serialVersionUID = -8718506878462122686L;

   public static final int SCOPE_LOCAL = 1;
   public static final int SCOPE_NATIONAL = 2;
   public static final int SCOPE_GLOBAL = 3;

   /**
    * Bit masks within _flags; scope sits in bits 4-5, so flags 0x24 means all-or-none with scope 2
    * (0x24 & 0x30 = 0x20, shifted right by 4 gives 2).
    */
   static final int RESTRICTED_BY_SELF_DEAL_RULE = 1;
   static final int ALL_OR_NONE = 4;
   static final int OFF_SITE = 8;

   static final int SCOPE_BITS = 0x30;
   static final int SCOPE_SHIFT = 4;

   /**
    * The top byte of _flags is borrowed as a presence map in the packed format: writePackedImpl
    * sets 0x01000000 there and the packed constructor strips the whole byte, so real flags must
    * stay within the low 24 bits or they are lost on a packed read.
    */
   private static final int WIRE_PRESENCE_MAP_BITS = 0xff000000;

   private DecimalValue _price;
   private DecimalValue _size;
   private DecimalValue _matchSizeIncrement;
   private DecimalValue _minimumMatchSize;
   private DecimalValue _linkedSpotPrice;
   private OrderPK _order;
   private NodePK _node;
   private UserPK _user;
   private Day _swapNearDay;
   private Day _swapFarDay;
   private int _flags;

   /**
    * Externalizable needs a public no-arg constructor; readExternal then fills every field.
    */
   public BookEntry() { // for serialization
   }

   /**
    * Stores the arguments as given, with no checks; price and size must be non-null because
    * equals, hashCode, aggregate, better and all writers dereference them.
    */
   BookEntry(DecimalValue price,
         DecimalValue size,
         DecimalValue matchSizeIncrement,
         DecimalValue minimumMatchSize,
         DecimalValue linkedSpotPrice,
         OrderPK order,
         NodePK node,
         UserPK user,
         Day swapNearDay,
         Day swapFarDay,
         int flags) {
      _price = price;
      _size = size;
      _matchSizeIncrement = matchSizeIncrement;
      _minimumMatchSize = minimumMatchSize;
      _linkedSpotPrice = linkedSpotPrice;
      _order = order;
      _node = node;
      _user = user;
      _swapNearDay = swapNearDay;
      _swapFarDay = swapFarDay;
      _flags = flags;
   }

   public DecimalValue getPrice() {
      return _price;
   }

   public DecimalValue getSize() {
      return _size;
   }

   public DecimalValue getMatchSizeIncrement() {
      return _matchSizeIncrement;
   }

   public DecimalValue getMinimumMatchSize() {
      return _minimumMatchSize;
   }

   public DecimalValue getLinkedSpotPrice() {
      return _linkedSpotPrice;
   }

   public OrderPK getOrder() {
      return _order;
   }

   public NodePK getNode() {
      return _node;
   }

   public UserPK getUser() {
      return _user;
   }

   public Day getSwapNearDay() {
      return _swapNearDay;
   }

   public Day getSwapFarDay() {
      return _swapFarDay;
   }

   public boolean isRestrictedBySelfDealRule() {
      return (_flags & RESTRICTED_BY_SELF_DEAL_RULE) != 0;
   }

   public boolean isAON() {
      return (_flags & ALL_OR_NONE) != 0;
   }

   public boolean isOffSite() {
      return (_flags & OFF_SITE) != 0;
   }

   /**
    * Example: flags 0x31 gives (0x31 & 0x30) >> 4 = 3, the global scope.
    */
   public int getScope() {
      return (_flags & SCOPE_BITS) >> SCOPE_SHIFT;
   }

   /**
    * Same as passing checkOrder true, so the entries must also share an order.
    */
   public static BookEntry aggregate(BookEntry e1, BookEntry e2) {
      return aggregate(e1, e2, true);
   }

   /**
    * Returns null unless price, node, user, match increment, linked spot price, both swap days and
    * flags all match, order matches when checkOrder is set, and neither entry has a minimum match
    * size. The result takes every field from e1, sums the sizes and leaves the minimum match size
    * null; for example, sizes 10 and 5 at the same price give one entry of size 15.
    */
   public static BookEntry aggregate(BookEntry e1, BookEntry e2, boolean checkOrder) {
      if (e1._price.equals(e2._price) && (!checkOrder || eq(e1._order, e2._order)) &&
         eq(e1._node, e2._node) &&
         eq(e1._user, e2._user) &&
         eq(e1._matchSizeIncrement, e2._matchSizeIncrement) &&
         e1._minimumMatchSize == null && e2._minimumMatchSize == null && // disallow aggregation of minimum match entries
         eq(e1._linkedSpotPrice, e2._linkedSpotPrice) &&
         eq(e1._swapNearDay, e2._swapNearDay) &&
         eq(e1._swapFarDay, e2._swapFarDay) &&
         e1._flags == e2._flags) {
         return new BookEntry(e1.getPrice(),
               e1.getSize().add(e2.getSize()),
               e1.getMatchSizeIncrement(),
               null,
               e1.getLinkedSpotPrice(),
               e1.getOrder(),
               e1.getNode(),
               e1.getUser(),
               e1.getSwapNearDay(),
               e1.getSwapFarDay(),
               e1._flags);
      }

      return null;
   }

   /**
    * With a positive size on this entry, the higher price wins; otherwise the lower one does, and
    * ties return this. Example: this at 101 with size 5 against other at 100 returns this, while
    * with size -5 it returns other. Only this entry's size sign is consulted.
    */
   public BookEntry better(BookEntry other) {
      int cmp = _price.compareTo(other._price);
      if (_size.signum() > 0) {
         return cmp >= 0 ? this : other;
      } else {
         return cmp <= 0 ? this : other;
      }
   }

   @SuppressWarnings("AccessingNonPublicFieldOfAnotherObject")
   public void readExternal(ObjectInput in) throws IOException {
      _price = new DecimalValue();
      _price.readExternal(in);

      _size = new DecimalValue();
      _size.readExternal(in);

      // Flags come right after price and size, matching writeExternal's order.
      _flags = IOUtil.readPackedUnsignedInt(in);

      // Bits: 1 match increment, 2 minimum match size, 4 order, 8 node, 0x10 user, 0x20 linked
      // spot price, 0x40 both swap days together.
      int presenceMap = IOUtil.readPackedUnsignedInt(in);

      if ((presenceMap & 1) != 0) {
         _matchSizeIncrement = new DecimalValue();
         _matchSizeIncrement.readExternal(in);
      } else {
         _matchSizeIncrement = null;
      }

      if ((presenceMap & 2) != 0) {
         _minimumMatchSize = new DecimalValue();
         _minimumMatchSize.readExternal(in);
      } else {
         _minimumMatchSize = null;
      }

      if ((presenceMap & 4) != 0) {
         // Only the key's minor number is on the stream; get rebuilds the key object from it.
         _order = OrderPK.get(IOUtil.readPackedUnsignedInt(in));
      } else {
         _order = null;
      }

      if ((presenceMap & 8) != 0) {
         _node = NodePK.get(IOUtil.readPackedUnsignedInt(in));
      } else {
         _node = null;
      }

      if ((presenceMap & 0x10) != 0) {
         _user = UserPK.get(IOUtil.readPackedUnsignedInt(in));
      } else {
         _user = null;
      }

      if ((presenceMap & 0x20) != 0) {
         _linkedSpotPrice = new DecimalValue();
         _linkedSpotPrice.readExternal(in);
      }

      if ((presenceMap & 0x40) != 0) {
         _swapNearDay = Day.valueOf(IOUtil.readPackedUnsignedInt(in));
         _swapFarDay = Day.valueOf(IOUtil.readPackedUnsignedInt(in));
      }
   }

   public void writeExternal(ObjectOutput out) throws IOException {
      _price.writeExternal(out);
      _size.writeExternal(out);

      IOUtil.writePackedUnsignedInt(out, _flags);

      // Example: with only order and user set, the map is 4 | 0x10 = 0x14, and the stream then
      // carries just those two minor numbers after it.
      int presenceMap = (_matchSizeIncrement != null ? 1 : 0) |
            (_minimumMatchSize != null ? 2 : 0) |
            (_order != null ? 4 : 0) |
            (_node != null ? 8 : 0) |
            (_user != null ? 0x10 : 0) |
            (_linkedSpotPrice != null ? 0x20 : 0) |
            (_swapNearDay != null ? 0x40 : 0);

      IOUtil.writePackedUnsignedInt(out, presenceMap);

      if ((presenceMap & 1) != 0) {
         _matchSizeIncrement.writeExternal(out);
      }
      if ((presenceMap & 2) != 0) {
         _minimumMatchSize.writeExternal(out);
      }
      if ((presenceMap & 4) != 0) {
         IOUtil.writePackedUnsignedInt(out, _order.getLockOrderMinor());
      }
      if ((presenceMap & 8) != 0) {
         IOUtil.writePackedUnsignedInt(out, _node.getLockOrderMinor());
      }
      if ((presenceMap & 0x10) != 0) {
         IOUtil.writePackedUnsignedInt(out, _user.getLockOrderMinor());
      }
      if ((presenceMap & 0x20) != 0) {
         _linkedSpotPrice.writeExternal(out);
      }
      // One bit covers both days and only the near day is tested, so the far day must be non-null
      // whenever the near day is.
      if ((presenceMap & 0x40) != 0) {
         IOUtil.writePackedUnsignedInt(out, _swapNearDay.getDayCount());
         IOUtil.writePackedUnsignedInt(out, _swapFarDay.getDayCount());
      }
   }

   public static final P PACKER = new P();

   public static class P extends AbstractPacker {
      public Object readPacked(PackedDataSource in) throws IOException, ClassNotFoundException {
         // A leading boolean marks null, so writePacked and readPacked must stay in step.
         if (!in.readBoolean()) {
            return null;
         } else {
            return new BookEntry(in);
         }
      }

      public void writePacked(PackedDataSink out, Object obj) throws IOException {
         if (obj == null) {
            out.writeBoolean(false);
         } else {
            out.writeBoolean(true);
            ((BookEntry)obj).writePackedImpl(out);
         }
      }
   }

   /**
    * Reads the same sequence writePackedImpl writes; each nested packer carries its own null
    * handling, so optional fields need no presence bits except the swap days.
    */
   @SuppressWarnings("AccessingNonPublicFieldOfAnotherObject")
   BookEntry(PackedDataSource in) throws IOException, ClassNotFoundException {
      _price = (DecimalValue)DecimalValue.PACKER.readPacked(in);
      _size = (DecimalValue)DecimalValue.PACKER.readPacked(in);

      _matchSizeIncrement = (DecimalValue)DecimalValue.PACKER.readPacked(in);
      _minimumMatchSize = (DecimalValue)DecimalValue.PACKER.readPacked(in);
      _linkedSpotPrice = (DecimalValue)DecimalValue.PACKER.readPacked(in);

      _order = (OrderPK)OrderPK.PACKER.readPacked(in);
      _node = (NodePK)NodePK.PACKER.readPacked(in);
      _user = (UserPK)UserPK.PACKER.readPacked(in);

      _flags = in.readInt();
      // Example: a stored int 0x01000024 splits into presence 0x01000000 and flags 0x24.
      int presenceMap = _flags & WIRE_PRESENCE_MAP_BITS;
      _flags &= ~WIRE_PRESENCE_MAP_BITS;

      if ((presenceMap & 0x01000000) != 0) {
         _swapNearDay = (Day)Day.PACKER.readPacked(in);
         _swapFarDay = (Day)Day.PACKER.readPacked(in);
      }
   }

   void writePackedImpl(PackedDataSink out) throws IOException {
      DecimalValue.PACKER.writePacked(out, _price);
      DecimalValue.PACKER.writePacked(out, _size);

      DecimalValue.PACKER.writePacked(out, _matchSizeIncrement);
      DecimalValue.PACKER.writePacked(out, _minimumMatchSize);
      DecimalValue.PACKER.writePacked(out, _linkedSpotPrice);

      OrderPK.PACKER.writePacked(out, _order);
      NodePK.PACKER.writePacked(out, _node);
      UserPK.PACKER.writePacked(out, _user);

      // A local copy keeps the presence bit out of this entry's own _flags.
      int flags = _flags;

      if (_swapNearDay != null) {
         flags |= 0x01000000;
      }

      out.writeInt(flags);

      if (_swapNearDay != null) {
         Day.PACKER.writePacked(out, _swapNearDay);
         Day.PACKER.writePacked(out, _swapFarDay);
      }
   }

   public Packer getPacker() {
      return PACKER;
   }

   /**
    * Compares every field, including size, unlike aggregate.
    */
   public boolean equals(Object o) {
      if (!(o instanceof BookEntry)) {
         return false;
      }
      BookEntry other = (BookEntry)o;
      return _price.equals(other._price) &&
            _size.equals(other._size) &&
            eq(_matchSizeIncrement, other._matchSizeIncrement) &&
            eq(_minimumMatchSize, other._minimumMatchSize) &&
            eq(_linkedSpotPrice, other._linkedSpotPrice) &&
            eq(_order, other._order) &&
            eq(_node, other._node) &&
            eq(_user, other._user) &&
            eq(_swapNearDay, other._swapNearDay) &&
            eq(_swapFarDay, other._swapFarDay) &&
            _flags == other._flags;
   }

   /**
    * Null-safe: two nulls are equal, and a null never equals a non-null.
    */
   private static boolean eq(Object o1, Object o2) {
      return o1 == o2 || o1 != null && o1.equals(o2);
   }

   /**
    * Compares only minor numbers, treating null as 0, so a null key and a key whose minor is 0
    * count as equal, and the major part is ignored.
    */
   private static boolean eq(PrimaryKey o1, PrimaryKey o2) {
      int pk1 = 0;
      if (o1 != null)
         pk1 = o1.getLockOrderMinor();
      int pk2 = 0;
      if (o2 != null)
         pk2 = o2.getLockOrderMinor();
      return pk1 == pk2;
   }

   public int hashCode() {
      // Uses only price and size, which equal entries always share, so it stays consistent with
      // equals.
      return _price.hashCode() ^ _size.hashCode();
   }

   public String toString() {
      return XMLUtil.toDebugString(this, 2);
   }

   public String defaultElementName() {
      return null;
   }

   /**
    * Price and size are always written; every other field is written only when non-null, and flags
    * only when non-zero.
    */
   public void encodeToElement(DOMEncoder encoder, Element elm) {
      elm.appendChild(encoder.encodeDecimalValue("price", _price));
      elm.appendChild(encoder.encodeDecimalValue("size", _size));
      if (_matchSizeIncrement != null)
         elm.appendChild(encoder.encodeDecimalValue("matchSizeIncrement", _matchSizeIncrement));
      if (_minimumMatchSize != null)
         elm.appendChild(encoder.encodeDecimalValue("minimumMatchSize", _minimumMatchSize));
      if (_linkedSpotPrice != null)
         elm.appendChild(encoder.encodeDecimalValue("linkedSpotPrice", _linkedSpotPrice));
      if (_order != null)
         elm.appendChild(encoder.encode("order", OrderPK.class, _order));
      if (_node != null)
         elm.appendChild(encoder.encode("node", NodePK.class, _node));
      if (_user != null)
         elm.appendChild(encoder.encode("user", UserPK.class, _user));
      if (_swapNearDay != null)
         elm.appendChild(encoder.encodeDay("swapNearDay", _swapNearDay));
      if (_swapFarDay != null)
         elm.appendChild(encoder.encodeDay("swapFarDay", _swapFarDay));
      if (_flags != 0)
         elm.appendChild(encoder.encodeInt("flags", _flags));
   }

   /**
    * Price and size are taken with remove while the rest use removeIfPresent, so only the two
    * always-encoded fields are treated as required. Absent optional elements become null and
    * absent flags become 0, mirroring what encodeToElement omits.
    */
   public static Object decodeFromElement(DOMDecoder decoder, DOMDecoder.ElementList elms) {
      DecimalValue price = decoder.decodeDecimalValue(elms.remove("price"));
      DecimalValue size = decoder.decodeDecimalValue(elms.remove("size"));

      DecimalValue matchSizeIncrement = null;
      Element el = elms.removeIfPresent("matchSizeIncrement");
      if (el != null)
         matchSizeIncrement = decoder.decodeDecimalValue(el);

      DecimalValue minimumMatchSize = null;
      el = elms.removeIfPresent("minimumMatchSize");
      if (el != null)
         minimumMatchSize = decoder.decodeDecimalValue(el);

      DecimalValue linkedSpotPrice = null;
      el = elms.removeIfPresent("linkedSpotPrice");
      if (el != null)
         linkedSpotPrice = decoder.decodeDecimalValue(el);

      OrderPK order = null;
      el = elms.removeIfPresent("order");
      if (el != null)
         order = (OrderPK)decoder.decode(el, OrderPK.class);

      NodePK node = null;
      el = elms.removeIfPresent("node");
      if (el != null)
         node = (NodePK)decoder.decode(el, NodePK.class);

      UserPK user = null;
      el = elms.removeIfPresent("user");
      if (el != null)
         user = (UserPK)decoder.decode(el, UserPK.class);

      Day swapNearDay = null;
      el = elms.removeIfPresent("swapNearDay");
      if (el != null)
         swapNearDay = decoder.decodeDay(el);

      Day swapFarDay = null;
      el = elms.removeIfPresent("swapFarDay");
      if (el != null)
         swapFarDay = decoder.decodeDay(el);

      int flags = 0;
      // flags is checked with peek before remove because the encoder leaves it out when it is
      // zero.
      if (elms.peek("flags") != null)
         flags = decoder.decodeInt(elms.remove("flags"));

      return new BookEntry(price, size, matchSizeIncrement, minimumMatchSize, linkedSpotPrice,
            order, node, user, swapNearDay, swapFarDay, flags);
   }

}
