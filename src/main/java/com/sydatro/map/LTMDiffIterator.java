/*
 * Merges two LongTreeMap entry iterators by key, always taking the smaller key first, and yields
 * an EntryPair for each key whose values differ or that appears on one side only. Equal entries
 * are skipped. advance() finds the next diff ahead of time and stores it in the pending fields, so
 * hasNext() just reads a flag and next() wraps the stored pair before finding the following one.
 */
package com.sydatro.map;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Provides an iterator over diffed entries.
 */
class LTMDiffIterator<L, R> implements Iterator<LongTreeMap.EntryPair<L, R>> {

	private final Iterator<LongTreeMap.Entry<L>> _lhsIter;

	private LongTreeMap.Entry<L> _lhsNext;

	private final Iterator<LongTreeMap.Entry<R>> _rhsIter;

	private LongTreeMap.Entry<R> _rhsNext;

	/**
	 * True while a diff not yet returned is held in the pending entries; advance clears it only
	 * when both sides are exhausted.
	 */
	boolean _pending = true;

	LongTreeMap.Entry<L> _pendingLhsEntry;

	LongTreeMap.Entry<R> _pendingRhsEntry;

	LTMDiffIterator(LongTreeMap<L> lhs, LongTreeMap<R> rhs) {
		_lhsIter = lhs.entrySetIterator();
		_lhsNext = _lhsIter.hasNext() ? _lhsIter.next() : null;
		_rhsIter = rhs.entrySetIterator();
		_rhsNext = _rhsIter.hasNext() ? _rhsIter.next() : null;
		// Primes the first diff so hasNext() is correct before any next() call.
		advance();
	}

	/** Advance to next diff, if any. */
	final void advance() {
		boolean hasLhs, hasRhs;
		while (true) {
			if (_lhsNext == null) {
				if (_rhsNext == null) {
					_pending = false;
					return;
				}
				hasLhs = false;
				hasRhs = true;
			} else if (_rhsNext == null) {
				hasLhs = true;
				hasRhs = false;
			} else {
				long lhsKey = _lhsNext.getKey();
				long rhsKey = _rhsNext.getKey();
				// Equal keys set both flags; lhs key 3 against rhs key 5 sets only hasLhs, so lhs
				// is reported alone and rhs waits.
				hasLhs = (lhsKey <= rhsKey);
				hasRhs = (lhsKey >= rhsKey);
			}
			if (!hasLhs || !hasRhs) {
				break;
			}
			Object lhs = _lhsNext.getValue();
			Object rhs = _rhsNext.getValue();
			// Null matches only null; matching pairs produce no output.
			boolean same = (lhs == rhs) || ((lhs != null) && lhs.equals(rhs));
			if (!same) {
				break;
			}
			// Same entries: skip both.
			_lhsNext = _lhsIter.hasNext() ? _lhsIter.next() : null;
			_rhsNext = _rhsIter.hasNext() ? _rhsIter.next() : null;
		}

		_pendingLhsEntry = hasLhs ? _lhsNext : null;
		// A side not reported keeps its lookahead for the next comparison.
		_lhsNext = hasLhs ? (_lhsIter.hasNext() ? _lhsIter.next() : null) : _lhsNext;
		_pendingRhsEntry = hasRhs ? _rhsNext : null;
		_rhsNext = hasRhs ? (_rhsIter.hasNext() ? _rhsIter.next() : null) : _rhsNext;
	}

	@Override
	public boolean hasNext() {
		return _pending;
	}

	@Override
	public LongTreeMap.EntryPair<L, R> next() {
		if (!_pending)
			throw new NoSuchElementException("next() is not allowed unless hasNext()");
		LTMEntryPairImpl<L,R> next = new LTMEntryPairImpl<L,R>(_pendingLhsEntry, _pendingRhsEntry);
		advance();
		return next;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("see diffIterator documentation");
	}
}
