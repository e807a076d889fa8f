/*
 * Checked exception built from a message string alone, with no cause.
 */
package com.tallero.util;

public class SubscriptionNotReadyException extends Exception {
  public SubscriptionNotReadyException(String message) {
    super(message);
  }
}
