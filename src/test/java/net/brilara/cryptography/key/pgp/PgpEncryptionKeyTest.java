package net.brilara.cryptography.key.pgp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.security.PgpKeyBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPKeyRingGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;

import org.junit.jupiter.api.Test;

class PgpEncryptionKeyTest {

	@Test
	void validityRulesOfEncryptionAndSignKeys() throws Exception {
		final PGPKeyRingGenerator alice = TestKeys.pgp("alice@example.org");
		final PGPKeyRingGenerator expired = PgpKeyBuilder.get().id("<alice@example.org>").keySize(1024)
				.validFrom(Instant.now().minus(1, ChronoUnit.DAYS)).validSeconds(60).build();
		final PGPKeyRingGenerator future = PgpKeyBuilder.get().id("<alice@example.org>").keySize(1024)
				.validFrom(Instant.now().plus(1, ChronoUnit.DAYS)).build();

		assertEquals(EKeyValidity.VALID, new PgpEncryptionKey(alice.generatePublicKeyRing(), "ALICE@example.org").getKeyValidity());
		assertEquals(EKeyValidity.INVALID, new PgpEncryptionKey(alice.generatePublicKeyRing(), "bob@example.org").getKeyValidity());
		assertEquals(EKeyValidity.INVALID, new PgpEncryptionKey(expired.generatePublicKeyRing()).getKeyValidity());
		assertEquals(EKeyValidity.INVALID, new PgpEncryptionKey(future.generatePublicKeyRing()).getKeyValidity());
		assertEquals(EKeyValidity.INVALID, new PgpEncryptionKey((PGPPublicKeyRing) null).getKeyValidity());
		final PGPPublicKeyRing masterOnly = new PGPPublicKeyRing(List.of(alice.generatePublicKeyRing().getPublicKey()));
		final PgpEncryptionKey noEncryptionKey = new PgpEncryptionKey(masterOnly);
		assertEquals(EKeyValidity.INVALID, noEncryptionKey.getKeyValidity());
		assertNull(noEncryptionKey.getKey());

		assertEquals(EKeyValidity.VALID, new PgpSignKey(alice.generateSecretKeyRing(), TestKeys.PASSWORD, "alice@example.org").getKeyValidity());
		assertEquals(EKeyValidity.INVALID, new PgpSignKey(expired.generateSecretKeyRing(), TestKeys.PASSWORD, null).getKeyValidity());
		assertEquals(EKeyValidity.INVALID, new PgpSignKey(alice.generateSecretKeyRing(), TestKeys.PASSWORD, "bob@example.org").getKeyValidity());
	}
}
