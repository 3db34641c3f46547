package net.brilara.cryptography.enums;

/**
 *	This enum represents where the source of a key is from.
 *
 */
public enum EKeySource {
	/** Keys provided from a keyserver. */
	KEYSERVER,
	/** Keys stored in and provided by a keystore. */
	KEYSTORE,
	/** Keys acquired from LDAP querying. */
	STANDARD_LDAP,
	/**
	 * Deprecated LDAP key source.
	 *
	 * DEPRECATED: USE {@link #STANDARD_LDAP}!
	 */
	@Deprecated
	LDAP,
	/**
	 * Deprecated external LDAP key source.
	 *
	 * DEPRECATED: USE {@link #STANDARD_LDAP}!
	 */
	@Deprecated
	EXTERNAL_LDAP,
	/** Keys acquired from an e-mail. */
	EMAIL,
	/**
	 * A user provided key.
	 */
	USER,
	/**
	 * Keys acquired from the Atlassian directory.
	 */
	ATLASSIAN_DIRECTORY,
	/**
	 * Usually used to represent an undefined state.
	 */
	UNKNOWN;
}
