/*
 * Holds an S/MIME private key used for decryption, optionally with its X.509 certificate, behind
 * the shared key base class. Constructors that take a key flag a null key invalid, while
 * validity-only constructors describe an outcome without key material. destroy drops the key and
 * certificate and marks the key invalid, which isDestroyed then detects.
 */
package net.brilara.cryptography.key.smime;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ACryptographyKey;
import net.brilara.cryptography.key.ISecretCryptographyKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmimeDecryptionKey extends ACryptographyKey<PrivateKey> implements ISecretCryptographyKey<PrivateKey> {

  private static final Logger log = LoggerFactory.getLogger(SmimeDecryptionKey.class);
  private PrivateKey key;
  private X509Certificate cert;

  public SmimeDecryptionKey(PrivateKey key) {
    super(EKeyPurpose.DECRYPTION, ECryptographyType.SMIME);
    this.key = key;
    if (key == null) {
      log.warn("Key was <null>.");
      setKeyValidity(EKeyValidity.INVALID);
    }
  }

  /**
   * Delegates to the single-key constructor first, so a null key is flagged invalid even when a
   * certificate is supplied.
   */
  public SmimeDecryptionKey(PrivateKey key, X509Certificate cert) {
    this(key);
    this.cert = cert;
  }

  public SmimeDecryptionKey(EKeyValidity validity) {
    this(validity, EKeySource.UNKNOWN);
  }

  public SmimeDecryptionKey(EKeyValidity validity, EKeySource keySource) {
    super(EKeyPurpose.DECRYPTION, ECryptographyType.SMIME);
    setKeyValidity(validity);
    setKeySource(keySource);
  }

  @Override
  public PrivateKey getKey() {
    return key;
  }

  public X509Certificate getCertificate() {
    return this.cert;
  }

  @Override
  public void destroy() {
    setKeyValidity(EKeyValidity.INVALID);
    this.key = null;
    this.cert = null;
  }

  @Override
  public boolean isDestroyed() {
    // Both conditions are needed. A key built with the validity-only constructor and
    // EKeyValidity.INVALID also has a null key, so it reports destroyed without destroy ever being
    // called.
    return key == null && getKeyValidity() == EKeyValidity.INVALID;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder(200);
    builder.append("S/MIME Decryption Key. ");
    builder.append("Key Validity: ");
    builder.append(getKeyValidity());
    builder.append("; Key Purpose: ");
    builder.append(getKeyPurpose());
    builder.append("; Key Source: ");
    builder.append(getKeySource());
    builder.append("; Certificate: ");
    builder.append(getCertificate());
    return builder.toString();
  }

}
