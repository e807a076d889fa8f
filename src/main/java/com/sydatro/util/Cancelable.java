package com.sydatro.util;

/**
 * Represents a token available to cancel an operation that is in progress.
 * Specifically allows a caller to discard a promise to perform work
 * at a future point.
 */
public interface Cancelable {

    /**
     * Cancels a promise to perform work that may not have already
     * been fulfilled.
     * @return true if the operation had not executed, false otherwise.
     */
    boolean cancel();

}
