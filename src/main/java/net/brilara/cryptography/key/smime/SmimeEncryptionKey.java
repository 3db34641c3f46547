/*
 * Wraps a recipient's X.509 certificate as an S/MIME encryption key and decides at construction
 * whether it is usable. The checking constructor runs the certificate through SmimeUtil's purpose
 * and email checks and through the certificate's own date check. A failed check lowers validity to
 * INVALID or ERROR instead of throwing. Validity-only constructors build a key with no
 * certificate, for outcomes where none was found.
 */
package net.brilara.cryptography.key.smime;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ACryptographyKey;
import net.brilara.cryptography.key.IPublicCryptographyKey;
import net.brilara.cryptography.util.SmimeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmimeEncryptionKey extends ACryptographyKey<X509Certificate>
    implements IPublicCryptographyKey<X509Certificate> {

  private static final Logger log = LoggerFactory.getLogger(SmimeEncryptionKey.class);
  private final X509Certificate certificate;

  public SmimeEncryptionKey(X509Certificate certificate) {
    // Passing a null email skips the email match and goes straight to the date check.
    this(certificate, null);
  }

  public SmimeEncryptionKey(X509Certificate certificate, String email) {
    super(EKeyPurpose.ENCRYPTION, ECryptographyType.SMIME);
    this.certificate = certificate;
    if (certificate == null) {
      log.warn("Certificate key was <null>.");
      setKeyValidity(EKeyValidity.INVALID);
      return;
    }
    // There is no early return here. A certificate that fails the purpose check still goes through
    // the email and date checks, and a CertificateException there changes the result from INVALID
    // to ERROR.
    if (!SmimeUtil.isCertForPurpose(certificate, getKeyPurpose())) {
      log.debug("Certificate cannot be used for encryption.");
      setKeyValidity(EKeyValidity.INVALID);
    }
    try {
      // checkValidity runs only when no email was given or the email matches, so a mismatched
      // email is reported without any date check.
      if (email != null && !SmimeUtil.isCertForEmail(certificate, email)) {
        log.debug("Email <{}> does not match emails for certificate.", email);
        setKeyValidity(EKeyValidity.INVALID);
      } else {
        certificate.checkValidity();
      }
    } catch (CertificateExpiredException e) {
      log.warn("Certificate with serial number {} is invalid because it expired at: {}",
          SmimeUtil.getSerialNumber(certificate), certificate.getNotAfter());
      setKeyValidity(EKeyValidity.INVALID);
    } catch (CertificateNotYetValidException e) {
      log.warn("Certificate with serial number {} is invalid because it only becomes valid at: {}",
          SmimeUtil.getSerialNumber(certificate), certificate.getNotBefore());
      setKeyValidity(EKeyValidity.INVALID);
    } catch (CertificateException e) {
      log.error("Could not check that email <" + email + "> matches certificate with serial number "
          + SmimeUtil.getSerialNumber(certificate) + ".", e);
      setKeyValidity(EKeyValidity.ERROR);
    }
  }

  public SmimeEncryptionKey(EKeyValidity validity) {
    this(validity, EKeySource.UNKNOWN);
  }

  public SmimeEncryptionKey(EKeyValidity validity, EKeySource keySource) {
    super(EKeyPurpose.ENCRYPTION, ECryptographyType.SMIME);
    this.certificate = null;
    setKeyValidity(validity);
    setKeySource(keySource);
  }

  /**
   * @deprecated Use {@link SmimeEncryptionKey#getKey()} instead.
   */
  @Deprecated
  public byte[] getEncoded() throws IOException {
    // A key without a certificate yields null. Encoding failures are rethrown as IOException with
    // the original cause attached.
    if (certificate == null) {
      return null;
    }
    try {
      return certificate.getEncoded();
    } catch (CertificateEncodingException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  @Override
  public X509Certificate getKey() {
    return this.certificate;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder(200);
    builder.append("S/MIME Encryption Key. ");
    builder.append("Key Validity: ");
    builder.append(getKeyValidity());
    builder.append("; Key Purpose: ");
    builder.append(getKeyPurpose());
    builder.append("; Key Source: ");
    builder.append(getKeySource());
    builder.append("; Certificate ID: ");
    builder.append(getKey() == null ? null : SmimeUtil.getSerialNumber(getKey()));
    return builder.toString();
  }

}
