package com.tallero.util.event;

import com.sydatro.locks.PrimaryKey;

/**
 * A trade model event for system cancellation of one or more trades.
 * <p>
 * Objects of this type should be considered immutable. Thread-safe subject to
 * thread-safe underlying model data.
 * </p>
 *
 */
public interface ReversalEvent extends FlowCancellationEvent {

  /**
   * Deal or balance adjustment keys, each listed once, in no defined order.
   */
  PrimaryKey[] getReversedTradeKeys();
}
