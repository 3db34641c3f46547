package net.brilara.cryptography.key.loader.pgp;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.info.InfoData;
import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;

import org.slf4j.Logger;

/**
 * PGP public key loader implementation from an OpenPGP key store.
 */
public class PgpPublicKeyStoreLoader extends AKeyLoader<PgpEncryptionKey, String> {

	/**
	 * Message number indicating that a missing key store.
	 */
	public static final int INFO_NO_KEY_STORE = 200;

	/**
	 * Message number indicating that a missing email.
	 */
	public static final int INFO_NO_EMAIL = 201;

	/**
	 * Message number indicating that a valid PGP public key was found for given
	 * email.
	 */
	public static final int INFO_EMAIL_FOUND = 202;

	/**
	 * Message number indicating that no PGP public key was found for given email.
	 */
	public static final int INFO_EMAIL_NOT_FOUND = 203;

	/**
	 * The collection is held as given; the constructor does not check it for null, and a null
	 * value fails on the first load.
	 */
	private final PGPPublicKeyRingCollection keyRings;

	/**
	 * Creates an instance with given key rings.
	 * 
	 * @param keyRings Key rings.
	 */
	public PgpPublicKeyStoreLoader(final PGPPublicKeyRingCollection keyRings) {
		this.keyRings = keyRings;
	}

	@Override
	protected PgpEncryptionKey loadInternalKey(final String email) throws Exception {
		// The key store is checked before the email, so when both are missing only
		// INFO_NO_KEY_STORE is sent.
		if (getKeyRings() == null) {
			getInfoDataManager().send(new InfoData(INFO_NO_KEY_STORE));
			throw new IllegalArgumentException("Key Store must not be null.");
		}
		// Unlike the keyserver loader, a blank but non-null email is accepted here and simply
		// finds nothing.
		if (email == null) {
			getInfoDataManager().send(new InfoData(INFO_NO_EMAIL));
			throw new IllegalArgumentException("Email must not be null.");
		}

		final Logger log = getLog();
		log.info("Looking up PGP public key for email <{}> in key rings.", email);

		// A null result means no ring in the store matched the email. It is reported as NOT_FOUND,
		// not as an error.
		final PGPPublicKeyRing keyRing = PgpUtil.getKeysForEmail(getKeyRings(), email);
		if (keyRing != null) {
			log.info("Found valid PGP public key ring for email <{}> in key store.", email);
			log.trace("Found PGP public key ring: {}", keyRing);
			getInfoDataManager().send(new InfoData(INFO_EMAIL_FOUND, email));
			final PgpEncryptionKey key = new PgpEncryptionKey(keyRing, email);
			key.setKeySource(getKeySource());
			return key;
		}

		log.info("Found no PGP public key for email {} in key store.", email);
		getInfoDataManager().send(new InfoData(INFO_EMAIL_NOT_FOUND, email));
		return getValidityKey(EKeyValidity.NOT_FOUND);
	}

	@Override
	public EKeySource getKeySource() {
		return EKeySource.KEYSTORE;
	}

	@Override
	public ECryptographyType getCryptography() {
		return ECryptographyType.PGP;
	}

	@Override
	protected PgpEncryptionKey getValidityKey(final EKeyValidity validity) {
		return new PgpEncryptionKey(validity, getKeySource());
	}

	public PGPPublicKeyRingCollection getKeyRings() {	return this.keyRings; }

	@Override
	public String toString() {
		return "PgpPublicKeyStoreLoader [keyRings=" + keyRings + "]";
	}
}
