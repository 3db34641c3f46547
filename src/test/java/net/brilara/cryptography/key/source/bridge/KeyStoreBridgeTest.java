/*
 * Tests the KeyStoreBridge adapters that connect S/MIME encryption, sign and decryption loaders
 * and storers to one PKCS12 KeyStoreKeySource. Each storer and loader pair shares the same source
 * object. Checks of the file go through a freshly loaded source, so they see what store wrote to
 * disk. Keys are removed both by lookup value and by key object, and every loaded key must report
 * KEYSTORE as its source.
 */
package net.brilara.cryptography.key.source.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.smime.SmimeDecryptionKey;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.key.smime.SmimeSignKey;
import net.brilara.cryptography.key.source.KeyStoreKeySource;
import net.brilara.cryptography.key.source.loader.SmimeDecryptionKeyLoader;
import net.brilara.cryptography.key.source.loader.SmimeEncryptionKeyLoader;
import net.brilara.cryptography.key.source.loader.SmimeSignKeyLoader;
import net.brilara.cryptography.key.source.storer.SmimeDecryptionKeyStorer;
import net.brilara.cryptography.key.source.storer.SmimeEncryptionKeyStorer;
import net.brilara.cryptography.key.source.storer.SmimeSignKeyStorer;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.cms.KeyTransRecipientId;
import net.brilara.thirdparty.org.bouncycastle.cms.RecipientId;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyStoreBridgeTest {

	private static final String EMAIL = "alice@example.org";

	private static void assertKey(final EKeyValidity validity, final ICryptographyKey<?> key) {
		assertEquals(validity, key.getKeyValidity());
		assertEquals(EKeySource.KEYSTORE, key.getKeySource());
	}

	/**
	 * A new source is loaded on each call, so assertions on its content reflect the file, not the
	 * in-memory store the storer changed.
	 */
	private static KeyStoreKeySource source(final File file) throws Exception {
		// registers BRILARA-BC, as a caller does once before using the key sources
		SecurityUtil.getProvider();
		final KeyStoreKeySource source = new KeyStoreKeySource(file, "PKCS12", TestKeys.PASSWORD);
		source.load();
		return source;
	}

	@Test
	void encryptionKeysAreAddedLoadedAndRemoved(@TempDir final File dir) throws Exception {
		final File file = new File(dir, "certs.p12");
		final KeyStoreKeySource source = source(file);
		final X509Certificate cert = TestKeys.cert(EMAIL, TestKeys.keyPair("RSA"));
		final SmimeEncryptionKeyStorer storer = new SmimeEncryptionKeyStorer(source, KeyStoreBridge.getStorerBridgeForEncryption());
		final SmimeEncryptionKeyLoader loader = new SmimeEncryptionKeyLoader(source, KeyStoreBridge.getLoaderBridgeForEncryption());

		storer.storeKey(EMAIL, new SmimeEncryptionKey(cert));
		// The certificate must already be on disk right after storeKey, without any explicit store
		// call.
		assertNotNull(source(file).getSource().getCertificateAlias(cert));
		final SmimeEncryptionKey key = loader.loadKey(EMAIL);
		assertKey(EKeyValidity.VALID, key);
		// Removal by the loaded key object drops the certificate alias from the file.
		storer.removeKey(key);
		assertNull(source(file).getSource().getCertificateAlias(cert));
		assertKey(EKeyValidity.NOT_FOUND, loader.loadKey(EMAIL));

		storer.storeKey(EMAIL, new SmimeEncryptionKey(cert));
		// The same certificate is stored again and removed by email, leaving the file empty.
		storer.removeKey(EMAIL);
		assertEquals(0, source(file).getSource().size());
	}

	@Test
	void signAndDecryptionKeysAreAddedLoadedAndRemoved(@TempDir final File dir) throws Exception {
		final File file = new File(dir, "keys.p12");
		final KeyStoreKeySource source = source(file);
		final KeyPair keyPair = TestKeys.keyPair("RSA");
		final X509Certificate cert = TestKeys.cert(EMAIL, keyPair);
		// The recipient id pairs the certificate's issuer with its serial, which is how the
		// decryption bridge keys its entries.
		final RecipientId id = new KeyTransRecipientId(SmimeUtil.getIssuer(cert), cert.getSerialNumber());

		final SmimeSignKeyStorer signStorer = new SmimeSignKeyStorer(source, KeyStoreBridge.getStorerBridgeForSigning());
		final SmimeSignKeyLoader signLoader = new SmimeSignKeyLoader(source, KeyStoreBridge.getLoaderBridgeForSigning());
		signStorer.storeKey(EMAIL, new SmimeSignKey(keyPair.getPrivate(), cert, EMAIL));
		// A sign key adds exactly one entry to the file.
		assertEquals(1, source(file).getSource().size());
		assertKey(EKeyValidity.VALID, signLoader.loadKey(EMAIL));
		signStorer.removeKey(EMAIL);
		assertEquals(0, source(file).getSource().size());
		assertKey(EKeyValidity.NOT_FOUND, signLoader.loadKey(EMAIL));

		final SmimeDecryptionKeyStorer storer = new SmimeDecryptionKeyStorer(source, KeyStoreBridge.getStorerBridgeForDecryption());
		final SmimeDecryptionKeyLoader loader = new SmimeDecryptionKeyLoader(source, KeyStoreBridge.getLoaderBridgeForDecryption());
		storer.storeKey(id, new SmimeDecryptionKey(keyPair.getPrivate(), cert));
		final SmimeDecryptionKey key = loader.loadKey(id);
		assertKey(EKeyValidity.VALID, key);
		assertEquals(keyPair.getPrivate(), key.getKey());
		// Removal by id empties the file; the loaded key is then stored again and removed by key
		// object to cover the second removal path.
		storer.removeKey(id);
		assertEquals(0, source(file).getSource().size());
		storer.storeKey(id, key);
		storer.removeKey(key);
		assertKey(EKeyValidity.NOT_FOUND, loader.loadKey(id));
	}
}
