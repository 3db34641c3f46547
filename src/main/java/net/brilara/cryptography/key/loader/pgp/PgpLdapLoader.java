/*
 * Looks up an OpenPGP public key in LDAP. loadLdapKey asks the directory for the pGPKey attribute
 * of every entry matching the user filter. getKey turns each attribute into a key, and the loop
 * keeps whichever key compares lowest. Read and parse failures become ERROR placeholder keys
 * rather than exceptions, so one bad entry does not abort the lookup.
 */
package net.brilara.cryptography.key.loader.pgp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import net.brilara.cryptography.Constants;
import net.brilara.cryptography.connector.LdapConnector;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.ALdapLoader;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;

import org.slf4j.Logger;

/**
 * OpenPGP LDAP key ring loader.
 */
public class PgpLdapLoader extends ALdapLoader<PgpEncryptionKey> {

	/**
	 * Name of the only attribute requested from LDAP, which is also used to read it back out of
	 * each returned entry.
	 */
	private static final String PGP_KEY_ATTR = "pGPKey";

	/**
	 * Creates a loader instance with a LDAP connector object.
	 * 
	 * @param connector LDAP connector instance.
	 */
	public PgpLdapLoader(LdapConnector connector) {
		super(connector);
	}

	@Override
	protected PgpEncryptionKey loadLdapKey(final String userFilter, final String email) throws Exception {
		final LdapConnector connector = getConnector();
		// Only the key attribute is requested, so each returned Attributes holds at most that one
		// attribute.
		final List<Attributes> attrs = getAttributes(connector.getContext(),
						connector.getDn(), connector.applyFilter(userFilter), new String[] { PGP_KEY_ATTR },
						userFilter);

		// Keep the key ranking first among all matching entries.
		PgpEncryptionKey key = getValidityKey(EKeyValidity.NOT_FOUND);
		// With no matching entries the NOT_FOUND placeholder is returned unchanged.
		for (Attributes attributes: attrs) {
			final PgpEncryptionKey otherKey = getKey(attributes.get(PGP_KEY_ATTR), userFilter, email);
			// The test is strict, so on a tie the key found earlier is kept.
			if (otherKey.compareTo(key) < 0) {
				key = otherKey;
			}
		}
		return key;
	}

	/**
	 * Returns the key from LDAP attribute.
	 * 
	 * @param attribute  LDAP attribute holding the key.
	 * @param userFilter User filter.
	 * @return PGP key.
	 */
	private PgpEncryptionKey getKey(final Attribute attribute, final String userFilter, final String email) {
		final Logger log = getLog();

		// Entries lacking the attribute, or holding it with no values, yield NOT_FOUND, which
		// never beats the starting placeholder in a tie.
		if ((attribute == null) || (attribute.size() == 0)) {
			log.debug("No data stored in {} attribute.", PGP_KEY_ATTR);
			return getValidityKey(EKeyValidity.NOT_FOUND);
		}

		log.debug("Retrieving data from {} attribute.", PGP_KEY_ATTR);
		String keyString = null;
		try {
			// Only the first value is read, so any further values of a multi-valued attribute are
			// ignored.
			keyString = (String) attribute.get();
		} catch (final NamingException e) {
			log.error("Could not read PGP key. Error message: " + e.getMessage(), e);
			return getValidityKey(EKeyValidity.ERROR);
		}

		log.info("Found PGP public key for {} in LDAP.", userFilter);
		try {
			// The stored key text is turned back into UTF-8 bytes so PgpUtil can parse it as a key
			// ring.
			final PGPPublicKeyRing keyRing = PgpUtil.loadPublicKey(new ByteArrayInputStream(keyString.getBytes(Constants.UTF8_CHARSET)));
			final PgpEncryptionKey key = new PgpEncryptionKey(keyRing, email);
			key.setKeySource(getKeySource());
			return key;
		} catch (final IOException e) {
			log.error("Could not load PGP key. Error message: " + e.getMessage(), e);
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
