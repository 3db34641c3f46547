package net.brilara.cryptography.key.loader.pgp;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.AKeyBoxLoader;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.BlobType;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.KeyBox;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.PublicKeyRingBlob;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;

/**
 * The {@link PgpKeyBoxLoader} class can be used to load {@link Key} from a PGP {@link KeyBox} (key store).
 *
 */
public class PgpKeyBoxLoader extends AKeyBoxLoader<PgpEncryptionKey, String, PublicKeyRingBlob> {

  /**
   * Instantiates a new {@link PgpKeyBoxLoader}.
   *
   * @param keyBox The PGP key box to use
   */
  public PgpKeyBoxLoader(final KeyBox keyBox) {
    // Only OpenPGP blobs of the key box are considered by this loader.
    super(keyBox, BlobType.OPEN_PGP_BLOB);
  }

  @Override
  public ECryptographyType getCryptography() {
    return ECryptographyType.PGP;
  }

  @Override
  protected PgpEncryptionKey loadKeyFromBlob(final PublicKeyRingBlob blob, final String email) throws Exception {
    PGPPublicKeyRing ring = blob.getPGPPublicKeyRing();
    // Only the ring's primary public key is checked against the email; returning null signals that
    // the blob does not belong to this address.
    if (!PgpUtil.isKeyForEmail(ring.getPublicKey(), email)) {
      return null;
    }

    // Unlike the directory loader, the email is not passed to the key here.
    PgpEncryptionKey key = new PgpEncryptionKey(ring);
    key.setKeySource(getKeySource());
    return key;
  }

  @Override
  protected PgpEncryptionKey getValidityKey(final EKeyValidity validity) {
    return new PgpEncryptionKey(validity, getKeySource());
  }

  /**
   * Compares the two given PGP encryption keys.<br>
   * First the keys are compared by the super class. If that comparison is equal, then the key rings of the keys are
   * compared.
   *
   * @param keyOne The first key to compare
   * @param keyTwo The second key to compare
   * @return The comparison result
   * @see Comparator#compare(Object, Object)
   */
  @Override
  public int compare(final PgpEncryptionKey keyOne, final PgpEncryptionKey keyTwo) {
    // Compare by validity first.
    int compared = super.compare(keyOne, keyTwo);
    if (compared != 0) {
      return compared;
    }

    // Key rings are compared only when the super class sees the keys as equal, so validity
    // ordering always comes first.
    return PgpUtil.getKeyRingComparator().compare(keyOne.getKeyRing(), keyTwo.getKeyRing());
  }
}
