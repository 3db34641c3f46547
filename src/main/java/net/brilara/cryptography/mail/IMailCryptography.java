/*
 * Common contract exposing which cryptography type a mail handler works with.
 */
package net.brilara.cryptography.mail;

import net.brilara.cryptography.enums.ECryptographyType;

public interface IMailCryptography {

	ECryptographyType getCryptography();

}
