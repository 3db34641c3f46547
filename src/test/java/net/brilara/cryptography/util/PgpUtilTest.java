/*
 * Tests PgpUtil's loading, encryption, decryption, signing and key ordering with two test rings.
 * Public and secret rings are read from armored, binary and Base64 input; data is encrypted to one
 * or more subkeys and decrypted with secret rings unlocked by the test password. The failure cases
 * cover a wrong password, a ring without the needed key and a message built without an integrity
 * packet. The comparator test sorts keys so valid ones come first and the newest leads, with
 * expired keys after them and null last.
 */
package net.brilara.cryptography.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.security.PgpKeyBuilder;
import net.brilara.thirdparty.org.bouncycastle.bcpg.HashAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPEncryptedData;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPKeyRingGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPLiteralData;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PgpUtilTest {

	/**
	 * Test payload with a CRLF line end; the round trips compare bytes exactly.
	 */
	private static final byte[] TEXT = "Hello PGP\r\n".getBytes(StandardCharsets.UTF_8);

	private static PGPKeyRingGenerator alice;
	private static PGPKeyRingGenerator bob;

	@BeforeAll
	static void createKeys() throws Exception {
		alice = TestKeys.pgp("alice@example.org");
		bob = TestKeys.pgp("bob@example.org");
	}

	/**
	 * Returns the second key of the public ring, the first subkey after the master key, which the
	 * tests use as the encryption target.
	 */
	private static PGPPublicKey encryptionKey(final PGPKeyRingGenerator ring) {
		final List<PGPPublicKey> keys = new ArrayList<>();
		ring.generatePublicKeyRing().getPublicKeys().forEachRemaining(keys::add);
		return keys.get(1);
	}

	/**
	 * Builds a secret ring collection from the given generators, so a test can decrypt with one
	 * ring and not the other.
	 */
	private static PGPSecretKeyRingCollection secretRings(final PGPKeyRingGenerator... rings) throws Exception {
		return new PGPSecretKeyRingCollection(Arrays.stream(rings).map(PGPKeyRingGenerator::generateSecretKeyRing).toList());
	}

	@Test
	void loadsKeyRingsFromArmoredBinaryAndBase64Input() throws Exception {
		final PGPPublicKeyRing publicRing = alice.generatePublicKeyRing();
		final long id = publicRing.getPublicKey().getKeyID();
		// Armored data that holds both the public and the secret block, so each loader must pick
		// out its own kind.
		final byte[] both = TestKeys.armored(publicRing, alice.generateSecretKeyRing());

		assertEquals(id, PgpUtil.loadPublicKey(new ByteArrayInputStream(both)).getPublicKey().getKeyID());
		assertEquals(id, PgpUtil.loadSecretKey(new ByteArrayInputStream(both)).getPublicKey().getKeyID());
		assertEquals(1, PgpUtil.loadSecretKeys(new ByteArrayInputStream(both)).size());
		// Public-only input gives an empty secret key collection, not an error.
		assertEquals(0, PgpUtil.loadSecretKeys(new ByteArrayInputStream(TestKeys.armored(publicRing, null))).size());
		assertEquals(id, PgpUtil.loadPublicKeys(new ByteArrayInputStream(publicRing.getEncoded())).getPublicKey(id).getKeyID());
		// The binary ring is also accepted after Base64 encoding.
		final byte[] base64 = Base64.getEncoder().encode(publicRing.getEncoded());
		assertEquals(id, PgpUtil.loadPublicKey(new ByteArrayInputStream(base64)).getPublicKey().getKeyID());
		assertTrue(PgpUtil.isPgpArmored(new ByteArrayInputStream(both), null));
	}

	@Test
	void encryptsForSeveralKeysAndDecrypts() throws Exception {
		final byte[] armoredZipped = PgpUtil.encrypt(TEXT, encryptionKey(alice), PGPEncryptedData.AES_256, true, true);
		assertTrue(new String(armoredZipped, StandardCharsets.US_ASCII).startsWith("-----BEGIN PGP MESSAGE-----"));
		assertArrayEquals(TEXT, PgpUtil.decrypt(new ByteArrayInputStream(armoredZipped), secretRings(alice), TestKeys.PASSWORD));

		// Encrypting to two keys lets either recipient's secret ring decrypt the same bytes,
		// checked on the next two lines.
		final byte[] binary = PgpUtil.encrypt(TEXT, new PGPPublicKey[] { encryptionKey(alice), encryptionKey(bob) }, PGPEncryptedData.AES_128,
				false, false);
		assertArrayEquals(TEXT, PgpUtil.decrypt(new ByteArrayInputStream(binary), secretRings(bob), TestKeys.PASSWORD));
		assertArrayEquals(TEXT, PgpUtil.decrypt(new ByteArrayInputStream(binary), secretRings(alice), TestKeys.PASSWORD));
		// Encryption with DES is refused with PGPException.
		assertThrows(PGPException.class, () -> PgpUtil.encrypt(TEXT, encryptionKey(alice), PGPEncryptedData.DES, true, true));
	}

	@Test
	void decryptionFailures() throws Exception {
		final byte[] encrypted = PgpUtil.encrypt(TEXT, encryptionKey(alice), PGPEncryptedData.AES_256, true, true);
		assertThrows(PGPException.class,
				() -> PgpUtil.decrypt(new ByteArrayInputStream(encrypted), secretRings(alice), "wrong".toCharArray()));
		// Bob's ring holds no key for a message encrypted only to Alice, so decryption fails.
		assertThrows(PGPException.class, () -> PgpUtil.decrypt(new ByteArrayInputStream(encrypted), secretRings(bob), TestKeys.PASSWORD));

		final PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(
				new BcPGPDataEncryptorBuilder(PGPEncryptedData.AES_256).setWithIntegrityPacket(false));
		generator.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(encryptionKey(alice)));
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The 1024-byte buffer makes the generator write partial-length packets; the resources
		// close in reverse order, so the literal packet is finished before the encrypted stream.
		try (OutputStream out = generator.open(bytes, new byte[1 << 10]);
				OutputStream literal = new PGPLiteralDataGenerator().open(out, PGPLiteralData.BINARY, "", TEXT.length, new Date())) {
			literal.write(TEXT);
		}
		final PGPException e = assertThrows(PGPException.class,
				() -> PgpUtil.decrypt(new ByteArrayInputStream(bytes.toByteArray()), secretRings(alice), TestKeys.PASSWORD));
		assertEquals("Encrypted message is not integrity protected.", e.getMessage());
	}

	@Test
	void signsAndVerifies() throws Exception {
		final byte[] signature = PgpUtil.sign(TEXT, alice.generateSecretKeyRing().getSecretKey(), TestKeys.PASSWORD,
				HashAlgorithmTags.SHA256, true);
		final PGPPublicKey aliceKey = alice.generatePublicKeyRing().getPublicKey();

		assertTrue(PgpUtil.verify(TEXT, signature, aliceKey));
		// Changed data or a different public key both make verify return false rather than throw.
		assertFalse(PgpUtil.verify("changed".getBytes(StandardCharsets.UTF_8), signature, aliceKey));
		assertFalse(PgpUtil.verify(TEXT, signature, bob.generatePublicKeyRing().getPublicKey()));
	}

	@Test
	void keyComparatorOrdersValidNewestFirst() throws Exception {
		final Instant now = Instant.now();
		// A validity of zero seconds means the key never expires, so this key, created two days
		// ago, is still valid.
		final PGPPublicKey old = PgpKeyBuilder.get().password(TestKeys.PASSWORD).keySize(1024).validFrom(now.minus(2, ChronoUnit.DAYS)).validSeconds(0).build()
				.generatePublicKeyRing().getPublicKey();
		// Valid for 60 seconds from one day ago, so this key has already expired.
		final PGPPublicKey expired = PgpKeyBuilder.get().password(TestKeys.PASSWORD).keySize(1024).validFrom(now.minus(1, ChronoUnit.DAYS)).validSeconds(60).build()
				.generatePublicKeyRing().getPublicKey();
		final PGPPublicKey current = alice.generatePublicKeyRing().getPublicKey();

		final List<PGPPublicKey> keys = new ArrayList<>(Arrays.asList(null, expired, old, current));
		keys.sort(PgpUtil.getKeyComparator());
		// The current key is valid and newest, old is valid but older, expired comes after the
		// valid keys, and null sorts last.
		assertEquals(Arrays.asList(current, old, expired, null), keys);
	}
}
