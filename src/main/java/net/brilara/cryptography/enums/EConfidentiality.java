package net.brilara.cryptography.enums;

/**
 *	This enum represents which confidentiality a cryptographic algorithm supports.
 *
 */
public enum EConfidentiality {
	/** Public encryption confidentiality. */
	PUBLIC,
	/** Private encryption confidentiality. */
	PRIVATE,
	/** Both types of encryption confidentiality are supported. */
	BOTH,
	/** An undefined confidentiality is used. */
	UNDEFINED;

	/**
	 * 	Validates if the given confidentiality is supported by this confidentiality.
	 * 	@param expected The expected confidentiality type which should be supported.
	 * 	@return 		{@code True} if it is the same confidentiality or this is {@link #BOTH}, {@code false} if not.
	 */
	public boolean supportsConfidentiality(final EConfidentiality expected) {
		// An exact match always passes, so BOTH supports BOTH, and UNDEFINED supports only
		// UNDEFINED.
		if (expected == this) {
			return true;
		} else {
			// Only BOTH widens support; PUBLIC never supports PRIVATE, and no value supports a
			// null argument.
			return this == BOTH;
		}
	}
}
