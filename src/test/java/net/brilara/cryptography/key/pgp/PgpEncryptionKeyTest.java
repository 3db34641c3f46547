package net.brilara.cryptography.key.pgp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.security.PgpKeyBuilder;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.bcpg.HashAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPKeyRingGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPrivateKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignature;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignatureGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;

import org.junit.jupiter.api.Test;

class PgpEncryptionKeyTest {

	@Test
	void validityRulesOfEncryptionAndSignKeys() throws Exception {
		final PGPKeyRingGenerator alice = TestKeys.pgp("alice@example.org");
		// Started a day ago but valid for only 60 seconds, so it is already expired.
		final PGPKeyRingGenerator expired = PgpKeyBuilder.get().id("<alice@example.org>").password(TestKeys.PASSWORD).keySize(1024)
				.validFrom(Instant.now().minus(1, ChronoUnit.DAYS)).validSeconds(60).build();
		// Starts tomorrow, so it is not yet valid.
		final PGPKeyRingGenerator future = PgpKeyBuilder.get().id("<alice@example.org>").password(TestKeys.PASSWORD).keySize(1024)
				.validFrom(Instant.now().plus(1, ChronoUnit.DAYS)).build();

		assertEquals(EKeyValidity.VALID, new PgpEncryptionKey(alice.generatePublicKeyRing(), "ALICE@example.org").getKeyValidity());
		assertEquals(EKeyValidity.INVALID, new PgpEncryptionKey(alice.generatePublicKeyRing(), "bob@example.org").getKeyValidity());
		assertEquals(EKeyValidity.INVALID, new PgpEncryptionKey(alice.generatePublicKeyRing(), "lice@example.org").getKeyValidity());
		assertEquals(EKeyValidity.INVALID, new PgpEncryptionKey(expired.generatePublicKeyRing()).getKeyValidity());
		assertEquals(EKeyValidity.INVALID, new PgpEncryptionKey(future.generatePublicKeyRing()).getKeyValidity());
		// A null ring gives INVALID instead of throwing.
		assertEquals(EKeyValidity.INVALID, new PgpEncryptionKey((PGPPublicKeyRing) null).getKeyValidity());
		// A ring holding only the master key has no encryption subkey, so it is INVALID with no
		// key.
		final PGPPublicKeyRing masterOnly = new PGPPublicKeyRing(List.of(alice.generatePublicKeyRing().getPublicKey()));
		final PgpEncryptionKey noEncryptionKey = new PgpEncryptionKey(masterOnly);
		assertEquals(EKeyValidity.INVALID, noEncryptionKey.getKeyValidity());
		assertNull(noEncryptionKey.getKey());

		assertEquals(EKeyValidity.VALID, new PgpSignKey(alice.generateSecretKeyRing(), TestKeys.PASSWORD, "alice@example.org").getKeyValidity());
		// The expiry fails this key even though the null address skips the address check.
		assertEquals(EKeyValidity.INVALID, new PgpSignKey(expired.generateSecretKeyRing(), TestKeys.PASSWORD, null).getKeyValidity());
		assertEquals(EKeyValidity.INVALID, new PgpSignKey(alice.generateSecretKeyRing(), TestKeys.PASSWORD, "bob@example.org").getKeyValidity());
	}

	@Test
	void revokedKeysArePassedOverWhenTheKeyIsChosen() throws Exception {
		final PGPKeyRingGenerator generator = PgpKeyBuilder.get().id("<alice@example.org>").password(TestKeys.PASSWORD).keySize(1024)
				.validFrom(Instant.now().minus(1, ChronoUnit.DAYS)).build();
		// A newer subkey that can sign and encrypt, created after the builder's keys.
		generator.addSubKey(new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, TestKeys.keyPair("RSA"),
				Date.from(Instant.now().minus(1, ChronoUnit.HOURS))), null, null);
		final PGPSecretKeyRing secretRing = generator.generateSecretKeyRing();
		final PGPPrivateKey masterKey = PgpUtil.extractPrivateKey(secretRing.getSecretKey(), TestKeys.PASSWORD);
		final List<PGPPublicKey> keys = new ArrayList<>();
		// Ring order: 0 is the master, 1 is the builder's subkey, 2 is the newer subkey added
		// above.
		generator.generatePublicKeyRing().getPublicKeys().forEachRemaining(keys::add);
		// Revokes the newest subkey, which would otherwise be preferred.
		final PGPPublicKeyRing newerRevoked = revoke(generator.generatePublicKeyRing(), masterKey, keys.get(2));

		final PgpEncryptionKey encryptionKey = new PgpEncryptionKey(newerRevoked, "alice@example.org");
		assertEquals(EKeyValidity.VALID, encryptionKey.getKeyValidity());
		// With the newer subkey revoked, the older subkey is used for encryption.
		assertEquals(keys.get(1).getKeyID(), encryptionKey.getKey().getKeyID());
		final PgpSignKey signKey = new PgpSignKey(PGPSecretKeyRing.replacePublicKeys(secretRing, newerRevoked), TestKeys.PASSWORD, null);
		assertEquals(EKeyValidity.VALID, signKey.getKeyValidity());
		// Signing falls back to the master key once the newer subkey is revoked.
		assertEquals(keys.get(0).getKeyID(), signKey.getKey().getKeyID());
		// Revoking the remaining subkey leaves no encryption key.
		assertEquals(EKeyValidity.INVALID, new PgpEncryptionKey(revoke(newerRevoked, masterKey, keys.get(1))).getKeyValidity());
	}

	/** The ring with a subkey revocation of the key, signed by the master key. */
	private static PGPPublicKeyRing revoke(final PGPPublicKeyRing ring, final PGPPrivateKey masterKey, final PGPPublicKey key) throws Exception {
		// The revocation is signed with the master key's algorithm and SHA-256.
		final PGPSignatureGenerator generator = new PGPSignatureGenerator(
				new BcPGPContentSignerBuilder(ring.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256));
		// A subkey revocation signature, certified over the master public key and the subkey.
		generator.init(PGPSignature.SUBKEY_REVOCATION, masterKey);
		return PGPPublicKeyRing.insertPublicKey(ring,
				PGPPublicKey.addCertification(key, generator.generateCertification(ring.getPublicKey(), key)));
	}
}
