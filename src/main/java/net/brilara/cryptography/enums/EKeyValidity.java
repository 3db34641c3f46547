package net.brilara.cryptography.enums;

/**
 *	This enum represents if the retrieved or used key was valid.
 *
 */
public enum EKeyValidity {
	/** The key was validated successfully and is considered to be valid. */
	VALID,
	/** The key was found but did not pass validation, thus cannot be considered to be valid. */
	INVALID,
	/** The key could not be found and was not retrieved due to an error, thus cannot be considered to be valid. */
	ERROR,
	/** The key could not be found and was not retrieved, thus cannot be considered to be valid. */
	NOT_FOUND;
}
