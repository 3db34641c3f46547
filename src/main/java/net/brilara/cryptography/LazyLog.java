package net.brilara.cryptography;

import java.util.function.Supplier;

/**
 * Log argument whose value is computed only when the log line is written, that is when
 * {@link #toString()} is called.
 */
public class LazyLog {

	private final Supplier<?> supplier;

	public LazyLog(final Supplier<?> supplier) {
		this.supplier = supplier;
	}

	@Override
	public String toString() {
		// String.valueOf prints a null supplier result as "null" instead of throwing.
		return String.valueOf(this.supplier.get());
	}
}
