package net.brilara.cryptography.key.loader.pgp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import net.brilara.cryptography.Constants;
import net.brilara.cryptography.connector.LdapConnector;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.info.InfoData;
import net.brilara.cryptography.key.loader.ALdapLoader;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;

/**
 * The {@link PgpGlobalDirectoryLoader} class can be used to load encryption keys from a PGP global directory.
 *
 */
public class PgpGlobalDirectoryLoader extends ALdapLoader<PgpEncryptionKey> {

  /**
   * The ID for retrieving the PGP server info from the {@link InfoDataManager}.
   */
  public static final int INFO_SERVER_INFO = 301;

  /**
   * The ID for retrieving the PGP server info not available warning from the {@link InfoDataManager}.
   */
  public static final int INFO_SERVER_INFO_NOT_AVAILABLE = 302;

  /**
   * Generic DN to search for PGP Server info.
   */
  private static final String PGP_KEY_SERVER_DN = "cn=PGPServerInfo";

  /**
   * Field of DN to search PGP keys in.<br>
   * e.g. "ou=keys,dc=keyserver,dc=example,dc=com"
   */
  private static final String PGP_KEY_DN_FIELD = "pgpBaseKeySpaceDN";

  /**
   * Field with the name of the used PGP key server software.
   */
  private static final String PGP_SOFTWARE_FIELD = "pgpSoftware";

  /**
   * Field with the user ID (= email address).
   */
  private static final String PGP_USER_ID_FIELD = "pgpUserId";

  /**
   * Field with a commonly used PGP key format.
   */
  private static final String PGP_KEY_FIELD = "pgpKey";

  /**
   * Field with a the older PGP key format.
   */
  private static final String PGP_KEY_LEGACY_FIELD = "pgpKeyV2";

  /**
   * Field with a value, if the key is disabled.
   */
  private static final String PGP_DISABLED_FIELD = "pgpDisabled";

  /**
   * Field with a value, if the key is revoked.
   */
  private static final String PGP_REVOKED_FIELD = "pgpRevoked";

  /**
   * Instantiates a new PGP global directory loader using given connector.
   *
   * @param connector The LDAP server connector to use
   */
  public PgpGlobalDirectoryLoader(final LdapConnector connector) {
    super(connector);

    setKeySource(EKeySource.KEYSERVER);
  }

  /**
   * Loads a {@link PgpEncryptionKey} for given email address.
   *
   * @param email The email address to load a key for
   * @return The encryption key
   * @see #getValidityKey(EKeyValidity)
   */
  public PgpEncryptionKey loadKey(final String email) {
    return loadKey(Pair.of(null, email));
  }

  /**
   * Loads a {@link PgpEncryptionKey} for given email address.<br>
   * <br>
   * The email address is taken from the right element of the given pair; the search filter is built from it.
   *
   * @param forId The pair holding the email address to load a key for as right element
   * @return The encryption key
   * @see #getValidityKey(EKeyValidity)
   */
  @Override
  public PgpEncryptionKey loadKey(final Pair<String, String> forId) {
    if (forId != null && forId.getRight() != null) {
      String email = forId.getRight();
      String filter = "(&(" + PGP_USER_ID_FIELD + "=*<" + escapeFilterValue(email) + ">)(" + PGP_DISABLED_FIELD + "=0)(" + PGP_REVOKED_FIELD + "=0))";
      // The pair passed on holds the built filter on the left and the email on the right, the
      // layout loadLdapKey receives.
      return super.loadKey(Pair.of(filter, email));
    }

    // A null pair or a null email is passed on as null, so the super class decides the result for
    // a missing ID.
    return super.loadKey(null);
  }

  /**
   * Escapes the special characters of an LDAP search filter value.
   *
   * @param value The value to escape
   * @return The escaped value
   */
  private static String escapeFilterValue(final String value) {
    // Each special character becomes a backslash and two hex digits, e.g. "a*b" becomes "a\2ab".
    // The backslash is escaped too, so existing backslashes cannot form a new escape.
    StringBuilder escaped = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      switch (c) {
        case '\\':
          escaped.append("\\5c");
          break;
        case '*':
          escaped.append("\\2a");
          break;
        case '(':
          escaped.append("\\28");
          break;
        case ')':
          escaped.append("\\29");
          break;
        case '\0':
          escaped.append("\\00");
          break;
        default:
          escaped.append(c);
      }
    }
    return escaped.toString();
  }

  @Override
  protected PgpEncryptionKey loadLdapKey(final String userFilter, final String email) throws Exception {
    List<Attribute> attributes = getKeyAttributes(userFilter, email);

    PgpEncryptionKey key = getKey(attributes, email);
    getLog().info("Key for <{}> in LDAP: {}", email, key);

    return key;
  }

  /**
   * Gets a list of all keys for the user in LDAP.
   *
   * @param filter The email filter to use to find keys in the directory
   * @param email The email address the user enters
   * @return The list of keys for the user
   * @throws NamingException If the LDAP server returns an error on retrieving the information
   */
  private List<Attribute> getKeyAttributes(final String filter, final String email) throws NamingException {
    DirContext context = getConnector().getContext();

    String pgpKeyDn = getPgpKeyDn(context);
    // Only the current and the legacy key attributes are requested; both are treated alike below.
    List<Attributes> attributes = getAttributes(context, pgpKeyDn, filter, new String[] {PGP_KEY_FIELD, PGP_KEY_LEGACY_FIELD}, email);

    List<Attribute> keyAttributes = new ArrayList<>();
    for (Attributes attrs : attributes) {
      // Every value-holding attribute of every matching entry becomes one candidate key, so one
      // user may yield several.
      for (NamingEnumeration<? extends Attribute> attrsEnum = attrs.getAll(); attrsEnum.hasMore();) {
        keyAttributes.add(attrsEnum.next());
      }
    }

    return keyAttributes;
  }

  /**
   * Gets the DN to search for PGP keys in.<br>
   * The PGP key server information must be stored in the LDAP to load PGP keys from a PGP server.
   *
   * @param context The LDAP server connection to use
   * @return The DN to search PGP keys in
   * @throws NamingException If the lookup for the server info DN is not possible
   */
  private String getPgpKeyDn(final DirContext context) throws NamingException {
    // Get known PGP key server info DNs.
    List<String> baseDns = getBaseDns(context);
    // The key server info is looked up either as a naming context of its own or under each base
    // DN.
    List<String> keyServerInfoDns = getKeyServerInfoDns(baseDns);

    // Search for server info to get DN for searching keys.
    Logger log = getLog();
    log.debug("Looking up PGP server info in LDAP.");

    for (String keyServerInfoDn : keyServerInfoDns) {
      log.debug("Looking up PGP server info at: {}", keyServerInfoDn);

      Attributes attrs;
      try {
        attrs = context.getAttributes(keyServerInfoDn, new String[] {PGP_KEY_DN_FIELD, PGP_SOFTWARE_FIELD});
      } catch (NameNotFoundException e) {
        log.debug("Pgp server info not found at: " + keyServerInfoDn, e);
        // A missing info entry under one base DN is not an error; the next candidate DN is tried.
        continue;
      }
      log.debug("PGP server info found at: {}", keyServerInfoDn);

      // The first entry found wins. The optional pgpSoftware may be missing; an entry lacking
      // pgpBaseKeySpaceDN raises a NullPointerException.
      String serverInfo = attrs.get(PGP_SOFTWARE_FIELD) != null ? (String) attrs.get(PGP_SOFTWARE_FIELD).get() : null;
      log.info("PGP key server software: {}", serverInfo);
      getInfoDataManager().send(new InfoData(INFO_SERVER_INFO, serverInfo));

      String pgpKeyDn = (String) attrs.get(PGP_KEY_DN_FIELD).get();
      log.debug("DN to search PGP keys in: {}", pgpKeyDn);
      return pgpKeyDn;
    }

    getInfoDataManager().send(new InfoData(INFO_SERVER_INFO_NOT_AVAILABLE));
    // Reached only when no candidate DN held the server info, including when there are no naming
    // contexts at all.
    throw new NamingException("No PGP Server Info found. LDAP does probably not support PGP keys.");
  }

  /**
   * Gets the base DNs from the LDAP server.
   *
   * @param context The used LDAP context
   * @return The list of base DNs
   * @throws NamingException If the attributes are not readable
   */
  private List<String> getBaseDns(final DirContext context) throws NamingException {
    getLog().debug("Looking up naming contexts in LDAP.");
    // The empty name addresses the root DSE, which lists the server's naming contexts.
    Attributes attrs = context.getAttributes("", new String[] {"namingContexts"});

    Attribute attr = attrs.get("namingContexts");
    List<String> baseDns = new ArrayList<>(attr.size());
    for (int i = 0; i < attr.size(); i++) {
      String baseDn = (String) attr.get(i);
      getLog().trace("Base DN: {}", baseDn);

      baseDns.add(baseDn);
    }

    return baseDns;
  }

  /**
   * Gets the appropriate DNs to retrieve the PGP server info from.
   *
   * @param baseDns The available base DNs
   * @return The DNs to search for
   */
  private List<String> getKeyServerInfoDns(final List<String> baseDns) {
    // If the server exposes cn=PGPServerInfo itself as a naming context, only that DN is searched.
    if (baseDns.contains(PGP_KEY_SERVER_DN)) {
      return Collections.singletonList(PGP_KEY_SERVER_DN);
    }

    List<String> keyServerInfoDns = new ArrayList<>(baseDns.size());
    for (String baseDn : baseDns) {
      // For example, base DN "dc=example,dc=com" gives "cn=PGPServerInfo,dc=example,dc=com".
      keyServerInfoDns.add(PGP_KEY_SERVER_DN + "," + baseDn);
    }

    return keyServerInfoDns;
  }

  /**
   * Gets the best {@link PgpEncryptionKey} from given attributes via comparison.
   *
   * @param attributes The LDAP attributes to get the PGP key from
   * @param email The email address to get the PGP key for
   * @return The best PGP key
   */
  private PgpEncryptionKey getKey(final List<Attribute> attributes, final String email) {
    PgpEncryptionKey bestKey = null;

    for (Attribute attribute : attributes) {
      PgpEncryptionKey key = getKey(attribute, email);
      // The first VALID key ends the search at once. Otherwise the key comparing lowest is kept;
      // the first key is compared against a null bestKey.
      if (key.getKeyValidity() == EKeyValidity.VALID) {
        bestKey = key;
        break;
      } else if (key.compareTo(bestKey) < 0) {
        bestKey = key;
      }
    }

    if (bestKey == null) {
      // Reached only when there are no attributes at all, because every attribute yields a
      // non-null key, even if only an ERROR placeholder.
      bestKey = getValidityKey(EKeyValidity.NOT_FOUND);
    }

    return bestKey;
  }

  /**
   * Gets the {@link PgpEncryptionKey} from given attributes.
   *
   * @param attribute The LDAP attribute to get the PGP key from
   * @param email The email address to get the PGP key for
   * @return The PGP key or a {@link PgpEncryptionKey} with validity state
   */
  private PgpEncryptionKey getKey(final Attribute attribute, final String email) {
    String keyString;
    try {
      // Only the first value of a multi-valued attribute is read.
      keyString = (String) attribute.get();
    } catch (NamingException e) {
      getLog().error("Could not read PGP key. Error message: " + e.getMessage(), e);
      // A read failure is reported as an ERROR placeholder key, so one bad attribute does not stop
      // the search over the others.
      return getValidityKey(EKeyValidity.ERROR);
    }

    try {
      // The armored or encoded key text is turned back into bytes with UTF-8 before parsing.
      PGPPublicKeyRing keyRing = PgpUtil.loadPublicKey(new ByteArrayInputStream(keyString.getBytes(Constants.UTF8_CHARSET)));
      PgpEncryptionKey key = new PgpEncryptionKey(keyRing, email);
      key.setKeySource(getKeySource());
      return key;
    } catch (IOException e) {
      getLog().error("Could not load PGP key. Error message: " + e.getMessage(), e);
      return getValidityKey(EKeyValidity.ERROR);
    }
  }

  @Override
  public ECryptographyType getCryptography() {
    return ECryptographyType.PGP;
  }

  @Override
  protected PgpEncryptionKey getValidityKey(final EKeyValidity validity) {
    return new PgpEncryptionKey(validity, getKeySource());
  }

}
