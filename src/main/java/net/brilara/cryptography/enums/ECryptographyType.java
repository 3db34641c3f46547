package net.brilara.cryptography.enums;

/**
 *	This enum represents which cryptography type a key uses.
 *
 */
public enum ECryptographyType {
	/** No cryptography type is set, used in an undefined state. */
	NONE("N/A"),
	/** Secure/Multipurpose Internet Mail Extensions (S/MIME). */
	SMIME("S/MIME"),
	/** Pretty Good Privacy (PGP). */
	PGP("PGP");

	/** The textual name of this type. */
	private final String display;

	/**
	 *	Creates a new enumeration element of the type of cryptography.
	 *	@param display Textual representation of this type.
	 */
	private ECryptographyType(final String display) {
		// This text is what toString returns, so NONE prints as "N/A" rather than its constant
		// name.
		this.display = display;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return display;
	}

}
