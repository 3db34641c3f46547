/*
 * Tests KeyStoreKeySource for PKCS12 and BKS, and P7bKeyStoreKeySource. For each, a source over a
 * missing file loads an empty store, entries added through getSource are written by store, and a
 * new source over the same file reads them back.
 */
package net.brilara.cryptography.key.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import net.brilara.cryptography.TestKeys;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmimeKeySourceTest {

	@Test
	void keyStoreFilesStartEmptyStoreAndLoad(@TempDir final File dir) throws Exception {
		final KeyPair keyPair = TestKeys.keyPair("RSA");
		final X509Certificate cert = TestKeys.cert("alice@example.org", keyPair);
		for (final String type : List.of("PKCS12", "BKS")) {
			// The file name includes the store type, so the two loop runs never share a file.
			final File file = new File(dir, "store." + type);
			final KeyStoreKeySource source = new KeyStoreKeySource(file, type, TestKeys.PASSWORD);
			source.load();
			assertEquals(0, source.getSource().size());
			source.getSource().setKeyEntry("alice", keyPair.getPrivate(), TestKeys.PASSWORD, new Certificate[] { cert });
			source.store();

			// The second source is built from a URL, which also covers that constructor for each
			// type.
			final KeyStoreKeySource loaded = new KeyStoreKeySource(file.toURI().toURL(), type, TestKeys.PASSWORD);
			loaded.load();
			assertEquals(type, loaded.getSource().getType());
			assertEquals(cert, loaded.getSource().getCertificate("alice"));
			// The private key is read back with the same password it was stored under.
			assertEquals(keyPair.getPrivate(), loaded.getSource().getKey("alice", TestKeys.PASSWORD));
		}
	}

	@Test
	void p7bFileStartsEmptyStoresAndLoadsCertificates(@TempDir final File dir) throws Exception {
		final X509Certificate alice = TestKeys.cert("alice@example.org", TestKeys.keyPair("RSA"));
		final X509Certificate bob = TestKeys.cert("bob@example.org", TestKeys.keyPair("RSA"));
		final File file = new File(dir, "certs.p7b");
		final P7bKeyStoreKeySource source = new P7bKeyStoreKeySource(file);
		source.load();
		assertEquals(0, source.getSource().size());
		// A p7b file holds only certificates, so only certificate entries are added here.
		source.getSource().setCertificateEntry("alice", alice);
		source.getSource().setCertificateEntry("bob", bob);
		source.store();

		final P7bKeyStoreKeySource loaded = new P7bKeyStoreKeySource(file);
		loaded.load();
		final KeyStore keyStore = loaded.getSource();
		// Aliases after reloading are not compared, only the certificates. The lambda wraps the
		// checked exception from getCertificate because a stream map function cannot throw it.
		final List<Certificate> certs = Collections.list(keyStore.aliases()).stream().map(alias -> {
			try {
				return keyStore.getCertificate(alias);
			} catch (final Exception e) {
				throw new IllegalStateException(e);
			}
		}).toList();
		// Exactly two certificates must come back, with no duplicate or extra entry.
		assertEquals(2, certs.size());
		assertTrue(certs.containsAll(List.of(alice, bob)));
	}
}
