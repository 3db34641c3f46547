package net.brilara.cryptography.enums;

/**
 *	This enum represents what should be validated to validate if a key is valid or not.
 *
 */
public enum EValidationType {
	/**
	 * 	Validates whether the key itself can be used for validation.
	 */
	CAN_VALIDATE,
	/**
	 * 	Validates the signature of a given message itself.
	 */
	SIGNATURE,
	/**
	 * 	Validates if the email address of the signer matches.
	 */
	EMAIL_ADDRESS,
	/**
	 *	Validates the trust of the key.
	 */
	TRUST;
}
