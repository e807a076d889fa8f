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
import com.sydatro.util.Currency;
import com.sydatro.util.Day;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.XMLUtil;

import java.io.Externalizable;

/**
 * A delta records which fields of an order changed and their new values. Each bit of _changed
 * marks one field, from bit 0 (new PK) up to bit 45 (fragment priorities). hashCode and the
 * getters read a value only when its bit is set.
 */
public class OrderDelta
    implements BusinessObjectDelta, Externalizable, Packable, DOMCustomRecreatable
{

    /**
     * This is the change mask: bit k set means the k-th field carries a new value. Bits above 45
     * are not examined by hashCode.
     */
    long _changed;
    /**
     * A value of 0 means not yet computed; hashCode never stores 0 as a result.
     */
    private transient int _hash;

    // Cached hash over the change mask and every changed value
    public int hashCode()
    {
        // Nothing in this method clears _hash once it is set. The cached value therefore reflects
        // the changed values as they stood on the first call.
        if (_hash == 0)
        {
            {
                // Because * binds tighter than ^, only the high 32 bits of the mask are multiplied
                // by 29 before being XORed with the low 32 bits. Every set bit of the mask,
                // including one whose value is null, therefore shapes the starting hash.
                int hash = (int)_changed ^ (int)(_changed>>>32) * 29;
                long h;
                // Bit 0 is the first field; the blocks follow in ascending bit order up to bit 45.
                // A field whose bit is clear adds neither a mixing step nor its value. Leftover
                // values for fields not in the mask therefore never affect the hash.
                if ((_changed & 1) != 0)
                {
                    // Each step multiplies in a long and XORs the high half into the low half, so
                    // bits carried past 32 are folded back rather than lost. For example, hash
                    // 0x10000000 gives h = 0x890000000; the low half 0x90000000 XOR the high half
                    // 0x8 makes 0x90000008. Since every step mixes the previous result, moving a
                    // block to another position changes the hash.
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    OrderPK v_newPK = getNewPK();
                    // A null value adds 0, but the mixing step above still runs for it. Together
                    // with the mask in the seed, this keeps "changed to null" distinct from "not
                    // changed".
                    hash ^= v_newPK == null ? 0 : v_newPK.hashCode();
                }
                if ((_changed & 2) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    String v_newSymbol = getNewSymbol();
                    hash ^= v_newSymbol == null ? 0 : v_newSymbol.hashCode();
                }
                if ((_changed & 4) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    String v_newSwapSpec = getNewSwapSpec();
                    hash ^= v_newSwapSpec == null ? 0 : v_newSwapSpec.hashCode();
                }
                if ((_changed & 8) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    RoomPK v_newRoom = getNewRoom();
                    hash ^= v_newRoom == null ? 0 : v_newRoom.hashCode();
                }
                if ((_changed & 16) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    Currency v_newLotCurrency = getNewLotCurrency();
                    hash ^= v_newLotCurrency == null ? 0 : v_newLotCurrency.hashCode();
                }
                if ((_changed & 32) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    Currency v_newQuotedCurrency = getNewQuotedCurrency();
                    hash ^= v_newQuotedCurrency == null ? 0 : v_newQuotedCurrency.hashCode();
                }
                if ((_changed & 64) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    Day v_newTradeDay = getNewTradeDay();
                    hash ^= v_newTradeDay == null ? 0 : v_newTradeDay.hashCode();
                }
                if ((_changed & 128) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    Day v_newSpotDay = getNewSpotDay();
                    hash ^= v_newSpotDay == null ? 0 : v_newSpotDay.hashCode();
                }
                if ((_changed & 256) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    DecimalValue v_newSize = getNewSize();
                    hash ^= v_newSize == null ? 0 : v_newSize.hashCode();
                }
                if ((_changed & 512) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    DecimalValue v_newSizeToShow = getNewSizeToShow();
                    hash ^= v_newSizeToShow == null ? 0 : v_newSizeToShow.hashCode();
                }
                if ((_changed & 1024) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    DecimalValue v_newCashSize = getNewCashSize();
                    hash ^= v_newCashSize == null ? 0 : v_newCashSize.hashCode();
                }
                if ((_changed & 2048) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    DecimalValue v_newPrice = getNewPrice();
                    hash ^= v_newPrice == null ? 0 : v_newPrice.hashCode();
                }
                if ((_changed & 4096) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    DecimalValue v_newStopPrice = getNewStopPrice();
                    hash ^= v_newStopPrice == null ? 0 : v_newStopPrice.hashCode();
                }
                if ((_changed & 8192) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    DecimalValue v_newMatchSizeIncrement = getNewMatchSizeIncrement();
                    hash ^= v_newMatchSizeIncrement == null ? 0 : v_newMatchSizeIncrement.hashCode();
                }
                if ((_changed & 16384) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    DecimalValue v_newMinimumMatchSize = getNewMinimumMatchSize();
                    hash ^= v_newMinimumMatchSize == null ? 0 : v_newMinimumMatchSize.hashCode();
                }
                if ((_changed & 32768) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    // The cast keeps only the low 32 bits of the value. Values that differ only
                    // above bit 31 hash the same.
                    hash ^= (int)getNewRoutingGroupMask();
                }
                if ((_changed & 65536) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    NodePKSet v_newTargetNodes = getNewTargetNodes();
                    hash ^= v_newTargetNodes == null ? 0 : v_newTargetNodes.hashCode();
                }
                if ((_changed & 131072) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    SessionRecordPK v_newSession = getNewSession();
                    hash ^= v_newSession == null ? 0 : v_newSession.hashCode();
                }
                if ((_changed & 262144) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    UserPK v_newUser = getNewUser();
                    hash ^= v_newUser == null ? 0 : v_newUser.hashCode();
                }
                if ((_changed & 524288) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    NodePK v_newNode = getNewNode();
                    hash ^= v_newNode == null ? 0 : v_newNode.hashCode();
                }
                if ((_changed & 1048576) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    hash ^= (int)getNewTimeInForce();
                }
                if ((_changed & 2097152) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    hash ^= (int)getNewSourceType();
                }
                if ((_changed & 4194304) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    OrderPKSet v_newOcos = getNewOcos();
                    hash ^= v_newOcos == null ? 0 : v_newOcos.hashCode();
                }
                if ((_changed & 8388608) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    // A boolean contributes 1 or 0, so false leaves the mixed hash unchanged. Only
                    // the mask bit and the mixing step mark it as present.
                    hash ^= getNewKilledOnDisconnect() ? 1 : 0;
                }
                if ((_changed & 16777216) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    hash ^= (int)getNewState();
                }
                if ((_changed & 33554432) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    hash ^= (int)getNewFreezeReason();
                }
                if ((_changed & 67108864) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    long v_newCreatedTime = getNewCreatedTime();
                    // A long is folded by XORing its high and low halves. This matches the scheme
                    // Long.hashCode uses, so both halves count.
                    hash ^= (int)(v_newCreatedTime ^ (v_newCreatedTime>>>32));
                }
                if ((_changed & 134217728) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    long v_newExpirationTime = getNewExpirationTime();
                    hash ^= (int)(v_newExpirationTime ^ (v_newExpirationTime>>>32));
                }
                if ((_changed & 268435456) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    long v_newPlacedTime = getNewPlacedTime();
                    hash ^= (int)(v_newPlacedTime ^ (v_newPlacedTime>>>32));
                }
                if ((_changed & 536870912) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    long v_newFrozenTime = getNewFrozenTime();
                    hash ^= (int)(v_newFrozenTime ^ (v_newFrozenTime>>>32));
                }
                if ((_changed & 1073741824) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    DecimalValue v_newFilledSize = getNewFilledSize();
                    hash ^= v_newFilledSize == null ? 0 : v_newFilledSize.hashCode();
                }
                // From bit 31 upward the masks need the L suffix: 2147483648 does not fit in an
                // int literal and will not compile, and larger values would not reach the high
                // bits of _changed.
                if ((_changed & 2147483648L) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    DecimalValue v_newFilledCashSize = getNewFilledCashSize();
                    hash ^= v_newFilledCashSize == null ? 0 : v_newFilledCashSize.hashCode();
                }
                if ((_changed & 4294967296L) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    DecimalValue v_newAverageFillPrice = getNewAverageFillPrice();
                    hash ^= v_newAverageFillPrice == null ? 0 : v_newAverageFillPrice.hashCode();
                }
                if ((_changed & 8589934592L) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    DealPKSet v_newDeals = getNewDeals();
                    hash ^= v_newDeals == null ? 0 : v_newDeals.hashCode();
                }
                if ((_changed & 17179869184L) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    String v_newHandshakeData = getNewHandshakeData();
                    hash ^= v_newHandshakeData == null ? 0 : v_newHandshakeData.hashCode();
                }
                if ((_changed & 34359738368L) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    FeedPK v_newFeed = getNewFeed();
                    hash ^= v_newFeed == null ? 0 : v_newFeed.hashCode();
                }
                if ((_changed & 68719476736L) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    String v_newClientOrderID = getNewClientOrderID();
                    hash ^= v_newClientOrderID == null ? 0 : v_newClientOrderID.hashCode();
                }
                if ((_changed & 137438953472L) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    OrderPK v_newReplacedOrder = getNewReplacedOrder();
                    hash ^= v_newReplacedOrder == null ? 0 : v_newReplacedOrder.hashCode();
                }
                if ((_changed & 274877906944L) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    OrderPK v_newReplacedByOrder = getNewReplacedByOrder();
                    hash ^= v_newReplacedByOrder == null ? 0 : v_newReplacedByOrder.hashCode();
                }
                if ((_changed & 549755813888L) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    OrderPK v_newIfDoneParent = getNewIfDoneParent();
                    hash ^= v_newIfDoneParent == null ? 0 : v_newIfDoneParent.hashCode();
                }
                if ((_changed & 1099511627776L) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    OrderPKSet v_newIfDoneChildren = getNewIfDoneChildren();
                    hash ^= v_newIfDoneChildren == null ? 0 : v_newIfDoneChildren.hashCode();
                }
                if ((_changed & 2199023255552L) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    String v_newFixData = getNewFixData();
                    hash ^= v_newFixData == null ? 0 : v_newFixData.hashCode();
                }
                if ((_changed & 4398046511104L) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    String v_newCustomOrderInfo = getNewCustomOrderInfo();
                    hash ^= v_newCustomOrderInfo == null ? 0 : v_newCustomOrderInfo.hashCode();
                }
                if ((_changed & 8796093022208L) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    String v_newAllocationStrategy = getNewAllocationStrategy();
                    hash ^= v_newAllocationStrategy == null ? 0 : v_newAllocationStrategy.hashCode();
                }
                if ((_changed & 17592186044416L) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    hash ^= (int)getNewFlags();
                }
                if ((_changed & 35184372088832L) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    String v_newFragmentPriorities = getNewFragmentPriorities();
                    hash ^= v_newFragmentPriorities == null ? 0 : v_newFragmentPriorities.hashCode();
                }
                // Zero is kept as the "not yet computed" marker, so a real result of zero is
                // stored as 40. Without this, such a delta would recompute the hash on every call.
                _hash = hash != 0 ? hash : 40;
            }
        }
        return _hash;
    }

    public String toString()
    {
        return XMLUtil.getXMLFragment(this);
    }

    public String defaultElementName()
    {
        return null;
    }
}
