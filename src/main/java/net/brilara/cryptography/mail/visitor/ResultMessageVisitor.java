/*
 * Adds a single typed result to a content-type-filtered walk. Subclasses build the result with
 * setResult inside their hooks, and reset clears it at each message start. Until a result is set,
 * getResult falls back to the default given to the constructor.
 */
package net.brilara.cryptography.mail.visitor;

public class ResultMessageVisitor<T> extends ContentTypeVisitor {

	private final T defaultResult;
	private T result;

	public ResultMessageVisitor() {
		this(null);
	}

	public ResultMessageVisitor(final T defaultResult) {
		super();
		this.defaultResult = defaultResult;
	}

	@Override
	protected void reset() {
		super.reset();
		setResult(null);
	}

	public T getResult() {
		return this.result != null ? this.result : getDefaultResult();
	}

	protected void setResult(final T result) {
		this.result = result;
	}

	protected T getDefaultResult() {
		return this.defaultResult;
	}

}
