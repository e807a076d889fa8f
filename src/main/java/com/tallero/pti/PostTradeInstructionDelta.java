/*
 * Records which properties of a post-trade instruction differ between two states, and keeps each
 * new value beside a change mask held in _changed. That mask uses bits 0 to 19, one per property.
 * A delta can be built by comparing two instructions, by copying a subset of another delta,
 * through the withSet methods that return modified copies, by merging a sequence with join, or by
 * decoding one of three encodings: Java externalization, the packer format and DOM elements.
 * applyTo replays the recorded values onto an instruction while an interceptor brackets the whole
 * batch. Every method keeps one invariant: a value field counts only when its bit is set, and all
 * readers, writers, comparisons and hashes visit the properties in the same bit order.
 */
package com.tallero.pti;

import com.tallero.adj.BalanceAdjustmentPK;
import com.tallero.adj.BalanceAdjustmentPKSet;
import com.tallero.alloc.Allocation;
import com.tallero.ccypair.CurrencyPairPK;
import com.tallero.deal.DealPKSet;
import com.tallero.flow.FlowPKSet;
import com.tallero.node.NodePK;
import com.tallero.user.UserPK;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.math.DecimalValue;
import com.sydatro.nio.AbstractPacker;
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

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;

import org.w3c.dom.Element;

/**
 * Acts as a BusinessObjectDelta, so it can be joined with other deltas and applied to a business
 * object. As an Externalizable it must keep a public no-argument constructor, because Java
 * serialization creates the instance through it before calling readExternal. Packable exposes the
 * binary packer format, and DOMCustomRecreatable exposes the element encoding.
 */
public class PostTradeInstructionDelta
        implements BusinessObjectDelta, Externalizable, Packable, DOMCustomRecreatable {
    /**
     * The serial version UID is taken from SerialVersionHelper for this class, not written as a
     * literal, so it is set in one place.
     */
    private static final long serialVersionUID = SerialVersionHelper.getUID( PostTradeInstructionDelta.class);

    /**
     * This header is the first int of every packed record. Its bitwise complement marks a null
     * delta. Packed data written with any other header value is rejected by _readPackedImpl with a
     * StreamCorruptedException, so changing this constant makes earlier packed data unreadable.
     */
    static final int PACKED_FORM_VERSION = 151001639;

    /**
     * Built with the no-argument constructor, so its mask is zero and isEmpty returns true. The
     * withSet methods and cloneSubset build new instances, so calling them on this shared constant
     * leaves it empty.
     */
    public static final PostTradeInstructionDelta NO_CHANGE = new PostTradeInstructionDelta();

    /**
     * Each flag is one bit of _changed. The shift is int arithmetic widened to long, which holds
     * for positions up to 30; a flag at position 31 or above would need 1L. The bit order is also
     * the order in which every method below visits the properties, and the order of fields in both
     * binary encodings. A new property must therefore be added at the same position in the
     * constructor, applyTo, cloneSubset, join, both read/write pairs, equals, hashCode and the DOM
     * methods.
     */
    public static final long PK_CHANGED              = 1 << 0;
    public static final long USER_CHANGED            = 1 << 1;
    public static final long NODE_CHANGED            = 1 << 2;
    public static final long RESPONDING_USER_CHANGED  = 1 << 3;
    public static final long TARGET_NODE_CHANGED     = 1 << 4;
    public static final long INSTRUCTION_TYPE_CHANGED = 1 << 5;
    public static final long CURRENCY_PAIR_CHANGED   = 1 << 6;
    public static final long TRADING_SESSION_TIME_CHANGED  = 1 << 7;
    public static final long SETTLEMENT_TIME_CHANGED   = 1 << 8;
    public static final long ALLOCATION_CHANGED      = 1 << 9;
    public static final long DEALS_CHANGED           = 1 << 10;
    public static final long BALANCE_ADJUSTMENTS_CHANGED  = 1 << 11;
    public static final long FLOWS_CHANGED           = 1 << 12;
    public static final long TOTAL_BASE_AMOUNT_CHANGED  = 1 << 13;
    public static final long TOTAL_COUNTER_AMOUNT_CHANGED  = 1 << 14;
    public static final long CREATED_ADJUSTMENT_CHANGED  = 1 << 15;
    public static final long APPLIED_CHANGED         = 1 << 16;
    public static final long FREEZE_REASON_CHANGED    = 1 << 17;
    public static final long CREATED_TIME_CHANGED     = 1 << 18;
    public static final long FROZEN_TIME_CHANGED      = 1 << 19;

    /**
     * Fifteen of the twenty bits. It leaves out RESPONDING_USER_CHANGED,
     * CREATED_ADJUSTMENT_CHANGED, APPLIED_CHANGED, FREEZE_REASON_CHANGED and FROZEN_TIME_CHANGED.
     * It can be passed as the mask to cloneSubset or to the three-argument constructor, so that
     * only those fifteen properties are kept or compared.
     */
    public static final long CONST_PROPERTIES  =
        PK_CHANGED | USER_CHANGED | NODE_CHANGED | TARGET_NODE_CHANGED
      | INSTRUCTION_TYPE_CHANGED | CURRENCY_PAIR_CHANGED | TRADING_SESSION_TIME_CHANGED 
      | SETTLEMENT_TIME_CHANGED | ALLOCATION_CHANGED | DEALS_CHANGED | BALANCE_ADJUSTMENTS_CHANGED 
      | FLOWS_CHANGED | TOTAL_BASE_AMOUNT_CHANGED | TOTAL_COUNTER_AMOUNT_CHANGED | CREATED_TIME_CHANGED;

    /**
     * Lists all twenty bits, so its value is the same as ALL_PROPERTIES.
     */
    public static final long PERSISTENT_PROPERTIES  =
        PK_CHANGED | USER_CHANGED | NODE_CHANGED | RESPONDING_USER_CHANGED | TARGET_NODE_CHANGED
      | INSTRUCTION_TYPE_CHANGED | CURRENCY_PAIR_CHANGED | TRADING_SESSION_TIME_CHANGED 
      | SETTLEMENT_TIME_CHANGED | ALLOCATION_CHANGED | DEALS_CHANGED | BALANCE_ADJUSTMENTS_CHANGED 
      | FLOWS_CHANGED | TOTAL_BASE_AMOUNT_CHANGED | TOTAL_COUNTER_AMOUNT_CHANGED | CREATED_ADJUSTMENT_CHANGED
      | APPLIED_CHANGED | FREEZE_REASON_CHANGED | CREATED_TIME_CHANGED | FROZEN_TIME_CHANGED;

    /**
     * Bits 0 through 19 together, which is 1048575 (0xFFFFF). Unlike the -1 mask used by the
     * two-argument constructor, it has no bits above 19. Both select every property, because only
     * the defined bits are ever tested.
     */
    public static final long ALL_PROPERTIES  = 
           PK_CHANGED | USER_CHANGED | NODE_CHANGED | RESPONDING_USER_CHANGED | TARGET_NODE_CHANGED
         | INSTRUCTION_TYPE_CHANGED | CURRENCY_PAIR_CHANGED | TRADING_SESSION_TIME_CHANGED 
         | SETTLEMENT_TIME_CHANGED | ALLOCATION_CHANGED | DEALS_CHANGED | BALANCE_ADJUSTMENTS_CHANGED 
         | FLOWS_CHANGED | TOTAL_BASE_AMOUNT_CHANGED | TOTAL_COUNTER_AMOUNT_CHANGED | CREATED_ADJUSTMENT_CHANGED
         | APPLIED_CHANGED
         | FREEZE_REASON_CHANGED
         | CREATED_TIME_CHANGED
         | FROZEN_TIME_CHANGED
         ;

    /**
     * Cache for hashCode. Zero means "not computed yet", which is why hashCode never stores a zero
     * result. As a transient field it is not part of default serialization, and readExternal
     * clears it anyway because it overwrites the contents.
     */
    private transient int _hash;

    /**
     * Creates an empty delta with a zero mask. Externalization needs this constructor, and
     * cloneSubset, join, _readPackedImpl and decodeFromElement use it as the blank starting point
     * before they fill in bits and values.
     */
    public PostTradeInstructionDelta() {
    }

    /**
     * Passes -1 as the mask, which has every bit set, so every property is compared.
     */
    public PostTradeInstructionDelta( 
        PostTradeInstruction oldPTI, PostTradeInstruction newPTI 
    ) {
        this( oldPTI, newPTI, -1 );
    }

    /**
     * For each property whose bit is in changedMask, compares the old and new instruction. Where
     * they differ, it sets the bit and stores newPTI's value. Properties outside changedMask are
     * never recorded, even if they differ. With oldPTI null, every masked property counts as
     * changed; for example (null, pti, USER_CHANGED | NODE_CHANGED) yields a delta holding exactly
     * pti's user and node.
     */
    public PostTradeInstructionDelta( 
        PostTradeInstruction oldPTI, PostTradeInstruction newPTI, long changedMask
    ) 
    {
        // the same non-null instance on both sides: nothing has changed
        if( oldPTI == newPTI  &&  newPTI != null)
            return; 
        
        // The short aliases keep the twenty comparisons compact; oldPTI and newPTI themselves are
        // still used to read the stored values.
        PostTradeInstruction op = oldPTI, np = newPTI; 
        
        // Pattern for every object-valued property. It counts as changed when the two references
        // differ and either one is null or equals reports them unequal. Two nulls or the same
        // instance count as unchanged, distinct but equal instances count as unchanged, and null
        // against non-null counts as changed. The pair variables are assigned inside the condition
        // only when op is non-null.
        PostTradeInstructionPK opk, npk;
        if( (changedMask & PK_CHANGED) != 0
            &&
               (op == null
               || (opk = op.getPK()) != (npk = np.getPK())
               && (opk == null || npk == null || !opk.equals( npk))
               )
        ) {
            _changed |= PK_CHANGED;
            // The value is read again from newPTI, not from npk, because npk is assigned only on
            // the non-null branch of the short-circuit test. The compiler therefore does not treat
            // it as definitely assigned inside this block.
            _pk = newPTI.getPK();
        }
        
        UserPK ou, nu;
        if( (changedMask & USER_CHANGED) != 0
            &&
               (op == null
               || (ou = op.getUser()) != (nu = np.getUser())
               && (ou == null || nu == null || !ou.equals( nu))
               )
        ) {
            _changed |= USER_CHANGED;
            _user = newPTI.getUser();
        }
        
        NodePK on, nn;
        if( (changedMask & NODE_CHANGED) != 0
            &&
               (op == null
               || (on = op.getNode()) != (nn = np.getNode())
               && (on == null || nn == null || !on.equals( nn))
               )
        ) {
            _changed |= NODE_CHANGED;
            _node = newPTI.getNode();
        }
        
        UserPK oru, nru;
        if( (changedMask & RESPONDING_USER_CHANGED) != 0
            &&
               (op == null
               || (oru = op.getRespondingUser()) != (nru = np.getRespondingUser())
               && (oru == null || nru == null || !oru.equals( nru))
               )
        ) {
            _changed |= RESPONDING_USER_CHANGED;
            _respondingUser = newPTI.getRespondingUser();
        }

        NodePK otn, ntn;
        if( (changedMask & TARGET_NODE_CHANGED) != 0
            &&
               (op == null
               || (otn = op.getTargetNode()) != (ntn = np.getTargetNode())
               && (otn == null || ntn == null || !otn.equals( ntn))
               )
        ) {
            _changed |= TARGET_NODE_CHANGED;
            _targetNode = newPTI.getTargetNode();
        }

        // The instruction type is a char, so the values are compared directly with no null
        // handling.
        if( (changedMask & INSTRUCTION_TYPE_CHANGED) != 0
            &&
               (op == null
               || op.getInstructionType() != np.getInstructionType()
               )
        ) {
            _changed |= INSTRUCTION_TYPE_CHANGED;
            _instructionType = newPTI.getInstructionType();
        }
        
        CurrencyPairPK ocpk, ncpk;
        if( (changedMask & CURRENCY_PAIR_CHANGED) != 0
            &&
               (op == null
               || (ocpk = op.getCurrencyPair()) != (ncpk = np.getCurrencyPair())
               && (ocpk == null || ncpk == null || !ocpk.equals( ncpk))
               )
        ) {
            _changed |= CURRENCY_PAIR_CHANGED;
            _currencyPair = newPTI.getCurrencyPair();
        }
        
        // Times are long primitives compared by value; for example, 1000 against 1000 is unchanged
        // even when read from different instructions.
        if( (changedMask & TRADING_SESSION_TIME_CHANGED) != 0
            &&
               (op == null
               || op.getTradingSessionTime() != np.getTradingSessionTime()
               )
        ) {
            _changed |= TRADING_SESSION_TIME_CHANGED;
            _tradingSessionTime = newPTI.getTradingSessionTime();
        }

        if( (changedMask & SETTLEMENT_TIME_CHANGED) != 0
            &&
               (op == null
               || op.getSettlementTime() != np.getSettlementTime()
               )
        ) {
            _changed |= SETTLEMENT_TIME_CHANGED;
            _settlementTime = newPTI.getSettlementTime();
        }

        // The allocation is compared with its equals method after the reference and null checks,
        // so two distinct but equal allocations record no change.
        Allocation oa, na;
        if( (changedMask & ALLOCATION_CHANGED) != 0
            &&
               (op == null
               || (oa = op.getAllocation()) != (na = np.getAllocation())
               && (oa == null || na == null || !oa.equals( na))
               )
        ) {
            _changed |= ALLOCATION_CHANGED;
            _allocation = newPTI.getAllocation();
        }
        
        DealPKSet od, nd;
        if( (changedMask & DEALS_CHANGED) != 0
            &&
               (op == null
               || (od = op.getDeals()) != (nd = np.getDeals())
               && (od == null || nd == null || !od.equals( nd))
               )
        ) {
            _changed |= DEALS_CHANGED;
            _deals = newPTI.getDeals();
        }
        
        BalanceAdjustmentPKSet oba, nba;
        if( (changedMask & BALANCE_ADJUSTMENTS_CHANGED) != 0
            &&
               (op == null
               || (oba = op.getBalanceAdjustments()) != (nba = np.getBalanceAdjustments())
               && (oba == null || nba == null || !oba.equals( nba))
               )
        ) {
            _changed |= BALANCE_ADJUSTMENTS_CHANGED;
            _balanceAdjustments = newPTI.getBalanceAdjustments();
        }
        
        FlowPKSet of, nf;
        if( (changedMask & FLOWS_CHANGED) != 0
            &&
               (op == null
               || (of = op.getFlows()) != (nf = np.getFlows())
               && (of == null || nf == null || !of.equals( nf))
               )
        ) {
            _changed |= FLOWS_CHANGED;
            _flows = newPTI.getFlows();
        }

        // The same pair of DecimalValue variables serves both the base and the counter amount
        // comparisons below.
        DecimalValue oad, nad;
        if( (changedMask & TOTAL_BASE_AMOUNT_CHANGED) != 0
            &&
               (op == null
               || (oad = op.getTotalBaseAmount()) != (nad = np.getTotalBaseAmount())
               && (oad == null || nad == null || !oad.equals( nad))
               )
        ) {
            _changed |= TOTAL_BASE_AMOUNT_CHANGED;
            _totalBaseAmount = newPTI.getTotalBaseAmount();
        }
        
        if( (changedMask & TOTAL_COUNTER_AMOUNT_CHANGED) != 0
            &&
               (op == null
               || (oad = op.getTotalCounterAmount()) != (nad = np.getTotalCounterAmount())
               && (oad == null || nad == null || !oad.equals( nad))
               )
        ) {
            _changed |= TOTAL_COUNTER_AMOUNT_CHANGED;
            _totalCounterAmount = newPTI.getTotalCounterAmount();
        }
        
        BalanceAdjustmentPK oap, nap;
        if( (changedMask & CREATED_ADJUSTMENT_CHANGED) != 0
            &&
               (op == null
               || (oap = op.getCreatedAdjustment()) != (nap = np.getCreatedAdjustment())
               && (oap == null || nap == null || !oap.equals( nap))
               )
        ) {
            _changed |= CREATED_ADJUSTMENT_CHANGED;
            _createdAdjustment = newPTI.getCreatedAdjustment();
        }
        
        // A boolean compared by value. When oldPTI is null the bit is set even if the new value is
        // false.
        if( (changedMask & APPLIED_CHANGED) != 0
            &&
               (op == null
               || op.isApplied() != np.isApplied()
               )
        ) {
            _changed |= APPLIED_CHANGED;
            _applied = newPTI.isApplied();
        }
        
        if( (changedMask & FREEZE_REASON_CHANGED) != 0
            &&
               (op == null
               || op.getFreezeReason() != np.getFreezeReason()
               )
        ) {
            _changed |= FREEZE_REASON_CHANGED;
            _freezeReason = newPTI.getFreezeReason();
        }
        
        // The created time is compared like the other times; its bit belongs to CONST_PROPERTIES,
        // while the frozen time bit below does not.
        if( (changedMask & CREATED_TIME_CHANGED) != 0
            &&
               (op == null
               || op.getCreatedTime() != np.getCreatedTime()
               )
        ) {
            _changed |= CREATED_TIME_CHANGED;
            _createdTime = newPTI.getCreatedTime();
        }
        
        if( (changedMask & FROZEN_TIME_CHANGED) != 0
            &&
               (op == null
               || op.getFrozenTime() != np.getFrozenTime()
               )
        ) {
            _changed |= FROZEN_TIME_CHANGED;
            _frozenTime = newPTI.getFrozenTime();
        }
    }

    /**
     * True when no bit is set. This covers NO_CHANGE, the same-instance case in the constructor,
     * and a comparison that found no masked property different.
     */
    public boolean isEmpty() {
        return _changed == 0L;
    }
    
    /**
     * Returns the raw mask; callers test it against the flag constants or the property groups
     * defined above.
     */
    public long getChanged() {
        return _changed;
    }
    
    public boolean isPKChanged() {
        return (_changed & PK_CHANGED) != 0;
    }
    
    /**
     * Throws IllegalStateException when the bit is clear. A null return therefore always means
     * that the PK was changed to null, never that there is no change. The same rule holds for
     * every getNew accessor below.
     */
    public PostTradeInstructionPK getNewPK() {
        if( (_changed & PK_CHANGED) == 0)
            throw new IllegalStateException( "no new PK value available");
        return _pk;
    }
    
    /**
     * Copies every other property through cloneSubset(~PK_CHANGED), then sets the PK bit and value
     * on the copy. This delta is left as it was. The result is the same whether or not this delta
     * already had a PK, and passing null records a change to null.
     */
    public PostTradeInstructionDelta withSetPK( PostTradeInstructionPK pk) {
        PostTradeInstructionDelta copy = (PostTradeInstructionDelta)cloneSubset( ~PK_CHANGED);
        copy._changed |= PK_CHANGED;
        copy._pk = pk;
        return copy;
    }


    public boolean isUserChanged() {
        return (_changed & USER_CHANGED) != 0;
    }
    
    public UserPK getNewUser() {
        if( (_changed & USER_CHANGED) == 0)
            throw new IllegalStateException( "no new user value available");
        return _user;
    }
    
    /**
     * Same copy-then-set pattern as withSetPK: the other bits survive and this instance is not
     * altered.
     */
    public PostTradeInstructionDelta withSetUser( UserPK pk) {
        PostTradeInstructionDelta copy = (PostTradeInstructionDelta)cloneSubset( ~USER_CHANGED);
        copy._changed |= USER_CHANGED;
        copy._user = pk;
        return copy;
    }


    public boolean isNodeChanged() {
        return (_changed & NODE_CHANGED) != 0;
    }
    
    public NodePK getNewNode() {
        if( (_changed & NODE_CHANGED) == 0)
            throw new IllegalStateException( "no new node value available");
        return _node;
    }
    
    public PostTradeInstructionDelta withSetNode( NodePK pk) {
        PostTradeInstructionDelta copy = (PostTradeInstructionDelta)cloneSubset( ~NODE_CHANGED);
        copy._changed |= NODE_CHANGED;
        copy._node = pk;
        return copy;
    }

    
    public boolean isRespondingUserChanged() {
        return (_changed & RESPONDING_USER_CHANGED) != 0;
    }
    
    public UserPK getNewRespondingUser() {
        if( (_changed & RESPONDING_USER_CHANGED) == 0)
            throw new IllegalStateException( "no new respondingUser value available");
        return _respondingUser;
    }
    
    /**
     * The responding user uses the same UserPK type as the user property but has its own bit, so
     * setting one never touches the other.
     */
    public PostTradeInstructionDelta withSetRespondingUser( UserPK pk) {
        PostTradeInstructionDelta copy = (PostTradeInstructionDelta)cloneSubset( ~RESPONDING_USER_CHANGED);
        copy._changed |= RESPONDING_USER_CHANGED;
        copy._respondingUser = pk;
        return copy;
    }


    public boolean isTargetNodeChanged() {
        return (_changed & TARGET_NODE_CHANGED) != 0;
    }
    
    public NodePK getNewTargetNode() {
        if( (_changed & TARGET_NODE_CHANGED) == 0)
            throw new IllegalStateException( "no new targetNode value available");
        return _targetNode;
    }
    
    public PostTradeInstructionDelta withSetTargetNode( NodePK pk) {
        PostTradeInstructionDelta copy = (PostTradeInstructionDelta)cloneSubset( ~TARGET_NODE_CHANGED);
        copy._changed |= TARGET_NODE_CHANGED;
        copy._targetNode = pk;
        return copy;
    }


    public boolean isInstructionTypeChanged() {
        return (_changed & INSTRUCTION_TYPE_CHANGED) != 0;
    }
    
    /**
     * Returns the stored char as it is; when the bit is clear it throws instead of returning the
     * default char zero.
     */
    public char getNewInstructionType() {
        if( (_changed & INSTRUCTION_TYPE_CHANGED) == 0)
            throw new IllegalStateException( "no new instructionType value available");
        return _instructionType;
    }
    
    /**
     * The value is taken as given; nothing here checks it against a set of known instruction
     * types.
     */
    public PostTradeInstructionDelta withSetInstructionType( char itype) {
        PostTradeInstructionDelta copy = (PostTradeInstructionDelta)cloneSubset( ~INSTRUCTION_TYPE_CHANGED);
        copy._changed |= INSTRUCTION_TYPE_CHANGED;
        copy._instructionType = itype;
        return copy;
    }

    
    public boolean isCurrencyPairChanged() {
        return (_changed & CURRENCY_PAIR_CHANGED) != 0;
    }
    
    public CurrencyPairPK getNewCurrencyPair() {
        if( (_changed & CURRENCY_PAIR_CHANGED) == 0)
            throw new IllegalStateException( "no new currencyPair value available");
        return _currencyPair;
    }
    
    public PostTradeInstructionDelta withSetCurrencyPair( CurrencyPairPK pk) {
        PostTradeInstructionDelta copy = (PostTradeInstructionDelta)cloneSubset( ~CURRENCY_PAIR_CHANGED);
        copy._changed |= CURRENCY_PAIR_CHANGED;
        copy._currencyPair = pk;
        return copy;
    }

    
    public boolean isTradingSessionTimeChanged() {
        return (_changed & TRADING_SESSION_TIME_CHANGED) != 0;
    }
    
    public long getNewTradingSessionTime() {
        if( (_changed & TRADING_SESSION_TIME_CHANGED) == 0)
            throw new IllegalStateException( "no new tradingSessionTime value available");
        return _tradingSessionTime;
    }
    
    /**
     * The time is stored as given, and the getter returns it unchanged. Equality and hashing treat
     * it as a plain long.
     */
    public PostTradeInstructionDelta withSetTradingSessionTime( long mssince1970) {
        PostTradeInstructionDelta copy = (PostTradeInstructionDelta)cloneSubset( ~TRADING_SESSION_TIME_CHANGED);
        copy._changed |= TRADING_SESSION_TIME_CHANGED;
        copy._tradingSessionTime = mssince1970;
        return copy;
    }

    
    public boolean isSettlementTimeChanged() {
        return (_changed & SETTLEMENT_TIME_CHANGED) != 0;
    }
    
    public long getNewSettlementTime() {
        if( (_changed & SETTLEMENT_TIME_CHANGED) == 0)
            throw new IllegalStateException( "no new settlementTime value available");
        return _settlementTime;
    }
    
    public PostTradeInstructionDelta withSetSettlementTime( long mssince1970) {
        PostTradeInstructionDelta copy = (PostTradeInstructionDelta)cloneSubset( ~SETTLEMENT_TIME_CHANGED);
        copy._changed |= SETTLEMENT_TIME_CHANGED;
        copy._settlementTime = mssince1970;
        return copy;
    }

    
    public boolean isAllocationChanged() {
        return (_changed & ALLOCATION_CHANGED) != 0;
    }
    
    public Allocation getNewAllocation() {
        if( (_changed & ALLOCATION_CHANGED) == 0)
            throw new IllegalStateException( "no new allocation value available");
        return _allocation;
    }
    
    /**
     * The copy holds the same Allocation reference that is passed in; no copy of the allocation is
     * made here.
     */
    public PostTradeInstructionDelta withSetAllocation( Allocation a) {
        PostTradeInstructionDelta copy = (PostTradeInstructionDelta)cloneSubset( ~ALLOCATION_CHANGED);
        copy._changed |= ALLOCATION_CHANGED;
        copy._allocation = a;
        return copy;
    }


    public boolean isDealsChanged() {
        return (_changed & DEALS_CHANGED) != 0;
    }
    
    public DealPKSet getNewDeals() {
        if( (_changed & DEALS_CHANGED) == 0)
            throw new IllegalStateException( "no new deals value available");
        return _deals;
    }
    
    /**
     * Passing a set that is equal to the instruction's current deals still records a change,
     * because no comparison is made here, unlike in the constructor.
     */
    public PostTradeInstructionDelta withSetDeals( DealPKSet deals) {
        PostTradeInstructionDelta copy = (PostTradeInstructionDelta)cloneSubset( ~DEALS_CHANGED);
        copy._changed |= DEALS_CHANGED;
        copy._deals = deals;
        return copy;
    }

    
    public boolean isBalanceAdjustmentsChanged() {
        return (_changed & BALANCE_ADJUSTMENTS_CHANGED) != 0;
    }
    
    public BalanceAdjustmentPKSet getNewBalanceAdjustments() {
        if( (_changed & BALANCE_ADJUSTMENTS_CHANGED) == 0)
            throw new IllegalStateException( "no new balanceAdjustments value available");
        return _balanceAdjustments;
    }
    
    public PostTradeInstructionDelta withSetBalanceAdjustments( BalanceAdjustmentPKSet adjustments) {
        PostTradeInstructionDelta copy = (PostTradeInstructionDelta)cloneSubset( ~BALANCE_ADJUSTMENTS_CHANGED);
        copy._changed |= BALANCE_ADJUSTMENTS_CHANGED;
        copy._balanceAdjustments = adjustments;
        return copy;
    }

    
    public boolean isFlowsChanged() {
        return (_changed & FLOWS_CHANGED) != 0;
    }
    
    public FlowPKSet getNewFlows() {
        if( (_changed & FLOWS_CHANGED) == 0)
            throw new IllegalStateException( "no new flows value available");
        return _flows;
    }
    
    public PostTradeInstructionDelta withSetFlows( FlowPKSet flows) {
        PostTradeInstructionDelta copy = (PostTradeInstructionDelta)cloneSubset( ~FLOWS_CHANGED);
        copy._changed |= FLOWS_CHANGED;
        copy._flows = flows;
        return copy;
    }
    
    public boolean isTotalBaseAmountChanged() {
        return (_changed & TOTAL_BASE_AMOUNT_CHANGED) != 0;
    }
    
    public DecimalValue getNewTotalBaseAmount() {
        if( (_changed & TOTAL_BASE_AMOUNT_CHANGED) == 0)
            throw new IllegalStateException( "no new totalBaseAmount value available");
        return _totalBaseAmount;
    }
    
    public PostTradeInstructionDelta withSetTotalBaseAmount( DecimalValue amount) {
        PostTradeInstructionDelta copy = (PostTradeInstructionDelta)cloneSubset( ~TOTAL_BASE_AMOUNT_CHANGED);
        copy._changed |= TOTAL_BASE_AMOUNT_CHANGED;
        copy._totalBaseAmount = amount;
        return copy;
    }
    
    public boolean isTotalCounterAmountChanged() {
        return (_changed & TOTAL_COUNTER_AMOUNT_CHANGED) != 0;
    }
    
    public DecimalValue getNewTotalCounterAmount() {
        if( (_changed & TOTAL_COUNTER_AMOUNT_CHANGED) == 0)
            throw new IllegalStateException( "no new totalCounterAmount value available");
        return _totalCounterAmount;
    }
    
    public PostTradeInstructionDelta withSetTotalCounterAmount( DecimalValue amount) {
        PostTradeInstructionDelta copy = (PostTradeInstructionDelta)cloneSubset( ~TOTAL_COUNTER_AMOUNT_CHANGED);
        copy._changed |= TOTAL_COUNTER_AMOUNT_CHANGED;
        copy._totalCounterAmount = amount;
        return copy;
    }
    
    public boolean isCreatedAdjustmentChanged() {
        return (_changed & CREATED_ADJUSTMENT_CHANGED) != 0;
    }
    
    public BalanceAdjustmentPK getNewCreatedAdjustment() {
        if( (_changed & CREATED_ADJUSTMENT_CHANGED) == 0)
            throw new IllegalStateException( "no new createdAdjustment value available");
        return _createdAdjustment;
    }
    
    public PostTradeInstructionDelta withSetCreatedAdjustment( BalanceAdjustmentPK a) {
        PostTradeInstructionDelta copy = (PostTradeInstructionDelta)cloneSubset( ~CREATED_ADJUSTMENT_CHANGED);
        copy._changed |= CREATED_ADJUSTMENT_CHANGED;
        copy._createdAdjustment = a;
        return copy;
    }
    
    public boolean isAppliedChanged() {
        return (_changed & APPLIED_CHANGED) != 0;
    }
    
    /**
     * When the bit is clear, _applied holds false by default, but this accessor throws rather than
     * returning that unrecorded value.
     */
    public boolean getNewApplied() {
        if( (_changed & APPLIED_CHANGED) == 0)
            throw new IllegalStateException( "no new applied value available");
        return _applied;
    }
    
    /**
     * Records the flag even when it is false, so withSetApplied(false) yields a delta that sets
     * applied to false in applyTo.
     */
    public PostTradeInstructionDelta withSetApplied( boolean applied) {
        PostTradeInstructionDelta copy = (PostTradeInstructionDelta)cloneSubset( ~APPLIED_CHANGED);
        copy._changed |= APPLIED_CHANGED;
        copy._applied = applied;
        return copy;
    }
    
    public boolean isFreezeReasonChanged() {
        return (_changed & FREEZE_REASON_CHANGED) != 0;
    }
    
    public char getNewFreezeReason() {
        if( (_changed & FREEZE_REASON_CHANGED) == 0)
            throw new IllegalStateException( "no new freezeReason value available");
        return _freezeReason;
    }
    
    /**
     * Freeze reason is a char and follows the same rules as the instruction type: stored as given
     * and compared by value.
     */
    public PostTradeInstructionDelta withSetFreezeReason( char reason) {
        PostTradeInstructionDelta copy = (PostTradeInstructionDelta)cloneSubset( ~FREEZE_REASON_CHANGED);
        copy._changed |= FREEZE_REASON_CHANGED;
        copy._freezeReason = reason;
        return copy;
    }
    
    public boolean isCreatedTimeChanged() {
        return (_changed & CREATED_TIME_CHANGED) != 0;
    }
    
    public long getNewCreatedTime() {
        if( (_changed & CREATED_TIME_CHANGED) == 0)
            throw new IllegalStateException( "no new createdTime value available");
        return _createdTime;
    }
    
    public PostTradeInstructionDelta withSetCreatedTime( long mssince1970) {
        PostTradeInstructionDelta copy = (PostTradeInstructionDelta)cloneSubset( ~CREATED_TIME_CHANGED);
        copy._changed |= CREATED_TIME_CHANGED;
        copy._createdTime = mssince1970;
        return copy;
    }
    
    public boolean isFrozenTimeChanged() {
        return (_changed & FROZEN_TIME_CHANGED) != 0;
    }
    
    public long getNewFrozenTime() {
        if( (_changed & FROZEN_TIME_CHANGED) == 0)
            throw new IllegalStateException( "no new frozenTime value available");
        return _frozenTime;
    }
    
    /**
     * Frozen time is outside CONST_PROPERTIES, so cloneSubset with that mask drops the value set
     * here.
     */
    public PostTradeInstructionDelta withSetFrozenTime( long mssince1970) {
        PostTradeInstructionDelta copy = (PostTradeInstructionDelta)cloneSubset( ~FROZEN_TIME_CHANGED);
        copy._changed |= FROZEN_TIME_CHANGED;
        copy._frozenTime = mssince1970;
        return copy;
    }
    
    /**
     * Merges this delta with other through the static join, with this first. Where both change a
     * property, other's value wins. The cast throws ClassCastException if other is a different
     * kind of delta.
     */
    @Override
    public BusinessObjectDelta join( BusinessObjectDelta other) {
        return join( new PostTradeInstructionDelta[] { this, (PostTradeInstructionDelta)other});
    }

    /**
     * Writes each recorded value onto bo through its setter, in bit order. Properties whose bit is
     * clear are left alone.
     */
    public void applyTo( BusinessObject bo) {
        // An empty delta returns before bo is cast or its interceptor is touched, so applying
        // NO_CHANGE to any object does nothing.
        if( _changed == 0L)
            return;

        // bo must be a PostTradeInstruction; otherwise the cast throws ClassCastException before
        // any state changes.
        PostTradeInstruction pti = (PostTradeInstruction)bo;

        // The interceptor is taken off the instruction while the setters run. The before hook is
        // called once, ahead of all the setters, and the object it returns is handed to the after
        // hook. Together they bracket the whole batch of changes as a single event.
        BusinessObject.Interceptor interceptor = pti._getInterceptor();
        pti._setInterceptor( null);
        Object beforeJournalObject = 
            interceptor==null ? null : interceptor.businessObjectBeforeTransientChange( pti);

        // Each setter runs only for a set bit, so a delta made by withSetUser alone calls setUser
        // and nothing else.
        try {
            if( (_changed & PK_CHANGED) != 0)
                pti.setPK( _pk);
            if( (_changed & USER_CHANGED) != 0)
                pti.setUser( _user);
            if( (_changed & NODE_CHANGED) != 0)
                pti.setNode( _node);
            if( (_changed & RESPONDING_USER_CHANGED) != 0)
                pti.setRespondingUser( _respondingUser);
            if( (_changed & TARGET_NODE_CHANGED) != 0)
                pti.setTargetNode( _targetNode);
            if( (_changed & INSTRUCTION_TYPE_CHANGED) != 0)
                pti.setInstructionType( _instructionType);
            if( (_changed & CURRENCY_PAIR_CHANGED) != 0)
                pti.setCurrencyPair( _currencyPair);
            if( (_changed & TRADING_SESSION_TIME_CHANGED) != 0)
                pti.setTradingSessionTime( _tradingSessionTime);
            if( (_changed & SETTLEMENT_TIME_CHANGED) != 0)
                pti.setSettlementTime( _settlementTime);
            if( (_changed & ALLOCATION_CHANGED) != 0)
                pti.setAllocation( _allocation);
            if( (_changed & DEALS_CHANGED) != 0)
                pti.setDeals( _deals);
            if( (_changed & BALANCE_ADJUSTMENTS_CHANGED) != 0)
                pti.setBalanceAdjustments( _balanceAdjustments);
            if( (_changed & FLOWS_CHANGED) != 0) {
                pti.setFlows( _flows);
            }
            if( (_changed & TOTAL_BASE_AMOUNT_CHANGED) != 0) {
                pti.setTotalBaseAmount( _totalBaseAmount);
            }
            if( (_changed & TOTAL_COUNTER_AMOUNT_CHANGED) != 0) {
                pti.setTotalCounterAmount( _totalCounterAmount);
            }
            if( (_changed & CREATED_ADJUSTMENT_CHANGED) != 0) {
                pti.setCreatedAdjustment( _createdAdjustment);
            }
            if( (_changed & APPLIED_CHANGED) != 0) {
                pti.setApplied( _applied);
            }
            if( (_changed & FREEZE_REASON_CHANGED) != 0) {
                pti.setFreezeReason( _freezeReason);
            }
            if( (_changed & CREATED_TIME_CHANGED) != 0) {
                pti.setCreatedTime( _createdTime);
            }
            if( (_changed & FROZEN_TIME_CHANGED) != 0) {
                pti.setFrozenTime( _frozenTime);
            }
        }
        finally {
            // Because this runs in finally, the interceptor is reinstalled and the after hook is
            // called even when a setter throws. The hook gets the same object the before hook
            // returned. When no interceptor was installed, neither hook runs.
            if( interceptor != null) {
                pti._setInterceptor( interceptor);
                interceptor.businessObjectAfterTransientChange( pti, beforeJournalObject);
            }
        }
    }

    /**
     * Returns a new delta that keeps only the bits present in both this delta and changedMask,
     * with their values. For example, a delta holding USER and APPLIED gives only USER under
     * CONST_PROPERTIES. References are shared, not copied, and the clone's cached hash starts at
     * zero.
     */
    public BusinessObjectDelta cloneSubset( long changedMask) {
        PostTradeInstructionDelta clone = new PostTradeInstructionDelta();

        // Intersecting with getChanged means each getter below is called only for a bit this delta
        // holds, so none of them can throw.
        long newChanged = getChanged() & changedMask;
        clone._changed = newChanged;
        
        if( (newChanged & PK_CHANGED) != 0)
            clone._pk = getNewPK();
        
        if( (newChanged & USER_CHANGED) != 0)
            clone._user = getNewUser();
            
        if( (newChanged & NODE_CHANGED) != 0)
            clone._node = getNewNode();
            
        if( (newChanged & RESPONDING_USER_CHANGED) != 0)
            clone._respondingUser = getNewRespondingUser();
            
        if( (newChanged & TARGET_NODE_CHANGED) != 0)
            clone._targetNode = getNewTargetNode();
            
        if( (newChanged & INSTRUCTION_TYPE_CHANGED) != 0)
            clone._instructionType = getNewInstructionType();
            
        if( (newChanged & CURRENCY_PAIR_CHANGED) != 0)
            clone._currencyPair = getNewCurrencyPair();
            
        if( (newChanged & TRADING_SESSION_TIME_CHANGED) != 0)
            clone._tradingSessionTime = getNewTradingSessionTime();
            
        if( (newChanged & SETTLEMENT_TIME_CHANGED) != 0)
            clone._settlementTime = getNewSettlementTime();
            
        if( (newChanged & ALLOCATION_CHANGED) != 0)
            clone._allocation = getNewAllocation();

        if( (newChanged & DEALS_CHANGED) != 0)
            clone._deals = getNewDeals();
            
        if( (newChanged & BALANCE_ADJUSTMENTS_CHANGED) != 0)
            clone._balanceAdjustments = getNewBalanceAdjustments();
            
        if( (newChanged & FLOWS_CHANGED) != 0)
            clone._flows = getNewFlows();
            
        if( (newChanged & TOTAL_BASE_AMOUNT_CHANGED) != 0)
            clone._totalBaseAmount = getNewTotalBaseAmount();
            
        if( (newChanged & TOTAL_COUNTER_AMOUNT_CHANGED) != 0)
            clone._totalCounterAmount = getNewTotalCounterAmount();
            
        if( (newChanged & CREATED_ADJUSTMENT_CHANGED) != 0)
            clone._createdAdjustment = getNewCreatedAdjustment();
            
        if( (newChanged & APPLIED_CHANGED) != 0)
            clone._applied = getNewApplied();
            
        if( (newChanged & FREEZE_REASON_CHANGED) != 0)
            clone._freezeReason = getNewFreezeReason();
            
        if( (newChanged & CREATED_TIME_CHANGED) != 0)
            clone._createdTime = getNewCreatedTime();
            
        if( (newChanged & FROZEN_TIME_CHANGED) != 0)
            clone._frozenTime = getNewFrozenTime();
        
        return clone;
    }

    /**
     * Appends the names of the properties whose bits are in changeBitMask, in bit order, and
     * returns the same builder. It tests the argument, not _changed, so any mask can be listed.
     * The separator goes only between names: no leading separator is added even if sofar already
     * holds text. For example, USER_CHANGED | FLOWS_CHANGED with ", " appends "user, flows".
     */
    public StringBuilder appendFieldNames(
        StringBuilder sofar, long changeBitMask, String separator
    ) {
        // Local to this call, so a separator is never placed in front of the first name this call
        // appends.
        boolean first = true;
        
        if( (changeBitMask & PK_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "PK");
        }
        
        if( (changeBitMask & USER_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "user");
        }

        if( (changeBitMask & NODE_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "node");
        }
        
        if( (changeBitMask & RESPONDING_USER_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "respondingUser");
        }

        if( (changeBitMask & TARGET_NODE_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "targetNode");
        }

        if( (changeBitMask & INSTRUCTION_TYPE_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "instructionType");
        }

        if( (changeBitMask & CURRENCY_PAIR_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "currencyPair");
        }
        
        if( (changeBitMask & TRADING_SESSION_TIME_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "tradingSessionTime");
        }
        
        if( (changeBitMask & SETTLEMENT_TIME_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "settlementTime");
        }
        
        if( (changeBitMask & ALLOCATION_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "allocation");
        }
        
        if( (changeBitMask & DEALS_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "deals");
        }
        
        if( (changeBitMask & BALANCE_ADJUSTMENTS_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "balanceAdjustments");
        }
        
        if( (changeBitMask & FLOWS_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "flows");
        }
        
        if( (changeBitMask & TOTAL_BASE_AMOUNT_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "totalBaseAmount");
        }
        
        if( (changeBitMask & TOTAL_COUNTER_AMOUNT_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "totalCounterAmount");
        }
        
        if( (changeBitMask & CREATED_ADJUSTMENT_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "createdAdjustment");
        }
        
        if( (changeBitMask & APPLIED_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "applied");
        }
        
        if( (changeBitMask & FREEZE_REASON_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "freezeReason");
        }
        
        if( (changeBitMask & CREATED_TIME_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "createdTime");
        }
        
        if( (changeBitMask & FROZEN_TIME_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "frozenTime");
        }
        
        return sofar;
    }

    /**
     * Like appendFieldNames, but each name is followed by equalsSeparator and the new value. Every
     * bit in changeBitMask must also be set in _changed; otherwise the getter throws
     * IllegalStateException partway through, leaving partial text in sofar. For example, a delta
     * with user u and applied true, with mask USER_CHANGED | APPLIED_CHANGED and separators ";"
     * and "=", appends "user=" then u, then ";applied=true".
     */
    public StringBuilder appendFieldValues(
        StringBuilder sofar, long changeBitMask, 
        String separator, String equalsSeparator
    ) {
        boolean first = true;
        
        if( (changeBitMask & PK_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            // StringBuilder.append turns an object into its toString text and a null into "null",
            // so a change to null shows as PK=null.
            sofar.append( "PK").append( equalsSeparator)
                 .append( getNewPK());
        }
        
        if( (changeBitMask & USER_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "user").append( equalsSeparator)
                 .append( getNewUser());
        }

        if( (changeBitMask & NODE_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "node").append( equalsSeparator)
                 .append( getNewNode());
        }

        if( (changeBitMask & RESPONDING_USER_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "respondingUser").append( equalsSeparator)
                 .append( getNewRespondingUser());
        }
        
        if( (changeBitMask & TARGET_NODE_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "targetNode").append( equalsSeparator)
                 .append( getNewTargetNode());
        }

        if( (changeBitMask & INSTRUCTION_TYPE_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            // The char is appended as the character itself, not as its numeric code.
            sofar.append( "instructionType").append( equalsSeparator)
                 .append( getNewInstructionType());
        }

        if( (changeBitMask & CURRENCY_PAIR_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "currencyPair").append( equalsSeparator)
                 .append( getNewCurrencyPair());
        }
        
        if( (changeBitMask & TRADING_SESSION_TIME_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "tradingSessionTime").append( equalsSeparator)
                 .append( getNewTradingSessionTime());
        }
        
        if( (changeBitMask & SETTLEMENT_TIME_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "settlementTime").append( equalsSeparator)
                 .append( getNewSettlementTime());
        }
        
        if( (changeBitMask & ALLOCATION_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "allocation").append( equalsSeparator)
                 .append( getNewAllocation());
        }
        
        if( (changeBitMask & DEALS_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "deals").append( equalsSeparator)
                 .append( getNewDeals());
        }
        
        if( (changeBitMask & BALANCE_ADJUSTMENTS_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "balanceAdjustments").append( equalsSeparator)
                 .append( getNewBalanceAdjustments());
        }
        
        if( (changeBitMask & FLOWS_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "flows").append( equalsSeparator)
                 .append( getNewFlows());
        }
        
        if( (changeBitMask & TOTAL_BASE_AMOUNT_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "totalBaseAmount").append( equalsSeparator)
                 .append( getNewTotalBaseAmount());
        }
        
        if( (changeBitMask & TOTAL_COUNTER_AMOUNT_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "totalCounterAmount").append( equalsSeparator)
                 .append( getNewTotalCounterAmount());
        }
        
        if( (changeBitMask & CREATED_ADJUSTMENT_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "createdAdjustment").append( equalsSeparator)
                 .append( getNewCreatedAdjustment());
        }
        
        if( (changeBitMask & APPLIED_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "applied").append( equalsSeparator)
                 .append( getNewApplied());
        }
        
        if( (changeBitMask & FREEZE_REASON_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "freezeReason").append( equalsSeparator)
                 .append( getNewFreezeReason());
        }
        
        if( (changeBitMask & CREATED_TIME_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "createdTime").append( equalsSeparator)
                 .append( getNewCreatedTime());
        }
        
        if( (changeBitMask & FROZEN_TIME_CHANGED) != 0) {
            if( first)
                first = false;
            else
                sofar.append( separator);
            sofar.append( "frozenTime").append( equalsSeparator)
                 .append( getNewFrozenTime());
        }
        
        return sofar;
    }

    /**
     * Joins the whole array, oldest first; an empty array yields a new empty delta.
     */
    public static PostTradeInstructionDelta join( PostTradeInstructionDelta[] p) {
        return join( p, 0, p.length);
    }

    /**
     * Merges count deltas starting at start into a new delta. For each property, the value comes
     * from the last delta in the range that changed it. For example, if p[0] sets user A and node
     * N, and p[1] sets user B, the loop visits p[1] first and takes user B, then takes only node N
     * from p[0]. The result holds user B and node N. A count of zero returns an empty delta.
     */
    public static PostTradeInstructionDelta join( 
        PostTradeInstructionDelta[] p, int start, int count
    ) {
        PostTradeInstructionDelta joinOrder = new PostTradeInstructionDelta();

        // Walking backwards lets the first delta to claim a property be the newest one; older ones
        // only fill bits still clear.
        for( int cPos = start + count - 1; cPos >= start; cPos--) {
            PostTradeInstructionDelta pp = p[cPos];
            long fullChanged = pp.getChanged();
            // Bits this delta changes that no later delta in the range has claimed. Only these
            // values are copied from pp.
            long wouldChange = fullChanged & ~joinOrder._changed;
            
            if( (wouldChange & PK_CHANGED) != 0)
                joinOrder._pk = pp.getNewPK();
            
            if( (wouldChange & USER_CHANGED) != 0)
                joinOrder._user = pp.getNewUser();
            
            if( (wouldChange & NODE_CHANGED) != 0)
                joinOrder._node = pp.getNewNode();
            
            if( (wouldChange & RESPONDING_USER_CHANGED) != 0)
                joinOrder._respondingUser = pp.getNewRespondingUser();
            
            if( (wouldChange & TARGET_NODE_CHANGED) != 0)
                joinOrder._targetNode = pp.getNewTargetNode();
            
            if( (wouldChange & INSTRUCTION_TYPE_CHANGED) != 0)
                joinOrder._instructionType = pp.getNewInstructionType();
            
            if( (wouldChange & CURRENCY_PAIR_CHANGED) != 0)
                joinOrder._currencyPair = pp.getNewCurrencyPair();
            
            if( (wouldChange & TRADING_SESSION_TIME_CHANGED) != 0)
                joinOrder._tradingSessionTime = pp.getNewTradingSessionTime();
            
            if( (wouldChange & SETTLEMENT_TIME_CHANGED) != 0)
                joinOrder._settlementTime = pp.getNewSettlementTime();
            
            if( (wouldChange & ALLOCATION_CHANGED) != 0)
                joinOrder._allocation = pp.getNewAllocation();
            
            if( (wouldChange & DEALS_CHANGED) != 0)
                joinOrder._deals = pp.getNewDeals();
            
            if( (wouldChange & BALANCE_ADJUSTMENTS_CHANGED) != 0)
                joinOrder._balanceAdjustments = pp.getNewBalanceAdjustments();
            
            if( (wouldChange & FLOWS_CHANGED) != 0)
                joinOrder._flows = pp.getNewFlows();
            
            if( (wouldChange & TOTAL_BASE_AMOUNT_CHANGED) != 0)
                joinOrder._totalBaseAmount = pp.getNewTotalBaseAmount();
            
            if( (wouldChange & TOTAL_COUNTER_AMOUNT_CHANGED) != 0)
                joinOrder._totalCounterAmount = pp.getNewTotalCounterAmount();
            
            if( (wouldChange & CREATED_ADJUSTMENT_CHANGED) != 0)
                joinOrder._createdAdjustment = pp.getNewCreatedAdjustment();
            
            if( (wouldChange & APPLIED_CHANGED) != 0)
                joinOrder._applied = pp.getNewApplied();
            
            if( (wouldChange & FREEZE_REASON_CHANGED) != 0)
                joinOrder._freezeReason = pp.getNewFreezeReason();
            
            if( (wouldChange & CREATED_TIME_CHANGED) != 0)
                joinOrder._createdTime = pp.getNewCreatedTime();
            
            if( (wouldChange & FROZEN_TIME_CHANGED) != 0)
                joinOrder._frozenTime = pp.getNewFrozenTime();
            
            // The bits are merged after the values are copied, so later iterations see them as
            // claimed and cannot overwrite them.
            joinOrder._changed |= fullChanged;
        }
        return joinOrder;
    }

	/**
	 * Reads the form that writeExternal produces: the mask first, then the value of each set bit
	 * in bit order. Fields whose bit is clear keep whatever this instance held before. The reads
	 * must stay in step with the writes, or every later field is decoded from the wrong bytes.
	 */
	public void readExternal( ObjectInput id) throws ClassNotFoundException, IOException {
	    // The contents are being replaced, so any previously cached hash would no longer match.
	    _hash = 0;
	    _changed = IOUtil.readPackedLong( id);

        if( (_changed & PK_CHANGED) != 0)
            _pk = (PostTradeInstructionPK)IOUtil.readObject( id);
        
        if( (_changed & USER_CHANGED) != 0)
            _user = (UserPK)IOUtil.readObject( id);
        
        if( (_changed & NODE_CHANGED) != 0)
            _node = (NodePK)IOUtil.readObject( id);
        
        if( (_changed & RESPONDING_USER_CHANGED) != 0)
            _respondingUser = (UserPK)IOUtil.readObject( id);
        
        if( (_changed & TARGET_NODE_CHANGED) != 0)
            _targetNode = (NodePK)IOUtil.readObject( id);
        
        // The char was written as an unsigned int no larger than 0xffff, so narrowing back to char
        // restores it exactly.
        if( (_changed & INSTRUCTION_TYPE_CHANGED) != 0)
            _instructionType = (char)IOUtil.readPackedUnsignedInt( id);
        
        if( (_changed & CURRENCY_PAIR_CHANGED) != 0)
            _currencyPair = (CurrencyPairPK)IOUtil.readObject( id);
        
        if( (_changed & TRADING_SESSION_TIME_CHANGED) != 0)
            _tradingSessionTime = IOUtil.readPackedLong( id);
        
        if( (_changed & SETTLEMENT_TIME_CHANGED) != 0)
            _settlementTime = IOUtil.readPackedLong( id);
        
        if( (_changed & ALLOCATION_CHANGED) != 0)
            _allocation = (Allocation)IOUtil.readObject( id);
        
        if( (_changed & DEALS_CHANGED) != 0)
            _deals = (DealPKSet)IOUtil.readObject( id);
        
        if( (_changed & BALANCE_ADJUSTMENTS_CHANGED) != 0)
            _balanceAdjustments = (BalanceAdjustmentPKSet)IOUtil.readObject( id);
        
        if( (_changed & FLOWS_CHANGED) != 0)
            _flows = (FlowPKSet)IOUtil.readObject( id);
        
        if( (_changed & TOTAL_BASE_AMOUNT_CHANGED) != 0)
            _totalBaseAmount = (DecimalValue)IOUtil.readObject( id);
        
        if( (_changed & TOTAL_COUNTER_AMOUNT_CHANGED) != 0)
            _totalCounterAmount = (DecimalValue)IOUtil.readObject( id);
        
        if( (_changed & CREATED_ADJUSTMENT_CHANGED) != 0)
            _createdAdjustment = (BalanceAdjustmentPK)IOUtil.readObject( id);
        
        // Booleans use the stream's own single-value encoding, matching writeBoolean in
        // writeExternal.
        if( (_changed & APPLIED_CHANGED) != 0)
            _applied = id.readBoolean();
        
        if( (_changed & FREEZE_REASON_CHANGED) != 0)
            _freezeReason = (char)IOUtil.readPackedUnsignedInt( id);
        
        if( (_changed & CREATED_TIME_CHANGED) != 0)
            _createdTime = IOUtil.readPackedLong( id);

        if( (_changed & FROZEN_TIME_CHANGED) != 0)
            _frozenTime = IOUtil.readPackedLong( id);
	}

	/**
	 * Writes the mask through IOUtil's packed long encoding, then only the set fields in bit
	 * order. The order must match readExternal, because the stream carries no field names.
	 */
	public void writeExternal( ObjectOutput od) throws IOException {
    	IOUtil.writePackedLong( od, _changed);

        if( (_changed & PK_CHANGED) != 0)
            IOUtil.writeObject( od, _pk);
        
        if( (_changed & USER_CHANGED) != 0)
            IOUtil.writeObject( od, _user);
        
        if( (_changed & NODE_CHANGED) != 0)
            IOUtil.writeObject( od, _node);
        
        if( (_changed & RESPONDING_USER_CHANGED) != 0)
            IOUtil.writeObject( od, _respondingUser);
        
        if( (_changed & TARGET_NODE_CHANGED) != 0)
            IOUtil.writeObject( od, _targetNode);
        
        if( (_changed & INSTRUCTION_TYPE_CHANGED) != 0)
            IOUtil.writePackedUnsignedInt( od, _instructionType & 0xffff);
        
        if( (_changed & CURRENCY_PAIR_CHANGED) != 0)
            IOUtil.writeObject( od, _currencyPair);
        
        if( (_changed & TRADING_SESSION_TIME_CHANGED) != 0)
            IOUtil.writePackedLong( od, _tradingSessionTime);
        
        if( (_changed & SETTLEMENT_TIME_CHANGED) != 0)
            IOUtil.writePackedLong( od, _settlementTime);
        
        if( (_changed & ALLOCATION_CHANGED) != 0)
            IOUtil.writeObject( od, _allocation);
        
        if( (_changed & DEALS_CHANGED) != 0)
            IOUtil.writeObject( od, _deals);
        
        if( (_changed & BALANCE_ADJUSTMENTS_CHANGED) != 0)
            IOUtil.writeObject( od, _balanceAdjustments);
        
        if( (_changed & FLOWS_CHANGED) != 0)
            IOUtil.writeObject( od, _flows);
        
        if( (_changed & TOTAL_BASE_AMOUNT_CHANGED) != 0)
            IOUtil.writeObject( od, _totalBaseAmount);
        
        if( (_changed & TOTAL_COUNTER_AMOUNT_CHANGED) != 0)
            IOUtil.writeObject( od, _totalCounterAmount);
        
        if( (_changed & CREATED_ADJUSTMENT_CHANGED) != 0)
            IOUtil.writeObject( od, _createdAdjustment);
        
        if( (_changed & APPLIED_CHANGED) != 0)
            od.writeBoolean( _applied);
        
        if( (_changed & FREEZE_REASON_CHANGED) != 0)
            IOUtil.writePackedUnsignedInt( od, _freezeReason & 0xffff);
        
        if( (_changed & CREATED_TIME_CHANGED) != 0)
            IOUtil.writePackedLong( od, _createdTime);
        
        if( (_changed & FROZEN_TIME_CHANGED) != 0)
            IOUtil.writePackedLong( od, _frozenTime);
	}

    /**
     * Every instance returns the one shared PACKER.
     */
    public Packer getPacker() {
        return PACKER;
    }

    /**
     * One shared instance serves all deltas; P has no fields of its own.
     */
    public static final P PACKER = new P();

    /**
     * Adapts the static _readPackedImpl and _writePackedImpl methods to the Packer interface, so
     * the packer framework can read and write deltas.
     */
    public static class P extends AbstractPacker {
        public Object readPacked( PackedDataSource id) throws IOException, ClassNotFoundException {
    	    return _readPackedImpl( id);
        }
        
        public void writePacked( PackedDataSink od, Object pd) throws IOException {
 		    // A null passes the cast and is written as the complemented header; any other type
 		    // throws ClassCastException.
 		    _writePackedImpl( od, (PostTradeInstructionDelta)pd);
        }
    }

	/**
	 * Reads one packed delta. It returns null for the complemented header and throws
	 * StreamCorruptedException for any other unexpected header. Otherwise it reads the mask as a
	 * full long, then each set field in bit order. Objects go through their type's PACKER, and
	 * chars, booleans and times use the fixed-size primitive reads.
	 */
	static PostTradeInstructionDelta _readPackedImpl( PackedDataSource id) throws IOException, ClassNotFoundException {
		int version = id.readInt();
	    // The header written by _writePackedImpl for a null delta; nothing follows it in the
	    // stream.
	    if( version == ~PACKED_FORM_VERSION)
	        return null;
        // The message gives the expected and the received header, so a reader can tell which value
        // the stream carried.
        if( version != PACKED_FORM_VERSION)
            throw new StreamCorruptedException( "expected version " + PACKED_FORM_VERSION + " got " + version);

	    PostTradeInstructionDelta rc = new PostTradeInstructionDelta();
	    // The mask is stored in the new delta and kept in a local, which every field test below
	    // uses.
	    long changed = rc._changed = id.readLong();

        if( (changed & PK_CHANGED) != 0)
            rc._pk = (PostTradeInstructionPK)PostTradeInstructionPK.PACKER.readPacked( id);
        
        if( (changed & USER_CHANGED) != 0)
            rc._user = (UserPK)UserPK.PACKER.readPacked( id);
        
        if( (changed & NODE_CHANGED) != 0)
            rc._node = (NodePK)NodePK.PACKER.readPacked( id);
        
        if( (changed & RESPONDING_USER_CHANGED) != 0)
            rc._respondingUser = (UserPK)UserPK.PACKER.readPacked( id);
        
        if( (changed & TARGET_NODE_CHANGED) != 0)
            rc._targetNode = (NodePK)NodePK.PACKER.readPacked( id);
        
        if( (changed & INSTRUCTION_TYPE_CHANGED) != 0)
            rc._instructionType = id.readChar();
        
        if( (changed & CURRENCY_PAIR_CHANGED) != 0)
            rc._currencyPair = (CurrencyPairPK)CurrencyPairPK.PACKER.readPacked( id);
        
        if( (changed & TRADING_SESSION_TIME_CHANGED) != 0)
            rc._tradingSessionTime = id.readLong();
        
        if( (changed & SETTLEMENT_TIME_CHANGED) != 0)
            rc._settlementTime = id.readLong();
        
        if( (changed & ALLOCATION_CHANGED) != 0)
            rc._allocation = (Allocation)Allocation.PACKER.readPacked( id);
        
        if( (changed & DEALS_CHANGED) != 0)
            rc._deals = (DealPKSet)DealPKSet.PACKER.readPacked( id);
        
        if( (changed & BALANCE_ADJUSTMENTS_CHANGED) != 0)
            rc._balanceAdjustments = (BalanceAdjustmentPKSet)BalanceAdjustmentPKSet.PACKER.readPacked( id);
        
        if( (changed & FLOWS_CHANGED) != 0)
            rc._flows = (FlowPKSet)FlowPKSet.PACKER.readPacked( id);

        if( (changed & TOTAL_BASE_AMOUNT_CHANGED) != 0)
            rc._totalBaseAmount = (DecimalValue)DecimalValue.PACKER.readPacked( id);

        if( (changed & TOTAL_COUNTER_AMOUNT_CHANGED) != 0)
            rc._totalCounterAmount = (DecimalValue)DecimalValue.PACKER.readPacked( id);

        if( (changed & CREATED_ADJUSTMENT_CHANGED) != 0)
            rc._createdAdjustment = (BalanceAdjustmentPK)BalanceAdjustmentPK.PACKER.readPacked( id);

        if( (changed & APPLIED_CHANGED) != 0)
            rc._applied = id.readBoolean();

        if( (changed & FREEZE_REASON_CHANGED) != 0)
            rc._freezeReason = id.readChar();

        if( (changed & CREATED_TIME_CHANGED) != 0)
            rc._createdTime = id.readLong();

        if( (changed & FROZEN_TIME_CHANGED) != 0)
            rc._frozenTime = id.readLong();

	    return rc;
	}

    /**
     * Writes the header and then, unlike the externalized form, the mask as a plain long. After
     * that come the set fields in the same bit order that _readPackedImpl reads. A null delta is
     * written as the complemented header alone.
     */
    static void _writePackedImpl( PackedDataSink od, PostTradeInstructionDelta po) throws IOException {
	    if( po == null) {
	        od.writeInt( ~PACKED_FORM_VERSION);
	        return;
	    }
	    od.writeInt( PACKED_FORM_VERSION);
	    
	    long changed = po._changed;
	    
	    // A full eight-byte mask, matching the readLong in _readPackedImpl.
	    od.writeLong( changed);

        if( (changed & PK_CHANGED) != 0)
            PostTradeInstructionPK.PACKER.writePacked( od, po._pk);
        
        if( (changed & USER_CHANGED) != 0)
            UserPK.PACKER.writePacked( od, po._user);
        
        if( (changed & NODE_CHANGED) != 0)
            NodePK.PACKER.writePacked( od, po._node);
        
        if( (changed & RESPONDING_USER_CHANGED) != 0)
            UserPK.PACKER.writePacked( od, po._respondingUser);
        
        if( (changed & TARGET_NODE_CHANGED) != 0)
            NodePK.PACKER.writePacked( od, po._targetNode);
        
        if( (changed & INSTRUCTION_TYPE_CHANGED) != 0)
            od.writeChar( po._instructionType);
        
        if( (changed & CURRENCY_PAIR_CHANGED) != 0)
            CurrencyPairPK.PACKER.writePacked( od, po._currencyPair);
        
        if( (changed & TRADING_SESSION_TIME_CHANGED) != 0)
            od.writeLong( po._tradingSessionTime);
        
        if( (changed & SETTLEMENT_TIME_CHANGED) != 0)
            od.writeLong( po._settlementTime);
        
        if( (changed & ALLOCATION_CHANGED) != 0)
            Allocation.PACKER.writePacked( od, po._allocation);
        
        if( (changed & DEALS_CHANGED) != 0)
            DealPKSet.PACKER.writePacked( od, po._deals);
        
        if( (changed & BALANCE_ADJUSTMENTS_CHANGED) != 0)
            BalanceAdjustmentPKSet.PACKER.writePacked( od, po._balanceAdjustments);
        
        if( (changed & FLOWS_CHANGED) != 0)
            FlowPKSet.PACKER.writePacked( od, po._flows);
        
        if( (changed & TOTAL_BASE_AMOUNT_CHANGED) != 0)
            DecimalValue.PACKER.writePacked( od, po._totalBaseAmount);

        if( (changed & TOTAL_COUNTER_AMOUNT_CHANGED) != 0)
            DecimalValue.PACKER.writePacked( od, po._totalCounterAmount);

        if( (changed & CREATED_ADJUSTMENT_CHANGED) != 0)
            BalanceAdjustmentPK.PACKER.writePacked( od, po._createdAdjustment);

        if( (changed & APPLIED_CHANGED) != 0)
            od.writeBoolean( po._applied);

        if( (changed & FREEZE_REASON_CHANGED) != 0)
            od.writeChar( po._freezeReason);

        if( (changed & CREATED_TIME_CHANGED) != 0)
            od.writeLong( po._createdTime);

        if( (changed & FROZEN_TIME_CHANGED) != 0)
            od.writeLong( po._frozenTime);

	}
	
    /**
     * Two deltas are equal when their masks match and every set property has equal values. Unset
     * fields are ignored, so stale values left in them never affect the result. Object values
     * count as equal when they are the same reference, both null, or equal by equals; primitives
     * are compared with ==. A null argument fails the instanceof test and yields false.
     */
    public boolean equals( Object other) {
    	if( !(other instanceof PostTradeInstructionDelta))
    		return false;
    		
    	PostTradeInstructionDelta po = (PostTradeInstructionDelta)other;
        // The masks must match exactly; a delta that changes user is never equal to one that
        // changes user and node, even when the shared values agree.
        if( getChanged() != po.getChanged())
        	return false;
        
        
        // Each clause passes at once for a clear bit, so the getters below are called only for
        // bits both deltas hold and cannot throw.
        return 
		  ((_changed & PK_CHANGED) == 0
		|| this.getNewPK() == po.getNewPK()
		|| this.getNewPK() != null && po.getNewPK() != null
		&& this.getNewPK().equals( po.getNewPK()))
            &&
		  ((_changed & USER_CHANGED) == 0
		|| this.getNewUser() == po.getNewUser()
		|| this.getNewUser() != null && po.getNewUser() != null
		&& this.getNewUser().equals( po.getNewUser()))
            &&
		  ((_changed & NODE_CHANGED) == 0
		|| this.getNewNode() == po.getNewNode()
		|| this.getNewNode() != null && po.getNewNode() != null
		&& this.getNewNode().equals( po.getNewNode()))
            &&
		  ((_changed & RESPONDING_USER_CHANGED) == 0
		|| this.getNewRespondingUser() == po.getNewRespondingUser()
		|| this.getNewRespondingUser() != null && po.getNewRespondingUser() != null
		&& this.getNewRespondingUser().equals( po.getNewRespondingUser()))
            &&
		  ((_changed & TARGET_NODE_CHANGED) == 0
		|| this.getNewTargetNode() == po.getNewTargetNode()
		|| this.getNewTargetNode() != null && po.getNewTargetNode() != null
		&& this.getNewTargetNode().equals( po.getNewTargetNode()))
            &&
		  ((_changed & INSTRUCTION_TYPE_CHANGED) == 0
		|| this.getNewInstructionType() == po.getNewInstructionType())
            &&
		  ((_changed & CURRENCY_PAIR_CHANGED) == 0
		|| this.getNewCurrencyPair() == po.getNewCurrencyPair()
		|| this.getNewCurrencyPair() != null && po.getNewCurrencyPair() != null
		&& this.getNewCurrencyPair().equals( po.getNewCurrencyPair()))
            &&
		  ((_changed & TRADING_SESSION_TIME_CHANGED) == 0
		|| this.getNewTradingSessionTime() == po.getNewTradingSessionTime())
            &&
		  ((_changed & SETTLEMENT_TIME_CHANGED) == 0
		|| this.getNewSettlementTime() == po.getNewSettlementTime())
            &&
		  ((_changed & ALLOCATION_CHANGED) == 0
		|| this.getNewAllocation() == po.getNewAllocation()
		|| this.getNewAllocation() != null && po.getNewAllocation() != null
		&& this.getNewAllocation().equals( po.getNewAllocation()))
            &&
		  ((_changed & DEALS_CHANGED) == 0
		|| this.getNewDeals() == po.getNewDeals()
		|| this.getNewDeals() != null && po.getNewDeals() != null
		&& this.getNewDeals().equals( po.getNewDeals()))
            &&
		  ((_changed & BALANCE_ADJUSTMENTS_CHANGED) == 0
		|| this.getNewBalanceAdjustments() == po.getNewBalanceAdjustments()
		|| this.getNewBalanceAdjustments() != null && po.getNewBalanceAdjustments() != null
		&& this.getNewBalanceAdjustments().equals( po.getNewBalanceAdjustments()))
            &&
		  ((_changed & FLOWS_CHANGED) == 0
		|| this.getNewFlows() == po.getNewFlows()
		|| this.getNewFlows() != null && po.getNewFlows() != null
		&& this.getNewFlows().equals( po.getNewFlows()))
            &&
		  ((_changed & TOTAL_BASE_AMOUNT_CHANGED) == 0
		|| this.getNewTotalBaseAmount() == po.getNewTotalBaseAmount()
		|| this.getNewTotalBaseAmount() != null && po.getNewTotalBaseAmount() != null
		&& this.getNewTotalBaseAmount().equals( po.getNewTotalBaseAmount()))
            &&
		  ((_changed & TOTAL_COUNTER_AMOUNT_CHANGED) == 0
		|| this.getNewTotalCounterAmount() == po.getNewTotalCounterAmount()
		|| this.getNewTotalCounterAmount() != null && po.getNewTotalCounterAmount() != null
		&& this.getNewTotalCounterAmount().equals( po.getNewTotalCounterAmount()))
            &&
		  ((_changed & CREATED_ADJUSTMENT_CHANGED) == 0
		|| this.getNewCreatedAdjustment() == po.getNewCreatedAdjustment()
		|| this.getNewCreatedAdjustment() != null && po.getNewCreatedAdjustment() != null
		&& this.getNewCreatedAdjustment().equals( po.getNewCreatedAdjustment()))
            &&
		  ((_changed & APPLIED_CHANGED) == 0
		|| this.getNewApplied() == po.getNewApplied())
            &&
		  ((_changed & FREEZE_REASON_CHANGED) == 0
		|| this.getNewFreezeReason() == po.getNewFreezeReason())
            &&
		  ((_changed & CREATED_TIME_CHANGED) == 0
		|| this.getNewCreatedTime() == po.getNewCreatedTime())
            &&
		  ((_changed & FROZEN_TIME_CHANGED) == 0
		|| this.getNewFrozenTime() == po.getNewFrozenTime())
        ;
    }

    /**
     * Computes the hash once and caches it in _hash. The result depends only on the mask and the
     * set values, which is consistent with equals: equal deltas have the same mask and equal
     * values, so they hash alike as long as their value types hash consistently with equals.
     */
    public int hashCode() {
    	if( _hash == 0) {
			// The cast binds before the multiplication, so this is the low half of the mask XORed
			// with the high half times 29. For a mask within bits 0 to 19 the high half is zero;
			// for example, USER_CHANGED | NODE_CHANGED gives a start of 6.
			int hash = (int)_changed ^ (int)(_changed>>>32)*29;
			
            // Each set property scrambles the running hash and then XORs in its own hash. The
            // running hash is multiplied by 137 as a long, its high 32 bits are folded into the
            // low bits by XOR, and the result is cut to an int. A null value adds zero. For
            // example, a start of 6 becomes 822, since the product stays below 2 to the 32nd, and
            // is then XORed with the user's hash.
            if( (_changed & PK_CHANGED) != 0)
                hash = (int)((hash*137L) ^ (hash*137L)>>>32)
                ^ (getNewPK() == null ? 0 : getNewPK().hashCode())
                   ;
            if( (_changed & USER_CHANGED) != 0)
                hash = (int)((hash*137L) ^ (hash*137L)>>>32)
                ^ (getNewUser() == null ? 0 : getNewUser().hashCode())
                   ;
            if( (_changed & NODE_CHANGED) != 0)
                hash = (int)((hash*137L) ^ (hash*137L)>>>32)
                ^ (getNewNode() == null ? 0 : getNewNode().hashCode())
                   ;
            if( (_changed & RESPONDING_USER_CHANGED) != 0)
                hash = (int)((hash*137L) ^ (hash*137L)>>>32)
                ^ (getNewRespondingUser() == null ? 0 : getNewRespondingUser().hashCode())
                   ;
            if( (_changed & TARGET_NODE_CHANGED) != 0)
                hash = (int)((hash*137L) ^ (hash*137L)>>>32)
                ^ (getNewTargetNode() == null ? 0 : getNewTargetNode().hashCode())
                   ;
            if( (_changed & INSTRUCTION_TYPE_CHANGED) != 0)
                hash = (int)((hash*137L) ^ (hash*137L)>>>32)
                ^ getNewInstructionType()
                   ;
            if( (_changed & CURRENCY_PAIR_CHANGED) != 0)
                hash = (int)((hash*137L) ^ (hash*137L)>>>32)
                ^ (getNewCurrencyPair() == null ? 0 : getNewCurrencyPair().hashCode())
                   ;
            // A long value is folded as (int)(v ^ v >>> 32), the same formula Long.hashCode uses.
            if( (_changed & TRADING_SESSION_TIME_CHANGED) != 0)
                hash = (int)((hash*137L) ^ (hash*137L)>>>32)
                ^ (int)(getNewTradingSessionTime() ^ getNewTradingSessionTime()>>>32)
                   ;
            if( (_changed & SETTLEMENT_TIME_CHANGED) != 0)
                hash = (int)((hash*137L) ^ (hash*137L)>>>32)
                ^ (int)(getNewSettlementTime() ^ getNewSettlementTime()>>>32)
                   ;
            if( (_changed & ALLOCATION_CHANGED) != 0)
                hash = (int)((hash*137L) ^ (hash*137L)>>>32)
                ^ (getNewAllocation() == null ? 0 : getNewAllocation().hashCode())
                   ;
            if( (_changed & DEALS_CHANGED) != 0)
                hash = (int)((hash*137L) ^ (hash*137L)>>>32)
                ^ (getNewDeals() == null ? 0 : getNewDeals().hashCode())
                   ;
            if( (_changed & BALANCE_ADJUSTMENTS_CHANGED) != 0)
                hash = (int)((hash*137L) ^ (hash*137L)>>>32)
                ^ (getNewBalanceAdjustments() == null ? 0 : getNewBalanceAdjustments().hashCode())
                   ;
            if( (_changed & FLOWS_CHANGED) != 0)
                hash = (int)((hash*137L) ^ (hash*137L)>>>32)
                ^ (getNewFlows() == null ? 0 : getNewFlows().hashCode())
                   ;
            if( (_changed & TOTAL_BASE_AMOUNT_CHANGED) != 0)
                hash = (int)((hash*137L) ^ (hash*137L)>>>32)
                ^ (getNewTotalBaseAmount() == null ? 0 : getNewTotalBaseAmount().hashCode())
                   ;
            if( (_changed & TOTAL_COUNTER_AMOUNT_CHANGED) != 0)
                hash = (int)((hash*137L) ^ (hash*137L)>>>32)
                ^ (getNewTotalCounterAmount() == null ? 0 : getNewTotalCounterAmount().hashCode())
                   ;
            if( (_changed & CREATED_ADJUSTMENT_CHANGED) != 0)
                hash = (int)((hash*137L) ^ (hash*137L)>>>32)
                ^ (getNewCreatedAdjustment() == null ? 0 : getNewCreatedAdjustment().hashCode())
                   ;
            // A boolean adds 1 for true and 0 for false.
            if( (_changed & APPLIED_CHANGED) != 0)
                hash = (int)((hash*137L) ^ (hash*137L)>>>32)
                ^ (getNewApplied() ? 1 : 0)
                   ;
            if( (_changed & FREEZE_REASON_CHANGED) != 0)
                hash = (int)((hash*137L) ^ (hash*137L)>>>32)
                ^ getNewFreezeReason()
                   ;
            if( (_changed & CREATED_TIME_CHANGED) != 0)
                hash = (int)((hash*137L) ^ (hash*137L)>>>32)
                ^ (int)(getNewCreatedTime() ^ getNewCreatedTime()>>>32)
                   ;
            if( (_changed & FROZEN_TIME_CHANGED) != 0)
                hash = (int)((hash*137L) ^ (hash*137L)>>>32)
                ^ (int)(getNewFrozenTime() ^ getNewFrozenTime()>>>32)
                   ;
			
			// A computed zero is stored as 45. This keeps zero free to mean "not computed", so a
			// delta that hashes to zero does not recompute on every call.
			_hash = hash == 0 ? 45 : hash;
        }
        return _hash;
    }    

    /**
     * Returns the XML text form that XMLUtil produces for this delta.
     */
    public String toString() {
	    return XMLUtil.getXMLFragment( this);
    }

    /**
     * Supplies no element name of its own.
     */
    public String defaultElementName() {
	    return null;
    }

    /**
     * Appends one child element per set bit, in bit order. Each is named after the matching
     * property of PostTradeInstruction and holds the new value, with primitives boxed by the call.
     * Unset properties produce no element, and the names match the ones decodeFromElement looks
     * for, so decoding restores the same mask and values.
     */
    public void encodeToElement( DOMEncoder encoder, Element parent) {
        if( isPKChanged())
            parent.appendChild( encoder.encodeBeanProperty( PostTradeInstruction.class, "PK", _pk));
        
        if( isUserChanged())
            parent.appendChild( encoder.encodeBeanProperty( PostTradeInstruction.class, "user", _user));
        
        if( isNodeChanged())
            parent.appendChild( encoder.encodeBeanProperty( PostTradeInstruction.class, "node", _node));
        
        if( isRespondingUserChanged())
            parent.appendChild( encoder.encodeBeanProperty( PostTradeInstruction.class, "respondingUser", _respondingUser));
        
        if( isTargetNodeChanged())
            parent.appendChild( encoder.encodeBeanProperty( PostTradeInstruction.class, "targetNode", _targetNode));
        
        if( isInstructionTypeChanged())
            parent.appendChild( encoder.encodeBeanProperty( PostTradeInstruction.class, "instructionType", _instructionType));
        
        if( isCurrencyPairChanged())
            parent.appendChild( encoder.encodeBeanProperty( PostTradeInstruction.class, "currencyPair", _currencyPair));
        
        if( isTradingSessionTimeChanged())
            parent.appendChild( encoder.encodeBeanProperty( PostTradeInstruction.class, "tradingSessionTime", _tradingSessionTime));
        
        if( isSettlementTimeChanged())
            parent.appendChild( encoder.encodeBeanProperty( PostTradeInstruction.class, "settlementTime", _settlementTime));
        
        if( isAllocationChanged())
            parent.appendChild( encoder.encodeBeanProperty( PostTradeInstruction.class, "allocation", _allocation));
        
        if( isDealsChanged())
            parent.appendChild( encoder.encodeBeanProperty( PostTradeInstruction.class, "deals", _deals));
        
        if( isBalanceAdjustmentsChanged())
            parent.appendChild( encoder.encodeBeanProperty( PostTradeInstruction.class, "balanceAdjustments", _balanceAdjustments));
        
        if( isFlowsChanged())
            parent.appendChild( encoder.encodeBeanProperty( PostTradeInstruction.class, "flows", _flows));
        
        if( isTotalBaseAmountChanged())
            parent.appendChild( encoder.encodeBeanProperty( PostTradeInstruction.class, "totalBaseAmount", _totalBaseAmount));
        
        if( isTotalCounterAmountChanged())
            parent.appendChild( encoder.encodeBeanProperty( PostTradeInstruction.class, "totalCounterAmount", _totalCounterAmount));
        
        if( isCreatedAdjustmentChanged())
            parent.appendChild( encoder.encodeBeanProperty( PostTradeInstruction.class, "createdAdjustment", _createdAdjustment));
        
        if( isAppliedChanged())
            parent.appendChild( encoder.encodeBeanProperty( PostTradeInstruction.class, "applied", _applied));
        
        if( isFreezeReasonChanged())
            parent.appendChild( encoder.encodeBeanProperty( PostTradeInstruction.class, "freezeReason", _freezeReason));
        
        if( isCreatedTimeChanged())
            parent.appendChild( encoder.encodeBeanProperty( PostTradeInstruction.class, "createdTime", _createdTime));
        
        if( isFrozenTimeChanged())
            parent.appendChild( encoder.encodeBeanProperty( PostTradeInstruction.class, "frozenTime", _frozenTime));
        
    }

    /**
     * Builds a delta from the child elements of an encoded delta. For each property it looks for
     * an element of that name; when one is present, it decodes it into the field and sets the bit.
     * Names that are absent leave their bits clear, so a parent with no children decodes to an
     * empty delta.
     */
    public static Object decodeFromElement( DOMDecoder decoder, DOMDecoder.ElementList childNodes) {
        PostTradeInstructionDelta output = new PostTradeInstructionDelta();
        
        // The element is removed from childNodes once it is consumed, so the caller's list keeps
        // only the children this method did not use.
        if( childNodes.peek( "PK") != null) {
			output._pk = (PostTradeInstructionPK)decoder.decode( childNodes.remove( "PK"), PostTradeInstructionPK.class);
            output._changed |= PK_CHANGED;
		}
        
        if( childNodes.peek( "user") != null) {
			output._user = (UserPK)decoder.decode( childNodes.remove( "user"), UserPK.class);
            output._changed |= USER_CHANGED;
		}
        
        if( childNodes.peek( "node") != null) {
			output._node = (NodePK)decoder.decode( childNodes.remove( "node"), NodePK.class);
            output._changed |= NODE_CHANGED;
		}
        
        if( childNodes.peek( "respondingUser") != null) {
			output._respondingUser = (UserPK)decoder.decode( childNodes.remove( "respondingUser"), UserPK.class);
            output._changed |= RESPONDING_USER_CHANGED;
		}
        
        if( childNodes.peek( "targetNode") != null) {
			output._targetNode = (NodePK)decoder.decode( childNodes.remove( "targetNode"), NodePK.class);
            output._changed |= TARGET_NODE_CHANGED;
		}
        
        if( childNodes.peek( "instructionType") != null) {
			// Primitive properties are decoded against the primitive TYPE class and unboxed into
			// the field.
			output._instructionType = ((Character)decoder.decode( childNodes.remove( "instructionType"), Character.TYPE)).charValue();
            output._changed |= INSTRUCTION_TYPE_CHANGED;
		}
        
        if( childNodes.peek( "currencyPair") != null) {
			output._currencyPair = (CurrencyPairPK)decoder.decode( childNodes.remove( "currencyPair"), CurrencyPairPK.class);
            output._changed |= CURRENCY_PAIR_CHANGED;
		}
        
        if( childNodes.peek( "tradingSessionTime") != null) {
			output._tradingSessionTime = ((Long)decoder.decode( childNodes.remove( "tradingSessionTime"), Long.TYPE)).longValue();
            output._changed |= TRADING_SESSION_TIME_CHANGED;
		}
        
        if( childNodes.peek( "settlementTime") != null) {
			output._settlementTime = ((Long)decoder.decode( childNodes.remove( "settlementTime"), Long.TYPE)).longValue();
            output._changed |= SETTLEMENT_TIME_CHANGED;
		}
        
        if( childNodes.peek( "allocation") != null) {
			output._allocation = (Allocation)decoder.decode( childNodes.remove( "allocation"), Allocation.class);
            output._changed |= ALLOCATION_CHANGED;
		}
        
        if( childNodes.peek( "deals") != null) {
			output._deals = (DealPKSet)decoder.decode( childNodes.remove( "deals"), DealPKSet.class);
            output._changed |= DEALS_CHANGED;
		}
        
        if( childNodes.peek( "balanceAdjustments") != null) {
			output._balanceAdjustments = (BalanceAdjustmentPKSet)decoder.decode( childNodes.remove( "balanceAdjustments"), BalanceAdjustmentPKSet.class);
            output._changed |= BALANCE_ADJUSTMENTS_CHANGED;
		}
        
        if( childNodes.peek( "flows") != null) {
			output._flows = (FlowPKSet)decoder.decode( childNodes.remove( "flows"), FlowPKSet.class);
            output._changed |= FLOWS_CHANGED;
		}
        
        if( childNodes.peek( "totalBaseAmount") != null) {
			output._totalBaseAmount = (DecimalValue)decoder.decode( childNodes.remove( "totalBaseAmount"), DecimalValue.class);
            output._changed |= TOTAL_BASE_AMOUNT_CHANGED;
		}
        
        if( childNodes.peek( "totalCounterAmount") != null) {
			output._totalCounterAmount = (DecimalValue)decoder.decode( childNodes.remove( "totalCounterAmount"), DecimalValue.class);
            output._changed |= TOTAL_COUNTER_AMOUNT_CHANGED;
		}
        
        if( childNodes.peek( "createdAdjustment") != null) {
			output._createdAdjustment = (BalanceAdjustmentPK)decoder.decode( childNodes.remove( "createdAdjustment"), BalanceAdjustmentPK.class);
            output._changed |= CREATED_ADJUSTMENT_CHANGED;
		}
        
        if( childNodes.peek( "applied") != null) {
			output._applied = ((Boolean)decoder.decode( childNodes.remove( "applied"), Boolean.TYPE)).booleanValue();
            output._changed |= APPLIED_CHANGED;
		}
        
        if( childNodes.peek( "freezeReason") != null) {
			output._freezeReason = ((Character)decoder.decode( childNodes.remove( "freezeReason"), Character.TYPE)).charValue();
            output._changed |= FREEZE_REASON_CHANGED;
		}
        
        if( childNodes.peek( "createdTime") != null) {
			output._createdTime = ((Long)decoder.decode( childNodes.remove( "createdTime"), Long.TYPE)).longValue();
            output._changed |= CREATED_TIME_CHANGED;
		}
        
        if( childNodes.peek( "frozenTime") != null) {
			output._frozenTime = ((Long)decoder.decode( childNodes.remove( "frozenTime"), Long.TYPE)).longValue();
            output._changed |= FROZEN_TIME_CHANGED;
		}
        
        return output;
    }

    /**
     * The change mask, with one bit per property as defined by the flag constants. It is the only
     * record of which of the fields below hold meaningful values. Having no access modifier, it is
     * visible to other classes in this package.
     */
    long _changed;
    /**
     * Each value field counts only while its bit is set in _changed. Otherwise it holds its
     * default or an unrecorded value, which equals, hashCode, the encoders and applyTo all skip.
     */
    private PostTradeInstructionPK   _pk;
    private UserPK                  _user;
    private NodePK                  _node;
    private UserPK                  _respondingUser;
    private NodePK                  _targetNode;
    /**
     * Stored as a char, externalized as an unsigned int and packed with writeChar.
     */
    private char                    _instructionType;
    private CurrencyPairPK          _currencyPair;
    private long                    _tradingSessionTime;
    private long                    _settlementTime;
    private Allocation              _allocation;
    private DealPKSet               _deals;
    private BalanceAdjustmentPKSet  _balanceAdjustments;
    private FlowPKSet               _flows;
    private DecimalValue            _totalBaseAmount;
    private DecimalValue            _totalCounterAmount;
    private BalanceAdjustmentPK      _createdAdjustment;
    /**
     * False by default, which is indistinguishable from a recorded false until APPLIED_CHANGED is
     * checked.
     */
    private boolean                 _applied;
    private char                    _freezeReason;
    private long                    _createdTime;
    private long                    _frozenTime;
}
