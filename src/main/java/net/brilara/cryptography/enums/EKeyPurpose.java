package net.brilara.cryptography.enums;

/**
 *	This enum represents which purpose a key is used for.
 *
 */
public enum EKeyPurpose {
	/** Encrypt a message to prevent others from reading it. */
	ENCRYPTION,
	/** Read a message which was once encrypted by someone else using our public key. This is therefore the counterpart of {@link #ENCRYPTION} */
	DECRYPTION,
	/** Sign a message to confirm the author. */
	SIGNING,
	/** Verify the author and validity of a signature to prevent mistaking a signed message for a valid one. */
	VALIDATION,
	/** No key purpose is set, used in an undefined state. */
	UNDEFINED
}
