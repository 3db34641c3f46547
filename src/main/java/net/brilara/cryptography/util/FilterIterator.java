/*
 * Filters another iterator lazily. hasNext pulls from the source until an element matches and
 * caches it, and next hands that cached element out.
 */
package net.brilara.cryptography.util;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

/**
 * Iterator that passes on only the elements of another iterator that match a predicate.
 */
public class FilterIterator<T> implements Iterator<T> {

	private final Iterator<T> iterator;
	private final Predicate<T> predicate;
	private T next;
	/**
	 * This flag, not a null check on next, marks a cached element, so repeated hasNext calls skip
	 * nothing and a matching null element is still returned.
	 */
	private boolean nextFound;

	public FilterIterator(final Iterator<T> iterator, final Predicate<T> predicate) {
		this.iterator = iterator;
		this.predicate = predicate;
	}

	@Override
	public boolean hasNext() {
		while (!this.nextFound && this.iterator.hasNext()) {
			final T candidate = this.iterator.next();
			if (this.predicate.test(candidate)) {
				this.next = candidate;
				this.nextFound = true;
			}
		}
		return this.nextFound;
	}

	@Override
	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		// Clearing the flag makes the following hasNext fetch a new match instead of returning
		// this one again.
		this.nextFound = false;
		return this.next;
	}
}
