/*
 * Builds lambda bridges that look up, add and remove S/MIME keys in a KeyStore-backed key source.
 * Loaders filter the store's certificates with SmimeUtil predicates (e-mail or recipient ID,
 * purpose, critical extensions) through a KeyStoreContentFetcher and turn the best match into a
 * key object, or into a NOT_FOUND key. Storers use the ID and the key as a three-way switch: a
 * null ID removes that one key, a null key removes entries matching the ID, and both present add
 * the key unless its certificate is already there. Each change ends in store(), which writes the
 * store back for file or URL backed sources.
 */
package net.brilara.cryptography.key.source.bridge;

import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.Predicate;

import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.smime.SmimeDecryptionKey;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.key.smime.SmimeSignKey;
import net.brilara.cryptography.key.source.AResourceKeySource;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.util.KeyStoreContentFetcher;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.cms.RecipientId;

/**
 * Provides bridges between key sources from key stores and other object entities.
 */
public class KeyStoreBridge {

    /**
     * Finds the certificate to encrypt to for an e-mail: it must match the address, be fit for
     * encryption and have its critical extensions satisfied.
     */
    public static final IKeySourceLoaderBridge<IKeySource<KeyStore>, String, SmimeEncryptionKey> getLoaderBridgeForEncryption() {
        return (final IKeySource<KeyStore> source, final String email) -> {
            final Predicate<X509Certificate> predEmail = SmimeUtil.createPredicateForEmail(email);
            final Predicate<X509Certificate> predPurpose = SmimeUtil.createPredicateForPurpose(EKeyPurpose.ENCRYPTION);
            final Predicate<X509Certificate> predCritical = SmimeUtil::isCertCriticalExtensionSatisfied;
            final KeyStoreContentFetcher fetcher = new KeyStoreContentFetcher(source.getSource());
            final Set<X509Certificate> certs;
            try {
                certs = fetcher.getCertsFor(predEmail.and(predPurpose).and(predCritical));
            } finally {
                // Destroying in finally releases the fetcher even when the lookup throws.
                fetcher.destroy();
            }
            // Several matches are narrowed to one with the certificate comparator; minBy keeps the
            // one ordered first, and on a tie the one met earlier. An empty set gives an empty
            // Optional and so a NOT_FOUND key.
            final Optional<X509Certificate> cert = certs.stream()
                    .reduce(BinaryOperator.minBy(SmimeUtil.getCertificateComparator()));
            final SmimeEncryptionKey key = cert.isPresent() ? new SmimeEncryptionKey(cert.get(), email)
                                                            : new SmimeEncryptionKey(EKeyValidity.NOT_FOUND);
            key.setKeySource(source.getType());
            return key;
        };
    }

    /**
     * Finds the private key for a CMS recipient ID, as the entry pairing a certificate that
     * matches the ID and satisfies its critical extensions with its private key.
     */
    public static final IKeySourceLoaderBridge<IKeySource<KeyStore>, RecipientId, SmimeDecryptionKey> getLoaderBridgeForDecryption() {
        return (final IKeySource<KeyStore> source, final RecipientId forId) -> {
            final Predicate<X509Certificate> predId = SmimeUtil.createPredicateForRecipientId(forId);
            final Predicate<X509Certificate> predCritical = SmimeUtil::isCertCriticalExtensionSatisfied;
            final KeyStoreContentFetcher fetcher = new KeyStoreContentFetcher(source.getSource());
            final Optional<Map.Entry<X509Certificate, PrivateKey>> privateKey;
            try {
                privateKey = fetcher.getEntryFor(predId.and(predCritical));
            } finally {
                fetcher.destroy();
            }
            // The entry maps certificate to private key, so getValue is the private key and getKey
            // the certificate, in the order the constructor takes them.
            final SmimeDecryptionKey key = privateKey.isPresent()
                    ? new SmimeDecryptionKey(privateKey.get().getValue(), privateKey.get().getKey())
                    : new SmimeDecryptionKey(EKeyValidity.NOT_FOUND);
            key.setKeySource(source.getType());
            return key;
        };
    }

    /**
     * Chooses a signing certificate for the e-mail as the encryption loader does, but from entries
     * that also carry a private key.
     */
    public static final IKeySourceLoaderBridge<IKeySource<KeyStore>, String, SmimeSignKey> getLoaderBridgeForSigning() {
        return (final IKeySource<KeyStore> source, final String email) -> {
            final Predicate<X509Certificate> predEmail = SmimeUtil.createPredicateForEmail(email);
            final Predicate<X509Certificate> predPurpose = SmimeUtil.createPredicateForPurpose(EKeyPurpose.SIGNING);
            final Predicate<X509Certificate> predCritical = SmimeUtil::isCertCriticalExtensionSatisfied;
            final KeyStoreContentFetcher fetcher = new KeyStoreContentFetcher(source.getSource());
            final Set<Map.Entry<X509Certificate, PrivateKey>> certs;
            try {
                certs = fetcher.getEntriesFor(predEmail.and(predPurpose).and(predCritical));
            } finally {
                fetcher.destroy();
            }
            final Optional<X509Certificate> bestCert = certs.stream().map(Map.Entry::getKey)
                    .reduce(BinaryOperator.minBy(SmimeUtil.getCertificateComparator()));
            if (bestCert.isPresent()) {
                final X509Certificate cert = bestCert.get();
                // The chosen certificate came from this same set, so the filter always finds its
                // entry and get() cannot fail; that entry's private key is the one used for
                // signing.
                final PrivateKey privateKey = certs.stream().filter(e -> cert.equals(e.getKey())).findAny().get()
                        .getValue();
                final SmimeSignKey key = new SmimeSignKey(privateKey, cert);
                key.setKeySource(source.getType());
                return key;
            } else {
                // Unlike the other loaders, the not-found key receives the source type through its
                // constructor.
                return new SmimeSignKey(EKeyValidity.NOT_FOUND, source.getType());
            }
        };
    }

    /**
     * Example of the switch: store(src, key, null) deletes that certificate, store(src, null,
     * email) deletes every certificate entry for the address, and store(src, key, email) adds the
     * certificate.
     */
    public static final IKeySourceStorerBridge<IKeySource<KeyStore>, String, SmimeEncryptionKey> getStorerBridgeForEncryption() {
        return (final IKeySource<KeyStore> source, final SmimeEncryptionKey key, final String email) -> {
            final KeyStore keyStore = source.getSource();
            if (email == null) {
                // Remove a single key
                final String alias = keyStore.getCertificateAlias(key.getKey());
                // Only a trusted certificate entry is deleted; if the certificate is found under a
                // key entry, nothing is removed and nothing is written.
                if ((alias != null) && keyStore.isCertificateEntry(alias)) {
                    keyStore.deleteEntry(alias);
                    store(source);
                }
                return;
            }
            if (key == null) {
                // Remove all keys for an e-mail
                final Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    final String alias = aliases.nextElement();
                    if (keyStore.isCertificateEntry(alias)) {
                        final X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                        if (SmimeUtil.isCertForEmail(cert, email)) {
                            keyStore.deleteEntry(alias);
                        }
                    }
                }
                // The store is written back even when no alias matched.
                store(source);
                return;
            }
            // Add key for e-mail
            final X509Certificate cert = key.getKey();
            // getCertificateAlias returns the first alias whose certificate matches; a key entry
            // holding the same certificate does not count as present, so a separate certificate
            // entry is then added.
            String alias = keyStore.getCertificateAlias(cert);
            if ((alias != null) && keyStore.isCertificateEntry(alias)) {
                // Key already in the key store
                return;
            }
            // The new alias joins the e-mail, a dash and the current time in milliseconds since
            // the epoch.
            alias = email + '-' + new Date().getTime();
            keyStore.setCertificateEntry(alias, cert);
            store(source);
        };
    }

    /**
     * The same switch for decryption keys addressed by recipient ID; here only key entries, which
     * hold a private key, are touched.
     */
    public static final IKeySourceStorerBridge<IKeySource<KeyStore>, RecipientId, SmimeDecryptionKey> getStorerBridgeForDecryption() {
        return (final IKeySource<KeyStore> source, final SmimeDecryptionKey key, final RecipientId id) -> {
            final KeyStore keyStore = source.getSource();
            if (id == null) {
                // Remove key by cert
                final String alias = keyStore.getCertificateAlias(key.getCertificate());
                if ((alias != null) && keyStore.isKeyEntry(alias)) {
                    keyStore.deleteEntry(alias);
                    store(source);
                }
                return;
            }
            if (key == null) {
                // Remove key by ID
                final KeyStoreContentFetcher fetcher = new KeyStoreContentFetcher(source.getSource());
                final Predicate<X509Certificate> idPredicate = SmimeUtil.createPredicateForRecipientId(id);
                // Only the first certificate matching the ID is looked up, so at most one entry is
                // removed per call, and the store is written only when one is.
                final X509Certificate cert = fetcher.getCertFor(idPredicate).orElse(null);
                if (cert != null) {
                    final String alias = keyStore.getCertificateAlias(cert);
                    if ((alias != null) && keyStore.isKeyEntry(alias)) {
                        keyStore.deleteEntry(alias);
                        store(source);
                    }
                }
                return;
            }
            // Add key
            final X509Certificate cert = key.getCertificate();
            String alias = keyStore.getCertificateAlias(cert);
            if ((alias != null) && keyStore.isKeyEntry(alias)) {
                // Key already in the key store
                return;
            }
            // The alias joins the certificate's serial number as formatted by SmimeUtil, a dash
            // and the current epoch milliseconds.
            alias = SmimeUtil.getSerialNumber(cert.getSerialNumber()) + '-' + new Date().getTime();
            // The private key is set with a null password and a one-element chain holding just its
            // certificate.
            keyStore.setKeyEntry(alias, key.getKey(), null, new X509Certificate[] {key.getCertificate()});
            store(source);
        };
    }

    /**
     * The same switch for signing keys addressed by e-mail, acting on key entries only.
     */
    public static final IKeySourceStorerBridge<IKeySource<KeyStore>, String, SmimeSignKey> getStorerBridgeForSigning() {
        return (final IKeySource<KeyStore> source, final SmimeSignKey key, final String email) -> {
            final KeyStore keyStore = source.getSource();
            if (email == null) {
                // Remove a single key
                final String alias = keyStore.getCertificateAlias(key.getPublicCert());
                if ((alias != null) && keyStore.isKeyEntry(alias)) {
                    keyStore.deleteEntry(alias);
                    store(source);
                }
                return;
            }
            if (key == null) {
                // Remove all keys for an e-mail
                final Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    final String alias = aliases.nextElement();
                    if (keyStore.isKeyEntry(alias)) {
                        final X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                        if (SmimeUtil.isCertForEmail(cert, email)) {
                            keyStore.deleteEntry(alias);
                        }
                    }
                }
                store(source);
                return;
            }
            // Add key for e-mail
            final X509Certificate cert = key.getPublicCert();
            String alias = keyStore.getCertificateAlias(cert);
            if ((alias != null) && keyStore.isKeyEntry(alias)) {
                // Key already in the key store
                return;
            }
            alias = email + '-' + new Date().getTime();
            // The chain stored with the private key is the key's attached certificates in list
            // order; a later getCertificateAlias lookup by the public certificate matches only the
            // first certificate of this chain.
            keyStore.setKeyEntry(alias, key.getKey(), null,
                    key.getAttachedCerts().toArray(new X509Certificate[key.getAttachedCerts().size()]));
            store(source);
        };
    }

    /**
     * Writes the whole store back through AResourceKeySource.store() when the source is file or
     * URL backed; for any other source the change stays in memory only.
     */
    private static final void store(IKeySource<?> source) throws IOException {
        if (source instanceof AResourceKeySource) {
            ((AResourceKeySource<?>) source).store();
        }
    }
}
