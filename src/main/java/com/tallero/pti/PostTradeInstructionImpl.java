/*
 * Holds one post-trade instruction: its key, the user and nodes involved, instruction type,
 * currency pair, session and settlement times, allocation, sets of deal, balance-adjustment and
 * flow keys, two totals, and its freeze state. Every setter runs a write check and brackets the
 * assignment between before and after transient-change notifications; five properties
 * (respondingUser, createdAdjustment, applied, freezeReason, frozenTime) use the non-const checks
 * and the other fifteen the const check. The object is serialized three ways (an Externalizable
 * stream, a versioned packed form through the nested packer P, and JavaBean XML), and each writer
 * must keep the field order its reader expects. Equality and a lazily cached hash code cover all
 * twenty properties, and format and getSummary turn them into a 26-slot argument array for a
 * message format loaded once in the static initializer.
 */
package com.tallero.pti;

import com.tallero.adj.BalanceAdjustment;
import com.tallero.adj.BalanceAdjustmentPK;
import com.tallero.adj.BalanceAdjustmentPKSet;
import com.tallero.alloc.Allocation;
import com.tallero.ccypair.CurrencyPairPK;
import com.tallero.deal.DealPKSet;
import com.tallero.flow.FlowPKSet;
import com.tallero.node.Node;
import com.tallero.node.NodePK;
import com.tallero.user.User;
import com.tallero.user.UserPK;
import com.sydatro.cbo.AbstractBusinessObject;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.math.DecimalValue;
import com.sydatro.math.DecimalValueFormat;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.text.FastMessageFormat;
import com.sydatro.util.IOUtil;
import com.sydatro.util.Immutable;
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
import java.text.Format;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Element;

/**
*  Post-Trade Instruction
*/
public
class PostTradeInstructionImpl
extends AbstractBusinessObject
implements PostTradeInstruction, Externalizable, Packable, DOMCustomRecreatable
{

  /**
   * Leaves every field at its Java default, so the deal, adjustment and flow sets stay null here;
   * _readPackedImpl uses this and then assigns each field directly.
   */
  public
  PostTradeInstructionImpl()
  {
    // noop
  } // PostTradeInstructionImpl()


  /**
   * Builds a full instruction through the public setters, so each write check and change
   * notification runs and null deal, adjustment or flow sets become the EMPTY sets; locking level
   * 3 is set last, after all twenty setters have run.
   */
  public
  PostTradeInstructionImpl(
    PostTradeInstructionPK pk,
    UserPK user,
    NodePK node,
    UserPK respondingUser,
    NodePK targetNode,
    char instructionType,
    CurrencyPairPK currencyPair,
    long tradingSessionTime,
    long settlementTime,
    Allocation allocation,
    DealPKSet deals,
    BalanceAdjustmentPKSet balanceAdjustments,
    FlowPKSet flows,
    DecimalValue totalBaseAmount,
    DecimalValue totalCounterAmount,
    BalanceAdjustmentPK createdAdjustment,
    boolean applied,
    char freezeReason,
    long createdTime,
    long frozenTime
  )
  {
    this.setPK(pk);
    this.setUser(user);
    this.setNode(node);
    this.setRespondingUser(respondingUser);
    this.setTargetNode(targetNode);
    this.setInstructionType(instructionType);
    this.setCurrencyPair(currencyPair);
    this.setTradingSessionTime(tradingSessionTime);
    this.setSettlementTime(settlementTime);
    this.setAllocation(allocation);
    this.setDeals(deals);
    this.setBalanceAdjustments(balanceAdjustments);
    this.setFlows(flows);
    this.setTotalBaseAmount(totalBaseAmount);
    this.setTotalCounterAmount(totalCounterAmount);
    this.setCreatedAdjustment(createdAdjustment);
    this.setApplied(applied);
    this.setFreezeReason(freezeReason);
    this.setCreatedTime(createdTime);
    this.setFrozenTime(frozenTime);
    // postcondition
    this._setLockingLevel(3);
  } // PostTradeInstructionImpl()


  /**
   * Package-private path that assigns fields directly: no write checks, no notifications, no EMPTY
   * substitution for null sets, and no locking level is set. The given hash becomes the cached
   * hash code, so it has to match what hashCodeImpl gives for these values.
   */
  PostTradeInstructionImpl(
    PostTradeInstructionPK pk,
    UserPK user,
    NodePK node,
    UserPK respondingUser,
    NodePK targetNode,
    char instructionType,
    CurrencyPairPK currencyPair,
    long tradingSessionTime,
    long settlementTime,
    Allocation allocation,
    DealPKSet deals,
    BalanceAdjustmentPKSet balanceAdjustments,
    FlowPKSet flows,
    DecimalValue totalBaseAmount,
    DecimalValue totalCounterAmount,
    BalanceAdjustmentPK createdAdjustment,
    boolean applied,
    char freezeReason,
    long createdTime,
    long frozenTime,
    int hash)
  {
    this._pk = pk;
    this._user = user;
    this._node = node;
    this._respondingUser = respondingUser;
    this._targetNode = targetNode;
    this._instructionType = instructionType;
    this._currencyPair = currencyPair;
    this._tradingSessionTime = tradingSessionTime;
    this._settlementTime = settlementTime;
    this._allocation = allocation;
    this._deals = deals;
    this._balanceAdjustments = balanceAdjustments;
    this._flows = flows;
    this._totalBaseAmount = totalBaseAmount;
    this._totalCounterAmount = totalCounterAmount;
    this._createdAdjustment = createdAdjustment;
    this._applied = applied;
    this._freezeReason = freezeReason;
    this._createdTime = createdTime;
    this._frozenTime = frozenTime;
    // Passing 0 leaves the hash uncomputed, so hashCode derives it on first use.
    this._hash = hash;
  } // PostTradeInstructionImpl()


  /**
   * Computes the delta from this instruction to the given one and applies it back to this object,
   * so every differing property is written through this instance; anything that is not a
   * PostTradeInstruction fails the cast with ClassCastException.
   */
  public
  void
  copyFrom(BusinessObject businessObject)
  {
    new PostTradeInstructionDelta(this, (PostTradeInstruction)businessObject).applyTo(this);
  } // copyFrom


  /**
   * Requires that non-const properties be readable, copies through the superclass clone, and then
   * gives the copy locking level 3 whatever level this instance has; an instance read from a
   * stream at level 1 still yields a clone at level 3.
   */
  public
  PostTradeInstruction
  clone()
  {
    // check that non-const properties may be read
    this.checkNonConstPropertyRead();
    // clone up the chain
    PostTradeInstructionImpl c = (PostTradeInstructionImpl)super.clone();
    // postcondition
    c._setLockingLevel(3);
    return(c);
  } // clone()


  public
  PrimaryKey
  getPrimaryKey()
  {
    // The instruction's own key serves as the generic primary key used by the business-object
    // layer.
    return(this.getPK());
  } // getPrimaryKey()


  /**
   * Every deltaTo variant puts this object on the from side; the cast throws ClassCastException
   * for any other kind of business object.
   */
  public
  BusinessObjectDelta
  deltaTo(BusinessObject to)
  {
    return(new com.tallero.pti.PostTradeInstructionDelta(this, (PostTradeInstruction)to));
  } // deltaTo()


  public
  BusinessObjectDelta
  deltaTo(BusinessObject to, long category)
  {
    return(new com.tallero.pti.PostTradeInstructionDelta(this, (PostTradeInstruction)to, category));
  } // deltaTo()


  public
  BusinessObjectDelta
  deltaTo(
    BusinessObject to,
    boolean local)
  {
    // local selects category -1L; otherwise the fixed category -294904L is passed, the same
    // mapping deltaFrom(from, local) uses.
    return(new com.tallero.pti.PostTradeInstructionDelta(this, (PostTradeInstruction)to, (local ? -1L : -294904L)));
  } // deltaTo()


  public
  BusinessObjectDelta
  deltaFrom(BusinessObject from)
  {
    // Mirror of deltaTo with this object on the to side of the delta.
    return(new com.tallero.pti.PostTradeInstructionDelta((PostTradeInstruction)from, this));
  } // deltaFrom()


  public
  BusinessObjectDelta
  deltaFrom(
    BusinessObject from,
    long category)
  {
    return(new com.tallero.pti.PostTradeInstructionDelta((PostTradeInstruction)from, this, category));
  } // deltaFrom()


  public
  BusinessObjectDelta
  deltaFrom(
    BusinessObject from,
    boolean local)
  {
    return(new com.tallero.pti.PostTradeInstructionDelta((PostTradeInstruction)from, this, (local ? -1L : -294904L)));
  } // deltaFrom()


  public
  PostTradeInstructionPK
  getPK()
  {
    return(this._pk);
  } // getPK()


  /**
   * The setters share this shape: the write check comes first, outside the try, then the token
   * from the before-notification is handed back in finally, so every before-notification that
   * succeeds is paired with exactly one after-notification even when the assignment throws.
   */
  public
  void
  setPK(PostTradeInstructionPK pk)
  {
    // check for const writes
    this.checkConstPropertyWrite();
    // get a transient token
    Object token = this.fireBusinessObjectBeforeTransientChange();
    // wrap in try/finally in case someone does not handle error conditions
    try {
      this._pk = pk;
    } // try
    finally {
      // release the transient token
      this.fireBusinessObjectAfterTransientChange(token);
    } // finally
  } // setPK()


  public
  UserPK
  getUser()
  {
    return(this._user);
  } // getUser()


  /**
   * Const property like the key, nodes, type, pair, times, allocation, sets, totals and created
   * time: writes go through checkConstPropertyWrite.
   */
  public
  void
  setUser(UserPK user)
  {
    // check for const writes
    this.checkConstPropertyWrite();
    // get a transient token
    Object token = this.fireBusinessObjectBeforeTransientChange();
    // wrap in try/finally in case someone does not handle error conditions
    try {
      this._user = user;
    } // try
    finally {
      // release the transient token
      this.fireBusinessObjectAfterTransientChange(token);
    } // finally
  } // setUser()


  public
  NodePK
  getNode()
  {
    return(this._node);
  } // getNode()


  public
  void
  setNode(NodePK node)
  {
    // check for const writes
    this.checkConstPropertyWrite();
    // get a transient token
    Object token = this.fireBusinessObjectBeforeTransientChange();
    // wrap in try/finally in case someone does not handle error conditions
    try {
      this._node = node;
    } // try
    finally {
      // release the transient token
      this.fireBusinessObjectAfterTransientChange(token);
    } // finally
  } // setNode()


  public
  UserPK
  getRespondingUser()
  {
    // Non-const property: unlike the const getters, reading it runs checkNonConstPropertyRead,
    // which equalsImpl and hashCodeImpl also trigger through this getter.
    this.checkNonConstPropertyRead();
    return(this._respondingUser);
  } // getRespondingUser()


  public
  void
  setRespondingUser(UserPK respondingUser)
  {
    // check for const writes but allow transient writes
    this.checkNonConstPropertyWrite();
    // get a transient token
    Object token = this.fireBusinessObjectBeforeTransientChange();
    // wrap in try/finally in case someone does not handle error conditions
    try {
      this._respondingUser = respondingUser;
    } // try
    finally {
      // release the transient token
      this.fireBusinessObjectAfterTransientChange(token);
    } // finally
  } // setRespondingUser()


  public
  NodePK
  getTargetNode()
  {
    return(this._targetNode);
  } // getTargetNode()


  public
  void
  setTargetNode(NodePK targetNode)
  {
    // check for const writes
    this.checkConstPropertyWrite();
    // get a transient token
    Object token = this.fireBusinessObjectBeforeTransientChange();
    // wrap in try/finally in case someone does not handle error conditions
    try {
      this._targetNode = targetNode;
    } // try
    finally {
      // release the transient token
      this.fireBusinessObjectAfterTransientChange(token);
    } // finally
  } // setTargetNode()


  /**
   * getInstructionTypeName decodes this letter; the setter stores any char, and codes outside
   * ALLOWED_INSTRUCTION_TYPES are shown as unknown there.
   */
  public
  char
  getInstructionType()
  {
    return(this._instructionType);
  } // getInstructionType()


  public
  void
  setInstructionType(char instructionType)
  {
    // check for const writes
    this.checkConstPropertyWrite();
    // get a transient token
    Object token = this.fireBusinessObjectBeforeTransientChange();
    // wrap in try/finally in case someone does not handle error conditions
    try {
      this._instructionType = instructionType;
    } // try
    finally {
      // release the transient token
      this.fireBusinessObjectAfterTransientChange(token);
    } // finally
  } // setInstructionType()


  public
  CurrencyPairPK
  getCurrencyPair()
  {
    return(this._currencyPair);
  } // getCurrencyPair()


  public
  void
  setCurrencyPair(CurrencyPairPK currencyPair)
  {
    // check for const writes
    this.checkConstPropertyWrite();
    // get a transient token
    Object token = this.fireBusinessObjectBeforeTransientChange();
    // wrap in try/finally in case someone does not handle error conditions
    try {
      this._currencyPair = currencyPair;
    } // try
    finally {
      // release the transient token
      this.fireBusinessObjectAfterTransientChange(token);
    } // finally
  } // setCurrencyPair()


  /**
   * format wraps this value in new Date(long), so it is read as milliseconds since the epoch.
   */
  public
  long
  getTradingSessionTime()
  {
    return(this._tradingSessionTime);
  } // getTradingSessionTime()


  public
  void
  setTradingSessionTime(long tradingSessionTime)
  {
    // check for const writes
    this.checkConstPropertyWrite();
    // get a transient token
    Object token = this.fireBusinessObjectBeforeTransientChange();
    // wrap in try/finally in case someone does not handle error conditions
    try {
      this._tradingSessionTime = tradingSessionTime;
    } // try
    finally {
      // release the transient token
      this.fireBusinessObjectAfterTransientChange(token);
    } // finally
  } // setTradingSessionTime()


  public
  long
  getSettlementTime()
  {
    return(this._settlementTime);
  } // getSettlementTime()


  public
  void
  setSettlementTime(long settlementTime)
  {
    // check for const writes
    this.checkConstPropertyWrite();
    // get a transient token
    Object token = this.fireBusinessObjectBeforeTransientChange();
    // wrap in try/finally in case someone does not handle error conditions
    try {
      this._settlementTime = settlementTime;
    } // try
    finally {
      // release the transient token
      this.fireBusinessObjectAfterTransientChange(token);
    } // finally
  } // setSettlementTime()


  // @todo how does this work for aggregation ptis?
  public
  Allocation
  getAllocation()
  {
    return(this._allocation);
  } // getAllocation()


  public
  void
  setAllocation(Allocation allocation)
  {
    // check for const writes
    this.checkConstPropertyWrite();
    // get a transient token
    Object token = this.fireBusinessObjectBeforeTransientChange();
    // wrap in try/finally in case someone does not handle error conditions
    try {
      this._allocation = allocation;
    } // try
    finally {
      // release the transient token
      this.fireBusinessObjectAfterTransientChange(token);
    } // finally
  } // setAllocation()


  public
  com.tallero.deal.DealPKSet
  getDeals()
  {
    return(this._deals);
  } // getDeals()


  public
  void
  setDeals(com.tallero.deal.DealPKSet deals)
  {
    // check for const writes
    this.checkConstPropertyWrite();
    // get a transient token
    Object token = this.fireBusinessObjectBeforeTransientChange();
    // wrap in try/finally in case someone does not handle error conditions
    try {
      // Null becomes DealPKSet.EMPTY, so after this setter getDeals returns a set that format can
      // call size() on.
      if(deals == null) { deals = com.tallero.deal.DealPKSet.EMPTY; }
      this._deals = deals;
    } // try
    finally {
      // release the transient token
      this.fireBusinessObjectAfterTransientChange(token);
    } // finally
  } // setDeals()


  public
  com.tallero.adj.BalanceAdjustmentPKSet
  getBalanceAdjustments()
  {
    return(this._balanceAdjustments);
  } // getBalanceAdjustments()


  public
  void
  setBalanceAdjustments(BalanceAdjustmentPKSet balanceAdjustments)
  {
    // check for const writes
    this.checkConstPropertyWrite();
    // get a transient token
    Object token = this.fireBusinessObjectBeforeTransientChange();
    // wrap in try/finally in case someone does not handle error conditions
    try {
      // Same null-to-EMPTY substitution as setDeals; format adds this set's size to the record
      // count.
      if(balanceAdjustments == null) { balanceAdjustments = com.tallero.adj.BalanceAdjustmentPKSet.EMPTY; }
      this._balanceAdjustments = balanceAdjustments;
    } // try
    finally {
      // release the transient token
      this.fireBusinessObjectAfterTransientChange(token);
    } // finally
  } // setBalanceAdjustments()


  public
  com.tallero.flow.FlowPKSet
  getFlows()
  {
    return(this._flows);
  } // getFlows()


  public
  void
  setFlows(com.tallero.flow.FlowPKSet flows)
  {
    // check for const writes
    this.checkConstPropertyWrite();
    // get a transient token
    Object token = this.fireBusinessObjectBeforeTransientChange();
    // wrap in try/finally in case someone does not handle error conditions
    try {
      // Null becomes FlowPKSet.EMPTY; flows are not counted in format's record count.
      if(flows == null) { flows = com.tallero.flow.FlowPKSet.EMPTY; }
      this._flows = flows;
    } // try
    finally {
      // release the transient token
      this.fireBusinessObjectAfterTransientChange(token);
    } // finally
  } // setFlows()


  /**
   * format calls toString and doubleValue on both totals directly, so summaries need them
   * non-null.
   */
  public
  DecimalValue
  getTotalBaseAmount()
  {
    return(this._totalBaseAmount);
  } // getTotalBaseAmount()


  public
  void
  setTotalBaseAmount(DecimalValue totalBaseAmount)
  {
    // check for const writes
    this.checkConstPropertyWrite();
    // get a transient token
    Object token = this.fireBusinessObjectBeforeTransientChange();
    // wrap in try/finally in case someone does not handle error conditions
    try {
      this._totalBaseAmount = totalBaseAmount;
    } // try
    finally {
      // release the transient token
      this.fireBusinessObjectAfterTransientChange(token);
    } // finally
  } // setTotalBaseAmount()


  public
  DecimalValue
  getTotalCounterAmount()
  {
    return(this._totalCounterAmount);
  } // getTotalCounterAmount()


  public
  void
  setTotalCounterAmount(DecimalValue totalCounterAmount)
  {
    // check for const writes
    this.checkConstPropertyWrite();
    // get a transient token
    Object token = this.fireBusinessObjectBeforeTransientChange();
    // wrap in try/finally in case someone does not handle error conditions
    try {
      this._totalCounterAmount = totalCounterAmount;
    } // try
    finally {
      // release the transient token
      this.fireBusinessObjectAfterTransientChange(token);
    } // finally
  } // setTotalCounterAmount()


  public
  BalanceAdjustmentPK
  getCreatedAdjustment()
  {
    // format treats a null key here as no adjustment, giving -1 and an empty string in slots 20
    // and 21.
    this.checkNonConstPropertyRead();
    return(this._createdAdjustment);
  } // getCreatedAdjustment()


  public
  void
  setCreatedAdjustment(BalanceAdjustmentPK createdAdjustment)
  {
    // check for const writes but allow transient writes
    this.checkNonConstPropertyWrite();
    // get a transient token
    Object token = this.fireBusinessObjectBeforeTransientChange();
    // wrap in try/finally in case someone does not handle error conditions
    try {
      this._createdAdjustment = createdAdjustment;
    } // try
    finally {
      // release the transient token
      this.fireBusinessObjectAfterTransientChange(token);
    } // finally
  } // setCreatedAdjustment()


  public
  boolean
  isApplied()
  {
    this.checkNonConstPropertyRead();
    return(this._applied);
  } // isApplied()


  public
  void
  setApplied(boolean applied)
  {
    // check for const writes but allow transient writes
    this.checkNonConstPropertyWrite();
    // get a transient token
    Object token = this.fireBusinessObjectBeforeTransientChange();
    // wrap in try/finally in case someone does not handle error conditions
    try {
      this._applied = applied;
    } // try
    finally {
      // release the transient token
      this.fireBusinessObjectAfterTransientChange(token);
    } // finally
  } // setApplied()


  public
  char
  getFreezeReason()
  {
    this.checkNonConstPropertyRead();
    // In format, ' ' alone clears the frozen flag and 'a' alone sets the accepted flag.
    return(this._freezeReason);
  } // getFreezeReason()


  public
  void
  setFreezeReason(char freezeReason)
  {
    // check for const writes but allow transient writes
    this.checkNonConstPropertyWrite();
    // get a transient token
    Object token = this.fireBusinessObjectBeforeTransientChange();
    // wrap in try/finally in case someone does not handle error conditions
    try {
      this._freezeReason = freezeReason;
    } // try
    finally {
      // release the transient token
      this.fireBusinessObjectAfterTransientChange(token);
    } // finally
  } // setFreezeReason()


  public
  long
  getCreatedTime()
  {
    return(this._createdTime);
  } // getCreatedTime()


  public
  void
  setCreatedTime(long createdTime)
  {
    // check for const writes
    this.checkConstPropertyWrite();
    // get a transient token
    Object token = this.fireBusinessObjectBeforeTransientChange();
    // wrap in try/finally in case someone does not handle error conditions
    try {
      this._createdTime = createdTime;
    } // try
    finally {
      // release the transient token
      this.fireBusinessObjectAfterTransientChange(token);
    } // finally
  } // setCreatedTime()


  public
  long
  getFrozenTime()
  {
    // format wraps this in a Date even when the instruction is not frozen, so an unset 0 shows as
    // the epoch.
    this.checkNonConstPropertyRead();
    return(this._frozenTime);
  } // getFrozenTime()


  public
  void
  setFrozenTime(long frozenTime)
  {
    // check for const writes but allow transient writes
    this.checkNonConstPropertyWrite();
    // get a transient token
    Object token = this.fireBusinessObjectBeforeTransientChange();
    // wrap in try/finally in case someone does not handle error conditions
    try {
      this._frozenTime = frozenTime;
    } // try
    finally {
      // release the transient token
      this.fireBusinessObjectAfterTransientChange(token);
    } // finally
  } // setFrozenTime()


  /**
   * XOR with 0L leaves the helper's UID unchanged.
   */
  private
  static
  final
  long
  serialVersionUID =
    SerialVersionHelper.getUID(com.tallero.pti.PostTradeInstructionImpl.class) ^ 0L;


  /**
   * Reads fields in exactly the order writeExternal writes them. The hash is cleared first so it
   * is recomputed from the new values; each value goes through its setter, so null sets read back
   * become EMPTY and the write checks apply. It ends at locking level 1, not the 3 that the full
   * constructor sets.
   */
  public
  void
  readExternal(ObjectInput in)
  throws ClassNotFoundException, IOException
  {
    // reset hash code
    this._hash = 0;
    this.setPK((PostTradeInstructionPK) IOUtil.readObject(in));
    this.setUser((UserPK) IOUtil.readObject(in));
    this.setNode((NodePK) IOUtil.readObject(in));
    this.setRespondingUser((UserPK) IOUtil.readObject(in));
    this.setTargetNode((NodePK) IOUtil.readObject(in));
    // The char travels as a packed unsigned int of its 16 bits and the cast restores it, e.g. 'A'
    // is written as 65 and read back as 'A'.
    this.setInstructionType((char) IOUtil.readPackedUnsignedInt(in));
    this.setCurrencyPair((CurrencyPairPK) IOUtil.readObject(in));
    this.setTradingSessionTime(IOUtil.readPackedLong(in));
    this.setSettlementTime(IOUtil.readPackedLong(in));
    this.setAllocation((Allocation) IOUtil.readObject(in));
    this.setDeals((com.tallero.deal.DealPKSet) IOUtil.readObject(in));
    this.setBalanceAdjustments((com.tallero.adj.BalanceAdjustmentPKSet) IOUtil.readObject(in));
    this.setFlows((com.tallero.flow.FlowPKSet) IOUtil.readObject(in));
    this.setTotalBaseAmount((DecimalValue) IOUtil.readObject(in));
    this.setTotalCounterAmount((DecimalValue) IOUtil.readObject(in));
    this.setCreatedAdjustment((BalanceAdjustmentPK) IOUtil.readObject(in));
    // The boolean is written raw rather than packed, so both sides use readBoolean/writeBoolean.
    this.setApplied(in.readBoolean());
    this.setFreezeReason((char) IOUtil.readPackedUnsignedInt(in));
    this.setCreatedTime(IOUtil.readPackedLong(in));
    this.setFrozenTime(IOUtil.readPackedLong(in));
    // postcondition
    this._setLockingLevel(1);
  } // readExternal()


  /**
   * This order defines the stream layout: inserting a field here without the same change in
   * readExternal shifts every later value into the wrong setter. The cached hash is not written;
   * readExternal recomputes it.
   */
  public
  void
  writeExternal(ObjectOutput out)
  throws IOException
  {
    IOUtil.writeObject(out, this._pk);
    IOUtil.writeObject(out, this._user);
    IOUtil.writeObject(out, this._node);
    IOUtil.writeObject(out, this._respondingUser);
    IOUtil.writeObject(out, this._targetNode);
    // Masking with 0xffff keeps the value in 0..65535 for the unsigned packed encoding; a char
    // already lies in that range.
    IOUtil.writePackedUnsignedInt(out, this._instructionType & 0xffff);
    IOUtil.writeObject(out, this._currencyPair);
    IOUtil.writePackedLong(out, this._tradingSessionTime);
    IOUtil.writePackedLong(out, this._settlementTime);
    IOUtil.writeObject(out, this._allocation);
    IOUtil.writeObject(out, this._deals);
    IOUtil.writeObject(out, this._balanceAdjustments);
    IOUtil.writeObject(out, this._flows);
    IOUtil.writeObject(out, this._totalBaseAmount);
    IOUtil.writeObject(out, this._totalCounterAmount);
    IOUtil.writeObject(out, this._createdAdjustment);
    out.writeBoolean(this._applied);
    IOUtil.writePackedUnsignedInt(out, this._freezeReason & 0xffff);
    IOUtil.writePackedLong(out, this._createdTime);
    IOUtil.writePackedLong(out, this._frozenTime);
  } // writeExternal()


  private
  com.tallero.pti.PostTradeInstructionPK _pk;

  private
  UserPK _user;

  private
  NodePK _node;

  private
  UserPK _respondingUser;

  private
  NodePK _targetNode;

  /**
   * Code letter decoded by getInstructionTypeName.
   */
  private
  char _instructionType;

  private
  CurrencyPairPK _currencyPair;

  private
  long _tradingSessionTime;

  private
  long _settlementTime;

  private
  Allocation _allocation;

  /**
   * Non-null after setDeals; _readPackedImpl and the package-private constructor assign it
   * directly and keep whatever they are given.
   */
  private
  com.tallero.deal.DealPKSet _deals;

  private
  com.tallero.adj.BalanceAdjustmentPKSet _balanceAdjustments;

  private
  com.tallero.flow.FlowPKSet _flows;

  private
  DecimalValue _totalBaseAmount;

  private
  DecimalValue _totalCounterAmount;

  private
  BalanceAdjustmentPK _createdAdjustment;

  private
  boolean _applied;

  /**
   * Code letter decoded by getFreezeReasonName; ' ' and 'a' drive format's frozen and accepted
   * flags.
   */
  private
  char _freezeReason;

  private
  long _createdTime;

  private
  long _frozenTime;


  /**
   * Written first in the packed form; _readPackedImpl rejects any other leading value except the
   * null sentinel, so a layout change that kept this value would let old data be read into the
   * wrong fields.
   */
  static
  final
  int PACKED_FORM_VERSION = -1764781257;


  /**
   * Stateless adapter that lets the packed-data framework call the static read and write routines
   * below; PACKER is the shared instance.
   */
  public static class
  P
  extends AbstractPacker
  {
    public
    P()
    {
      // noop
    } // P()


    public
    Object
    readPacked(PackedDataSource source)
    throws IOException, ClassNotFoundException
    {
      return(PostTradeInstructionImpl._readPackedImpl(source));
    } // readPacked()


    public
    void
    writePacked(
      PackedDataSink sink,
      Object obj)
    throws IOException
    {
      // The cast throws ClassCastException if the framework passes any other type.
      PostTradeInstructionImpl._writePackedImpl(sink, (PostTradeInstructionImpl)obj);
    } // writePacked()
  } // class P


  public static final P PACKER = new P();


  /**
   * Fields are assigned directly, not through setters, so no write checks or notifications occur
   * and null sets stay null rather than becoming EMPTY. The cached hash is taken from the stream,
   * so a stored 0 is recomputed on first use.
   */
  static
  PostTradeInstructionImpl
  _readPackedImpl(PackedDataSource source)
  throws IOException, ClassNotFoundException
  {
    // read packed form version
    int version = source.readInt();

    // This sentinel is what _writePackedImpl writes for a null instance, so no field data follows
    // it.
    if (version == 1764781256) {
      return(null);
    } // if

    if (version != PostTradeInstructionImpl.PACKED_FORM_VERSION) {
      // Any other leading value means the data was written with a different layout or is not this
      // type at all, so reading stops before any field is consumed.
      throw(new StreamCorruptedException("expected version " + PostTradeInstructionImpl.PACKED_FORM_VERSION + " got " + version));
    } // if

    // Uses the no-arg constructor, so the locking level is only set after all fields are in place.
    PostTradeInstructionImpl result = new PostTradeInstructionImpl();
    result._pk = (PostTradeInstructionPK) PostTradeInstructionPK.PACKER.readPacked(source);
    result._user = (UserPK) UserPK.PACKER.readPacked(source);
    result._node = (NodePK) NodePK.PACKER.readPacked(source);
    result._respondingUser = (UserPK) UserPK.PACKER.readPacked(source);
    result._targetNode = (NodePK) NodePK.PACKER.readPacked(source);
    result._instructionType = source.readChar();
    result._currencyPair = (CurrencyPairPK) CurrencyPairPK.PACKER.readPacked(source);
    result._tradingSessionTime = source.readLong();
    result._settlementTime = source.readLong();
    result._allocation = (Allocation) Allocation.PACKER.readPacked(source);
    result._deals = (com.tallero.deal.DealPKSet) com.tallero.deal.DealPKSet.PACKER.readPacked(source);
    result._balanceAdjustments = (com.tallero.adj.BalanceAdjustmentPKSet) com.tallero.adj.BalanceAdjustmentPKSet.PACKER.readPacked(source);
    result._flows = (com.tallero.flow.FlowPKSet) com.tallero.flow.FlowPKSet.PACKER.readPacked(source);
    result._totalBaseAmount = (DecimalValue) DecimalValue.PACKER.readPacked(source);
    result._totalCounterAmount = (DecimalValue) DecimalValue.PACKER.readPacked(source);
    result._createdAdjustment = (BalanceAdjustmentPK) BalanceAdjustmentPK.PACKER.readPacked(source);
    result._applied = source.readBoolean();
    result._freezeReason = source.readChar();
    result._createdTime = source.readLong();
    result._frozenTime = source.readLong();
    // Read last because _writePackedImpl writes the cached hash after all properties.
    result._hash = source.readInt();
    // postcondition
    result._setLockingLevel(1);
    return(result);
  } // _readPackedImpl()


  /**
   * Each sub-object is written by its type's own PACKER in the order _readPackedImpl reads it;
   * chars, longs and the boolean are written raw, and the cached hash closes the record.
   */
  static
  void
  _writePackedImpl(
    PackedDataSink sink,
    PostTradeInstructionImpl obj)
  throws IOException
  {
    // A null instance is only the sentinel int with no fields, which _readPackedImpl turns back
    // into null.
    if (obj == null) {
      sink.writeInt(1764781256);
      return;
    } // if

    // pack version
    sink.writeInt(PostTradeInstructionImpl.PACKED_FORM_VERSION);
    PostTradeInstructionPK.PACKER.writePacked(sink, obj._pk);
    UserPK.PACKER.writePacked(sink, obj._user);
    NodePK.PACKER.writePacked(sink, obj._node);
    UserPK.PACKER.writePacked(sink, obj._respondingUser);
    NodePK.PACKER.writePacked(sink, obj._targetNode);
    sink.writeChar(obj._instructionType);
    CurrencyPairPK.PACKER.writePacked(sink, obj._currencyPair);
    sink.writeLong(obj._tradingSessionTime);
    sink.writeLong(obj._settlementTime);
    Allocation.PACKER.writePacked(sink, obj._allocation);
    com.tallero.deal.DealPKSet.PACKER.writePacked(sink, obj._deals);
    com.tallero.adj.BalanceAdjustmentPKSet.PACKER.writePacked(sink, obj._balanceAdjustments);
    com.tallero.flow.FlowPKSet.PACKER.writePacked(sink, obj._flows);
    DecimalValue.PACKER.writePacked(sink, obj._totalBaseAmount);
    DecimalValue.PACKER.writePacked(sink, obj._totalCounterAmount);
    BalanceAdjustmentPK.PACKER.writePacked(sink, obj._createdAdjustment);
    sink.writeBoolean(obj._applied);
    sink.writeChar(obj._freezeReason);
    sink.writeLong(obj._createdTime);
    sink.writeLong(obj._frozenTime);
    // Writes the cached value as it stands, which is 0 if hashCode was never called on this
    // instance.
    sink.writeInt(obj._hash);
  } // _writePackedImpl()


  public
  Packer
  getPacker()
  {
    // Every instance returns the same shared packer.
    return(PostTradeInstructionImpl.PACKER);
  } // getPacker()


  /**
   * Identity first, then the null and hash-code mismatch short-circuits, then the full property
   * comparison.
   */
  public
  boolean equals(Object obj)
  {
    if (obj == this) {
      return(true);
    } // if

    // hashCodeImpl folds every compared property into the hash, so equal properties give equal
    // hashes and a mismatch alone rules equality out; for another PostTradeInstruction
    // implementation this relies on its hashCode agreeing.
    if (obj == null || this.hashCode() != obj.hashCode()) {
      return(false);
    }

    return(this.equalsImpl(obj));
  } // equals()


  private
  boolean
  equalsImpl(Object obj)
  {
    // Compares through the PostTradeInstruction getters, so any implementation of the interface
    // can equal this one; the non-const getters run their read check on both objects.
    if (!(obj instanceof PostTradeInstruction)) {
      return(false);
    }

    PostTradeInstruction other = (PostTradeInstruction)obj;

    {
      // compare property by property; references are equal if both are null or equals() holds
      if (true) {
        com.tallero.pti.PostTradeInstructionPK x = this.getPK();
        com.tallero.pti.PostTradeInstructionPK y = other.getPK();

        if (x != y && (x == null || y == null || !x.equals(y))) {
          return(false);
        }
      }

      if (true) {
        UserPK x = this.getUser();
        UserPK y = other.getUser();

        if (x != y && (x == null || y == null || !x.equals(y))) {
          return(false);
        }
      }

      if (true) {
        NodePK x = this.getNode();
        NodePK y = other.getNode();

        if (x != y && (x == null || y == null || !x.equals(y))) {
          return(false);
        }
      }

      if (true) {
        UserPK x = this.getRespondingUser();
        UserPK y = other.getRespondingUser();

        if (x != y && (x == null || y == null || !x.equals(y))) {
          return(false);
        }
      }

      if (true) {
        NodePK x = this.getTargetNode();
        NodePK y = other.getTargetNode();

        if (x != y && (x == null || y == null || !x.equals(y))) {
          return(false);
        }
      }

      if (true) {
        char x = this.getInstructionType();
        char y = other.getInstructionType();

        // Primitive properties compare with != directly; object properties use the null-safe rule
        // above.
        if (x != y) {
          return(false);
        }
      }

      if (true) {
        CurrencyPairPK x = this.getCurrencyPair();
        CurrencyPairPK y = other.getCurrencyPair();

        if (x != y && (x == null || y == null || !x.equals(y))) {
          return(false);
        }
      }

      if (true) {
        long x = this.getTradingSessionTime();
        long y = other.getTradingSessionTime();

        if (x != y) {
          return(false);
        }
      }

      if (true) {
        long x = this.getSettlementTime();
        long y = other.getSettlementTime();

        if (x != y) {
          return(false);
        }
      }

      if (true) {
        Allocation x = this.getAllocation();
        Allocation y = other.getAllocation();

        if (x != y && (x == null || y == null || !x.equals(y))) {
          return(false);
        }
      }

      if (true) {
        com.tallero.deal.DealPKSet x = this.getDeals();
        com.tallero.deal.DealPKSet y = other.getDeals();

        if (x != y && (x == null || y == null || !x.equals(y))) {
          return(false);
        }
      }

      if (true) {
        com.tallero.adj.BalanceAdjustmentPKSet x = this.getBalanceAdjustments();
        com.tallero.adj.BalanceAdjustmentPKSet y = other.getBalanceAdjustments();

        if (x != y && (x == null || y == null || !x.equals(y))) {
          return(false);
        }
      }

      if (true) {
        com.tallero.flow.FlowPKSet x = this.getFlows();
        com.tallero.flow.FlowPKSet y = other.getFlows();

        if (x != y && (x == null || y == null || !x.equals(y))) {
          return(false);
        }
      }

      if (true) {
        DecimalValue x = this.getTotalBaseAmount();
        DecimalValue y = other.getTotalBaseAmount();

        if (x != y && (x == null || y == null || !x.equals(y))) {
          return(false);
        }
      }

      if (true) {
        DecimalValue x = this.getTotalCounterAmount();
        DecimalValue y = other.getTotalCounterAmount();

        if (x != y && (x == null || y == null || !x.equals(y))) {
          return(false);
        }
      }

      if (true) {
        BalanceAdjustmentPK x = this.getCreatedAdjustment();
        BalanceAdjustmentPK y = other.getCreatedAdjustment();

        if (x != y && (x == null || y == null || !x.equals(y))) {
          return(false);
        }
      }

      if (true) {
        boolean x = this.isApplied();
        boolean y = other.isApplied();

        if (x != y) {
          return(false);
        }
      }

      if (true) {
        char x = this.getFreezeReason();
        char y = other.getFreezeReason();

        if (x != y) {
          return(false);
        }
      }

      if (true) {
        long x = this.getCreatedTime();
        long y = other.getCreatedTime();

        if (x != y) {
          return(false);
        }
      }

      if (true) {
        long x = this.getFrozenTime();
        long y = other.getFrozenTime();

        if (x != y) {
          return(false);
        }
      }
    }

    // Reached only when all twenty properties matched.
    return(true);
  } // equalsImpl()


  public
  int
  hashCode()
  {
    // 0 marks an uncomputed hash; since hashCodeImpl never returns 0, the value is computed once
    // and then reused until _hash is reset, as readExternal does.
    if (this._hash == 0) {
      this._hash = this.hashCodeImpl();
    }

    return(this._hash);
  } // hashCode()


  private
  int
  hashCodeImpl()
  {
    // Seeds h with 45 and, for each property in equalsImpl's order, multiplies by 29 and XORs in
    // the property's hash in 64-bit arithmetic, with null objects adding 0; e.g. a first property
    // hashing to 1 gives 45*29 = 1305, then 1305 ^ 1 = 1304.
    long h = 45;

    {
      if (true) {
        com.tallero.pti.PostTradeInstructionPK x = this.getPK();
        h = h * 29 ^ ((x == null) ? 0 : x.hashCode());
      }

      if (true) {
        UserPK x = this.getUser();
        h = h * 29 ^ ((x == null) ? 0 : x.hashCode());
      }

      if (true) {
        NodePK x = this.getNode();
        h = h * 29 ^ ((x == null) ? 0 : x.hashCode());
      }

      if (true) {
        UserPK x = this.getRespondingUser();
        h = h * 29 ^ ((x == null) ? 0 : x.hashCode());
      }

      if (true) {
        NodePK x = this.getTargetNode();
        h = h * 29 ^ ((x == null) ? 0 : x.hashCode());
      }

      if (true) {
        char x = this.getInstructionType();
        // A char contributes its code value, e.g. 'A' adds 65.
        h = h * 29 ^ ((int)x);
      }

      if (true) {
        CurrencyPairPK x = this.getCurrencyPair();
        h = h * 29 ^ ((x == null) ? 0 : x.hashCode());
      }

      if (true) {
        long x = this.getTradingSessionTime();
        // Longs fold their two halves into an int: 0x100000002 becomes 0x100000003 before the
        // cast, so it contributes 3.
        h = h * 29 ^ ((int)(x ^ (x >>> 32)));
      }

      if (true) {
        long x = this.getSettlementTime();
        h = h * 29 ^ ((int)(x ^ (x >>> 32)));
      }

      if (true) {
        Allocation x = this.getAllocation();
        h = h * 29 ^ ((x == null) ? 0 : x.hashCode());
      }

      if (true) {
        com.tallero.deal.DealPKSet x = this.getDeals();
        h = h * 29 ^ ((x == null) ? 0 : x.hashCode());
      }

      if (true) {
        com.tallero.adj.BalanceAdjustmentPKSet x = this.getBalanceAdjustments();
        h = h * 29 ^ ((x == null) ? 0 : x.hashCode());
      }

      if (true) {
        com.tallero.flow.FlowPKSet x = this.getFlows();
        h = h * 29 ^ ((x == null) ? 0 : x.hashCode());
      }

      if (true) {
        DecimalValue x = this.getTotalBaseAmount();
        h = h * 29 ^ ((x == null) ? 0 : x.hashCode());
      }

      if (true) {
        DecimalValue x = this.getTotalCounterAmount();
        h = h * 29 ^ ((x == null) ? 0 : x.hashCode());
      }

      if (true) {
        BalanceAdjustmentPK x = this.getCreatedAdjustment();
        h = h * 29 ^ ((x == null) ? 0 : x.hashCode());
      }

      if (true) {
        boolean x = this.isApplied();
        // A boolean contributes 1 for true and 0 for false.
        h = h * 29 ^ (x ? 1 : 0);
      }

      if (true) {
        char x = this.getFreezeReason();
        h = h * 29 ^ ((int)x);
      }

      if (true) {
        long x = this.getCreatedTime();
        h = h * 29 ^ ((int)(x ^ (x >>> 32)));
      }

      if (true) {
        long x = this.getFrozenTime();
        h = h * 29 ^ ((int)(x ^ (x >>> 32)));
      }
    }

    // Folds the 64-bit accumulator into an int by XORing its high and low halves, e.g. h =
    // 0x0000000500000003 gives 5 ^ 3 = 6.
    int result = (int)(h >>> 32) ^ (int)h;

    // zero marks an uncomputed hash, so never return it
    return(((result == 0) ? 45 : result));
  } // hashCodeImpl()


  public
  String
  toString()
  {
    // The text form is an XML fragment built by XMLUtil rather than a hand-written field list.
    return(XMLUtil.getXMLFragment(this));
  } // toString()


  public
  String
  defaultElementName()
  {
    // Element name for this instance in the XML form.
    return("PostTradeInstruction");
  } // defaultElementName()


  public
  void
  encodeToElement(
    DOMEncoder encoder,
    Element elem)
  {
    // Encoding is handed entirely to the encoder's JavaBean handling of this object.
    encoder.encodeAsJavaBean(elem, this);
  } // encodeToElement()


  public static
  Object
  decodeFromElement(
    DOMDecoder decoder,
    Element elem)
  {
    // Static counterpart that rebuilds an instance from an element through the decoder's JavaBean
    // handling of this class.
    return(decoder.decodeAsJavaBean(elem, PostTradeInstructionImpl.class));
  } // decodeFromElement()


  /**
   * One letter for each case in getInstructionTypeName: G, A, C and X.
   */
  public final static String ALLOWED_INSTRUCTION_TYPES = "GACX";
  /**
   * Six codes matching getFreezeReasonName, with the leading space as the not-yet-frozen code that
   * format's frozen flag tests.
   */
  public final static String ALLOWED_FREEZE_REASONS = " ariwx";


  public static
  String
  getInstructionTypeName(char instructionType)
  {
    switch(instructionType) {
      case 'G':
        return("INSTRUCTION_TYPE_AGGREGATION");
      case 'A':
        return("INSTRUCTION_TYPE_ALLOCATION");
      case 'C':
        return("INSTRUCTION_TYPE_CHILD_ALLOCATION");
      case 'X':
        return("INSTRUCTION_TYPE_CANCEL");
    } // switch

    // Unknown codes keep their hex value so they can still be identified, e.g. 'Z' gives
    // INSTRUCTION_TYPE_UNKNOWN[0x5a].
    return("INSTRUCTION_TYPE_UNKNOWN[0x" + Integer.toHexString(instructionType) + ']');
  } // getInstructionTypeName()


  public static
  String
  getFreezeReasonName(char freezeReason)
  {
    switch(freezeReason) {
      case ' ':
        return("FREEZE_REASON_NOT_YET_FROZEN");
      case 'a':
        return("FREEZE_REASON_ACCEPTED");
      case 'r':
        return("FREEZE_REASON_REJECTED");
      case 'i':
        return("FREEZE_REASON_INVALIDATED");
      case 'w':
        return("FREEZE_REASON_WITHDRAWN");
      case 'x':
        return("FREEZE_REASON_EXPIRATION");
    } // switch

    // Unknown codes keep their hex value, e.g. 'b' gives FREEZE_REASON_UNKNOWN[0x62].
    return("FREEZE_REASON_UNKNOWN[0x" + Integer.toHexString(freezeReason) + ']');
  } // getFreezeReasonName()

  /**
   * Built once by the static block below and shared by every getSummary call; format locks it
   * unless it is Immutable.
   */
  private static final FastMessageFormat summaryFmt;
  static
  {
    TimeZone fmtTZ = null;
    try {
      String tzName = Res.getBundle().getString(Res.TIME_FMT_TZ);
      // The resource value "default" selects the JVM default zone; any other value goes to
      // TimeZone.getTimeZone, which returns GMT for an ID it does not recognise instead of
      // failing.
      if ("default".equals(tzName)) {
        fmtTZ = TimeZone.getDefault();
      } else {
        fmtTZ = TimeZone.getTimeZone(tzName);
      }
    } catch (RuntimeException err) {
      // Any RuntimeException while reading the zone setting is printed and UTC is used, so a bad
      // setting does not stop class initialization.
      err.printStackTrace();
      // assume UTC
      fmtTZ = TimeZone.getTimeZone("UTC");
    }
    
    FastMessageFormat fmt = null;
    try {
      // Summary dates are rendered in the zone chosen above.
      fmt = new FastMessageFormat(Res.getBundle().getString(Res.SUMMARY_FMT), fmtTZ);
    } catch (RuntimeException err) {
      // A RuntimeException here is caught so class initialization still completes; the fallback
      // text includes the resource key, so the problem shows in every summary instead of failing
      // each call.
      err.printStackTrace();
      // use an obviously bad string
      fmt = new FastMessageFormat("resource '" + Res.SUMMARY_FMT + "' invalid");
    }
    // Assigned exactly once, whichever branch built the format.
    summaryFmt = fmt;
  } // static
  
  /**
  *  Format this instruction into a one-line summary.
  */
  public
  String
  getSummary(
    User user,
    com.tallero.node.Node fromNode,
    com.tallero.node.Node toNode,
    BalanceAdjustment adjustment
  )
  {
    // Uses the shared summaryFmt, so concurrent summaries go through the locking in format.
    return(this.format(summaryFmt, user, fromNode, toNode, adjustment));
  } // getSummary()
  
  /**
   * Builds a 26-element argument array and formats it with fmt. Each key slot holds the key's
   * getLockOrderMinor, or -1 when the key is null; each name slot prefers the resolved object
   * passed in, falls back to the key's toString, and is empty when the key is null. E.g. a null
   * target node yields -1, "" and "" in slots 8 to 10.
   */
  public
  String
  format(
    Format fmt,
    User user,
    com.tallero.node.Node fromNode,
    com.tallero.node.Node toNode,
    BalanceAdjustment adjustment
  )
  {
    // Both formatted totals use the money format with units.
    DecimalValueFormat valueFmt = DecimalValueFormat.MONEY_WITH_UNITS;
    // Both totals must be non-null here, since toString and later doubleValue are called on them
    // directly.
    String valBase = this.getTotalBaseAmount().toString(valueFmt);
    String valCounter = this.getTotalCounterAmount().toString(valueFmt);

    // Slot 14 counts deals plus balance adjustments but not flows, so 3 deals and 2 adjustments
    // give 5. Slot 15 is 1 only for freeze reason 'a' and slot 23 is 0 only for ' ', so 'r' gives
    // 0 and 1. Slots 6 and 7 are fixed at -1 and "", and slot 21 summarises the adjustment with
    // all three arguments null.
    Object[] args = {
      // [0]  refNum
      (
        this.getPK() == null
        ? -1 : this.getPK().getLockOrderMinor()
      ),
      // [1]  userRefNum
      (
        this.getUser() == null
        ? -1 : this.getUser().getLockOrderMinor()
      ),
      // [2]  userName
      (
        this.getUser() == null
        ? ""
        : (
          user == null
          ? this.getUser().toString() : user.getLoginName()
        )
      ),
      // [3]  fromRefNum
      (
        this.getNode() == null
        ? -1 : this.getNode().getLockOrderMinor()
      ),
      // [4]  fromName
      (
        this.getNode() == null
        ? "" 
        : (fromNode == null ? this.getNode().toString() : fromNode.getShortName())
      ),
      // [5]  fromLongName
      (
        this.getNode() == null
        ? "" 
        : (fromNode == null ? this.getNode().toString() : fromNode.getLongName())
      ),
      // [6]  respondingUserRefNum
      -1,
      // [7]  respondingUserName
      "",
      // [8]  toRefNum
      (
        this.getTargetNode() == null
        ? -1 : this.getTargetNode().getLockOrderMinor()
      ),
      // [9]  toName
      (
        this.getTargetNode() == null
        ? "" 
        : (toNode == null ? this.getTargetNode().toString() : toNode.getShortName())
      ),
      // [10] toLongName
      (
        this.getTargetNode() == null
        ? "" 
        : (toNode == null ? this.getTargetNode().toString() : toNode.getLongName())
      ),
      // [11] currencyPairRefNum
      (
        this.getCurrencyPair() == null
        ? -1 : this.getCurrencyPair().getLockOrderMinor()
      ),
      // [12] tradingSessionTime
      new Date(this.getTradingSessionTime()),
      // [13] settlementTime
      new Date(this.getSettlementTime()),
      // [14] recordCount
      (
        this.getDeals().size()
        + this.getBalanceAdjustments().size()
      ),
      // [15] accepted flag
      (
        this.getFreezeReason() == 'a' ? 1 : 0
      ),
      // [16] total base amount (formatted)
      valBase,
      // [17] total base amount (double)
      this.getTotalBaseAmount().doubleValue(),
      // [18] total counter amount (formatted)
      valCounter,
      // [19] total counter amount (double)
      this.getTotalCounterAmount().doubleValue(),
      // [20] adjustRefNum
      (
        this.getCreatedAdjustment() == null
        ? -1 : this.getCreatedAdjustment().getLockOrderMinor()
      ),
      // [21] adjustment
      (
        this.getCreatedAdjustment() == null
        ? ""
        : (
          adjustment == null
          ? this.getCreatedAdjustment().toString()
          : adjustment.getSummary(null, null, null)
        )
      ),
      // [22] createdTime
      new Date(this.getCreatedTime()),
      // [23] frozen flag
      (
        this.getFreezeReason() == ' '
        ? 0 : 1
      ),
      // [24] frozenTime
      new Date(this.getFrozenTime()),
      // [25] has allocation flag
      (
        this.getAllocation() != null
        ? 1 : 0
      )
    };

    // immutable formats need no locking
    if (fmt instanceof Immutable) {
      // A format marked Immutable is used without a lock.
      return(fmt.format(args));
    }

    String result;
    // java.text.Format instances are not synchronized, so a shared mutable format such as
    // summaryFmt is locked on itself for the call; this only helps if every other user of that
    // format locks on it too.
    synchronized (fmt) {
      result = fmt.format(args);
    }
    return(result);
  } // format()
  
} // class PostTradeInstructionImpl
