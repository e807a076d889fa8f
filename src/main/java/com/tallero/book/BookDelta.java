package com.tallero.book;

import com.tallero.room.Room;
import com.tallero.room.RoomDelta;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.math.DecimalValue;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.ByteBufferDataSink;
import com.sydatro.nio.ByteBufferDataSource;
import com.sydatro.nio.DataInputReadingDataSource;
import com.sydatro.nio.DataOutputWritingDataSink;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.IOUtil;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;
import com.sydatro.xml.XMLUtil;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Describes the differences that were made in a Book.
 */
public class BookDelta implements BusinessObjectDelta,
                                 Externalizable,
                                 DOMCustomRecreatable
{
    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID =
        SerialVersionHelper.getUID(BookDelta.class) ^
        DecimalValue.serialVersionUID ^ 0x8701a42fc9772542L ^
        RoomDelta.publicSerialVersionUID;

    /**
     * Mask used to indicate that the "roomValue" field of a Book has
     * changed.  This mask is set in the return value from
     * BookDelta#getChanged when the "roomValue" field of a Book has
     * changed.
     */
    public static final long ROOM_VALUE_CHANGED = 1L;

    /**
     * Mask used to indicate that the "totalBuyLimit" property of a
     * Book has changed.  This mask is set in the return value from
     * BookDelta#getChanged when the "totalBuyLimit" property of a
     * Book has changed.
     */
    public static final long TOTAL_BUY_LIMIT_CHANGED = 2L;

    /**
     * Mask used to indicate that the "totalSellLimit" property of a
     * Book has changed.  This mask is set in the return value from
     * BookDelta#getChanged when the "totalSellLimit" property of a
     * Book has changed.
     */
    public static final long TOTAL_SELL_LIMIT_CHANGED = 4L;

    /**
     * Mask used to indicate that the "networkBestBid" property of a
     * Book has changed.  This mask is set in the return value from
     * BookDelta#getChanged when the "networkBestBid" property of a
     * Book has changed.
     */
    public static final long NETWORK_BEST_BID_CHANGED = 8L;

    /**
     * Mask used to indicate that the "networkBestOffer" property of a
     * Book has changed.  This mask is set in the return value from
     * BookDelta#getChanged when the "networkBestOffer" property of a
     * Book has changed.
     */
    public static final long NETWORK_BEST_OFFER_CHANGED = 16L;

    /**
     * Mask used to indicate that the "aggregatedBestBid" property of
     * a Book has changed.  This mask is set in the return value from
     * BookDelta#getChanged when the "aggregatedBestBid" property of
     * a Book has changed.
     */
    public static final long AGGREGATED_BEST_BID_CHANGED = 32L;

    /**
     * Mask used to indicate that the "aggregatedBestOffer" property
     * of a Book has changed.  This mask is set in the return value
     * from BookDelta#getChanged when the "aggregatedBestOffer"
     * property of a Book has changed.
     */
    public static final long AGGREGATED_BEST_OFFER_CHANGED = 64L;

    /**
     * Mask used to indicate that the BookEntry "bids" property of a
     * Book has changed.  This mask is set in the return value from
     * BookDelta#getChanged when the "bids" property of a Book has
     * changed.
     */
    public static final long BIDS_CHANGED = 128L;

    /**
     * Mask used to indicate that the BookEntry "offers" property of
     * a Book has changed.  This mask is set in the return value from
     * BookDelta#getChanged when the "offers" property of a Book has
     * changed.
     */
    public static final long OFFERS_CHANGED = 256L;

    // -----------------------------------------------
    // Property Fields:
    // -----------------------------------------------

    private long _changed;
    /**
     * Each value field is meaningful only while its bit is set in _changed. Every reader (applyTo,
     * the getters and both encoders) checks the bit before using the field.
     */
    private RoomDelta _roomDelta;
    private DecimalValue _newTotalBuyLimit;
    private DecimalValue _newTotalSellLimit;
    private DecimalValue _newNetworkBestBid;
    private DecimalValue _newNetworkBestOffer;
    private BookEntry _newAggregatedBestBid;
    private BookEntry _newAggregatedBestOffer;
    private ListDelta _bidDelta;
    private ListDelta _offerDelta;

    // -----------------------------------------------
    // Helper Classes:
    // -----------------------------------------------

    /**
     * Class to hold a delta for List data.
     */
    private static class ListDelta
        implements DOMCustomRecreatable, Packable
    {
        // Begin changed content in the list. (inclusive)
        private int _replaceBegin;

        // End changed content in the list. (exclusive)
        private int _replaceEnd;

        // New content replacing the changed range of the list.
        private BookEntry[] _replacement;

        /**
         * Instances are filled in by compute, the packer and the XML decoder, which set the fields
         * directly.
         */
        ListDelta() { }

        /**
         * Compares two Lists and creates a new list delta from the
         * differences.
         */
        public static ListDelta compute(List<BookEntry> oldList, List<BookEntry> newList)
        {
            int head = 0;
            int oldListSize = oldList.size();
            int newListSize = newList.size();

            // Compute the replaceBegin index:
            for ( ; head < oldListSize && head < newListSize; head++) {
                // equals is called on the old list's entries, so every entry of oldList must be
                // non-null.
                if (!oldList.get(head).equals(newList.get(head))) {
                    break;
                }
            }

            // Both lists are equal only when the prefix scan covered every element and the sizes
            // match. Null is returned in that case, and BookDelta treats null as "no change" for
            // that side.
            if (head == oldListSize && oldListSize == newListSize) {
                // Easy check to see if both lists are the same.
                return null;
            }

            // Compute the replaceEnd index...
            int tail = 0;
            // The bound on tail keeps the common suffix from overlapping the common prefix. For
            // old [A,A] and new [A,A,A], head is 2 and tail stays 0, so the delta inserts one A at
            // index 2 instead of counting the same A twice.
            for ( ; oldListSize - tail > head && newListSize - tail > head; tail++) {
                if (!oldList.get(oldListSize - tail - 1).equals(
                        newList.get(newListSize - tail - 1))) {
                    break;
                }
            }

            // Lists have changed. Create delta struct...
            ListDelta listDelta = new ListDelta();
            listDelta._replaceBegin = head;
            // replaceEnd is an index into the old list, while the replacement length comes from
            // the new list. For old [A,B,C,D] and new [A,X,D], head is 1 and tail is 1, so begin
            // is 1, end is 3 and the replacement is [X].
            listDelta._replaceEnd = oldListSize - tail;

            // Copy the replacement entries...
            listDelta._replacement = new BookEntry[newListSize - tail - head];
            for (int i = listDelta._replacement.length - 1; i >= 0; i--) {
                listDelta._replacement[i] = newList.get(i + head);
            }
            return listDelta;
        }

        /**
         * Applies the modifications described in this delta to the
         * specified List object.
         */
        public void applyTo(List<BookEntry> list)
        {
            int changeSize = _replaceEnd - _replaceBegin;
            // Positions present in both ranges are overwritten in place. Then either the extra
            // replacement entries are inserted, or the extra old entries are removed.
            if (changeSize <= _replacement.length) {
                // Replace existing Entries:
                for (int i = changeSize - 1; i >= 0; i--) {
                    list.set(i + _replaceBegin, _replacement[i]);
                }

                // Add remaining Entries:
                for (int i = changeSize; i < _replacement.length; i++) {
                    list.add(i + _replaceBegin, _replacement[i]);
                }
            }
            else {
                // Replace existing Entries:
                for (int i = _replacement.length - 1; i >= 0; i--) {
                    list.set(i + _replaceBegin, _replacement[i]);
                }

                // Remove Entries:
                for (int i = changeSize - 1; i >= _replacement.length; i--) {
                    list.remove(i + _replaceBegin);
                }
            }
        }

        /**
         * Return the Begin index to replace in target list.
         */
        public int getReplaceBegin()
        {
            return _replaceBegin;
        }

        /**
         * Return the End index to replace in target list.
         */
        public int getReplaceEnd()
        {
            return _replaceEnd;
        }

        /**
         * Return the replacement BookEntrys to make in target list when
         * applied the BookDelta.
         */
        public BookEntry[] getReplacement()
        {
            return _replacement;
        }

        /**
         * Packer for ListDelta instances.
         */
        public static final ListDeltaPacker LIST_DELTA_PACKER =
            new ListDeltaPacker();

        public static class ListDeltaPacker
            extends AbstractPacker
        {
            /**
             * The layout is a presence flag, then begin, end, a replacement count and that many
             * BookEntry values. writePacked must produce exactly this layout.
             */
            public Object readPacked(PackedDataSource source)
                throws IOException, ClassNotFoundException
            {
                if (!source.readBoolean()) {
                    return null;
                }

                ListDelta listDelta = new ListDelta();
                listDelta._replaceBegin = source.readInt();
                listDelta._replaceEnd = source.readInt();

                // A negative count cannot come from writePacked, so it is rejected as a corrupt
                // stream.
                int count = source.readInt();
                if (count < 0) {
                    throw new StreamCorruptedException(
                        "negative replacement count: " + count);
                }
                // The initial capacity is capped at 16, so a corrupted large count does not
                // allocate up front. The list grows only as entries are actually read.
                List<BookEntry> replacement =
                    new ArrayList<BookEntry>(Math.min(count, 16));
                for (int i = 0; i < count; i++) {
                    replacement.add(
                        (BookEntry)BookEntry.PACKER.readPacked(source));
                }
                listDelta._replacement =
                    replacement.toArray(new BookEntry[replacement.size()]);

                return listDelta;
            }

            public void writePacked(PackedDataSink sink, Object obj)
                 throws IOException
            {
                // Null is written as a single false flag, which readPacked turns back into null.
                if (obj == null) {
                    sink.writeBoolean(false);
                    return;
                }
                else {
                    sink.writeBoolean(true);
                }

                ListDelta listDelta = (ListDelta)obj;
                sink.writeInt(listDelta._replaceBegin);
                sink.writeInt(listDelta._replaceEnd);

                // _replacement must be non-null here. compute always creates an array, possibly of
                // length 0.
                BookEntry[] body = listDelta._replacement;
                sink.writeInt(body.length);
                for (int i = 0; i < body.length; i++) {
                    BookEntry.PACKER.writePacked(sink, body[i]);
                }
            }
        }

        /**
         * Packable interface method.  Returns an instance of a
         * ListDeltaPacker.
         */
        public Packer getPacker()
        {
            return LIST_DELTA_PACKER;
        }

        /**
         * Generate the XML document from this ListDelta instance.
         */
        public String toString()
        {
            return XMLUtil.toDebugString(this, 2);
        }

        // --------------------------------------------------
        // DOMCustomRecreatable interface (DOMCustomRecreator)
        // --------------------------------------------------

        /**
         * Always returns null.
         */
        public String defaultElementName()
        {
            return null;
        }

        /**
         * Encodes fields of this class as XML elements.
         */
        public void encodeToElement(DOMEncoder encoder, Element root)
        {
            root.appendChild(encoder.encodeInt("replaceBegin", _replaceBegin));
            root.appendChild(encoder.encodeInt("replaceEnd", _replaceEnd));
            root.appendChild(encoder.encode("replacement", BookEntry[].class, _replacement));
        }

        /**
         * Static decoder for this class.
         */
        public static Object decodeFromElement(DOMDecoder decoder,
                                               DOMDecoder.ElementList elements)
        {
            ListDelta listDelta = new ListDelta();
            // The element names must match those written by encodeToElement.
            listDelta._replaceBegin = decoder.decodeInt(elements.remove("replaceBegin"));
            listDelta._replaceEnd = decoder.decodeInt(elements.remove("replaceEnd"));
            listDelta._replacement = (BookEntry[])decoder.decode(elements.remove("replacement"), BookEntry[].class);
            return listDelta;
        }
    }

    // -----------------------------------------------
    // Constructors, initializers, and cloners:
    // -----------------------------------------------

    /**
     * Public no-arg constructor
     */
    public BookDelta()
    {
    }

    /**
     * Constructs an instance of a BookDelta that represents the
     * differences between the two specified Book objects.
     *
     * <p>The result of this operation is an immutable object that can
     * be applied to the base Book in order to modify the base Book
     * such that it is identical to the "new" Book.
     *
     * <p>Note that this constructor compaires all fields of the Book
     * objects.
     *
     * @param oldBook the base Book object.
     * @param newBook the "updated" Book object.
     */
    public BookDelta(Book oldBook,
                     Book newBook)
    {
        // A mask of -1 sets every bit, so all fields are compared.
        this(oldBook, newBook, -1L);
    }

    /**
     * Constructs an instance of a BookDelta that represents the
     * differences between the two specified Book objects.
     *
     * <p>The result of this operation is an immutable object that can
     * be applied to the base Book in order to modify the base Book
     * such that it is identical to the "new" Book.
     *
     * @param oldBook the base Book object.
     * @param newBook the "updated" Book object.
     * @param fieldMask the mask specifying which fields to
     * consider when computing the deltas.  The mask value consists of
     * bitwise-ORs of the field flags defined in the class
     * BookDelta (for example:
     * <code>BookDelta.ROOM_VALUE_CHANGED |
     * BookDelta.BIDS_CHANGED</code>).
     */
    public BookDelta(Book oldBook, Book newBook, long fieldMask)
    {
        // A bit is set only for fields that were both requested in fieldMask and actually differ.
        // Fields left out of the mask never appear in the delta.
        this._changed = 0L;

        // roomValue:
        if ((fieldMask & BookDelta.ROOM_VALUE_CHANGED) != 0L) {
            // The RoomDelta is kept even when it is empty. Without ROOM_VALUE_CHANGED it is
            // ignored, and it is neither serialized nor applied.
            this._roomDelta = new RoomDelta(oldBook.getRoomValue(), newBook.getRoomValue());
            if (!this._roomDelta.isEmpty()) {
                this._changed |= BookDelta.ROOM_VALUE_CHANGED;
            }
        }

        // totalBuyLimit:
        if ((fieldMask & BookDelta.TOTAL_BUY_LIMIT_CHANGED) != 0L) {
            DecimalValue oldTotalBuyLimit = oldBook.getTotalBuyLimit();
            DecimalValue newTotalBuyLimit = newBook.getTotalBuyLimit();
            // Identical references, including two nulls, are not a change. The null checks come
            // before equals so that a null old value does not throw. A change to null is recorded
            // with the bit set and a null new value.
            if (!(oldTotalBuyLimit == newTotalBuyLimit)) {
                if (oldTotalBuyLimit == null || newTotalBuyLimit == null || !oldTotalBuyLimit.equals(newTotalBuyLimit)) {
                    this._changed |= BookDelta.TOTAL_BUY_LIMIT_CHANGED;
                    this._newTotalBuyLimit = newBook.getTotalBuyLimit();
                }
            }
        }

        // totalSellLimit:
        if ((fieldMask & BookDelta.TOTAL_SELL_LIMIT_CHANGED) != 0L) {
            DecimalValue oldTotalSellLimit = oldBook.getTotalSellLimit();
            DecimalValue newTotalSellLimit = newBook.getTotalSellLimit();
            if (!(oldTotalSellLimit == newTotalSellLimit)) {
                if (oldTotalSellLimit == null || newTotalSellLimit == null || !oldTotalSellLimit.equals(newTotalSellLimit)) {
                    this._changed |= BookDelta.TOTAL_SELL_LIMIT_CHANGED;
                    this._newTotalSellLimit = newBook.getTotalSellLimit();
                }
            }
        }

        // networkBestBid:
        if ((fieldMask & BookDelta.NETWORK_BEST_BID_CHANGED) != 0L) {
            DecimalValue oldNetworkBestBid = oldBook.getNetworkBestBid();
            DecimalValue newNetworkBestBid = newBook.getNetworkBestBid();
            if (!(oldNetworkBestBid == newNetworkBestBid)) {
                if (oldNetworkBestBid == null || newNetworkBestBid == null || !oldNetworkBestBid.equals(newNetworkBestBid)) {
                    this._changed |= BookDelta.NETWORK_BEST_BID_CHANGED;
                    this._newNetworkBestBid = newBook.getNetworkBestBid();
                }
            }
        }

        // networkBestOffer:
        if ((fieldMask & BookDelta.NETWORK_BEST_OFFER_CHANGED) != 0L) {
            DecimalValue oldNetworkBestOffer = oldBook.getNetworkBestOffer();
            DecimalValue newNetworkBestOffer = newBook.getNetworkBestOffer();
            if (!(oldNetworkBestOffer == newNetworkBestOffer)) {
                if (oldNetworkBestOffer == null || newNetworkBestOffer == null || !oldNetworkBestOffer.equals(newNetworkBestOffer)) {
                    this._changed |= BookDelta.NETWORK_BEST_OFFER_CHANGED;
                    this._newNetworkBestOffer = newBook.getNetworkBestOffer();
                }
            }
        }

        // aggregatedBestBid:
        if ((fieldMask & BookDelta.AGGREGATED_BEST_BID_CHANGED) != 0L) {
            BookEntry oldAggregatedBestBid = oldBook.getAggregatedBestBid();
            BookEntry newAggregatedBestBid = newBook.getAggregatedBestBid();
            if (!(oldAggregatedBestBid == newAggregatedBestBid)) {
                if (oldAggregatedBestBid == null || newAggregatedBestBid == null || !oldAggregatedBestBid.equals(newAggregatedBestBid)) {
                    this._changed |= BookDelta.AGGREGATED_BEST_BID_CHANGED;
                    this._newAggregatedBestBid = newBook.getAggregatedBestBid();
                }
            }
        }

        // aggregatedBestOffer:
        if ((fieldMask & BookDelta.AGGREGATED_BEST_OFFER_CHANGED) != 0L) {
            BookEntry oldAggregatedBestOffer = oldBook.getAggregatedBestOffer();
            BookEntry newAggregatedBestOffer = newBook.getAggregatedBestOffer();
            if (!(oldAggregatedBestOffer == newAggregatedBestOffer)) {
                if (oldAggregatedBestOffer == null || newAggregatedBestOffer == null || !oldAggregatedBestOffer.equals(newAggregatedBestOffer)) {
                    this._changed |= BookDelta.AGGREGATED_BEST_OFFER_CHANGED;
                    this._newAggregatedBestOffer = newBook.getAggregatedBestOffer();
                }
            }
        }

        // bidEntries:
        if ((fieldMask & BookDelta.BIDS_CHANGED) != 0L) {
            // compute returns null when the lists are equal, so BIDS_CHANGED is set only when a
            // ListDelta exists.
            this._bidDelta = ListDelta.compute(oldBook._bids, newBook._bids);
            if (this._bidDelta != null) {
                this._changed |= BookDelta.BIDS_CHANGED;
            }
        }

        // offerEntries:
        if ((fieldMask & BookDelta.OFFERS_CHANGED) != 0L) {
            this._offerDelta = ListDelta.compute(oldBook._offers, newBook._offers);
            if (this._offerDelta != null) {
                this._changed |= BookDelta.OFFERS_CHANGED;
            }
        }
    }

    /**
     * Returns a new BookDelta instance containing only the changes
     * indicated by the specified bit mask.
     *
     * @param fieldMask the bitwise ORs of the changes-flags indicating
     * which changes to retain in the new BookDelta instance.
     *
     * @return a new BookDelta containing the intersection of the
     * changes made to this instance and the specified mask.
     */
    public BusinessObjectDelta cloneSubset(long fieldMask)
    {
        BookDelta subset = new BookDelta();
        // Only changes that are both present here and requested in fieldMask are kept. Values and
        // sub-deltas are shared with this instance by reference, not copied.
        long retainedChanges = getChanged() & fieldMask;
        subset._changed = retainedChanges;

        // roomValue:
        if ((retainedChanges & BookDelta.ROOM_VALUE_CHANGED) != 0L) {
            subset._roomDelta = this._roomDelta;
        }

        // totalBuyLimit:
        if ((retainedChanges & BookDelta.TOTAL_BUY_LIMIT_CHANGED) != 0L) {
            subset._newTotalBuyLimit = this._newTotalBuyLimit;
        }

        // totalSellLimit:
        if ((retainedChanges & BookDelta.TOTAL_SELL_LIMIT_CHANGED) != 0L) {
            subset._newTotalSellLimit = this._newTotalSellLimit;
        }

        // networkBestBid:
        if ((retainedChanges & BookDelta.NETWORK_BEST_BID_CHANGED) != 0L) {
            subset._newNetworkBestBid = this._newNetworkBestBid;
        }

        // networkBestOffer:
        if ((retainedChanges & BookDelta.NETWORK_BEST_OFFER_CHANGED) != 0L) {
            subset._newNetworkBestOffer = this._newNetworkBestOffer;
        }

        // aggregatedBestBid:
        if ((retainedChanges & BookDelta.AGGREGATED_BEST_BID_CHANGED) != 0L) {
            subset._newAggregatedBestBid = this._newAggregatedBestBid;
        }

        // aggregatedBestOffer:
        if ((retainedChanges & BookDelta.AGGREGATED_BEST_OFFER_CHANGED) != 0L) {
            subset._newAggregatedBestOffer = this._newAggregatedBestOffer;
        }

        // bidEntries:
        if ((retainedChanges & BookDelta.BIDS_CHANGED) != 0L) {
            subset._bidDelta = this._bidDelta;
        }

        // offerEntries:
        if ((retainedChanges & BookDelta.OFFERS_CHANGED) != 0L) {
            subset._offerDelta = this._offerDelta;
        }

        return subset;
    }

    // -----------------------------------------------
    // Standard BusinessObjectDelta interface methods
    // -----------------------------------------------

    /**
     * @see com.sydatro.cbo.BusinessObjectDelta#getChanged()
     */
    public long getChanged()
    {
        return this._changed;
    }

    /**
     * @see com.sydatro.cbo.BusinessObjectDelta#isEmpty()
     */
    public boolean isEmpty()
    {
        return this._changed == 0L;
    }

    /**
     * BusinessObjectDelta's cannot be joined.
     *
     * @see com.sydatro.cbo.BusinessObjectDelta#join(BusinessObjectDelta)
     */
    public BusinessObjectDelta join(BusinessObjectDelta deltaObj)
    {
        // This always throws; deltas cannot be combined here.
        throw new UnsupportedOperationException("join not supported for BookDelta");
    }

    /**
     * Modifies the given Book such that it represents the resulting
     * state of the original Book and the accumulated differences
     * represented by this BookDelta.
     */
    public void applyTo(BusinessObject busObj)
    {
        // A non-Book argument throws ClassCastException.
        Book modifyMe = (Book)busObj;

        // Apply changes:
        if ((this._changed & BookDelta.ROOM_VALUE_CHANGED) != 0L) {
            // Update a clone of the Room value and set its locking level
            // before storing it back into the Book.
            Room roomValue = modifyMe.getRoomValue().clone();
            this._roomDelta.applyTo(roomValue);
            roomValue._setLockingLevel(1);
            modifyMe.setRoomValue(roomValue);

        }

        // If totalBuyLimit has changed, set the new totalBuyLimit:
        if ((this._changed & BookDelta.TOTAL_BUY_LIMIT_CHANGED) != 0L) {
            modifyMe.setTotalBuyLimit(this._newTotalBuyLimit);
        }

        // If totalSellLimit has changed, set the new totalSellLimit:
        if ((this._changed & BookDelta.TOTAL_SELL_LIMIT_CHANGED) != 0L) {
            modifyMe.setTotalSellLimit(this._newTotalSellLimit);
        }

        // If networkBestBid has changed, set the new networkBestBid:
        if ((this._changed & BookDelta.NETWORK_BEST_BID_CHANGED) != 0L) {
            modifyMe.setNetworkBestBid(this._newNetworkBestBid);
        }

        // If networkBestOffer has changed, set the new networkBestOffer:
        if ((this._changed & BookDelta.NETWORK_BEST_OFFER_CHANGED) != 0L) {
            modifyMe.setNetworkBestOffer(this._newNetworkBestOffer);
        }

        // If aggregatedBestBid has changed, set the new aggregatedBestBid:
        if ((this._changed & BookDelta.AGGREGATED_BEST_BID_CHANGED) != 0L) {
            modifyMe.setAggregatedBestBid(this._newAggregatedBestBid);
        }

        // If aggregatedBestOffer has changed, set the new aggregatedBestOffer:
        if ((this._changed & BookDelta.AGGREGATED_BEST_OFFER_CHANGED) != 0L) {
            modifyMe.setAggregatedBestOffer(this._newAggregatedBestOffer);
        }

        // If bidEntries has changed, set the new bidEntries:
        if ((this._changed & BookDelta.BIDS_CHANGED) != 0L) {
            // This cache is cleared whenever either list changes, whichever side it is.
            modifyMe._bestSwapEntries = null; // Invalidate best-swap!
            // The Book's own list is edited in place, so it must still match the list the delta
            // was computed from.
            this._bidDelta.applyTo(modifyMe._bids);
        }

        // If offerEntries has changed, set the new offerEntries:
        if ((this._changed & BookDelta.OFFERS_CHANGED) != 0L) {
            modifyMe._bestSwapEntries = null; // Invalidate best-swap!
            this._offerDelta.applyTo(modifyMe._offers);
        }
    }

    // ---------------------------------------------
    // Utility methods to facilitate displaying data:
    // ---------------------------------------------

    /**
     * Appends the specified flags in hexadecimal to the specified
     * StringBuilder, unless they are zero.
     */
    public StringBuilder appendFieldNames(StringBuilder sb,
                                          long syntaxFlags,
                                          String fieldSeparator)
    {
        // The separator arguments are not used; only the flags are printed. BIDS_CHANGED |
        // OFFERS_CHANGED (128 + 256) prints as "0x180".
        if ((syntaxFlags != 0L)) {
            sb.append("0x").append(Long.toHexString(syntaxFlags));
        }
        return sb;
    }

    /**
     * Appends the specified flags in hexadecimal to the specified
     * StringBuilder, unless they are zero.
     */
    public StringBuilder appendFieldValues(StringBuilder sb,
                                           long syntaxFlags,
                                           String valueSeparator,
                                           String nullValueString)
    {
        // The separator and null-string arguments are not used; only the flags are printed in
        // hexadecimal.
        if ((syntaxFlags != 0L)) {
            sb.append("0x").append(Long.toHexString(syntaxFlags));
        }
        return sb;
    }

    // ---------------------------------------------
    // roomValue Field Methods:
    // ---------------------------------------------

    /**
     * @return true if the delta represents a new value for roomValue property,
     * false otherwise.
     */
    public boolean isRoomValueChanged()
    {
        return (this._changed & BookDelta.ROOM_VALUE_CHANGED) != 0L;
    }

    /**
     * @return the RoomDelta representing the difference between the old and
     * new values for the roomValue property.
     */
    public RoomDelta getRoomDelta()
    {
        if (!isRoomValueChanged()) {
            throw new IllegalStateException("no new roomValue");
        }

        return this._roomDelta;
    }

    // ---------------------------------------------
    // totalBuyLimit Field Methods:
    // ---------------------------------------------

    /**
     * @return true if the delta represents a new value for totalBuyLimit property,
     * false otherwise.
     */
    public boolean isTotalBuyLimitChanged()
    {
        return (this._changed & BookDelta.TOTAL_BUY_LIMIT_CHANGED) != 0L;
    }

    /**
     * @return the new value of the totalBuyLimit property.
     */
    public DecimalValue getNewTotalBuyLimit()
    {
        // The getter throws instead of returning null because null can be a recorded new value.
        // The exception separates "unchanged" from "changed to null".
        if (!isTotalBuyLimitChanged()) {
            throw new IllegalStateException("no new totalBuyLimit");
        }

        return this._newTotalBuyLimit;
    }

    // ---------------------------------------------
    // totalSellLimit Field Methods:
    // ---------------------------------------------

    /**
     * @return true if the delta represents a new value for totalSellLimit property,
     * false otherwise.
     */
    public boolean isTotalSellLimitChanged()
    {
        return (this._changed & BookDelta.TOTAL_SELL_LIMIT_CHANGED) != 0L;
    }

    /**
     * @return the new value of the totalSellLimit property.
     */
    public DecimalValue getNewTotalSellLimit()
    {
        if (!isTotalSellLimitChanged()) {
            throw new IllegalStateException("no new totalSellLimit");
        }

        return this._newTotalSellLimit;
    }

    // ---------------------------------------------
    // networkBestBid Field Methods:
    // ---------------------------------------------

    /**
     * @return true if the delta represents a new value for networkBestBid property,
     * false otherwise.
     */
    public boolean isNetworkBestBidChanged()
    {
        return (this._changed & BookDelta.NETWORK_BEST_BID_CHANGED) != 0L;
    }

    /**
     * @return the new value of the networkBestBid property.
     */
    public DecimalValue getNewNetworkBestBid()
    {
        if (!isNetworkBestBidChanged()) {
            throw new IllegalStateException("no new networkBestBid");
        }

        return this._newNetworkBestBid;
    }

    // ---------------------------------------------
    // networkBestOffer Field Methods:
    // ---------------------------------------------

    /**
     * @return true if the delta represents a new value for networkBestOffer property,
     * false otherwise.
     */
    public boolean isNetworkBestOfferChanged()
    {
        return (this._changed & BookDelta.NETWORK_BEST_OFFER_CHANGED) != 0L;
    }

    /**
     * @return the new value of the networkBestOffer property.
     */
    public DecimalValue getNewNetworkBestOffer()
    {
        if (!isNetworkBestOfferChanged()) {
            throw new IllegalStateException("no new networkBestOffer");
        }

        return this._newNetworkBestOffer;
    }

    // ---------------------------------------------
    // aggregatedBestBid Field Methods:
    // ---------------------------------------------

    /**
     * @return true if the delta represents a new value for aggregatedBestBid property,
     * false otherwise.
     */
    public boolean isAggregatedBestBidChanged()
    {
        return (this._changed & BookDelta.AGGREGATED_BEST_BID_CHANGED) != 0L;
    }

    /**
     * @return the new value of the aggregatedBestBid property.
     */
    public BookEntry getNewAggregatedBestBid()
    {
        if (!isAggregatedBestBidChanged()) {
            throw new IllegalStateException("no new aggregatedBestBid");
        }

        return this._newAggregatedBestBid;
    }

    // ---------------------------------------------
    // aggregatedBestOffer Field Methods:
    // ---------------------------------------------

    /**
     * @return true if the delta represents a new value for aggregatedBestOffer property,
     * false otherwise.
     */
    public boolean isAggregatedBestOfferChanged()
    {
        return (this._changed & BookDelta.AGGREGATED_BEST_OFFER_CHANGED) != 0L;
    }

    /**
     * @return the new value of the aggregatedBestOffer property.
     */
    public BookEntry getNewAggregatedBestOffer()
    {
        if (!isAggregatedBestOfferChanged()) {
            throw new IllegalStateException("no new aggregatedBestOffer");
        }

        return this._newAggregatedBestOffer;
    }

    // ---------------------------------------------
    // bidEntries Field Methods:
    // ---------------------------------------------

    /**
     * Returns the Begin index to replace in target list, or -1 if the
     * bid list was not modified.
     */
    public int getBidReplaceBegin()
    {
        // When the bid list is unchanged, -1 is returned instead of throwing, since _bidDelta is
        // null then.
        return (this._changed & BookDelta.BIDS_CHANGED) == 0L ? -1 : this._bidDelta.getReplaceBegin();
    }

    /**
     * Returns the End index to replace in target list, or -1 if the
     * bid list was not modified.
     */
    public int getBidReplaceEnd()
    {
        return (this._changed & BookDelta.BIDS_CHANGED) == 0L ? -1 : this._bidDelta.getReplaceEnd();
    }

    /**
     * Returns the size of the bid array of replacement Entries, or 0 if the
     * bid list was not modified.
     */
    public int getBidReplacementSize()
    {
        // When the bid list is unchanged, 0 is returned.
        return (this._changed & BookDelta.BIDS_CHANGED) == 0L ? 0 : this._bidDelta.getReplacement().length;
    }

    // ---------------------------------------------
    // offerEntries Field Methods:
    // ---------------------------------------------

    /**
     * Returns the Begin index to replace in target list, or -1 if the
     * offer list was not modified.
     */
    public int getOfferReplaceBegin()
    {
        return (this._changed & BookDelta.OFFERS_CHANGED) == 0L ? -1 : this._offerDelta.getReplaceBegin();
    }

    /**
     * Returns the End index to replace in target list, or -1 if the
     * offer list was not modified.
     */
    public int getOfferReplaceEnd()
    {
        return (this._changed & BookDelta.OFFERS_CHANGED) == 0L ? -1 : this._offerDelta.getReplaceEnd();
    }

    /**
     * Returns the size of the offer array of replacement Entries, or 0 if the
     * offer list was not modified.
     */
    public int getOfferReplacementSize()
    {
        return (this._changed & BookDelta.OFFERS_CHANGED) == 0L ? 0 : this._offerDelta.getReplacement().length;
    }

    // -----------------------------------------------
    // Externalizable interface methods:
    // -----------------------------------------------

    /**
     * Externalizable read method.
     */
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        // Two wire formats are read here, both little-endian. A size of 0 means the fields follow
        // directly in the stream. A positive size means a length-prefixed block of exactly that
        // many bytes. The block form always holds at least the 8-byte change mask, so 0 cannot be
        // mistaken for it.
        int packedSize = in.readInt();
        if (packedSize < 0) {
            throw new StreamCorruptedException("negative packed size: " + packedSize);
        }

        PackedDataSource source;
        if (packedSize == 0) {
            source = new DataInputReadingDataSource(in, ByteOrder.LITTLE_ENDIAN);
        }
        else {
            byte[] packedBytes = readPackedBytes(in, packedSize);
            source = new ByteBufferDataSource(ByteBuffer.wrap(packedBytes).order(ByteOrder.LITTLE_ENDIAN));
        }

        // The bits read here decide which fields are present, in the same fixed order
        // writeExternal used. Fields whose bit is clear keep their default null.
        this._changed = source.readLong();

        if ((this._changed & BookDelta.ROOM_VALUE_CHANGED) != 0L) {
            this._roomDelta = (RoomDelta)RoomDelta.PACKER.readPacked(source);
        }
        if ((this._changed & BookDelta.TOTAL_BUY_LIMIT_CHANGED) != 0L) {
            this._newTotalBuyLimit = (DecimalValue)DecimalValue.PACKER.readPacked(source);
        }
        if ((this._changed & BookDelta.TOTAL_SELL_LIMIT_CHANGED) != 0L) {
            this._newTotalSellLimit = (DecimalValue)DecimalValue.PACKER.readPacked(source);
        }
        if ((this._changed & BookDelta.NETWORK_BEST_BID_CHANGED) != 0L) {
            this._newNetworkBestBid = (DecimalValue)DecimalValue.PACKER.readPacked(source);
        }
        if ((this._changed & BookDelta.NETWORK_BEST_OFFER_CHANGED) != 0L) {
            this._newNetworkBestOffer = (DecimalValue)DecimalValue.PACKER.readPacked(source);
        }
        if ((this._changed & BookDelta.AGGREGATED_BEST_BID_CHANGED) != 0L) {
            this._newAggregatedBestBid = (BookEntry)BookEntry.PACKER.readPacked(source);
        }
        if ((this._changed & BookDelta.AGGREGATED_BEST_OFFER_CHANGED) != 0L) {
            this._newAggregatedBestOffer = (BookEntry)BookEntry.PACKER.readPacked(source);
        }
        if ((this._changed & BookDelta.BIDS_CHANGED) != 0L) {
            this._bidDelta = (ListDelta)ListDelta.LIST_DELTA_PACKER.readPacked(source);
        }
        if ((this._changed & BookDelta.OFFERS_CHANGED) != 0L) {
            this._offerDelta = (ListDelta)ListDelta.LIST_DELTA_PACKER.readPacked(source);
        }
    }

    /**
     * Reads the given number of bytes, growing the buffer only as the
     * bytes actually arrive.
     */
    private static byte[] readPackedBytes(ObjectInput in, int size)
        throws IOException
    {
        // The buffer grows in chunks of at most 8192 bytes, so a corrupted size cannot force a
        // large allocation before the data arrives. A size of 20000 is read as 8192, 8192 and
        // 3616. readFully throws if the stream ends early.
        int chunkSize = Math.min(size, 8192);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = size;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            in.readFully(chunk, 0, n);
            bytes.write(chunk, 0, n);
            remaining -= n;
        }
        return bytes.toByteArray();
    }

    /**
     * Externalizable write method.
     */
    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        boolean onNewWire = false;
        // The direct-stream format is used only when the stream's protocol version compares
        // greater than "5.5.4". The leading 0 tells readExternal that no length-prefixed block
        // follows.
        if (IOUtil.compareToProtocolVersion(out, "5.5.4") > 0) {
            onNewWire = true;
            out.writeInt(0);
        }

        PackedDataSink sink;
        if (onNewWire) {
            sink = new DataOutputWritingDataSink(out);
        }
        else {
            ByteBuffer buffer = ByteBuffer.allocate(1520).order(ByteOrder.LITTLE_ENDIAN);
            sink = new ByteBufferDataSink(buffer, true);
        }

        // The mask is written first because the reader uses its bits to decide which fields
        // follow. The fields after it must stay in this exact order, matching readExternal.
        sink.writeLong(this._changed);

        if ((this._changed & BookDelta.ROOM_VALUE_CHANGED) != 0L) {
            RoomDelta.PACKER.writePacked(sink, this._roomDelta);
        }
        if ((this._changed & BookDelta.TOTAL_BUY_LIMIT_CHANGED) != 0L) {
            DecimalValue.PACKER.writePacked(sink, this._newTotalBuyLimit);
        }
        if ((this._changed & BookDelta.TOTAL_SELL_LIMIT_CHANGED) != 0L) {
            DecimalValue.PACKER.writePacked(sink, this._newTotalSellLimit);
        }
        if ((this._changed & BookDelta.NETWORK_BEST_BID_CHANGED) != 0L) {
            DecimalValue.PACKER.writePacked(sink, this._newNetworkBestBid);
        }
        if ((this._changed & BookDelta.NETWORK_BEST_OFFER_CHANGED) != 0L) {
            DecimalValue.PACKER.writePacked(sink, this._newNetworkBestOffer);
        }
        if ((this._changed & BookDelta.AGGREGATED_BEST_BID_CHANGED) != 0L) {
            BookEntry.PACKER.writePacked(sink, this._newAggregatedBestBid);
        }
        if ((this._changed & BookDelta.AGGREGATED_BEST_OFFER_CHANGED) != 0L) {
            BookEntry.PACKER.writePacked(sink, this._newAggregatedBestOffer);
        }
        if ((this._changed & BookDelta.BIDS_CHANGED) != 0L) {
            ListDelta.LIST_DELTA_PACKER.writePacked(sink, this._bidDelta);
        }
        if ((this._changed & BookDelta.OFFERS_CHANGED) != 0L) {
            ListDelta.LIST_DELTA_PACKER.writePacked(sink, this._offerDelta);
        }

        if (onNewWire) {
            sink.close();
        }
        else {
            ByteBufferDataSink newSink = (ByteBufferDataSink)sink;
            ByteBuffer outBuffer = newSink.getBuffer();
            // flip sets the limit to the number of bytes written and the position to 0, so only
            // the packed bytes are copied out.
            outBuffer.flip();

            byte[] packedBytes = new byte[outBuffer.limit()];
            outBuffer.get(packedBytes);

            // The byte count is written before the bytes; readExternal takes any positive count as
            // the block length.
            out.writeInt(packedBytes.length);
            out.write(packedBytes);
        }
    }

    // -----------------------------------------------
    // Debug string of this BookDelta as XML data:
    // -----------------------------------------------

    public String toString()
    {
        return com.sydatro.xml.XMLUtil.toDebugString(this, 2);
    }

    // -----------------------------------------------
    // DOMCustomRecreatable implementation methods:
    // -----------------------------------------------

    /**
     * Returns the element name to use to represent what kind of object this
     * is in an XML document.
     */
    public String defaultElementName()
    {
        return null;
    }

    /**
     * Encodes fields of this class as XML elements.
     */
    public void encodeToElement(DOMEncoder encoder, Element root)
    {
        // If roomValue has changed, make an element to contain it:
        if ((this._changed & BookDelta.ROOM_VALUE_CHANGED) != 0L) {
            // Only changed fields get an element, so decodeFromElement can recover the mask from
            // element presence.
            root.appendChild(encoder.encode("roomDelta",RoomDelta.class, this._roomDelta));
        }
        // If totalBuyLimit has changed, make an element to contain it:
        if ((this._changed & BookDelta.TOTAL_BUY_LIMIT_CHANGED) != 0L) {
            root.appendChild(encoder.encode("newTotalBuyLimit",DecimalValue.class, this._newTotalBuyLimit));
        }
        // If totalSellLimit has changed, make an element to contain it:
        if ((this._changed & BookDelta.TOTAL_SELL_LIMIT_CHANGED) != 0L) {
            root.appendChild(encoder.encode("newTotalSellLimit",DecimalValue.class, this._newTotalSellLimit));
        }
        // If networkBestBid has changed, make an element to contain it:
        if ((this._changed & BookDelta.NETWORK_BEST_BID_CHANGED) != 0L) {
            root.appendChild(encoder.encode("newNetworkBestBid",DecimalValue.class, this._newNetworkBestBid));
        }
        // If networkBestOffer has changed, make an element to contain it:
        if ((this._changed & BookDelta.NETWORK_BEST_OFFER_CHANGED) != 0L) {
            root.appendChild(encoder.encode("newNetworkBestOffer",DecimalValue.class, this._newNetworkBestOffer));
        }
        // If aggregatedBestBid has changed, make an element to contain it:
        if ((this._changed & BookDelta.AGGREGATED_BEST_BID_CHANGED) != 0L) {
            root.appendChild(encoder.encode("newAggregatedBestBid",BookEntry.class, this._newAggregatedBestBid));
        }
        // If aggregatedBestOffer has changed, make an element to contain it:
        if ((this._changed & BookDelta.AGGREGATED_BEST_OFFER_CHANGED) != 0L) {
            root.appendChild(encoder.encode("newAggregatedBestOffer",BookEntry.class, this._newAggregatedBestOffer));
        }
        // If bidEntries has changed, make an element to contain it:
        if ((this._changed & BookDelta.BIDS_CHANGED) != 0L) {
            root.appendChild(encoder.encode("bidDelta",ListDelta.class, this._bidDelta));
        }
        // If offerEntries has changed, make an element to contain it:
        if ((this._changed & BookDelta.OFFERS_CHANGED) != 0L) {
            root.appendChild(encoder.encode("offerDelta",ListDelta.class, this._offerDelta));
        }
    }

    /**
     * Static decoder for this class.
     */
    public static Object decodeFromElement(DOMDecoder decoder,
                                           DOMDecoder.ElementList elements)
    {
        // _changed is rebuilt from which elements are present. The element names here must match
        // those written by encodeToElement.
        BookDelta delta = new BookDelta();
        delta._changed = 0L;

        // Decode a "roomDelta" element if present:
        if (elements.peek("roomDelta") != null) {
            delta._changed |= BookDelta.ROOM_VALUE_CHANGED;
            delta._roomDelta = (RoomDelta)decoder.decode(elements.remove("roomDelta"), RoomDelta.class);
        }
        // Decode a "newTotalBuyLimit" element if present:
        if (elements.peek("newTotalBuyLimit") != null) {
            delta._changed |= BookDelta.TOTAL_BUY_LIMIT_CHANGED;
            delta._newTotalBuyLimit = (DecimalValue)decoder.decode(elements.remove("newTotalBuyLimit"), DecimalValue.class);
        }
        // Decode a "newTotalSellLimit" element if present:
        if (elements.peek("newTotalSellLimit") != null) {
            delta._changed |= BookDelta.TOTAL_SELL_LIMIT_CHANGED;
            delta._newTotalSellLimit = (DecimalValue)decoder.decode(elements.remove("newTotalSellLimit"), DecimalValue.class);
        }
        // Decode a "newNetworkBestBid" element if present:
        if (elements.peek("newNetworkBestBid") != null) {
            delta._changed |= BookDelta.NETWORK_BEST_BID_CHANGED;
            delta._newNetworkBestBid = (DecimalValue)decoder.decode(elements.remove("newNetworkBestBid"), DecimalValue.class);
        }
        // Decode a "newNetworkBestOffer" element if present:
        if (elements.peek("newNetworkBestOffer") != null) {
            delta._changed |= BookDelta.NETWORK_BEST_OFFER_CHANGED;
            delta._newNetworkBestOffer = (DecimalValue)decoder.decode(elements.remove("newNetworkBestOffer"), DecimalValue.class);
        }
        // Decode a "newAggregatedBestBid" element if present:
        if (elements.peek("newAggregatedBestBid") != null) {
            delta._changed |= BookDelta.AGGREGATED_BEST_BID_CHANGED;
            delta._newAggregatedBestBid = (BookEntry)decoder.decode(elements.remove("newAggregatedBestBid"), BookEntry.class);
        }
        // Decode a "newAggregatedBestOffer" element if present:
        if (elements.peek("newAggregatedBestOffer") != null) {
            delta._changed |= BookDelta.AGGREGATED_BEST_OFFER_CHANGED;
            delta._newAggregatedBestOffer = (BookEntry)decoder.decode(elements.remove("newAggregatedBestOffer"), BookEntry.class);
        }
        // Decode a "bidDelta" element if present:
        if (elements.peek("bidDelta") != null) {
            delta._changed |= BookDelta.BIDS_CHANGED;
            delta._bidDelta = (ListDelta)decoder.decode(elements.remove("bidDelta"), ListDelta.class);
        }
        // Decode a "offerDelta" element if present:
        if (elements.peek("offerDelta") != null) {
            delta._changed |= BookDelta.OFFERS_CHANGED;
            delta._offerDelta = (ListDelta)decoder.decode(elements.remove("offerDelta"), ListDelta.class);
        }

        return delta;
    }
}
