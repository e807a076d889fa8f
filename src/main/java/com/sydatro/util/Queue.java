package com.sydatro.util;

import java.util.LinkedList;

//
// Simple thread safe queue implementation that supports multiple producers and consumers
// If the queue is empty then consumers will block until there is something available.
// If the queue is closed then blocked consumers are released with an InterruptedException
// and producers get an IllegalStateException, to force the application to handle
// abnormal conditions.
//
public class Queue<T>
{
    private final LinkedList<T> _items = new LinkedList<T>();
    private boolean _closed = false;

    //
    // Accessors
    //
    synchronized public boolean isClosed() {
	return _closed;
    }

    //
    // Close the queue and release any consumers that might be blocked
    //
    synchronized public void close() {
	_closed = true;
	notifyAll();
    }

    //
    // Get the current queue size
    //
    synchronized public int size() {
	return _items.size();
    }

    //
    // Returns true iff the queue is empty
    //
    synchronized public boolean isEmpty() {
	return _items.isEmpty();
    }

    //
    // Wait until the queue is empty or the timeout elapses, whichever comes first.
    //
    public synchronized void waitUntilEmpty(long timeoutMillis)
	throws InterruptedException
    {
	// If the queue is not empty then we wait so that the caller can block until
	// they can perform some action without a race with a queue consumer.
	long start = System.currentTimeMillis();
	while (!_items.isEmpty()) {
	    long timeout = timeoutMillis - (System.currentTimeMillis() - start);
	    // Stop here rather than call wait(0), which never times out. A timeout ends without an
	    // exception, so callers check isEmpty() to see which case happened.
	    if (timeout <= 0) {
		break;
	    }
	    wait(timeout);
	}
    }

    //
    // Get a new item from the queue.  This method will block until
    // there is something available.
    //
    synchronized public T get()
	throws InterruptedException
    {
	return get(-1);
    }

    //
    // Timed version of get(), it will return null if the timeout
    // expires. A negative timeout waits for ever.
    //
    synchronized public T get(long timeoutMillis)
	throws InterruptedException
    {
	// For timed wait we compute the timeout date
	long timeoutNow = 0;
	long timeoutDate = 0;
	if (timeoutMillis >= 0) {
	    timeoutNow = System.currentTimeMillis();
	    timeoutDate = timeoutNow + timeoutMillis;
	}

	// Wait until something is available.  If the queue is closed then we fail
	// instead of blocking so that we can exit cleanly.
	while (true) {
	    // Closed is checked before items, so items still queued at close are never handed out.
	    if (_closed) {
		throw new InterruptedException("Queue is closed");
	    }

	    // If there are any items pick them up right away
	    if (!_items.isEmpty()) {
		T result = _items.removeFirst();
		// Draining the last item wakes any waitUntilEmpty callers.
		if (_items.isEmpty()) {
		    notifyAll();
		}
		return result;
	    }

	    // Otherwise we wait
	    if (timeoutMillis < 0) {
		// no timeout on waiting
		wait();
	    } else {
		if (timeoutNow == 0) {
		    timeoutNow = System.currentTimeMillis();
		}
		// The strict comparison keeps the argument to wait positive, since wait(0) would block
		// with no limit. A timeout of 0 on an empty queue returns null at once.
		if (timeoutDate > timeoutNow) {
		    wait(timeoutDate - timeoutNow);
		    // The clock is read again after each wakeup, whether early or spurious.
		    timeoutNow = 0;
		} else {
		    return null;
		}
	    }
	}
    }

    //
    // Add an item
    //
    synchronized public void put(T item) {
	if (_closed) {
	    throw new IllegalStateException("Queue is closed");
	}
	// Consumers wait only while the queue is empty, so a wakeup is needed only on the
	// empty-to-non-empty change. Waiters run after this method returns, and by then the item is
	// added.
	if (_items.isEmpty()) {
	    notifyAll();
	}
	_items.addLast(item);
    }
}
