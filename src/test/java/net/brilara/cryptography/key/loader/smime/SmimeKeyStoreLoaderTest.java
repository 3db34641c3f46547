/*
 * Tests how S/MIME loaders pick a certificate or private key from a KeyStore, a certificate store
 * or a GnuPG keybox. createCertificates builds, once per class, one RSA key pair and several
 * certificates for alice: an older and a newest valid one, plus three that should be passed over
 * (expired, signature-only key usage, and one for bob). Because all of them share one key pair,
 * only dates, usage and email set them apart. certificateStore mixes the certificates so that
 * choosing by position would give the wrong answer. Later tests check the sign chain, recipient-id
 * lookup and the order of info codes on missing input.
 */
package net.brilara.cryptography.key.loader.smime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.key.smime.SmimeDecryptionKey;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.key.smime.SmimeSignKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.X500Name;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.Extension;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.KeyUsage;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaCertStore;
import net.brilara.thirdparty.org.bouncycastle.cms.KeyTransRecipientId;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.KeyBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SmimeKeyStoreLoaderTest {

	private static final String EMAIL = "alice@example.org";

	private static KeyPair keyPair;
	private static X509Certificate older;
	private static X509Certificate newest;
	private static List<X509Certificate> passedOver;

	@BeforeAll
	static void createCertificates() throws Exception {
		keyPair = TestKeys.keyPair("RSA");
		final Instant now = Instant.now();
		// Older starts 10 days ago and newest starts 1 day ago, and the loaders are expected to
		// return newest when both are valid.
		older = TestKeys.cert(EMAIL).validFrom(now.minus(10, ChronoUnit.DAYS)).build(keyPair);
		newest = TestKeys.cert(EMAIL).validFrom(now.minus(1, ChronoUnit.DAYS)).build(keyPair);
		// The three rejects are: one valid from 3 to 2 days ago and so already expired, one whose
		// critical key usage allows only digitalSignature, and one issued for bob.
		passedOver = List.of(
				TestKeys.cert(EMAIL).validFrom(now.minus(3, ChronoUnit.DAYS)).validTo(now.minus(2, ChronoUnit.DAYS)).build(keyPair),
				TestKeys.cert(EMAIL).addExtension(new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature).getEncoded()))
						.build(keyPair),
				TestKeys.cert("bob@example.org", keyPair));
	}

	private static KeyStore certificateStore() throws Exception {
		final KeyStore keyStore = KeyStore.getInstance("PKCS12", SecurityUtil.getProvider());
		// load(null, null) initialises an empty store, which is needed before any
		// setCertificateEntry call.
		keyStore.load(null, null);
		final List<X509Certificate> certs = new ArrayList<>(passedOver);
		// Inserting older at index 1 and appending newest gives the order expired, older,
		// signature-only, bob, newest, stored as aliases cert0 to cert4.
		certs.add(1, older);
		certs.add(newest);
		for (int i = 0; i < certs.size(); i++) {
			keyStore.setCertificateEntry("cert" + i, certs.get(i));
		}
		return keyStore;
	}

	@Test
	void certificateLoadersChooseBestCertificateForEmail() throws Exception {
		final SmimeEncryptionKey key = new SmimeCertificateKeyStoreLoader(certificateStore()).loadKey(EMAIL);
		assertEquals(EKeyValidity.VALID, key.getKeyValidity());
		assertEquals(newest, key.getKey());

		final List<X509Certificate> all = new ArrayList<>(passedOver);
		all.add(older);
		all.add(newest);
		assertEquals(newest, new SmimeCertificateP7bLoader(new JcaCertStore(all)).loadKey(EMAIL).getKey());
		// With only the three rejects present, no certificate qualifies, so the result is
		// NOT_FOUND rather than a fallback pick.
		assertEquals(EKeyValidity.NOT_FOUND, new SmimeCertificateP7bLoader(new JcaCertStore(passedOver)).loadKey(EMAIL).getKeyValidity());
	}

	@Test
	void missingStoreOrEmailGivesErrorWithInfoCode() throws Exception {
		// Each row holds a store, an email and the info code expected first: a null store, then a
		// null email.
		for (final Object[] testCase : new Object[][] { { null, EMAIL, SmimeCertificateKeyStoreLoader.INFO_NO_KEY_STORE },
				{ certificateStore(), null, SmimeCertificateKeyStoreLoader.INFO_NO_EMAIL } }) {
			final SmimeCertificateKeyStoreLoader loader = new SmimeCertificateKeyStoreLoader((KeyStore) testCase[0]);
			final List<Integer> infos = new ArrayList<>();
			loader.getInfoDataManager().register(data -> infos.add(data.infoType));
			assertEquals(EKeyValidity.ERROR, loader.loadKey((String) testCase[1]).getKeyValidity());
			// The exact list is expected: the case-specific code, then INFO_ERROR, INFO_NULL_KEY
			// and INFO_LOADED_KEY, in that order.
			assertEquals(List.of(testCase[2], AKeyLoader.INFO_ERROR, AKeyLoader.INFO_NULL_KEY, AKeyLoader.INFO_LOADED_KEY), infos);
		}
	}

	@Test
	void signKeyStoreLoaderAttachesChain() throws Exception {
		final KeyPair rootKeys = TestKeys.keyPair("RSA");
		final KeyPair intermediateKeys = TestKeys.keyPair("RSA");
		final X509Certificate root = TestKeys.cert("root@example.org").subject(new X500Name("CN=Root")).build(rootKeys);
		// The intermediate is issued by CN=Root and signed with the root private key, and the
		// signer is issued by CN=Intermediate with the intermediate key, forming a three-level
		// chain.
		final X509Certificate intermediate = TestKeys.cert("ca@example.org").subject(new X500Name("CN=Intermediate"))
				.issuer(new X500Name("CN=Root")).build(intermediateKeys.getPublic(), rootKeys.getPrivate());
		final X509Certificate signer = TestKeys.cert(EMAIL).issuer(new X500Name("CN=Intermediate")).build(keyPair.getPublic(),
				intermediateKeys.getPrivate());
		final KeyStore keyStore = KeyStore.getInstance("PKCS12", SecurityUtil.getProvider());
		keyStore.load(null, null);
		keyStore.setKeyEntry("alice", keyPair.getPrivate(), TestKeys.PASSWORD, new Certificate[] { signer, intermediate, root });

		final SmimeSignKey key = new SmimeSignKeyStoreLoader(keyStore, TestKeys.PASSWORD).loadKey(EMAIL);
		assertEquals(EKeyValidity.VALID, key.getKeyValidity());
		assertEquals(keyPair.getPrivate(), key.getKey());
		// The chain stored under alice is signer, intermediate, root, but only signer and
		// intermediate are expected as attached certificates.
		assertEquals(List.of(signer, intermediate), new ArrayList<>(key.getAttachedCerts()));
		assertEquals(EKeyValidity.NOT_FOUND, new SmimeSignKeyStoreLoader(keyStore, TestKeys.PASSWORD).loadKey("bob@example.org").getKeyValidity());
	}

	@Test
	void decryptionKeyStoreLoaderByRecipientId() throws Exception {
		final KeyStore keyStore = KeyStore.getInstance("PKCS12", SecurityUtil.getProvider());
		keyStore.load(null, null);
		keyStore.setKeyEntry("alice", keyPair.getPrivate(), TestKeys.PASSWORD, new Certificate[] { newest });
		final SmimeDecryptionKeyStoreLoader loader = new SmimeDecryptionKeyStoreLoader(keyStore, TestKeys.PASSWORD);

		// The recipient id pairs newest's issuer with its serial number, which matches the
		// certificate stored with alice's private key.
		final SmimeDecryptionKey key = loader.loadKey(new KeyTransRecipientId(SmimeUtil.getIssuer(newest), newest.getSerialNumber()));
		assertEquals(EKeyValidity.VALID, key.getKeyValidity());
		assertEquals(keyPair.getPrivate(), key.getKey());
		// Same issuer with serial 1 matches no entry, so the result is NOT_FOUND.
		assertSame(EKeyValidity.NOT_FOUND,
				loader.loadKey(new KeyTransRecipientId(SmimeUtil.getIssuer(newest), BigInteger.ONE)).getKeyValidity());
		// A null store, null password and null id together give ERROR.
		assertEquals(EKeyValidity.ERROR, new SmimeDecryptionKeyStoreLoader(null, null).loadKey(null).getKeyValidity());
	}

	@Test
	void keyBoxLoaderFindsCertificateByEmail() throws Exception {
		final KeyBox keyBox = PgpUtil.loadKeyBox(getClass().getResourceAsStream("/net/brilara/cryptography/keybox.kbx"));
		// The keybox resource is expected to hold one certificate for this address, and the next
		// assertion pins its serial.
		final SmimeEncryptionKey key = new SmimeKeyBoxLoader(keyBox).loadKey("KBX@example.org");
		assertEquals(EKeyValidity.VALID, key.getKeyValidity());
		assertEquals(BigInteger.valueOf(4711), key.getKey().getSerialNumber());
		assertEquals(EKeyValidity.NOT_FOUND, new SmimeKeyBoxLoader(keyBox).loadKey(EMAIL).getKeyValidity());
	}
}
