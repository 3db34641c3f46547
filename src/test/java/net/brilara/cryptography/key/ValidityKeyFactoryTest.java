/*
 * Checks that ValidityKeyFactory makes key objects that carry no key, only a validity and a
 * source. It must make one for each of eight PGP and S/MIME key classes, with the exact class
 * asked for. The two-argument form must default the source to UNKNOWN. VALID and null arguments
 * must be refused with IllegalArgumentException.
 */
package net.brilara.cryptography.key;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.pgp.PgpDecryptionKey;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.pgp.PgpOldValidationKey;
import net.brilara.cryptography.key.pgp.PgpSignKey;
import net.brilara.cryptography.key.pgp.PgpValidationKey;
import net.brilara.cryptography.key.smime.SmimeDecryptionKey;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.key.smime.SmimeSignKey;

import org.junit.jupiter.api.Test;

class ValidityKeyFactoryTest {

	/**
	 * One factory from getInstance, shared by both test methods.
	 */
	private final ValidityKeyFactory factory = ValidityKeyFactory.getInstance();

	@Test
	void createsEveryKeyTypeWithValidityAndSource() {
		for (final Class<? extends ICryptographyKey<?>> type : List.of(PgpDecryptionKey.class, PgpEncryptionKey.class, PgpSignKey.class,
				PgpOldValidationKey.class, PgpValidationKey.class, SmimeDecryptionKey.class, SmimeEncryptionKey.class, SmimeSignKey.class)) {
			final ICryptographyKey<?> key = this.factory.create(type, EKeyValidity.NOT_FOUND, EKeySource.KEYSERVER);
			// assertSame on getClass demands the exact class asked for, not a subclass.
			assertSame(type, key.getClass());
			assertEquals(EKeyValidity.NOT_FOUND, key.getKeyValidity());
			assertEquals(EKeySource.KEYSERVER, key.getKeySource());
			// A made key never holds key material, whatever class it has.
			assertNull(key.getKey());
		}
		// Without a source, the factory fills in UNKNOWN.
		assertEquals(EKeySource.UNKNOWN, this.factory.create(PgpEncryptionKey.class, EKeyValidity.ERROR).getKeySource());
	}

	@Test
	void refusesValidAndNullArguments() {
		// The keys made here hold no key, and VALID is refused for them.
		assertThrows(IllegalArgumentException.class, () -> this.factory.create(PgpSignKey.class, EKeyValidity.VALID));
		assertThrows(IllegalArgumentException.class, () -> this.factory.create(null, EKeyValidity.ERROR));
		assertThrows(IllegalArgumentException.class, () -> this.factory.create(PgpSignKey.class, null));
		assertThrows(IllegalArgumentException.class, () -> this.factory.create(PgpSignKey.class, EKeyValidity.ERROR, null));
	}
}
