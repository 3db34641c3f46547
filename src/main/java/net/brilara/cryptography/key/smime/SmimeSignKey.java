/*
 * Pairs an S/MIME signing private key with its X.509 certificate and a set of certificates to
 * attach, behind the shared key base class. The checking constructor tests, in order, for a null
 * key, a null certificate, signing purpose, an email match and certificate dates. It stops at the
 * first failure and sets INVALID, or ERROR when the email check throws. Validity-only constructors
 * carry no key material. destroy clears the key, the certificate and the set, and marks the key
 * invalid.
 */
package net.brilara.cryptography.key.smime;

import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashSet;
import java.util.Set;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ACryptographyKey;
import net.brilara.cryptography.key.ISecretCryptographyKey;
import net.brilara.cryptography.util.SmimeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmimeSignKey extends ACryptographyKey<PrivateKey> implements ISecretCryptographyKey<PrivateKey> {

  private static final Logger log = LoggerFactory.getLogger(SmimeSignKey.class);
  private PrivateKey privateKey;
  private X509Certificate publicCert;
  /**
   * Insertion-ordered and free of duplicates, so the signer's own certificate added at
   * construction stays first and adding it again has no effect.
   */
  private final Set<X509Certificate> attachedCerts = new LinkedHashSet<>();

  public SmimeSignKey(PrivateKey privateKey, X509Certificate publicCert) {
    this(privateKey, publicCert, null);
  }

  public SmimeSignKey(PrivateKey privateKey, X509Certificate publicCert, String email) {
    super(EKeyPurpose.SIGNING, ECryptographyType.SMIME);
    this.privateKey = privateKey;
    this.publicCert = publicCert;
    if (privateKey == null) {
      log.warn("Private key was <null>.");
      setKeyValidity(EKeyValidity.INVALID);
      return;
    }
    if (publicCert == null) {
      log.warn("Public certificate was <null>.");
      setKeyValidity(EKeyValidity.INVALID);
      return;
    }
    // The certificate is added before the purpose, email and date checks, so it stays in the set
    // even when one of them marks the key invalid.
    attachedCerts.add(publicCert);
    if (!SmimeUtil.isCertForPurpose(publicCert, getKeyPurpose())) {
      log.debug("Certificate cannot be used for purpose: {}", getKeyPurpose());
      setKeyValidity(EKeyValidity.INVALID);
      return;
    }
    // Kept separate from the date check so that only failures while matching the email lead to
    // ERROR, while a failed date check gives INVALID.
    try {
      if (email != null && !SmimeUtil.isCertForEmail(publicCert, email)) {
        log.debug("Email <{}> does not match emails for certificate.", email);
        setKeyValidity(EKeyValidity.INVALID);
        return;
      }
    } catch (CertificateException e) {
      log.error("Could not check that email <" + email + "> matches certificate with serial number "
          + SmimeUtil.getSerialNumber(publicCert) + ".", e);
      setKeyValidity(EKeyValidity.ERROR);
      return;
    }
    try {
      // Reached only after every earlier check passes; the dates are compared against the current
      // time.
      publicCert.checkValidity();
    } catch (CertificateExpiredException e) {
      log.warn("Certificate with serial number {} is invalid because it expired at: {}",
          SmimeUtil.getSerialNumber(publicCert), publicCert.getNotAfter());
      setKeyValidity(EKeyValidity.INVALID);
    } catch (CertificateNotYetValidException e) {
      log.warn("Certificate with serial number {} is invalid because it only becomes valid at: {}",
          SmimeUtil.getSerialNumber(publicCert), publicCert.getNotBefore());
      setKeyValidity(EKeyValidity.INVALID);
    }
  }

  /**
   * Creates a {@link SmimeSignKey} without key material, having the given validity.
   */
  public SmimeSignKey(EKeyValidity validity) {
    this(validity, EKeySource.UNKNOWN);
  }

  /**
   * Creates a {@link SmimeSignKey} without key material, having the given validity and source.
   */
  public SmimeSignKey(EKeyValidity validity, EKeySource source) {
    super(EKeyPurpose.SIGNING, ECryptographyType.SMIME);
    setKeyValidity(validity);
    setKeySource(source);
  }

  @Override
  public PrivateKey getKey() {
    return privateKey;
  }

  public X509Certificate getPublicCert() {
    return publicCert;
  }

  public Set<X509Certificate> getAttachedCerts() {
    // Returns the live set, so changes made by callers are seen by this key and are cleared by
    // destroy.
    return attachedCerts;
  }

  @Override
  public void destroy() {
    setKeyValidity(EKeyValidity.INVALID);
    this.privateKey = null;
    this.publicCert = null;
    this.attachedCerts.clear();
  }

  @Override
  public boolean isDestroyed() {
    // A key built with EKeyValidity.INVALID by a validity-only constructor has both fields null,
    // so it also counts as destroyed.
    return privateKey == null && publicCert == null && getKeyValidity() == EKeyValidity.INVALID;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder(200);
    builder.append("S/MIME Sign Key. ");
    builder.append("Key Validity: ");
    builder.append(getKeyValidity());
    builder.append("; Key Purpose: ");
    builder.append(getKeyPurpose());
    builder.append("; Key Source: ");
    builder.append(getKeySource());
    builder.append("; Private Key: ");
    builder.append(privateKey);
    builder.append("; Public Certificate: ");
    builder.append(publicCert);
    builder.append("; Attached certificates: ");
    builder.append(attachedCerts);
    return builder.toString();
  }

}
