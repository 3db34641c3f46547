/*
 * Factories for lambdas that read keys out of, and write signing keys into, a key source holding a
 * PGPSecretKeyRingCollection. The loader bridges look a key up by email address or key ID and wrap
 * the result in the matching PGP key type, returning a NOT_FOUND key when nothing matches; each
 * result carries the source's type. The storer bridge replaces the source's collection with a new
 * one that has a ring added or removed, then persists it when the source is a resource source. The
 * password passed to the decryption and signing factories is captured by the returned lambda and
 * used on every load.
 */
package net.brilara.cryptography.key.source.bridge;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.pgp.PgpDecryptionKey;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.pgp.PgpSignKey;
import net.brilara.cryptography.key.pgp.PgpValidationKey;
import net.brilara.cryptography.key.source.AResourceKeySource;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.SimpleKeySource;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

/**
 * Methods to load data out of secret key rings
 * 
 */
public class SecretKeyRingBridge {

	/**
	 * Encryption needs only public material, so the public keys of the ring matched by email are
	 * copied into a new PGPPublicKeyRing.
	 */
	public static final IKeySourceLoaderBridge<IKeySource<PGPSecretKeyRingCollection>, String, PgpEncryptionKey> getLoaderBridgeForEncryption() {
		return (source, email) -> {
			final PGPSecretKeyRing keyRing = PgpUtil.getKeysForEmail(source.getSource(), email);
			if (keyRing == null) {
				// The not-found key takes the source type through its constructor instead of
				// through setKeySource.
				return new PgpEncryptionKey(EKeyValidity.NOT_FOUND, source.getType());
			}
			final List<PGPPublicKey> publicKeys = new ArrayList<>(keyRing.size());
			keyRing.getPublicKeys().forEachRemaining(publicKeys::add);
			
			final PgpEncryptionKey key = new PgpEncryptionKey(new PGPPublicKeyRing(publicKeys));
			key.setKeySource(source.getType());
			
			return key;
		};
	}

	/**
	 * Looks the secret key up by ID across all rings in the collection and unlocks its private key
	 * with the captured password; an unknown ID gives a NOT_FOUND key that still carries the
	 * source type.
	 */
	public static final IKeySourceLoaderBridge<IKeySource<PGPSecretKeyRingCollection>, Long, PgpDecryptionKey> getLoaderBridgeForDecryption(final char[] password) {
		return (source, id) -> {
			final PGPSecretKey secretKey = source.getSource().getSecretKey(id);
			final PgpDecryptionKey key = secretKey != null
					? new PgpDecryptionKey(PgpUtil.extractPrivateKey(secretKey, password), secretKey.getPublicKey())
							: new PgpDecryptionKey(EKeyValidity.NOT_FOUND);
			
			key.setKeySource(source.getType());
			
			return key;
		};
	}
	
	/**
	 * No lookup happens here: the whole collection, the password and the email go to the
	 * PgpSignKey constructor, which does the matching.
	 */
	public static final IKeySourceLoaderBridge<IKeySource<PGPSecretKeyRingCollection>, String, PgpSignKey> getLoaderBridgeForSigning(final char[] password) {
		return (source, email) -> {
			final PgpSignKey key = new PgpSignKey(source.getSource(), password, email);
			key.setKeySource(source.getType());
			
			return key;
		};
	}
	
	/**
	 * Validation uses only the public half of the secret key found by ID, so no password is
	 * needed.
	 */
	public static final IKeySourceLoaderBridge<IKeySource<PGPSecretKeyRingCollection>, Long, PgpValidationKey> getLoaderBridgeForValidation() {
		return (source, id) -> {
			final PGPSecretKey secretKey = source.getSource().getSecretKey(id);
			final PgpValidationKey key = secretKey != null ? new PgpValidationKey(secretKey.getPublicKey())
					: new PgpValidationKey(EKeyValidity.NOT_FOUND);
			
			key.setKeySource(source.getType());
			
			return key;
		};
	}
	
	/**
	 * The arguments pick the operation: a null email removes the ring that holds the given key's
	 * ID, a null key with an email removes the ring found for that email, and both present adds
	 * the key's ring.
	 */
	public static final IKeySourceStorerBridge<SimpleKeySource<PGPSecretKeyRingCollection>, String, PgpSignKey> getStorerBridgeForSigning() {
		return (source, key, email) -> {
			final PGPSecretKeyRingCollection keys = source.getSource();
			
			if (email == null) {
				//Remove the key ring
				final PGPSecretKeyRing keyRing = keys.getSecretKeyRing(key.getKey().getKeyID());
				removeKey(source, keys, keyRing);
				return;
			} else {
				if (key == null) {
					//Remove the key based on the email address
					final PGPSecretKeyRing keyRing = PgpUtil.getKeysForEmail(keys, email);
					removeKey(source, keys, keyRing);
					return;
				} else {
					//Add key and store
					if (keys.getSecretKey(key.getKey().getKeyID()) != null) {
						// A key whose ID is already in the collection is left as it is, so adding
						// it twice neither duplicates the ring nor rewrites the store.
						return;
					}
					
					// addSecretKeyRing returns a new collection, so it must be set back on the
					// source before storing, or the addition is lost.
					final PGPSecretKeyRingCollection newKeys = PGPSecretKeyRingCollection.addSecretKeyRing(keys, key.getKeyRing());
					source.setSource(newKeys);
					
					store(source);
				}
			}
		};
	}
	
	/**
	 * Does nothing when no ring matched, so removing an unknown key or email neither changes nor
	 * stores the source.
	 */
	private static void removeKey(final SimpleKeySource<PGPSecretKeyRingCollection> source, final PGPSecretKeyRingCollection keys, final PGPSecretKeyRing keyRing)
			throws IOException {
		if (keyRing != null) {
			final PGPSecretKeyRingCollection newKeys = PGPSecretKeyRingCollection.removeSecretKeyRing(keys, keyRing);
			source.setSource(newKeys);
			
			store(source);
		}
	}
	
	/**
	 * Sources that are not an AResourceKeySource keep the change only in memory.
	 */
	private static final void store(final IKeySource<?> source) throws IOException {
		//Check if the source is a resource source so that it can be stored
		if (source instanceof AResourceKeySource) {
			((AResourceKeySource) source).store();
		}
	}
}
