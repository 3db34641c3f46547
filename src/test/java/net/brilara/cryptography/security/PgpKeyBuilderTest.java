/*
 * Checks the key rings produced by PgpKeyBuilder. A built generator yields a ring with a signing
 * master key carrying the user id, strength, validity and cipher preference that were set,
 * followed by one encryption subkey with the same validity, and both private keys unlock only with
 * the builder's password. Validity can also be given as a from–to range, and building without a
 * password is refused.
 */
package net.brilara.cryptography.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRing;

import org.junit.jupiter.api.Test;

class PgpKeyBuilderTest {

	@Test
	void buildsSigningMasterAndEncryptionSubkey() throws Exception {
		final PGPSecretKeyRing ring = PgpKeyBuilder.get().id("Alice <alice@example.org>").password("pw".toCharArray()).keySize(1024)
				.validSeconds(3600).symmetricKeyAlgorithms(SymmetricKeyAlgorithmTags.AES_128).build().generateSecretKeyRing();

		final PGPSecretKey master = ring.getSecretKey();
		assertTrue(master.isMasterKey());
		assertTrue(master.isSigningKey());
		assertEquals(List.of("Alice <alice@example.org>"), List.of(master.getUserIDs().next()));
		assertEquals(1024, master.getPublicKey().getBitStrength());
		assertEquals(3600, master.getPublicKey().getValidSeconds());
		assertArrayEquals(new int[] { SymmetricKeyAlgorithmTags.AES_128 }, PgpUtil.getPreferredSymmetricKeyAlgorithms(master.getPublicKey()));

		final List<PGPSecretKey> keys = new ArrayList<>();
		ring.getSecretKeys().forEachRemaining(keys::add);
		// The ring holds exactly two keys: the master key first, then the encryption subkey.
		assertEquals(2, keys.size());
		final PGPPublicKey subkey = keys.get(1).getPublicKey();
		assertTrue(subkey.isEncryptionKey());
		assertFalse(subkey.isMasterKey());
		// The validity period set on the builder applies to the subkey as well as the master key.
		assertEquals(3600, subkey.getValidSeconds());
		for (final PGPSecretKey key : keys) {
			assertNotNull(PgpUtil.extractPrivateKey(key, "pw".toCharArray()));
			assertThrows(PGPException.class, () -> PgpUtil.extractPrivateKey(key, "wrong".toCharArray()));
		}
	}

	@Test
	void validityFromTo() throws Exception {
		// OpenPGP stores creation time in whole seconds, so the start is truncated for the
		// equality check on the next lines to hold.
		final Instant from = Instant.now().minus(2, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS);
		final PGPPublicKey key = PgpKeyBuilder.get().password("pw".toCharArray()).keySize(1024).validFrom(from).validTo(from.plus(1, ChronoUnit.DAYS)).build()
				.generatePublicKeyRing().getPublicKey();

		assertEquals(from, key.getCreationTime().toInstant());
		// A range of one day gives 86400 seconds of validity.
		assertEquals(86400, key.getValidSeconds());
		// A key built without an id is still accepted for an arbitrary address here.
		assertTrue(PgpUtil.isKeyForEmail(key, "user@pgp.net"));
	}

	@Test
	void refusesToBuildWithoutPassword() {
		// build checks that a password is present and throws IllegalStateException if none was
		// set.
		assertThrows(IllegalStateException.class, () -> PgpKeyBuilder.get().keySize(1024).build());
	}
}
