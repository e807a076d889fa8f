/*
 * Replaces existing orders, referenced by key set or by executing command tasks, with one new
 * order built from their values. The constructor requires that something is referenced and that
 * the order delta changes only the properties the subclass allows. A subclass builds the
 * replacement by calling getInitialReplacementOrderValue on a source order, which clones it and
 * resets identity, timestamps and links, and then adjustSize, which merges the remaining sizes of
 * all replaced orders into that clone. The command travels through three matching encodings:
 * externalization, packed streams and DOM elements. Each of them writes slot numbers rather than
 * tasks.
 */
package com.tallero.order.cmds;

import com.tallero.node.Node;
import com.tallero.order.Order;
import com.tallero.order.OrderDelta;
import com.tallero.order.OrderPKSet;
import com.tallero.room.Room;
import com.tallero.user.User;
import com.tallero.utilx.ManualSourceType;
import com.sydatro.client.AbstractCommand;
import com.sydatro.client.CommandTask;
import com.sydatro.client.CommandUsageException;
import com.sydatro.math.DecimalValue;
import com.sydatro.nio.IntArrayPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.IOUtil;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Element;

/**
 * Base class for commands that potentially besides other things also replace one
 * or more existing orders with a single new order.
 */
public abstract class AbstractOrderReplacementCmd
    extends AbstractCommand
    implements FreezeOrdersCmd.Subcommand,
               Externalizable, Packable, DOMCustomRecreatable
{
    private static final long serialVersionUID =
        SerialVersionHelper.getUID(AbstractOrderReplacementCmd.class);
    
    /**
     * Preset value for expirationTime or timeFrozen when it is to be copied
     * from the original order  
     */
    public static final long REUSE_ORIGINAL_EXPIRATION_TIME = -1;
    
    /**
     * May be empty only when executing command tasks are given, as the constructor checks.
     */
    private OrderPKSet _existingOrders;
    // see accessor
    private transient OrderPKSet _existingOrdersFromSlots = OrderPKSet.EMPTY;
    /**
     * Has no initializer, so on a command built by the no-argument constructor and then decoded
     * this stays null, and getExecutingCommandTasks returns null.
     */
    private transient Collection<CommandTask> _executingCommandTasks;
    /**
     * Null on a freshly constructed command, which makes the slots come from the tasks instead;
     * only the three decoders set it.
     */
    private int[] _executingCommandSlots;
    private OrderDelta _orderDelta;
    /**
     * Captured once at construction; it later decides the source type written into the replacement
     * order.
     */
    private boolean _replacerIsManual;
    private int _optimizerHint;
    
    protected AbstractOrderReplacementCmd(OrderPKSet existingOrders,
                                          Collection<? extends CommandTask> sources,
                                          OrderDelta orderDelta)
    {
        _existingOrders = existingOrders;
        // Null and empty sources both become an immutable empty set; otherwise the tasks are
        // copied, so later changes to the caller's collection do not alter the command.
        if (sources == null || sources.size() == 0) {
            _executingCommandTasks = Collections.emptySet();
        } else {
            _executingCommandTasks = new ArrayList<CommandTask>(sources);
        }
        // existingOrders must not be null here; it may be empty only if at least one task was
        // given.
        if (_existingOrders.size() == 0 &&
            _executingCommandTasks.size() == 0)
        {
            throw new IllegalArgumentException("command is a no-op, no orders referenced");
        }
        
        _orderDelta = orderDelta;
        // Calls the abstract getMutableOrderProperties during construction, before subclass fields
        // are set, so an implementation must not depend on them. Example: changed bits 0b1010 with
        // mutable bits 0b0010 give 0b1010 & ~0b0010 = 0b1000, so the field behind bit 0b1000 is
        // named in the exception.
        if ((_orderDelta.getChanged() &
             ~getMutableOrderProperties()) != 0) {
            StringBuilder sb = new StringBuilder("this command can not change "
                                                 + "some Order properties: ");
            _orderDelta.appendFieldNames(sb,
                                         _orderDelta.getChanged() &
                                         ~getMutableOrderProperties(),
                                         ", ");
            throw new IllegalArgumentException(sb.toString());
        }
        
        _replacerIsManual = ManualSourceType.isEntered();
    }
    
    /**
     * Used by the decoders, which fill every field afterwards.
     */
    protected AbstractOrderReplacementCmd() {
    }
    
    /**
     * Returns those Order properties that the order delta of this command
     * may change.
     */
    public abstract long getMutableOrderProperties(); 

    public OrderPKSet getExistingOrders() {
        return _existingOrders;
    }
    
    public void setExistingOrders(OrderPKSet orderSet) {
        _existingOrders = orderSet;
    }
    
    public OrderPKSet getExistingOrdersFromSlots() {
        return _existingOrdersFromSlots;
    }
    
    public void setExistingOrdersFromSlots(OrderPKSet set) {
        _existingOrdersFromSlots = set;
    }
    
    public Collection<CommandTask> getExecutingCommandTasks() {
        return _executingCommandTasks;
    }
    
    /**
     * Returns the command slots of the executing command tasks, computed
     * from the tasks unless the slots were read in.
     */
    public int[] getExecutingCommandSlots() {
        // A decoded command returns its read slots as they are; otherwise a new array is built on
        // each call, in the task collection's iteration order, e.g. tasks in slots 4 and 9 give
        // {4, 9}.
        if (_executingCommandSlots == null) {
            int[] result = new int[_executingCommandTasks.size()];
            if (result.length > 0) {
                int i = 0;
                for (CommandTask task : _executingCommandTasks) {
                    result[i++] = task.getSlot();
                }
            }
            return result;
        }

        return _executingCommandSlots;
    }
    
    /**
     * Returns the property changes applied to the replacement order.
     */
    public OrderDelta getOrderDelta() {
        return _orderDelta;
    }
    
    public boolean isReplacerManual() {
        return _replacerIsManual;
    }
    
    public void setOptimizerHint(int value) {
        _optimizerHint = value;
    }
    
    public int getOptimizerHint() {
        return _optimizerHint;
    }
    
    public boolean isChainingOrders() {
        return false;
    }
    
    /**
     * Create and initialize the replacement order from the values of the
     * orders being replaced.
     * 
     * @param orderValues the values of Orders being replaced
     * @return the replacement order
     * @throws CommandUsageException
     */
    public abstract Order computeReplacementOrderValue(Collection<Order> orderValues)
        throws CommandUsageException;
    
    /** also creates a clone of the source */
    protected Order getInitialReplacementOrderValue(Order source)
        throws CommandUsageException
    {
        // The setters below act on the clone, not on the source argument.
        final Order result = source.clone();
        result._setLockingLevel(7);
        
        // The delta is applied before the resets below, so those resets override anything the
        // delta set for the key, state '6', session, source type, timestamps or links.
        _orderDelta.applyTo(result);
        result.setPK(null);
        // Only states '6' and 'P' are rewritten, and any other state is kept as cloned; state 'P'
        // also clears the stop price and bit 1 of the flags.
        switch (result.getState()) {
        case '6':
            result.setState('F');
            break;
        case 'P':
            result.setStopPrice(null);
            result.setFlags(result.getFlags() & ~1);
            break;
        }
        result.setSession(null);
        // Taken from the flag captured at construction, not from the source order.
        result.setSourceType(_replacerIsManual ?
                                 ' ' : 'F');
        // in the new order, always reset all timestamps
        result.setCreatedTime(0);
        result.setPlacedTime(0);
        result.setFrozenTime(0);
        
        // clear audit links
        result.setDeals(null);
        result.setOcos(null);
        result.setReplacedOrder(null);
        result.setReplacedByOrder(null);
        
        return result;
    }
    
    /**
     * Sums the remaining sizes of the replaced orders, adds sizeDelta and writes the total into
     * invalidatedResult. Whenever the total is zero, has a different sign from the first order's
     * size, or falls below the minimum match size, it sets state 'F' instead and returns early,
     * leaving size, expiration and size-to-show as they were.
     */
    protected void adjustSize(Collection<Order> orderValues,
                              DecimalValue sizeDelta,
                              Order invalidatedResult)
        throws CommandUsageException
    {
        // Checked first, because firstEntry below is taken from the iterator without a guard.
        if (orderValues.isEmpty()) {
            throw new CommandUsageException("orderValues must not be empty");
        }
        
        // reset fill data of the result
        invalidatedResult.setFilledSize(DecimalValue.ZERO);
        invalidatedResult.setFilledCashSize(DecimalValue.ZERO);
        invalidatedResult.setAverageFillPrice(null);
        
        // count sizes of all replaced orders and pick representative fields
        // from one of them
        final Order firstEntry = orderValues.iterator().next();
        
        // A cash-sized first order takes its own path, which skips the room, symbol, side and
        // expiration handling and never touches size or size-to-show.
        if (firstEntry.getCashSize() != null) {
            if (orderValues.size() > 1) {
                throw new CommandUsageException("orderValues may only have " +
                                         "a single element for cashSize " +
                                         "order reprice");
            }
            
            DecimalValue runningCashSize = DecimalValue.ZERO;
            // Outside these four states the base is zero, and the new cash size is sizeDelta
            // alone; e.g. cash size 1000, filled 400 and delta 100 give 700.
            if (firstEntry.getState() == 'P' ||
                firstEntry.getState() == 'S' ||
                firstEntry.getState() == '6' ||
                firstEntry.getState() == 'G')
            {
                runningCashSize =
                    firstEntry.getCashSize().subtract(firstEntry.getFilledCashSize());
            }
            final DecimalValue newCashSize = runningCashSize.add(sizeDelta);
            
            // Example: cash size 1000 with 600 remaining and delta -600 gives zero, and delta -700
            // gives -100, whose sign differs from 1000, so both mark the result 'F'.
            if (newCashSize.signum() == 0 ||
                firstEntry.getCashSize().signum() != newCashSize.signum())
            {
                invalidatedResult.setState('F');
                return;
            }
            
            invalidatedResult.setCashSize(newCashSize);
            return;
        }
        
        // Decides below whether the computed size-to-show replaces the cloned or delta-set value.
        final boolean isSizeToShowChanged = _orderDelta.isSizeToShowChanged();
        
        DecimalValue runningSize = DecimalValue.ZERO;
        DecimalValue runningSizeToShow = DecimalValue.ZERO;
        
        long expirationTime = 0;
        for (Order entry: orderValues) {
            // A null room or symbol on either side skips the comparison, so only two differing
            // non-null values fail.
            if (entry.getRoom() != null &&
                firstEntry.getRoom() != null &&
                !entry.getRoom().equals(firstEntry.getRoom()))
            {
                throw new CommandUsageException("multiple rooms referenced");
            }
            if (entry.getSymbol() != null &&
                firstEntry.getSymbol() != null &&
                !entry.getSymbol().equals(firstEntry.getSymbol()))
            {
                throw new CommandUsageException("multiple symbols referenced");
            }
            if (entry.getSide() != firstEntry.getSide()) {
                throw new CommandUsageException("bids and offers mixed");
            }
            // Every order passes the validation above, but only orders in these four states add to
            // the totals and to the expiration.
            if (entry.getState() != 'P' &&
                entry.getState() != 'S' &&
                entry.getState() != '6' &&
                entry.getState() != 'G')
            {
                continue;
            }

            // Sizes carry a sign, which the checks after the loop compare against the first
            // order's size.
            final DecimalValue avail = entry.getSize().subtract(entry.getFilledSize());
            
            runningSize = runningSize.add(avail);
            
            final DecimalValue stShow = entry.getSizeToShow();

            // the sizeToShow may not exceed the available size
            final DecimalValue thisSizeToShow =
                stShow.abs().compareTo(avail.abs()) <= 0 ? stShow : avail;
            
            // Example: a shown size of 500 with 300 remaining adds 300 here, and a shown size of
            // 200 adds 200.
            runningSizeToShow = runningSizeToShow.add(thisSizeToShow);
            
            // track the earliest expiration time
            if (entry.getExpirationTime() != 0) {
                // Zero means no expiration and is skipped, so the earliest non-zero time wins;
                // e.g. 0, 5000 and 3000 give 3000.
                if (expirationTime == 0) {
                    expirationTime = entry.getExpirationTime();
                } else {
                    expirationTime = Math.min(expirationTime, entry.getExpirationTime());
                }
            }
        }
        
        // True when some order showed less than its remaining size, e.g. remaining 300 and 200
        // with shown 300 and 100 give 400 against 500.
        boolean isSizeToShowPartiallyHide = !(runningSizeToShow.compareTo(runningSize) == 0);
        
        // Example: a remaining total of 500 with sizeDelta -200 gives 300, while -500 gives zero
        // and marks the result 'F'.
        final DecimalValue thisSize = runningSize.add(sizeDelta);
            
        if (thisSize.signum() == 0) {
            invalidatedResult.setState('F');
            return;
        }
        
        // Taken from the first order only and compared by magnitude, so a size of -5 against a
        // minimum of 10 also ends in 'F'.
        final DecimalValue minimumMatchSize = firstEntry.getMinimumMatchSize();
        if (minimumMatchSize != null &&
            thisSize.abs().compareTo(minimumMatchSize) < 0)
        {
            // a size below the minimum match size counts as filled
            invalidatedResult.setState('F');
            return;
        }
        
        // The expected sign comes from the first order even when its state kept it out of the
        // total.
        final DecimalValue sign = firstEntry.getSize();
        if (sign.signum() != thisSize.signum()) {
            invalidatedResult.setState('F');
            return;
        }
        
        invalidatedResult.setSize(thisSize);
        
        // apply the earliest expiration time of the replaced orders unless the order delta sets it
        if (expirationTime != 0 && !_orderDelta.isExpirationTimeChanged()) {
            invalidatedResult.setExpirationTime(expirationTime);
        }
        
        // copy size-to-show value unless the order delta sets it
        if (!isSizeToShowChanged) {
            // With nothing hidden, the new order shows its full new size; otherwise it keeps the
            // summed shown amount, e.g. 400 shown of 500 with delta +100 still shows 400 of 600.
            if (isSizeToShowPartiallyHide) {
                invalidatedResult.setSizeToShow(runningSizeToShow);
            } else {
                invalidatedResult.setSizeToShow(thisSize);
            }
        }
        
        // the sizeToShow may not exceed the size
        final DecimalValue newShowSize = invalidatedResult.getSizeToShow();
        // Runs even when the delta set size-to-show, so that value is clipped too; e.g. size 300
        // with show 400 becomes show 300.
        if (thisSize.abs().compareTo(newShowSize.abs()) < 0) {
            invalidatedResult.setSizeToShow(thisSize);
        }
    }
    
    public abstract String getEventSummary(Collection<Order> orderValues,
                                           Order result,
                                           Room room,
                                           User accessUser,
                                           Node node);

    /**
     * readExternal must read the fields in this same order, and subclasses append their own fields
     * after these. Slots come from getExecutingCommandSlots, so they are derived from the tasks
     * when none were read in.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        IOUtil.writeObject(out, _existingOrders);
        IOUtil.writeObject(out, getExecutingCommandSlots());
        IOUtil.writeObject(out, _orderDelta);
        out.writeBoolean(_replacerIsManual);
        IOUtil.writePackedInt(out, _optimizerHint);
    }
    
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        _existingOrders = (OrderPKSet) IOUtil.readObject(in);
        _executingCommandSlots = (int[]) IOUtil.readObject(in);
        _orderDelta = (OrderDelta) IOUtil.readObject(in);
        _replacerIsManual = in.readBoolean();
        _optimizerHint = IOUtil.readPackedInt(in);
    }

    /**
     * Same field order as writeExternal, but slots and delta are written as shared references;
     * readPackedFields must mirror this order exactly.
     */
    protected void writePackedFields(PackedDataSink out)
        throws IOException
    {
        OrderPKSet.PACKER.writePacked(out, _existingOrders);
        out.writeSharedRef(IntArrayPacker.INSTANCE, getExecutingCommandSlots());
        out.writeSharedRef(OrderDelta.PACKER, _orderDelta);
        out.writeBoolean(_replacerIsManual);
        out.writeInt(_optimizerHint);
    }
    
    protected void readPackedFields(PackedDataSource in)
        throws IOException, ClassNotFoundException
    {
        _existingOrders = (OrderPKSet) OrderPKSet.PACKER.readPacked(in);
        _executingCommandSlots = (int[]) in.readSharedRef(IntArrayPacker.INSTANCE);
        _orderDelta = (OrderDelta) in.readSharedRef(OrderDelta.PACKER);
        _replacerIsManual = in.readBoolean();
        _optimizerHint = in.readInt();
    }
    
    public abstract Packer getPacker();
    
    // no default element name
    public String defaultElementName() {
        return null;
    }

    /**
     * Slots are joined with commas, e.g. {4, 9} becomes "4,9", and no slots give an empty string.
     */
    public void encodeToElement(DOMEncoder de, Element domElement) {
        domElement.appendChild(de.encodeString("existingOrders", _existingOrders.toString()));
        
        final StringBuffer slots = new StringBuffer();
        final int[] executingCommandSlots = getExecutingCommandSlots();
        for (int i = 0; i < executingCommandSlots.length; ++i) {
            if (i > 0) {
                slots.append(',');
            }
            slots.append(executingCommandSlots[i]);
        }
        domElement.appendChild(de.encodeString("executingCommandSlots", slots.toString()));
        
        domElement.appendChild(de.encode("orderDelta", OrderDelta.class, _orderDelta));
        domElement.appendChild(de.encodeBoolean("replacerIsManual", _replacerIsManual));
        domElement.appendChild(de.encodeInt("optimizerHint", _optimizerHint));
    }
    
    protected void startDecoding(DOMDecoder de, DOMDecoder.ElementList fieldNodes) {
        // Expects the key set string written by encodeToElement.
        _existingOrders = new OrderPKSet(de.decodeString(fieldNodes.remove("existingOrders")));
        
        final String slots = de.decodeString(fieldNodes.remove("executingCommandSlots"));
        // an empty string stands for no slots
        if (slots.length() == 0) {
            _executingCommandSlots = new int[0]; 
        } else {
            final String[] slotNbrs = slots.split(",");
            final int[] result = new int[slotNbrs.length];
            for (int i = 0; i < slotNbrs.length; ++i) {
                // Throws NumberFormatException on any non-numeric piece, so the field must hold
                // only the comma-joined form written by encodeToElement.
                result[i] = Integer.parseInt(slotNbrs[i]);
            }
            _executingCommandSlots = result;
        }
        
        _orderDelta = (OrderDelta) de.decode(fieldNodes.remove("orderDelta"), OrderDelta.class);
        _replacerIsManual = de.decodeBoolean(fieldNodes.remove("replacerIsManual"));
        _optimizerHint = de.decodeInt(fieldNodes.remove("optimizerHint"));
    }
}
