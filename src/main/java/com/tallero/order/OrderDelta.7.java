package com.tallero.order;

import com.tallero.deal.DealPKSet;
import com.tallero.feed.FeedPK;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.room.RoomPK;
import com.tallero.sess.SessionRecordPK;
import com.tallero.user.UserPK;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.math.DecimalValue;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.StringPacker;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;
import com.sydatro.xml.DOMCustomRecreatable;

import java.io.Externalizable;
import java.io.IOException;

/** <code>OrderDelta</code> instances represent
  * the changes made to an <code>Order</code> business object.
  * Each bit of the changed mask marks one field whose new value
  * is held by the delta.
  * They are also packable.
  *
  * @see Order
  */
public class OrderDelta
  implements BusinessObjectDelta, Externalizable, Packable,
             DOMCustomRecreatable

{

    // Data members
    
    long _changed;

    /**
     * Field n in this declaration order owns mask bit n, with value 2 to the power n. For example,
     * _pk is bit 0 (1), _price is bit 11 (2048) and _fragmentPriorities is bit 45
     * (35184372088832). Bits 46 to 63 are unused. A new field would take bit 46 (70368744177664)
     * and must be written and compared after all existing fields.
     */
    private OrderPK _pk;
    private String _symbol;
    private String _swapSpec;
    private RoomPK _room;
    private Currency _lotCurrency;
    private Currency _quotedCurrency;
    private Day _tradeDay;
    private Day _spotDay;
    private DecimalValue _size;
    private DecimalValue _sizeToShow;
    private DecimalValue _cashSize;
    private DecimalValue _price;
    private DecimalValue _stopPrice;
    private DecimalValue _matchSizeIncrement;
    private DecimalValue _minimumMatchSize;
    private int _routingGroupMask;
    private NodePKSet _targetNodes;
    private SessionRecordPK _session;
    private UserPK _user;
    private NodePK _node;
    private char _timeInForce;
    private char _sourceType;
    private OrderPKSet _ocos;
    private boolean _killedOnDisconnect;
    private char _state;
    private char _freezeReason;
    private long _createdTime;
    private long _expirationTime;
    private long _placedTime;
    private long _frozenTime;
    private DecimalValue _filledSize;
    private DecimalValue _filledCashSize;
    private DecimalValue _averageFillPrice;
    private DealPKSet _deals;
    private String _handshakeData;
    private FeedPK _feed;
    private String _clientOrderID;
    private OrderPK _replacedOrder;
    private OrderPK _replacedByOrder;
    private OrderPK _ifDoneParent;
    private OrderPKSet _ifDoneChildren;
    private String _fixData;
    private String _customOrderInfo;
    private String _allocationStrategy;
    private int _flags;
    private String _fragmentPriorities;

    /** Packer instance for this class.
      */
    public static final P PACKER = new P();

    /** Writes a reference marker, the changed mask and then
      * the new value of every changed field, in bit order.
      */
    static void _writePackedImpl(PackedDataSink out,OrderDelta od)
            throws IOException

    {
        // Null is accepted here rather than rejected, so callers can pack an absent delta in the
        // same stream position as a present one.
        if (od == null)
        {
            // A null delta is written as this marker alone, with no mask and no fields after it.
            // The two marker values differ, so a reader can tell a null delta from a present one.
            // Both values must stay fixed for data that is already packed.
            out.writeInt(-129085514);
        }
        else
        {
            // This marker means a delta is present, and the mask and the changed values follow it.
            out.writeInt(129085513);

            // The mask is read once into a local, so every bit test below uses the same value that
            // is written just below.
            long changed = od._changed;

            // The mask goes out before any field value, so a reader knows which values follow, and
            // in what order, before it reads them. A field whose bit is clear writes nothing, so
            // its stored value never reaches the stream.
            out.writeLong(changed);

            // Fields are written strictly in ascending bit order, and the stream carries no field
            // tags. Reordering these blocks, or moving a field to another bit, shifts every later
            // value and breaks reading of data packed before the change. For example, a mask of
            // 2053 (1 + 4 + 2048) writes the pk, then the swap spec, then the price, and nothing
            // else. Object fields go through their own type's packer, so how a null value is
            // written is up to that packer.
            if ((changed & 1L) != 0L)
                OrderPK.PACKER.
                    writePacked(out,od._pk);
                    
            if ((changed & 2L) != 0L)
                StringPacker.INSTANCE.
                    writePacked(out,od._symbol);
                    
            if ((changed & 4L) != 0L)
                StringPacker.INSTANCE.
                    writePacked(out,od._swapSpec);
                    
            if ((changed & 8L) != 0L)
                RoomPK.PACKER.
                    writePacked(out,od._room);
                    
            if ((changed & 16L) != 0L)
                Currency.PACKER.
                    writePacked(out,od._lotCurrency);
                    
            if ((changed & 32L) != 0L)
                Currency.PACKER.
                    writePacked(out,od._quotedCurrency);
                    
            if ((changed & 64L) != 0L)
                Day.PACKER.
                    writePacked(out,od._tradeDay);
                    
            if ((changed & 128L) != 0L)
                Day.PACKER.
                    writePacked(out,od._spotDay);
                    
            if ((changed & 256L) != 0L)
                DecimalValue.PACKER.
                    writePacked(out,od._size);
                    
            if ((changed & 512L) != 0L)
                DecimalValue.PACKER.
                    writePacked(out,od._sizeToShow);
                    
            if ((changed & 1024L) != 0L)
                DecimalValue.PACKER.
                    writePacked(out,od._cashSize);
                    
            if ((changed & 2048L) != 0L)
                DecimalValue.PACKER.
                    writePacked(out,od._price);
                    
            if ((changed & 4096L) != 0L)
                DecimalValue.PACKER.
                    writePacked(out,od._stopPrice);
                    
            if ((changed & 8192L) != 0L)
                DecimalValue.PACKER.
                    writePacked(out,od._matchSizeIncrement);
                    
            if ((changed & 16384L) != 0L)
                DecimalValue.PACKER.
                    writePacked(out,od._minimumMatchSize);
                    
            // Primitive fields are written straight to the sink without a packer. They cannot be
            // null, so they carry no marker of their own.
            if ((changed & 32768L) != 0L)
                out.writeInt(od._routingGroupMask);

            if ((changed & 65536L) != 0L)
                NodePKSet.PACKER.
                    writePacked(out,od._targetNodes);
                    
            if ((changed & 131072L) != 0L)
                SessionRecordPK.PACKER.
                    writePacked(out,od._session);
                    
            if ((changed & 262144L) != 0L)
                UserPK.PACKER.
                    writePacked(out,od._user);
                    
            if ((changed & 524288L) != 0L)
                NodePK.PACKER.
                    writePacked(out,od._node);
                    
            if ((changed & 1048576L) != 0L)
                out.writeChar(od._timeInForce);

            if ((changed & 2097152L) != 0L)
                out.writeChar(od._sourceType);

            if ((changed & 4194304L) != 0L)
                OrderPKSet.PACKER.
                    writePacked(out,od._ocos);
                    
            if ((changed & 8388608L) != 0L)
                out.writeBoolean(od._killedOnDisconnect);

            if ((changed & 16777216L) != 0L)
                out.writeChar(od._state);

            if ((changed & 33554432L) != 0L)
                out.writeChar(od._freezeReason);

            if ((changed & 67108864L) != 0L)
                out.writeLong(od._createdTime);

            if ((changed & 134217728L) != 0L)
                out.writeLong(od._expirationTime);

            if ((changed & 268435456L) != 0L)
                out.writeLong(od._placedTime);

            if ((changed & 536870912L) != 0L)
                out.writeLong(od._frozenTime);

            if ((changed & 1073741824L) != 0L)
                DecimalValue.PACKER.
                    writePacked(out,od._filledSize);
                    
            // From this bit on, the values exceed Integer.MAX_VALUE. The L suffix keeps them long
            // constants, because an int literal this large would not compile.
            if ((changed & 2147483648L) != 0L)
                DecimalValue.PACKER.
                    writePacked(out,od._filledCashSize);
                    
            if ((changed & 4294967296L) != 0L)
                DecimalValue.PACKER.
                    writePacked(out,od._averageFillPrice);
                    
            if ((changed & 8589934592L) != 0L)
                DealPKSet.PACKER.
                    writePacked(out,od._deals);
                    
            if ((changed & 17179869184L) != 0L)
                StringPacker.INSTANCE.
                    writePacked(out,od._handshakeData);
                    
            if ((changed & 34359738368L) != 0L)
                FeedPK.PACKER.
                    writePacked(out,od._feed);
                    
            if ((changed & 68719476736L) != 0L)
                StringPacker.INSTANCE.
                    writePacked(out,od._clientOrderID);
                    
            if ((changed & 137438953472L) != 0L)
                OrderPK.PACKER.
                    writePacked(out,od._replacedOrder);
                    
            if ((changed & 274877906944L) != 0L)
                OrderPK.PACKER.
                    writePacked(out,od._replacedByOrder);
                    
            if ((changed & 549755813888L) != 0L)
                OrderPK.PACKER.
                    writePacked(out,od._ifDoneParent);
                    
            if ((changed & 1099511627776L) != 0L)
                OrderPKSet.PACKER.
                    writePacked(out,od._ifDoneChildren);
                    
            if ((changed & 2199023255552L) != 0L)
                StringPacker.INSTANCE.
                    writePacked(out,od._fixData);
                    
            if ((changed & 4398046511104L) != 0L)
                StringPacker.INSTANCE.
                    writePacked(out,od._customOrderInfo);
                    
            if ((changed & 8796093022208L) != 0L)
                StringPacker.INSTANCE.
                    writePacked(out,od._allocationStrategy);
                    
            if ((changed & 17592186044416L) != 0L)
                out.writeInt(od._flags);

            // This is the highest bit in use, 2 to the power 45. A field added later belongs after
            // this block with the next higher bit, so that older layouts keep their positions.
            if ((changed & 35184372088832L) != 0L)
                StringPacker.INSTANCE.
                    writePacked(out,od._fragmentPriorities);
        }
    }
    /** Indicates whether or not this <code>OrderDelta</code>
      * is equal to the specified object.
      *
      * <p>Two <code>OrderDelta</code> instances are 
      * <i>equal</i> if they have the same changed mask and
      * the same new value for every changed field.
      *
      * @param o the object to which this <code>OrderDelta</code>
      *     is compared.
      * @return <code>true</code> if the specified object is equal 
      *     to this <code>OrderDelta</code>.
      */
    @Override
    public boolean equals(Object o)
    {
        // instanceof is false for null, so equals(null) returns false without a separate check. An
        // instance of a subclass can still compare equal to an OrderDelta here.
        if (!(o instanceof OrderDelta)) return(false);

        OrderDelta od = (OrderDelta)o;

        // result is assigned on every path out of the block below before it is returned.
        boolean result;
        Object newValL, newValR;

        // The do-while(false) serves as a breakable block. The first mismatch sets result to false
        // and breaks straight to the return, so the remaining fields are never examined.
        do
        {
            // Deltas that mark different sets of fields as changed are unequal, even if every
            // value they hold happens to agree.
            if (getChanged() != od.getChanged())
            {
                result = false;
                break;
            }

            // The deltas are assumed equal until a changed field disagrees. With an empty mask no
            // field is tested, so two deltas with equal empty masks compare equal.
            result = true;

            // Only fields whose bit is set are compared. Values kept for unchanged fields are
            // ignored, which matches what the packed form carries. Bits are tested on this delta's
            // _changed only, after the masks were compared above.
            if (((_changed & 1L) != 0L))
            {
                // changed: pk
                newValL = getNewPK();
                newValR = od.getNewPK();

                // This comparison is null-safe. Two nulls are equal, a null and a non-null value
                // are not, and otherwise the value's own equals decides. The same test repeats for
                // every object field below.
                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 2L) != 0L))
            {
                // changed: symbol
                newValL = getNewSymbol();
                newValR = od.getNewSymbol();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 4L) != 0L))
            {
                // changed: swapSpec
                newValL = getNewSwapSpec();
                newValR = od.getNewSwapSpec();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 8L) != 0L))
            {
                // changed: room
                newValL = getNewRoom();
                newValR = od.getNewRoom();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 16L) != 0L))
            {
                // changed: lotCurrency
                newValL = getNewLotCurrency();
                newValR = od.getNewLotCurrency();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 32L) != 0L))
            {
                // changed: quotedCurrency
                newValL = getNewQuotedCurrency();
                newValR = od.getNewQuotedCurrency();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 64L) != 0L))
            {
                // changed: tradeDay
                newValL = getNewTradeDay();
                newValR = od.getNewTradeDay();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 128L) != 0L))
            {
                // changed: spotDay
                newValL = getNewSpotDay();
                newValR = od.getNewSpotDay();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 256L) != 0L))
            {
                // changed: size
                newValL = getNewSize();
                newValR = od.getNewSize();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 512L) != 0L))
            {
                // changed: sizeToShow
                newValL = getNewSizeToShow();
                newValR = od.getNewSizeToShow();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 1024L) != 0L))
            {
                // changed: cashSize
                newValL = getNewCashSize();
                newValR = od.getNewCashSize();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 2048L) != 0L))
            {
                // changed: price
                newValL = getNewPrice();
                newValR = od.getNewPrice();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 4096L) != 0L))
            {
                // changed: stopPrice
                newValL = getNewStopPrice();
                newValR = od.getNewStopPrice();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 8192L) != 0L))
            {
                // changed: matchSizeIncrement
                newValL = getNewMatchSizeIncrement();
                newValR = od.getNewMatchSizeIncrement();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 16384L) != 0L))
            {
                // changed: minimumMatchSize
                newValL = getNewMinimumMatchSize();
                newValR = od.getNewMinimumMatchSize();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            // Primitive fields are compared with != rather than equals, since they hold no object
            // and cannot be null.
            if (((_changed & 32768L) != 0L))
            {
                // changed: routingGroupMask
                if (getNewRoutingGroupMask() != 
                    od.getNewRoutingGroupMask())

                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 65536L) != 0L))
            {
                // changed: targetNodes
                newValL = getNewTargetNodes();
                newValR = od.getNewTargetNodes();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 131072L) != 0L))
            {
                // changed: session
                newValL = getNewSession();
                newValR = od.getNewSession();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 262144L) != 0L))
            {
                // changed: user
                newValL = getNewUser();
                newValR = od.getNewUser();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 524288L) != 0L))
            {
                // changed: node
                newValL = getNewNode();
                newValR = od.getNewNode();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 1048576L) != 0L))
            {
                // changed: timeInForce
                if (getNewTimeInForce() != 
                    od.getNewTimeInForce())

                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 2097152L) != 0L))
            {
                // changed: sourceType
                if (getNewSourceType() != 
                    od.getNewSourceType())

                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 4194304L) != 0L))
            {
                // changed: ocos
                newValL = getNewOcos();
                newValR = od.getNewOcos();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 8388608L) != 0L))
            {
                // changed: killedOnDisconnect
                if (getNewKilledOnDisconnect() != 
                    od.getNewKilledOnDisconnect())

                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 16777216L) != 0L))
            {
                // changed: state
                if (getNewState() != 
                    od.getNewState())

                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 33554432L) != 0L))
            {
                // changed: freezeReason
                if (getNewFreezeReason() != 
                    od.getNewFreezeReason())

                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 67108864L) != 0L))
            {
                // changed: createdTime
                if (getNewCreatedTime() != 
                    od.getNewCreatedTime())

                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 134217728L) != 0L))
            {
                // changed: expirationTime
                if (getNewExpirationTime() != 
                    od.getNewExpirationTime())

                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 268435456L) != 0L))
            {
                // changed: placedTime
                if (getNewPlacedTime() != 
                    od.getNewPlacedTime())

                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 536870912L) != 0L))
            {
                // changed: frozenTime
                if (getNewFrozenTime() != 
                    od.getNewFrozenTime())

                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 1073741824L) != 0L))
            {
                // changed: filledSize
                newValL = getNewFilledSize();
                newValR = od.getNewFilledSize();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 2147483648L) != 0L))
            {
                // changed: filledCashSize
                newValL = getNewFilledCashSize();
                newValR = od.getNewFilledCashSize();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 4294967296L) != 0L))
            {
                // changed: averageFillPrice
                newValL = getNewAverageFillPrice();
                newValR = od.getNewAverageFillPrice();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 8589934592L) != 0L))
            {
                // changed: deals
                newValL = getNewDeals();
                newValR = od.getNewDeals();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 17179869184L) != 0L))
            {
                // changed: handshakeData
                newValL = getNewHandshakeData();
                newValR = od.getNewHandshakeData();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 34359738368L) != 0L))
            {
                // changed: feed
                newValL = getNewFeed();
                newValR = od.getNewFeed();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 68719476736L) != 0L))
            {
                // changed: clientOrderID
                newValL = getNewClientOrderID();
                newValR = od.getNewClientOrderID();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 137438953472L) != 0L))
            {
                // changed: replacedOrder
                newValL = getNewReplacedOrder();
                newValR = od.getNewReplacedOrder();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 274877906944L) != 0L))
            {
                // changed: replacedByOrder
                newValL = getNewReplacedByOrder();
                newValR = od.getNewReplacedByOrder();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 549755813888L) != 0L))
            {
                // changed: ifDoneParent
                newValL = getNewIfDoneParent();
                newValR = od.getNewIfDoneParent();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 1099511627776L) != 0L))
            {
                // changed: ifDoneChildren
                newValL = getNewIfDoneChildren();
                newValR = od.getNewIfDoneChildren();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 2199023255552L) != 0L))
            {
                // changed: fixData
                newValL = getNewFixData();
                newValR = od.getNewFixData();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 4398046511104L) != 0L))
            {
                // changed: customOrderInfo
                newValL = getNewCustomOrderInfo();
                newValR = od.getNewCustomOrderInfo();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 8796093022208L) != 0L))
            {
                // changed: allocationStrategy
                newValL = getNewAllocationStrategy();
                newValR = od.getNewAllocationStrategy();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 17592186044416L) != 0L))
            {
                // changed: flags
                if (getNewFlags() != 
                    od.getNewFlags())

                {
                    result = false;
                    break;
                }
            }

            if (((_changed & 35184372088832L) != 0L))
            {
                // changed: fragmentPriorities
                newValL = getNewFragmentPriorities();
                newValR = od.getNewFragmentPriorities();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }
        } while (false);

        // Reaching this point without a false result means the masks matched and every changed
        // field agreed.
        return(result);
    }


}
