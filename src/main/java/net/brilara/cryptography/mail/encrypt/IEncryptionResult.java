/*
 * Marks results produced by encryption, and adds no members of its own.
 */
package net.brilara.cryptography.mail.encrypt;

import net.brilara.cryptography.mail.ICryptographyResult;

public interface IEncryptionResult extends ICryptographyResult {}
