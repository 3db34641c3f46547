package net.brilara.cryptography.key.loader.pgp;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.AKeyBoxLoader;
import net.brilara.cryptography.key.pgp.PgpValidationKey;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.BlobType;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.KeyBox;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.PublicKeyRingBlob;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;

/**
 * Loader for PGP validation keys from a key box. Extends {@link AKeyBoxLoader}. The
 * key box has to be supplied. It does NOT create the key box itself. OpenPGP blobs ({@link BlobType#OPEN_PGP_BLOB OPEN_PGP_BLOB}) from the keybox
 * and the long ID from PGP will be used for key lookup.
 */
public class PgpValidationKeyBoxLoader extends AKeyBoxLoader<PgpValidationKey, Long, PublicKeyRingBlob> {

  /**
   * Default constructor.
   *
   * @param keyBox {@link KeyBox KeyBox}
   */
  public PgpValidationKeyBoxLoader(final KeyBox keyBox) {
    // Only OpenPGP blobs are offered to loadKeyFromBlob, which is why the blob parameter can be
    // typed as PublicKeyRingBlob.
    super(keyBox, BlobType.OPEN_PGP_BLOB);
  }


  @Override
  public ECryptographyType getCryptography() {
    return ECryptographyType.PGP;
  }

  @Override
  protected PgpValidationKey loadKeyFromBlob(final PublicKeyRingBlob blob, final Long id) throws Exception {
    // Each blob holds a single ring; the ID is looked up only inside that ring.
    final PGPPublicKeyRing keyRing = blob.getPGPPublicKeyRing();
    final PGPPublicKey publicKey = keyRing.getPublicKey(id);
    // Null tells the base loader this blob holds no key with the ID, so the search can go on with
    // other blobs.
    if (null == publicKey) {
      return null;
    }
    final var key = new PgpValidationKey(publicKey);
    key.setKeySource(getKeySource());
    return key;
  }

  @Override
  protected PgpValidationKey getValidityKey(final EKeyValidity validity) {
    return new PgpValidationKey(validity, getKeySource());
  }

}
