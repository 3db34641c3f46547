/*
 * Tests file-backed PGP key sources round trip. A source over a missing file loads an empty
 * collection, store writes whatever setSource put in, and a new source over the same path, given
 * as a File or URL, reads it back. The keybox source reads a bundled .kbx resource and throws when
 * its file is missing.
 */
package net.brilara.cryptography.key.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.brilara.cryptography.TestKeys;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.BlobType;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.KeyBlob;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPKeyRingGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PgpKeySourceTest {

	@Test
	void keyRingFilesStartEmptyStoreAndLoad(@TempDir final File dir) throws Exception {
		final PGPKeyRingGenerator ring = TestKeys.pgp("alice@example.org");
		final long id = ring.generatePublicKeyRing().getPublicKey().getKeyID();

		// The keys subdirectory does not exist yet, yet load is expected to give an empty
		// collection and store to write the file there.
		final PublicKeyRingKeySource publicSource = new PublicKeyRingKeySource(new File(dir, "keys/pub.pgp"));
		publicSource.load();
		assertEquals(0, publicSource.getSource().size());
		publicSource.setSource(new PGPPublicKeyRingCollection(List.of(ring.generatePublicKeyRing())));
		publicSource.store();
		// Reloading through the URL constructor shows both constructors reach the same file.
		final PublicKeyRingKeySource publicAgain = new PublicKeyRingKeySource(new File(dir, "keys/pub.pgp").toURI().toURL());
		publicAgain.load();
		assertNotNull(publicAgain.getSource().getPublicKeyRing(id));

		final SecretKeyRingKeySource secretSource = new SecretKeyRingKeySource(new File(dir, "sec.pgp"));
		secretSource.load();
		assertEquals(0, secretSource.getSource().size());
		secretSource.setSource(new PGPSecretKeyRingCollection(List.of(ring.generateSecretKeyRing())));
		secretSource.store();
		// The secret ring is looked up by the same master key id as the public ring, since both
		// come from one generator.
		final SecretKeyRingKeySource secretAgain = new SecretKeyRingKeySource(new File(dir, "sec.pgp"));
		secretAgain.load();
		assertNotNull(secretAgain.getSource().getSecretKeyRing(id));
	}

	@Test
	void loadsGnuPgKeyBox(@TempDir final File dir) throws Exception {
		final KeyBoxKeySource source = new KeyBoxKeySource(getClass().getResource("/net/brilara/cryptography/keybox.kbx"));
		source.load();
		// The keybox is expected to hold exactly two blobs, an OpenPGP one first and then an X.509
		// one.
		assertEquals(List.of(BlobType.OPEN_PGP_BLOB, BlobType.X509_BLOB), source.getSource().getKeyBlobs().stream().map(KeyBlob::getType).toList());

		// Unlike the key ring sources, a keybox source over a missing file fails with IOException
		// instead of loading empty.
		assertThrows(IOException.class, () -> new KeyBoxKeySource(new File(dir, "missing.kbx")).load());
	}
}
