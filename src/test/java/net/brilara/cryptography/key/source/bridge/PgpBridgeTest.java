/*
 * Tests the PublicKeyRingBridge and SecretKeyRingBridge adapters that connect PGP key loaders and
 * storers to key ring sources. In the public test, a ring is stored by email, checked in the file
 * through a separate source, loaded for encryption and for validation by master key id, then
 * removed by email and by key. In the secret test, one secret ring source serves encryption,
 * decryption by encryption key id, validation by master key id and signing. The last test uses an
 * in-memory source to check that a missing address and an expired ring give different results.
 */
package net.brilara.cryptography.key.source.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.pgp.PgpSignKey;
import net.brilara.cryptography.key.source.PublicKeyRingKeySource;
import net.brilara.cryptography.key.source.SecretKeyRingKeySource;
import net.brilara.cryptography.key.source.SimpleKeySource;
import net.brilara.cryptography.key.source.loader.PgpDecryptionKeyLoader;
import net.brilara.cryptography.key.source.loader.PgpEncryptionKeyLoader;
import net.brilara.cryptography.key.source.loader.PgpSignKeyLoader;
import net.brilara.cryptography.key.source.loader.PgpValidationKeyLoader;
import net.brilara.cryptography.key.source.storer.PgpEncryptionKeyStorer;
import net.brilara.cryptography.key.source.storer.PgpSignKeyStorer;
import net.brilara.cryptography.security.PgpKeyBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPKeyRingGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PgpBridgeTest {

	private static final String EMAIL = "alice@example.org";

	private static void assertKey(final EKeyValidity validity, final ICryptographyKey<?> key) {
		assertEquals(validity, key.getKeyValidity());
		assertEquals(EKeySource.KEYSTORE, key.getKeySource());
	}

	@Test
	void publicKeyRingBridgeAddsLoadsAndRemoves(@TempDir final File dir) throws Exception {
		final PGPKeyRingGenerator ring = TestKeys.pgp(EMAIL);
		// The master key id serves both as the validation lookup key and as the key for checking
		// the ring in the file.
		final long masterId = ring.generatePublicKeyRing().getPublicKey().getKeyID();
		final File file = new File(dir, "pub.pgp");
		final PublicKeyRingKeySource source = new PublicKeyRingKeySource(file);
		source.load();
		final PgpEncryptionKeyStorer storer = new PgpEncryptionKeyStorer(source, PublicKeyRingBridge.getStorerBridgeForEncryption());
		final PgpEncryptionKeyLoader loader = new PgpEncryptionKeyLoader(source, PublicKeyRingBridge.getLoaderBridgeForEncryption());
		final PgpValidationKeyLoader validationLoader = new PgpValidationKeyLoader(source, PublicKeyRingBridge.getLoaderBridgeForValidation());

		storer.storeKey(EMAIL, new PgpEncryptionKey(ring.generatePublicKeyRing()));
		// A separate source reads the file, so its content shows what the storer wrote rather than
		// the shared in-memory collection.
		final PublicKeyRingKeySource stored = new PublicKeyRingKeySource(file);
		stored.load();
		assertNotNull(stored.getSource().getPublicKeyRing(masterId));
		assertKey(EKeyValidity.VALID, loader.loadKey(EMAIL));
		assertKey(EKeyValidity.VALID, validationLoader.loadKey(masterId));
		// An id that the test expects to match no ring gives NOT_FOUND.
		assertKey(EKeyValidity.NOT_FOUND, validationLoader.loadKey(42L));

		storer.removeKey(EMAIL);
		assertKey(EKeyValidity.NOT_FOUND, loader.loadKey(EMAIL));
		// The file is loaded again after removal, so the null result reflects the removal on disk.
		stored.load();
		assertNull(stored.getSource().getPublicKeyRing(masterId));

		storer.storeKey(EMAIL, new PgpEncryptionKey(ring.generatePublicKeyRing()));
		storer.removeKey(loader.loadKey(EMAIL));
		// Removal by the loaded key object must leave the shared in-memory collection empty.
		assertEquals(0, source.getSource().size());
	}

	@Test
	void secretKeyRingBridgeAddsLoadsAndRemoves(@TempDir final File dir) throws Exception {
		final PGPKeyRingGenerator ring = TestKeys.pgp(EMAIL);
		final File file = new File(dir, "sec.pgp");
		final SecretKeyRingKeySource source = new SecretKeyRingKeySource(file);
		source.load();
		final PgpSignKeyStorer storer = new PgpSignKeyStorer(source, SecretKeyRingBridge.getStorerBridgeForSigning());
		// The signing bridge takes the ring password, as does the decryption bridge below; the
		// encryption and validation bridges take none.
		final PgpSignKeyLoader signLoader = new PgpSignKeyLoader(source, SecretKeyRingBridge.getLoaderBridgeForSigning(TestKeys.PASSWORD));

		storer.storeKey(EMAIL, new PgpSignKey(ring.generateSecretKeyRing(), TestKeys.PASSWORD, EMAIL));
		final SecretKeyRingKeySource stored = new SecretKeyRingKeySource(file);
		stored.load();
		assertEquals(1, stored.getSource().size());

		final PgpEncryptionKey encryptionKey = new PgpEncryptionKeyLoader(source, SecretKeyRingBridge.getLoaderBridgeForEncryption())
				.loadKey(EMAIL);
		assertKey(EKeyValidity.VALID, encryptionKey);
		// Decryption is looked up by the id of the key returned for encryption, while validation
		// uses the master key id.
		final long encryptionId = encryptionKey.getKey().getKeyID();
		assertKey(EKeyValidity.VALID,
				new PgpDecryptionKeyLoader(source, SecretKeyRingBridge.getLoaderBridgeForDecryption(TestKeys.PASSWORD)).loadKey(encryptionId));
		assertKey(EKeyValidity.VALID,
				new PgpValidationKeyLoader(source, SecretKeyRingBridge.getLoaderBridgeForValidation()).loadKey(encryptionKey.getMasterKey().getKeyID()));
		final PgpSignKey signKey = signLoader.loadKey(EMAIL);
		assertKey(EKeyValidity.VALID, signKey);

		// Removal by the sign key object must empty the file and make later sign lookups miss.
		storer.removeKey(signKey);
		stored.load();
		assertEquals(0, stored.getSource().size());
		assertKey(EKeyValidity.NOT_FOUND, signLoader.loadKey(EMAIL));
	}

	@Test
	void signingBridgeTellsAMissFromAnExpiredRing() throws Exception {
		// The ring became valid one day ago and lasted 60 seconds, so it expired almost a full day
		// before the test runs.
		final PGPKeyRingGenerator expired = PgpKeyBuilder.get().id("<bob@example.org>").password(TestKeys.PASSWORD).keySize(1024)
				.validFrom(Instant.now().minus(1, ChronoUnit.DAYS)).validSeconds(60).build();
		// An in-memory source avoids any file, and it is tagged KEYSTORE so that assertKey's
		// source check still holds.
		final SimpleKeySource<PGPSecretKeyRingCollection> source = new SimpleKeySource<>(new PGPSecretKeyRingCollection(
				List.of(TestKeys.pgp(EMAIL).generateSecretKeyRing(), expired.generateSecretKeyRing())), EKeySource.KEYSTORE);
		final PgpSignKeyLoader loader = new PgpSignKeyLoader(source, SecretKeyRingBridge.getLoaderBridgeForSigning(TestKeys.PASSWORD));

		assertKey(EKeyValidity.NOT_FOUND, loader.loadKey("nobody@example.org"));
		// Bob's ring is present but expired, so it gives INVALID, while an address that matches no
		// ring gives NOT_FOUND.
		assertKey(EKeyValidity.INVALID, loader.loadKey("bob@example.org"));
	}
}
