/*
 * Builds bridges that read PGP encryption and validation keys from a public key ring collection
 * and add or remove encryption key rings in it. The collection is replaced rather than changed in
 * place: each add or removal builds a new collection, sets it on the SimpleKeySource and then
 * writes it out when the source is file or URL backed.
 */
package net.brilara.cryptography.key.source.bridge;

import java.io.IOException;

import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.pgp.PgpValidationKey;
import net.brilara.cryptography.key.source.AResourceKeySource;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.SimpleKeySource;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;

/**
 * Provides bridges between key sources from public key rings and other object entities.
 */
public class PublicKeyRingBridge {

    public static final IKeySourceLoaderBridge<IKeySource<PGPPublicKeyRingCollection>, String, PgpEncryptionKey> getLoaderBridgeForEncryption() {
        return (final IKeySource<PGPPublicKeyRingCollection> source, final String email) -> {
            // A null ring from PgpUtil for the e-mail becomes a NOT_FOUND key.
            final PGPPublicKeyRing keyRing = PgpUtil.getKeysForEmail(source.getSource(), email);
            final PgpEncryptionKey key = (keyRing != null) ? new PgpEncryptionKey(keyRing)
                                                           : new PgpEncryptionKey(EKeyValidity.NOT_FOUND);
            key.setKeySource(source.getType());
            return key;
        };
    }

    public static final IKeySourceLoaderBridge<IKeySource<PGPPublicKeyRingCollection>, Long, PgpValidationKey> getLoaderBridgeForValidation() {
        return (final IKeySource<PGPPublicKeyRingCollection> source, final Long id) -> {
            // The collection is searched by 64-bit key ID across every key of every ring, so
            // subkeys are found as well as master keys.
            final PGPPublicKey publicKey = source.getSource().getPublicKey(id);
            final PgpValidationKey key = (publicKey != null) ? new PgpValidationKey(publicKey)
                                                             : new PgpValidationKey(EKeyValidity.NOT_FOUND);
            key.setKeySource(source.getType());
            return key;
        };
    }

    /**
     * The storer takes a SimpleKeySource rather than an IKeySource because the new collection must
     * be set back on it.
     */
    public static final IKeySourceStorerBridge<SimpleKeySource<PGPPublicKeyRingCollection>, String, PgpEncryptionKey> getStorerBridgeForEncryption() {

        return (final SimpleKeySource<PGPPublicKeyRingCollection> source, final PgpEncryptionKey key,
                final String email) -> {
            final PGPPublicKeyRingCollection keys = source.getSource();
            if (email == null) {
                // Remove a single key
                final PGPPublicKeyRing keyRing = keys.getPublicKeyRing(key.getKey().getKeyID());
                removeKey(source, keys, keyRing);
                return;
            }
            if (key == null) {
                // Remove all keys for an e-mail
                final PGPPublicKeyRing keyRing = PgpUtil.getKeysForEmail(keys, email);
                removeKey(source, keys, keyRing);
                return;
            }
            // Any ring already holding the key's ID counts as present, and nothing is added or
            // written.
            if (keys.getPublicKey(key.getKey().getKeyID()) != null) {
                // Key already in the key store
                return;
            }
            final PGPPublicKeyRingCollection newKeys = PGPPublicKeyRingCollection.addPublicKeyRing(keys,
                    key.getKeyRing());
            // The new collection must be set before store(), which writes whatever the source
            // holds.
            source.setSource(newKeys);
            store(source);
        };
    }

    private static void removeKey(final SimpleKeySource<PGPPublicKeyRingCollection> source,
            final PGPPublicKeyRingCollection keys,
            final PGPPublicKeyRing keyRing) throws IOException {
        // A null ring means nothing matched, so the collection is not replaced and nothing is
        // rewritten.
        if (keyRing != null) {
            final PGPPublicKeyRingCollection newKeys = PGPPublicKeyRingCollection.removePublicKeyRing(keys, keyRing);
            source.setSource(newKeys);
            store(source);
        }
    }

    /**
     * Writes the collection back through AResourceKeySource.store() when the source is file or URL
     * backed; otherwise the change stays in memory only.
     */
    private static final void store(IKeySource<?> source) throws IOException {
        if (source instanceof AResourceKeySource) {
            ((AResourceKeySource<?>) source).store();
        }
    }
}
