package net.brilara.cryptography.util;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Fetches the certificates and private keys of a {@link KeyStore} whose certificate matches a
 * predicate. It keeps its own copy of the key password, which {@link #destroy()} wipes.
 */
public class KeyStoreContentFetcher {

	private final KeyStore keyStore;
	private char[] password;

	public KeyStoreContentFetcher(final KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	/**
	 * Sets the password of the private key entries.
	 */
	public void keyPassword(final char[] password) {
		// Any earlier copy is wiped before it is replaced; null leaves no password set.
		destroy();
		this.password = password == null ? null : password.clone();
	}

	/**
	 * Returns the certificates of all entries, key entries included, that match the predicate.
	 */
	public Set<X509Certificate> getCertsFor(final Predicate<X509Certificate> predicate) throws KeyStoreException {
		// Keeps alias order and drops a certificate stored under several aliases.
		final Set<X509Certificate> certs = new LinkedHashSet<>();
		for (final String alias : Collections.list(this.keyStore.aliases())) {
			// Aliases without a certificate, or with a certificate that is not X.509, are skipped.
			final X509Certificate cert = getCertificate(alias);
			if (cert != null && predicate.test(cert)) {
				certs.add(cert);
			}
		}
		return certs;
	}

	public Optional<X509Certificate> getCertFor(final Predicate<X509Certificate> predicate) throws KeyStoreException {
		// The first match in alias order; empty when none matches.
		return getCertsFor(predicate).stream().findFirst();
	}

	/**
	 * Returns the certificate and private key of each key entry whose certificate matches the
	 * predicate.
	 */
	public Set<Map.Entry<X509Certificate, PrivateKey>> getEntriesFor(final Predicate<X509Certificate> predicate)
			throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
		final Set<Map.Entry<X509Certificate, PrivateKey>> entries = new LinkedHashSet<>();
		final Enumeration<String> aliases = this.keyStore.aliases();
		while (aliases.hasMoreElements()) {
			final String alias = aliases.nextElement();
			final X509Certificate cert = getCertificate(alias);
			// Only key entries count; trusted certificate entries are passed over.
			if (this.keyStore.isKeyEntry(alias) && cert != null && predicate.test(cert)) {
				// The password is null until keyPassword is called. An UnrecoverableKeyException
				// from one entry ends the whole search.
				final Key key = this.keyStore.getKey(alias, this.password);
				// Secret keys and other non-private keys are skipped.
				if (key instanceof PrivateKey) {
					entries.add(new AbstractMap.SimpleImmutableEntry<>(cert, (PrivateKey) key));
				}
			}
		}
		return entries;
	}

	public Optional<Map.Entry<X509Certificate, PrivateKey>> getEntryFor(final Predicate<X509Certificate> predicate)
			throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
		return getEntriesFor(predicate).stream().findFirst();
	}

	/**
	 * Wipes the copy of the key password.
	 */
	public void destroy() {
		// Also called by keyPassword before each new copy is made.
		if (this.password != null) {
			Arrays.fill(this.password, '\0');
			this.password = null;
		}
	}

	private X509Certificate getCertificate(final String alias) throws KeyStoreException {
		final Certificate cert = this.keyStore.getCertificate(alias);
		return cert instanceof X509Certificate ? (X509Certificate) cert : null;
	}
}
