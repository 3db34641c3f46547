package net.brilara.cryptography.util;

import java.util.Iterator;
import java.util.function.Function;

/**
 * Iterator that passes on the elements of another iterator transformed by a function.
 */
public class TransformIterator<I, O> implements Iterator<O> {

	private final Iterator<I> iterator;
	private final Function<I, O> transformer;

	public TransformIterator(final Iterator<I> iterator, final Function<I, O> transformer) {
		this.iterator = iterator;
		this.transformer = transformer;
	}

	@Override
	public boolean hasNext() {
		return this.iterator.hasNext();
	}

	@Override
	public O next() {
		// The function runs on each call to next, never ahead; remove keeps the Iterator default
		// and throws UnsupportedOperationException.
		return this.transformer.apply(this.iterator.next());
	}
}
