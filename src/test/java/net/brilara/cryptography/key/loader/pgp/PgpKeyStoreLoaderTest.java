/*
 * Checks the PGP loaders that read keys from in-memory ring collections and from a GnuPG keybox
 * resource. One Alice key ring is made before all tests and backs the ring-collection loaders.
 * Loaded keys are used for real through PgpUtil to encrypt, decrypt, sign and verify, so the tests
 * prove more than the validity flag. Info events are captured per loader to check the order each
 * lookup reports.
 */
package net.brilara.cryptography.key.loader.pgp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.info.InfoData;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.loader.AKeyBoxLoader;
import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.key.pgp.PgpDecryptionKey;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.pgp.PgpSignKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.bcpg.HashAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.KeyBox;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPEncryptedData;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPKeyRingGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PgpKeyStoreLoaderTest {

	/**
	 * The plaintext for every encrypt and sign round trip.
	 */
	private static final byte[] TEXT = "text".getBytes(StandardCharsets.UTF_8);

	/**
	 * Kept as a generator so tests can build Alice's public ring again where they need the master
	 * key.
	 */
	private static PGPKeyRingGenerator alice;
	private static PGPPublicKeyRingCollection publicRings;
	private static PGPSecretKeyRingCollection secretRings;

	@BeforeAll
	static void createKeys() throws Exception {
		alice = TestKeys.pgp("alice@example.org");
		// Each collection holds just Alice's one ring.
		publicRings = new PGPPublicKeyRingCollection(List.of(alice.generatePublicKeyRing()));
		secretRings = new PGPSecretKeyRingCollection(List.of(alice.generateSecretKeyRing()));
	}

	private static List<Integer> infoTypes(final AKeyLoader<?, ?> loader) {
		final List<Integer> types = new ArrayList<>();
		// Registered before any lookup, so the list gets the events of later loadKey calls in
		// order.
		loader.getInfoDataManager().register(data -> types.add(data.infoType));
		return types;
	}

	private static void assertKey(final EKeyValidity validity, final ICryptographyKey<?> key) {
		assertEquals(validity, key.getKeyValidity());
		// Every key checked here must come from KEYSTORE, whatever its validity.
		assertEquals(EKeySource.KEYSTORE, key.getKeySource());
	}

	@Test
	void publicKeyStoreLoaderByEmail() throws Exception {
		final PgpPublicKeyStoreLoader loader = new PgpPublicKeyStoreLoader(publicRings);
		final List<Integer> infos = infoTypes(loader);
		// Mixed-case email, which must still match Alice's user ID.
		final PgpEncryptionKey key = loader.loadKey("Alice@Example.org");
		assertKey(EKeyValidity.VALID, key);
		// Encrypts with the loaded public key using AES-256 and decrypts with the secret rings and
		// PASSWORD; equal bytes show the right key was found.
		assertArrayEquals(TEXT, PgpUtil.decrypt(
				new ByteArrayInputStream(PgpUtil.encrypt(TEXT, key.getKey(), PGPEncryptedData.AES_256, false, false)), secretRings,
				TestKeys.PASSWORD));

		assertKey(EKeyValidity.NOT_FOUND, loader.loadKey("bob@example.org"));
		// A null email gives ERROR, not NOT_FOUND.
		assertKey(EKeyValidity.ERROR, loader.loadKey(null));
		// Each of the three lookups ends with INFO_LOADED_KEY: found gives 2 events, not found
		// gives 2, and the null email gives 4, as it reports no email, an error and a null key
		// first.
		assertEquals(List.of(PgpPublicKeyStoreLoader.INFO_EMAIL_FOUND, AKeyLoader.INFO_LOADED_KEY, PgpPublicKeyStoreLoader.INFO_EMAIL_NOT_FOUND,
				AKeyLoader.INFO_LOADED_KEY, PgpPublicKeyStoreLoader.INFO_NO_EMAIL, AKeyLoader.INFO_ERROR, AKeyLoader.INFO_NULL_KEY,
				AKeyLoader.INFO_LOADED_KEY), infos);

		// Without a ring collection, the loader answers ERROR and first reports INFO_NO_KEY_STORE.
		final PgpPublicKeyStoreLoader noStore = new PgpPublicKeyStoreLoader(null);
		final List<Integer> noStoreInfos = infoTypes(noStore);
		assertEquals(EKeyValidity.ERROR, noStore.loadKey("alice@example.org").getKeyValidity());
		assertEquals(PgpPublicKeyStoreLoader.INFO_NO_KEY_STORE, noStoreInfos.get(0));
	}

	@Test
	void signKeyStoreLoaderByEmail() throws Exception {
		final PgpSignKey key = new PgpSignKeyStoreLoader(secretRings, TestKeys.PASSWORD).loadKey("alice@example.org");
		assertKey(EKeyValidity.VALID, key);
		// Signs with the loaded secret key and its password, then verifies against Alice's master
		// public key.
		final byte[] signature = PgpUtil.sign(TEXT, key.getKey(), key.getPassword(), HashAlgorithmTags.SHA256, false);
		assertTrue(PgpUtil.verify(TEXT, signature, alice.generatePublicKeyRing().getPublicKey()));
		// Destroying the sign key must be visible through isDestroyed.
		key.destroy();
		assertTrue(key.isDestroyed());

		assertKey(EKeyValidity.NOT_FOUND, new PgpSignKeyStoreLoader(secretRings, TestKeys.PASSWORD).loadKey("bob@example.org"));
	}

	@Test
	void decryptionAndValidationLoadersByKeyId() throws Exception {
		final long masterId = alice.generatePublicKeyRing().getPublicKey().getKeyID();
		final PgpEncryptionKey encryptionKey = new PgpEncryptionKey(alice.generatePublicKeyRing());
		final byte[] encrypted = PgpUtil.encrypt(TEXT, encryptionKey.getKey(), PGPEncryptedData.AES_256, true, true);

		// The decryption key is looked up by the ID of the key the message was encrypted to, not
		// by the master ID.
		final PgpDecryptionKey key = new PgpDecryptionKeyStoreLoader(secretRings, TestKeys.PASSWORD).loadKey(encryptionKey.getKey().getKeyID());
		assertKey(EKeyValidity.VALID, key);
		// The key lookup hands the loaded key back for any ID it is asked for.
		assertArrayEquals(TEXT, PgpUtil.decrypt(new ByteArrayInputStream(encrypted), id -> key.getKey()));
		// 42 is expected to match no key in Alice's ring.
		assertKey(EKeyValidity.NOT_FOUND, new PgpDecryptionKeyStoreLoader(secretRings, TestKeys.PASSWORD).loadKey(42L));
		// With the wrong password the key exists but cannot be unlocked, so the answer is ERROR
		// rather than NOT_FOUND.
		assertKey(EKeyValidity.ERROR, new PgpDecryptionKeyStoreLoader(secretRings, "wrong".toCharArray()).loadKey(masterId));

		assertKey(EKeyValidity.VALID, new PgpValidationKeyStoreLoader(publicRings).loadKey(masterId));
		// The validation loader accepts secret rings as well as public ones, and finds the master
		// key in both.
		assertKey(EKeyValidity.VALID, new PgpValidationKeyStoreLoader(secretRings).loadKey(masterId));
		final PgpValidationKeyStoreLoader loader = new PgpValidationKeyStoreLoader(publicRings);
		final List<Integer> infos = infoTypes(loader);
		assertKey(EKeyValidity.NOT_FOUND, loader.loadKey(42L));
		// A missed key ID must report INFO_KEY_NOT_FOUND as its first event.
		assertEquals(PgpValidationKeyStoreLoader.INFO_KEY_NOT_FOUND, infos.get(0));
	}

	@Test
	void keyBoxLoadersByEmailAndKeyId() throws Exception {
		// The expected email and key IDs below are those stored in this keybox resource.
		final KeyBox keyBox = PgpUtil.loadKeyBox(getClass().getResourceAsStream("/net/brilara/cryptography/keybox.kbx"));
		final PgpKeyBoxLoader loader = new PgpKeyBoxLoader(keyBox);
		final List<Integer> infos = infoTypes(loader);

		final PgpEncryptionKey key = loader.loadKey("kbx@example.org");
		assertKey(EKeyValidity.VALID, key);
		// The email lookup must return the key with this exact ID from the keybox.
		assertEquals(0x86EC898AD866ACFEL, key.getKey().getKeyID());
		assertKey(EKeyValidity.NOT_FOUND, loader.loadKey("bob@example.org"));
		assertEquals(List.of(AKeyBoxLoader.INFO_KEY_FOUND, AKeyLoader.INFO_LOADED_KEY, AKeyBoxLoader.INFO_KEY_NOT_FOUND,
				AKeyLoader.INFO_LOADED_KEY), infos);

		assertKey(EKeyValidity.VALID, new PgpValidationKeyBoxLoader(keyBox).loadKey(0x9611DB068CA43F5AL));
		assertKey(EKeyValidity.NOT_FOUND, new PgpValidationKeyBoxLoader(keyBox).loadKey(42L));
		// A null keybox gives ERROR.
		assertKey(EKeyValidity.ERROR, new PgpKeyBoxLoader(null).loadKey("kbx@example.org"));
	}
}
