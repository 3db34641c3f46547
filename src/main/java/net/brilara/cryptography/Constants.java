package net.brilara.cryptography;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Constants shared by the cryptography classes.
 */
public final class Constants {

	/** Charset of armored PGP data and other 7 bit text. */
	public static final Charset ASCII_CHARSET = StandardCharsets.US_ASCII;

	/** Charset of text read from or written to external sources. */
	public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

	/**
	 * Not instantiable; the class holds only constants.
	 */
	private Constants() {
	}
}
