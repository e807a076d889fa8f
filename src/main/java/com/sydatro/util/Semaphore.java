package com.sydatro.util;

/**
 * simple locking tool.
 */
public interface Semaphore {

    /**
     * blocks until granted a permit to a resource.
     */
    public void acquire() throws InterruptedException;

    /**
     * release a previously acquired permit, so that another can execute.
     */
    public void release();

}
