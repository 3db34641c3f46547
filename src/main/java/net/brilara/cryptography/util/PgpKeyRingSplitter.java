package net.brilara.cryptography.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * Reader over armored PGP text that passes on only the armored blocks of one type, so a file
 * holding public and private key blocks can be loaded as either.
 */
public class PgpKeyRingSplitter extends Reader {

	public enum EPgpKeyRingSplitterType {
		PUBLIC("PUBLIC KEY BLOCK"),
		PRIVATE("PRIVATE KEY BLOCK");

		private final String blockName;

		private EPgpKeyRingSplitterType(final String blockName) {
			this.blockName = blockName;
		}
	}

	private final BufferedReader in;
	private final EPgpKeyRingSplitterType type;
	/** The blocks of the type, read from the input on the first read. */
	private Reader blocks;

	public PgpKeyRingSplitter(final Reader in, final EPgpKeyRingSplitterType type) {
		this.in = new BufferedReader(in);
		this.type = type;
	}

	@Override
	public int read(final char[] cbuf, final int off, final int len) throws IOException {
		// The whole input is filtered on the first read and served from memory after that; when no
		// block of the type is present, the first read returns -1.
		if (this.blocks == null) {
			this.blocks = new StringReader(split());
		}
		return this.blocks.read(cbuf, off, len);
	}

	private String split() throws IOException {
		final String begin = "-----BEGIN PGP " + this.type.blockName + "-----";
		final String end = "-----END PGP " + this.type.blockName + "-----";
		final StringBuilder builder = new StringBuilder();
		boolean inBlock = false;
		for (String line = this.in.readLine(); line != null; line = this.in.readLine()) {
			// Lines are compared trimmed, so armor lines with surrounding whitespace still match;
			// text outside blocks is dropped.
			inBlock = inBlock || line.trim().equals(begin);
			if (inBlock) {
				builder.append(line).append('\n');
				// The END line is appended before the block is left, so each block passes on
				// whole; several blocks of the type are joined in order.
				inBlock = !line.trim().equals(end);
			}
		}
		return builder.toString();
	}

	@Override
	public void close() throws IOException {
		this.in.close();
	}
}
