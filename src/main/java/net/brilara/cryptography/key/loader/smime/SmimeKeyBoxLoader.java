package net.brilara.cryptography.key.loader.smime;

import java.security.cert.X509Certificate;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.AKeyBoxLoader;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.BlobType;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.CertificateBlob;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.KeyBox;

/**
 * Loader for S/MIME encryption keys from a key box. Extends {@link AKeyBoxLoader}. The
 * key box has to be supplied. It does NOT create the key box itself. X.509 blobs ({@link BlobType#X509_BLOB X509_BLOB}) from the keybox
 * and the email from S/MIME will be used for key lookup.
 */
public class SmimeKeyBoxLoader extends AKeyBoxLoader<SmimeEncryptionKey, String, CertificateBlob> {

  /**
   * Separate from the flag in ASmimeKeyLoader, since this class does not extend it; defaults to
   * false.
   */
  private boolean ignoreCriticalExtension;


  /**
   * Default constructor.
   *
   * @param keyBox {@link KeyBox KeyBox}
   */
  public SmimeKeyBoxLoader(final KeyBox keyBox) {
    // Only X.509 blobs are passed on to loadKeyFromBlob, which matches the CertificateBlob type.
    super(keyBox, BlobType.X509_BLOB);
  }


  @Override
  public ECryptographyType getCryptography() {
    return ECryptographyType.SMIME;
  }

  @Override
  protected SmimeEncryptionKey loadKeyFromBlob(final CertificateBlob blob, final String email) throws Exception {
    final X509Certificate cert = SmimeUtil.createCertificate(blob.getEncodedCertificate());
    // Unlike the key store loader, this does not check current validity or encryption purpose,
    // only email and critical extension.
    if (SmimeUtil.isCertForEmail(cert, email) && (isIgnoreCriticalExtension() || SmimeUtil.isCertCriticalExtensionSatisfied(cert))) {
      final var key = new SmimeEncryptionKey(cert);
      key.setKeySource(getKeySource());
      return key;
    }
    // Null lets the base loader skip this blob and keep looking.
    return null;
  }

  @Override
  protected SmimeEncryptionKey getValidityKey(final EKeyValidity validity) {
    return new SmimeEncryptionKey(validity, getKeySource());
  }

  @Override
  public int compare(final SmimeEncryptionKey o1, final SmimeEncryptionKey o2) {
    final int compared = super.compare(o1, o2);
    if (compared != 0) {
      return compared;
    }
    // Breaks ties left by the base ordering by comparing certificates, but only when o1 is valid.
    return o1.isValid() ? SmimeUtil.getCertificateComparator().compare(o1.getKey(), o2.getKey()) : 0;
  }


  /**
   * Checks whether the policy limitations (critical extension check) will be used or overwritten.
   *
   * @return true, if policies will be overwritten, otherwise false
   */
  public boolean isIgnoreCriticalExtension() {
    return ignoreCriticalExtension;
  }

  /**
   * Sets the flag to overwrite the policy limitations (critical extension check) will be used or
   * overwritten.
   *
   * @param ignoreCritExtension true, if policies will be overwritten, otherwise false
   */
  public void setIgnoreCriticalExtension(final boolean ignoreCritExtension) {
    this.ignoreCriticalExtension = ignoreCritExtension;
  }

}
