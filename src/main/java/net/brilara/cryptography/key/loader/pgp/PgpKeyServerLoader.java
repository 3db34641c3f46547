package net.brilara.cryptography.key.loader.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.info.InfoData;
import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * OpenPGP keyserver loader implementation supporting "Horowitz Keyserver
 * Protocol (HKP)" protocol via HTTP to communicate with keyservers.
 */
public class PgpKeyServerLoader extends AKeyLoader<PgpEncryptionKey, String> {

	/**
	 * Message number is missing the location (server URL).
	 */
	public static final int INFO_NO_LOCATION = 200;

	/**
	 * Message number is missing a user email parameter.
	 */
	public static final int INFO_NO_EMAIL = 201;

	/**
	 * Message number indicating an established connection to key server.
	 */
	public static final int INFO_KEYSERVER_CONNECTED = 202;

	/**
	 * Message number indicating that the connection to the key server is
	 * disconnected.
	 */
	public static final int INFO_KEYSERVER_DISCONNECTED = 203;

	/**
	 * Message number indicating that an error occurred while try to establish a
	 * connection to key server.
	 */
	public static final int INFO_KEYSERVER_CONNECTION_ERROR = 204;

	/**
	 * Message number holding the response values (messages) from key server.
	 */
	public static final int INFO_KEYSERVER_RESPONSE = 205;

	/**
	 * Message number holding the information that an valid PGP user has been found
	 * on key server for request email.
	 */
	public static final int INFO_EMAIL_FOUND = 206;

	/**
	 * Message number holding the information that <b>no</b> valid PGP user was
	 * found on key server for request email.
	 */
	public static final int INFO_EMAIL_NOT_FOUND = 207;

	/**
	 * Message number indicating that a wrong content type has been received.
	 */
	public static final int INFO_WRONG_CONTENT_TYPE = 208;

	/**
	 * Message number indicating that wrong message content has been received.
	 */
	public static final int INFO_WRONG_CONTENT = 209;

	/** Name of HTTP header field holding new URL of resource. */
	private static final String HEADER_FIELD_LOCATION = "Location";

	private final String keyServer;
	private boolean encodeSearchParam = true;
	/**
	 * The timeout is in milliseconds and is applied to both connect and read.
	 */
	private int timeout = 20 * 1000;

	/**
	 * Creates a public key loader instances for given keyserver url.
	 * 
	 * @param keyServer Keyserver url (e.g. pgp.mit.edu).
	 */
	public PgpKeyServerLoader(final String keyServer) {
		this.keyServer = keyServer;
	}

	@Override
	protected PgpEncryptionKey loadInternalKey(final String email) throws Exception {
		if (StringUtils.isBlank(this.keyServer)) {
			getInfoDataManager().send(new InfoData(INFO_NO_LOCATION));
			throw new IllegalArgumentException("Location must not be empty.");
		}
		if (StringUtils.isBlank(email)) {
			getInfoDataManager().send(new InfoData(INFO_NO_EMAIL));
			throw new IllegalArgumentException("Email must not be empty.");
		}

		final Logger log = getLog();
		log.info("Looking up public key for email <{}> from: {}", email, this.keyServer);
		// The email is lower-cased and wrapped in angle brackets to match the form of uid lines in
		// the index.
		final Set<String> keyIds = getKeyIdsFromServer(this.keyServer, "<" + email.toLowerCase(Locale.ROOT) + ">");

		if (keyIds.isEmpty()) {
			log.debug("No public key found for: <{}>", email);
			getInfoDataManager().send(new InfoData(INFO_EMAIL_NOT_FOUND, email));
			return getValidityKey(EKeyValidity.NOT_FOUND);
		}
		log.debug("Key IDs found for <{}>: {}", email, keyIds);
		getInfoDataManager().send(new InfoData(INFO_EMAIL_FOUND, email));

		// Get newest key
		final List<PgpEncryptionKey> keys = getKeysFromServer(this.keyServer, keyIds, email);
		// getNewestKey always returns a key, possibly a validity-only placeholder, so key is never
		// null here.
		final PgpEncryptionKey key = getNewestKey(keys);

		if (key.getKeyValidity() == EKeyValidity.VALID) {
			log.info("Found public key for email <{}> with ID: {}", //
							email, PgpUtil.getPrettyId(key.getMasterKey()));
		} else {
			log.info("No public key found for email: <{}>", email);
		}

		return key;
	}

	/**
	 * Retrieve all valid key IDs from key server for a given search string.
	 * 
	 * @param baseUrl   Base server URL.
	 * @param searchFor Search for info or ID.
	 * @return Set of key IDs.
	 * @throws IOException Could not open or create connection or error reading
	 *                     response.
	 */
	private Set<String> getKeyIdsFromServer(final String baseUrl, final String searchFor) throws IOException {
		getLog().debug("Looking up public key for {} from: {}", searchFor, baseUrl);
		final URL url = createUrl(baseUrl, searchFor, "index", isEncodeSearchParam());
		return getKeyIdsFromServer(url, searchFor);
	}

	/**
	 * Retrieve all valid key IDs from key server for a URL.
	 * 
	 * @param url       Lookup URL.
	 * @param searchFor Search for info or (string encoded) ID.
	 * @return Set of key IDs.
	 * @throws IOException Could not open or create connection or error reading
	 *                     response.
	 */
	private Set<String> getKeyIdsFromServer(final URL url, final String searchFor) throws IOException {
		final Logger log = getLog();
		boolean connected = false;
		HttpURLConnection connection = null;

		try {
			connection = createConnection(url);
			log.debug("Connecting to: {}", connection.getURL());
			connection.connect();
			connected = true;
			// The connected flag is set only after connect() succeeds, so a disconnected notice is
			// never sent without a matching connected notice.
			getInfoDataManager().send(new InfoData(INFO_KEYSERVER_CONNECTED, url.toString()));
			final int responseCode = connection.getResponseCode();
			final String responseMessage = connection.getResponseMessage();
			log.debug("Response code for key server {} : {} ({})", url.getHost(), responseCode, responseMessage);

			final Set<String> keyIds;
			if (responseCode == HttpURLConnection.HTTP_OK) {
				log.debug("Found public key(s) for: {}", searchFor);
				getInfoDataManager().send(new InfoData(INFO_KEYSERVER_RESPONSE, url.getHost(), responseCode, responseMessage));
				keyIds = getKeyIdsFromServer(connection, searchFor);
			} else if (responseCode >= 300 && responseCode < 400 && connection.getHeaderField(HEADER_FIELD_LOCATION) != null) {
				final String newLocation = connection.getHeaderField(HEADER_FIELD_LOCATION);
				log.debug("Response code {} received. Redirect to new location: {}", responseCode, newLocation);
				getInfoDataManager().send(new InfoData(INFO_KEYSERVER_RESPONSE, newLocation, responseCode, responseMessage));
				keyIds = getKeyIdsFromServer(new URL(newLocation), searchFor);
			} else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				log.debug("No public key found for: {}", searchFor);
				getInfoDataManager().send(new InfoData(INFO_KEYSERVER_RESPONSE, url.getHost(), responseCode, responseMessage));
				keyIds = Collections.emptySet();
			} else {
				log.error("Connecting to key server \"{}\" not successful. Server returned response code {}: {}", url, responseCode, responseMessage);
				if (log.isDebugEnabled()) {
					log.debug("Headers: {}", connection.getHeaderFields());
				}
				getInfoDataManager().send(new InfoData(INFO_KEYSERVER_RESPONSE, url.getHost(), responseCode, responseMessage));
				keyIds = Collections.emptySet();
			}
			return keyIds;
		} finally {
			if (connection != null) {
				if (connected) {
					getInfoDataManager().send(new InfoData(INFO_KEYSERVER_DISCONNECTED, url.toString()));
				}
				connection.disconnect();
			}
		}
	}

	private Set<String> getKeyIdsFromServer(final HttpURLConnection connection, final String searchFor) throws IOException {
		final Logger log = getLog();
		final Set<String> keyIds = new HashSet<>();
		String contentType = null;
		boolean contentTypeCorrect = false;
		boolean contentCorrect = false;

		try (final InputStream is = connection.getInputStream()) {
			contentType = connection.getContentType();
			log.debug("Received content type: {}", contentType);
			if (contentType != null && contentType.startsWith("text/plain")) {
				contentTypeCorrect = true;
				final long currentTime = System.currentTimeMillis() / 1000;
				String keyId = null;
				boolean skipToNextKey = false;
				final String encoding = connection.getContentEncoding();
				// The response charset header is used as the stream charset when present,
				// otherwise UTF-8 is assumed.
				final LineIterator lineIterator = IOUtils.lineIterator(is, (encoding != null) ? encoding : "UTF-8");
				while (lineIterator.hasNext()) {
					// HKP machine-readable lines may be percent-encoded, so each line is decoded
					// and lower-cased before matching; the search string is lower-cased too, so
					// matching ignores case. A plus sign is literal there, so it is kept from the
					// form decoding that would turn it into a space.
					final String line = URLDecoder.decode(lineIterator.nextLine().replace("+", "%2B"), "UTF-8").toLowerCase(Locale.ROOT);

					log.trace(line);
					// A "pub:" line starts a new key and resets state, so "uid:" lines are only
					// credited to the key directly above them.
					if (line.startsWith("pub:")) {
						contentCorrect = true;
						skipToNextKey = true;
						keyId = null;
						// Limit 7 keeps any further colons inside the flags field. For
						// "pub:abcd:1:2048:1500000000:1600000000:" the parts are the id "abcd",
						// the expiry "1600000000" and empty flags.
						final String[] parts = line.split(":", 7);
						if (parts.length == 7) {
							keyId = parts[1];
							final String expirationDate = parts[5];
							final String flags = parts[6];
							// A key counts as valid when it has no flags, has no expiry, or
							// expires after now (in seconds). A non-numeric expiry throws
							// NumberFormatException and aborts the whole lookup.
							boolean validKey =
											(flags.isEmpty() || expirationDate.isEmpty() || (Long.parseLong(expirationDate) > currentTime));
							// A "pub:" line with fewer than seven fields keeps skipToNextKey true,
							// so its uids are ignored.
							skipToNextKey = !validKey;
						}
						continue;
					}
					if (!skipToNextKey) {
						if (line.startsWith("uid:")) {
							contentCorrect = true;
							final String[] parts = line.split(":", 5);
							if ((parts.length == 5) && parts[1].contains(searchFor)) {
								log.info("Found matching public key for {} with ID: {}", searchFor, keyId);
								keyIds.add(keyId);
							}
						}

					}
				}
			}
		}

		// An empty but well-typed response with no pub or uid lines is reported as wrong content,
		// not as "not found".
		if (!contentTypeCorrect) {
			log.error("Wrong content type received. Expected \"text/plain\", but was: {}", contentType);
			getInfoDataManager().send(new InfoData(INFO_WRONG_CONTENT_TYPE, contentType));
		} else if (!contentCorrect) {
			log.error("Wrong content received. Server probably not an HKP server.");
			getInfoDataManager().send(new InfoData(INFO_WRONG_CONTENT));
		}

		return keyIds;
	}

	/**
	 * Retrieve key data for key IDs from key server for a given email connected to
	 * each key ID.
	 * 
	 * @param baseUrl Base server URL.
	 * @param keyIds  Collection/Set of Key IDs to lookup.
	 * @return Collection of valid PGP keys.
	 */
	private List<PgpEncryptionKey> getKeysFromServer(final String baseUrl, final Collection<String> keyIds, final String email) {
		// Keys that fail to download are logged and skipped, so the list may be shorter than
		// keyIds or even empty.
		final List<PgpEncryptionKey> keys = new ArrayList<>(keyIds.size());
		for (String keyId: keyIds) {
			PGPPublicKeyRing key = null;
			try {
				key = getKeyFromServer(baseUrl, keyId);
			} catch (final IOException e) {
				getLog().warn("Error retrieving public key with ID " + keyId + " from keyserver for email: <" + email + ">", e);
			}
			if (key != null) {
				final PgpEncryptionKey pgpKey = new PgpEncryptionKey(key, email);
				pgpKey.setKeySource(getKeySource());
				keys.add(pgpKey);
			}
		}
		return keys;
	}

	/**
	 * Retrieve key data for a given key ID from key server.
	 * 
	 * @param baseUrl Base server URL.
	 * @param keyId   Key ID to lookup.
	 * @return PGP public key ring.
	 * @throws IOException Could not open or create connection or error reading
	 *                     response.
	 */
	private PGPPublicKeyRing getKeyFromServer(final String baseUrl, final String keyId) throws IOException {
		getLog().debug("Looking up pulic key with ID: " + keyId);
		// Key ids go unencoded with a "0x" prefix, because they are hex taken from the index
		// response.
		final URL url = createUrl(baseUrl, "0x" + keyId, "get", false);
		return getKeyFromServer(url, keyId);
	}

	/**
	 * Retrieve the key ring for a key ID from a lookup URL, following redirects.
	 * 
	 * @param url   Lookup URL.
	 * @param keyId Key ID to lookup.
	 * @return PGP public key ring, or null if none could be retrieved.
	 * @throws IOException Could not open or create connection or error reading
	 *                     response.
	 */
	private PGPPublicKeyRing getKeyFromServer(final URL url, final String keyId) throws IOException {
		final Logger log = getLog();
		HttpURLConnection connection = null;

		try {
			connection = createConnection(url);
			log.debug("Connecting to: {}", connection.getURL());
			connection.connect();
			final int responseCode = connection.getResponseCode();
			final String responseMessage = connection.getResponseMessage();
			log.debug("Response code for key server {} : {} ({})", url.getHost(), responseCode, responseMessage);

			final PGPPublicKeyRing keyRing;
			// Any 2xx status is accepted here, whereas the index lookup requires exactly 200.
			if ((responseCode >= 200) && (responseCode < 300)) {
				log.debug("Found public key for key ID: {}", keyId);
				try (final InputStream is = connection.getInputStream()) {
					keyRing = PgpUtil.loadPublicKey(is);
				}
			} else if ((responseCode >= 300) && (responseCode < 400)
							&& (connection.getHeaderField(HEADER_FIELD_LOCATION) != null)) {
				final String newLocation = connection.getHeaderField(HEADER_FIELD_LOCATION);
				log.debug("Redirect to new location: {}", newLocation);
				keyRing = getKeyFromServer(new URL(newLocation), keyId);
			} else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				log.debug("No public key found for key ID: {}", keyId);
				keyRing = null;
			} else {
				log.error("Could not retrieve key with key ID {} from key server \"{}\". Server returned response code {}: {}", keyId, url, responseCode, responseMessage);
				if (log.isDebugEnabled()) {
					log.debug("Headers: {}", connection.getHeaderFields());
				}
				keyRing = null;
			}
			return keyRing;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Returns the newest key out of collection or a validity key if none is valid.
	 * 
	 * @param keys Collection of encryption keys.
	 * @return Newest encryption key.
	 */
	private PgpEncryptionKey getNewestKey(final Collection<PgpEncryptionKey> keys) {
		// When no key is VALID, the validity of the last non-valid key seen is returned. An empty
		// list yields ERROR.
		EKeyValidity fallbackValidity = EKeyValidity.ERROR;
		long newestCreationTime = 0;
		PgpEncryptionKey newestKey = null;
		for (PgpEncryptionKey key: keys) {
			if (key.getKeyValidity() == EKeyValidity.VALID) {
				final PGPPublicKey encKey = key.getKey();
				// Ties on creation time keep the key seen first, and HashSet iteration order
				// decides which one that is.
				if (encKey.getCreationTime().getTime() > newestCreationTime) {
					newestCreationTime = encKey.getCreationTime().getTime();
					newestKey = key;
				}
			} else {
				fallbackValidity = key.getKeyValidity();
			}
		}
		if ((newestKey != null) && getLog().isDebugEnabled()) {
			final PGPPublicKey encKey = newestKey.getKey();
			final PGPPublicKey masterKey = newestKey.getMasterKey();
			final String prettyEncKeyId = PgpUtil.getPrettyId(encKey);
			final String prettyMasterKeyId = PgpUtil.getPrettyId(masterKey);
			getLog().debug("Most current key (ID: {}, Master Key ID: {}). Creation time: {}", prettyEncKeyId, prettyMasterKeyId,
							encKey.getCreationTime());
		} else if (newestKey == null) {
			getLog().debug("Could not find a valid key. Most likely explanation: {}", fallbackValidity);
			newestKey = getValidityKey(fallbackValidity);
		}
		return newestKey;
	}

	/**
	 * Builds lookup URL string.
	 * 
	 * @param baseUrl   Base server URL.
	 * @param searchFor Search for info or (string encoded) ID.
	 * @param operation The index or get operation.
	 * @param encode    True if searchFor parameter must be URL-encoded, false if
	 *                  not. (Pretty print is done automatically).
	 * @return URL to lookup key(s).
	 */
	protected URL createUrl(final String baseUrl, final String searchFor, final String operation, final boolean encode)
					throws UnsupportedEncodingException, MalformedURLException {
		final String basePath = "pks/lookup";
		final String searchArg = "search";
		final String operationArg = "op";
		final String options = "options=mr";
		final String exact = "exact=on";

		final StringBuilder builder = new StringBuilder(1000);
		final boolean hkpFound = baseUrl.startsWith("hkp");
		if (hkpFound) {
			builder.append("http");
			builder.append(baseUrl.substring(3));
		} else {
			builder.append(baseUrl);
		}
		// An empty baseUrl throws StringIndexOutOfBoundsException here, and loadInternalKey
		// rejects blank values before this point.
		if (baseUrl.charAt(baseUrl.length() - 1) != '/') {
			builder.append('/');
		}
		builder.append(basePath);
		builder.append('?');
		builder.append(options);
		builder.append('&');
		builder.append(exact);
		builder.append('&');
		builder.append(operationArg);
		builder.append('=');
		builder.append(operation);
		builder.append('&');
		builder.append(searchArg);
		builder.append('=');
		// options=mr asks for machine-readable output and exact=on asks for exact matching; these
		// are the formats the parser relies on.
		builder.append(encode ? URLEncoder.encode(searchFor, "UTF-8") : searchFor);
		final URL url = new URL(builder.toString());
		if (hkpFound && (url.getPort() == -1)) {
			final int port = (url.getProtocol().equals("http")) ? 11371 : 443;
			return new URL(url.getProtocol(), url.getHost(), port, url.getFile());
		}
		return url;
	}

	/**
	 * Creates a URL connection and also sets the default values (user interaction,
	 * input, output and timeouts).
	 * 
	 * @param url Destination URL.
	 * @return Connection for URL.
	 */
	private HttpURLConnection createConnection(final URL url) throws IOException {
		getLog().debug("Creating connection for URL: {}", url);
		final URLConnection con = url.openConnection();
		// Schemes such as file or ftp do not give an HttpURLConnection and are rejected with a
		// connection-error notice.
		if (!(con instanceof HttpURLConnection)) {
			final IOException e = new IOException("URL does not create a HTTP connection.");
			getInfoDataManager().send(new InfoData(INFO_KEYSERVER_CONNECTION_ERROR, url.toString(), e));
			throw e;
		}

		final HttpURLConnection connection = (HttpURLConnection) con;
		connection.setAllowUserInteraction(false);
		connection.setDoOutput(false);
		connection.setConnectTimeout(getTimeout());
		connection.setReadTimeout(getTimeout());
		return connection;
	}

	@Override
	public EKeySource getKeySource() {
		return EKeySource.KEYSERVER;
	}

	@Override
	public ECryptographyType getCryptography() {
		return ECryptographyType.PGP;
	}

	@Override
	protected PgpEncryptionKey getValidityKey(final EKeyValidity validity) {
		return new PgpEncryptionKey(validity, getKeySource());
	}

	public String getKeyServerUrl() { return this.keyServer; }
	public int getTimeout() { return this.timeout; }
	public void setTimeout(int milliseconds) { this.timeout = milliseconds; }
	public boolean isEncodeSearchParam() { return this.encodeSearchParam; }
	public void setEncodeSearchParam(boolean encodeSearchParam) { this.encodeSearchParam = encodeSearchParam; }

	@Override
	public String toString() {
		return "PgpKeyServerLoader [keyServer=" + keyServer + ", encodeSearchParam=" + encodeSearchParam + ", timeout="
						+ timeout + "]";
	}

}
