/*
 * Looks up a user's S/MIME encryption certificate in an LDAP directory. loadLdapKey asks for the
 * userCertificate and/or userSMIMECertificate attributes, as chosen by the searchCert and
 * searchSmime flags. It keeps the last matching attribute of each kind over all returned entries
 * and hands both to getPublicKey. The userSMIMECertificate value is parsed as a PKCS#7 signed
 * structure, raw p7b or wrapped in a MIME p7m message depending on expectP7b, and
 * SmimeCertificateP7bLoader searches it for the email. The userCertificate value is read as a
 * single X.509 certificate, and caught parse errors give a key marked ERROR while absent data
 * gives NOT_FOUND.
 */
package net.brilara.cryptography.key.loader.smime;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import net.brilara.cryptography.Constants;
import net.brilara.cryptography.connector.LdapConnector;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.ALdapLoader;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.cert.X509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSException;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSSignedData;
import net.brilara.thirdparty.org.bouncycastle.util.Store;

import org.slf4j.Logger;

public class SmimeLdapLoader extends ALdapLoader<SmimeEncryptionKey> {
  private static final String BINARY_TRANSFER = "java.naming.ldap.attributes.binary";
  private static final String USER_SMIME_CERT = "userSMIMECertificate";
  private static final String USER_CERT = "userCertificate";
  /**
   * Both search flags default to true, so both attributes are requested and the S/MIME attribute
   * is tried first.
   */
  private boolean searchCert = true;
  private boolean searchSmime = true;
  /**
   * Defaults to false, so userSMIMECertificate data is parsed as a MIME p7m message unless this is
   * set.
   */
  private boolean expectP7b;
  private boolean ignoreCriticalExtension;

  public SmimeLdapLoader(LdapConnector connector) {
    super(connector);
  }

  @Override
  protected SmimeEncryptionKey loadLdapKey(String userFilter, String email) throws Exception {
    LdapConnector connector = getConnector();

    // The requested attribute list comes from getFieldParameter, so a disabled attribute is not
    // fetched at all.
    List<Attributes> attrs = getAttributes(connector.getContext(), connector.getDn(), connector.applyFilter(userFilter),
        getFieldParameter(), userFilter);
    if (!attrs.isEmpty()) {
      Attribute userSmimeCertAttr = null;
      Attribute userCertAttr = null;

      // When several entries match, a later entry's attribute overwrites an earlier one, so only
      // the last value found of each kind reaches getPublicKey.
      for (Attributes attributes : attrs) {
        NamingEnumeration<String> ids = attributes.getIDs();
        while (ids.hasMoreElements()) {
          String id = ids.nextElement();
          getLog().trace("Attribute ID: {}", id);

          // Prefix matching also accepts attribute IDs that carry options such as a ;binary
          // suffix; "userCertificate" is not a prefix of "userSMIMECertificate", so the two
          // branches never compete for one ID.
          if (id.startsWith(USER_CERT)) {
            userCertAttr = attributes.get(id);
          } else if (id.startsWith(USER_SMIME_CERT)) {
            userSmimeCertAttr = attributes.get(id);
          }
        }
      }

      return getPublicKey(userSmimeCertAttr, userCertAttr, userFilter, email);
    } else {
      // No entry matched the filter at all, which is reported as NOT_FOUND rather than as an
      // error.
      return getValidityKey(EKeyValidity.NOT_FOUND);
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see net.brilara.cryptography.key.loader.ALdapLoader#createEnvironment()
   */
  @Override
  protected Map<String, String> createEnvironment() {
    Map<String, String> env = super.createEnvironment();

    // The JNDI binary-attributes property names attributes the LDAP provider should return as
    // byte[] rather than String; asBytes still accepts either form.
    env.put(BINARY_TRANSFER, USER_CERT);
    env.put(BINARY_TRANSFER, USER_SMIME_CERT);

    return env;
  }

  private SmimeEncryptionKey getPublicKey(Attribute userSmimeCertAttr, Attribute userCertAttr, String userFilter,
      String email) throws NamingException {
    // Starts as NOT_FOUND so that with searchSmime off, the userCertificate branch below still
    // runs.
    SmimeEncryptionKey key = getValidityKey(EKeyValidity.NOT_FOUND);

    if (isSearchSmime()) {
      key = getKeyFromUserSmimeCert(userSmimeCertAttr, userFilter, email);
    }

    // userCertificate is consulted only when the S/MIME attribute did not give a VALID key, and
    // its key replaces the current one only if it orders lower by SmimeEncryptionKey.compareTo, so
    // on a tie the S/MIME result is kept.
    if (isSearchCert() && key.getKeyValidity() != EKeyValidity.VALID) {
      SmimeEncryptionKey otherKey = getKeyFromUserCert(userCertAttr, userFilter, email);
      if (otherKey.compareTo(key) < 0) {
        key = otherKey;
      }
    }

    return key;
  }

  private String[] getFieldParameter() {
    getLog().debug("Querying field {}: {}", USER_CERT, isSearchCert());
    getLog().debug("Querying field {}: {}", USER_SMIME_CERT, isSearchSmime());

    if (isSearchCert()) {
      return isSearchSmime() ? new String[] { USER_CERT, USER_SMIME_CERT } : new String[] { USER_CERT };
    } else {
      // With both flags off an empty attribute array is requested, and getPublicKey then returns
      // NOT_FOUND without examining either attribute.
      return isSearchSmime() ? new String[] { USER_SMIME_CERT } : new String[0];
    }
  }

  private SmimeEncryptionKey getKeyFromUserSmimeCert(Attribute attribute, String userFilter, String email)
      throws NamingException {
    final Logger log = getLog();
    // attribute.get() yields only one of the attribute's values, so for a multi-valued attribute
    // just that one value is parsed.
    if (attribute != null && attribute.get() != null) {
      log.debug("Retrieving data from {} attribute.", USER_SMIME_CERT);

      byte[] bytes = asBytes(attribute.get());
      // A value that is neither byte[] nor String makes asBytes return null and is reported as
      // ERROR, with its runtime class in the log.
      if (bytes == null) {
        log.warn("Wrong data format in {} attribute for user {} in LDAP. Expected String or bytes, but found: {}",
            USER_SMIME_CERT, userFilter, attribute.get().getClass().getName());
        return getValidityKey(EKeyValidity.ERROR);
      }

      log.debug("Loading p7 key store.");
      CMSSignedData signature;
      // try-with-resources closes the stream once CMSSignedData has read it; CMS parse errors and
      // MIME or I/O errors are logged with different hints, but both give ERROR.
      try (InputStream is = createP7InputStream(bytes)) {
        signature = new CMSSignedData(is);
      } catch (CMSException e) {
        log.warn("Error loading S/MIME certificate for " + userFilter + " in LDAP."
            + " It appears that the content is not a properly formatted p7 certificate or certificate chain."
            + " Error message: " + e.getMessage(), e);

        return getValidityKey(EKeyValidity.ERROR);
      } catch (IOException | MessagingException e) {
        log.warn("Error loading S/MIME certificate for " + userFilter + " in LDAP."
            + " It appears that the stored content is not a properly formatted MIME message."
            + " Error message: " + e.getMessage(), e);

        return getValidityKey(EKeyValidity.ERROR);
      }

      log.debug("Email address to look for: <{}>", email);

      Store<X509CertificateHolder> certStore = signature.getCertificates();
      // Matching the email against the certificates in the PKCS#7 store, including the
      // critical-extension setting, is left to SmimeCertificateP7bLoader; only the key source is
      // set here.
      SmimeCertificateP7bLoader loader = new SmimeCertificateP7bLoader(certStore);
      loader.setIgnoreCriticalExtension(isIgnoreCriticalExtension());
      SmimeEncryptionKey key = loader.loadKey(email);
      key.setKeySource(getKeySource());

      return key;
    } else {
      log.debug("No data stored in {} attribute.", USER_SMIME_CERT);
      return getValidityKey(EKeyValidity.NOT_FOUND);
    }
  }

  private InputStream createP7InputStream(byte[] bytes) throws IOException, MessagingException {
    InputStream is;
    // p7b data is handed over as the bare PKCS#7 bytes; p7m data is first parsed as a MIME message
    // with no session, and the decoded body content is what CMSSignedData reads.
    if (isExpectP7b()) {
      getLog().debug("Expecting p7b format."); //$NON-NLS-1$
      is = new ByteArrayInputStream(bytes);
    } else {
      getLog().debug("Expecting p7m format."); //$NON-NLS-1$
      MimeMessage msg = new MimeMessage(null, new ByteArrayInputStream(bytes));
      is = msg.getInputStream();
    }
    return is;
  }

  private SmimeEncryptionKey getKeyFromUserCert(Attribute attribute, String userFilter, String email)
      throws NamingException {
    final Logger log = getLog();
    // Emptiness is checked with size() here, and again only one value is taken and handed to
    // SmimeUtil.createCertificate.
    if (attribute != null && attribute.size() != 0) {
      log.debug("Retrieving data from {} attribute.", attribute.getID());

      byte[] bytes = asBytes(attribute.get());
      if (bytes == null) {
        log.warn("Wrong data format in {} attribute for user {} in LDAP. Expected String or bytes, but found: {}",
            USER_CERT, userFilter, attribute.get().getClass().getName());
        return getValidityKey(EKeyValidity.ERROR);
      }

      log.info("Found S/MIME certificate for {} in LDAP.", userFilter);

      try {
        X509Certificate cert = SmimeUtil.createCertificate(bytes);
        log.trace("Found certificate: {}", cert);

        // No email, date or key-usage check is made in this method before the key is built from
        // the certificate.
        SmimeEncryptionKey key = new SmimeEncryptionKey(cert, email);
        key.setKeySource(getKeySource());
        return key;
      } catch (CertificateException e) {
        log.warn("Error loading S/MIME certificate for " + userFilter + " in LDAP. Error message: " + e.getMessage(), e);
        return getValidityKey(EKeyValidity.ERROR);
      }
    } else {
      log.debug("No data stored in {} attribute.", USER_CERT);
      return getValidityKey(EKeyValidity.NOT_FOUND);
    }
  }

  /**
   * Strings are encoded with the UTF-8 charset from Constants, so a certificate returned as text
   * becomes the UTF-8 bytes of its characters; any other type gives null.
   */
  private byte[] asBytes(Object obj) {
    if (obj instanceof byte[]) {
      return (byte[]) obj;
    } else if (obj instanceof String) {
      return ((String) obj).getBytes(Constants.UTF8_CHARSET);
    } else {
      return null;
    }
  }

  @Override
  public ECryptographyType getCryptography() {
    return ECryptographyType.SMIME;
  }

  @Override
  protected SmimeEncryptionKey getValidityKey(EKeyValidity validity) {
    // Placeholder keys carry only a validity state and this loader's key source.
    return new SmimeEncryptionKey(validity, getKeySource());
  }

  /**
   * Gets the <code>search cert</code> flag.
   *
   * @return Gets the flag to marcs whether the user certifiate field should be
   *         scanned (default)
   */
  public boolean isSearchCert() {
    return searchCert;
  }

  /**
   * Sets the flag to marcs whether the user certifiate field should be scanned
   * (default)
   *
   * @param searchCert flag
   */
  public void setSearchCert(boolean searchCert) {
    this.searchCert = searchCert;
  }

  /**
   * Gets the flag to marcs whether the user SMIME certifiate field should be
   * scanned (default)
   *
   * @return flag
   */
  public boolean isSearchSmime() {
    return searchSmime;
  }

  /**
   * Sets the flag to marcs whether the user SMIME certifiate field should be
   * scanned (default)
   *
   * @param searchSmime flag
   */
  public void setSearchSmime(boolean searchSmime) {
    this.searchSmime = searchSmime;
  }

  /**
   * Gets the flag for the file format of a p7-the p7b/p7c-file.
   *
   * @return true for *.p7b and p7c format, false *.p7m format (default:
   *         <code>false</code>)
   */
  public boolean isExpectP7b() {
    return expectP7b;
  }

  /**
   * Sets the flag for the file format of a p7-the p7b/p7c-file.
   *
   * @param expectP7b true: *.p7b and p7c format, false *.p7m format
   *                  (default:<code>false</code>)
   */
  public void setExpectP7b(boolean expectP7b) {
    this.expectP7b = expectP7b;
  }

  /**
   * Gets the flag to ignore critical extensions (e.g. KeyUsage)
   *
   * @return flag (default: <code>false</code>)
   */
  public boolean isIgnoreCriticalExtension() {
    return ignoreCriticalExtension;
  }

  /**
   * Sets the flag to ignore critical extensions (e.g. KeyUsage)
   *
   * @param ignoreCriticalExtension flag (default: <code>false</code>)
   */
  public void setIgnoreCriticalExtension(boolean ignoreCriticalExtension) {
    this.ignoreCriticalExtension = ignoreCriticalExtension;
  }

  @Override
  public String toString() {
    return "SmimeLdapLoader [connector=" + getConnector() + ", searchCert=" + searchCert + ", searchSmime="
        + searchSmime + ", expectP7b=" + expectP7b + "]";
  }
}
