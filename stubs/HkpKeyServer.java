/*
 * Stand-in for an HKP key server, for tests and tries of PgpKeyServerLoader; no key server is
 * served by the package registries. It binds to 127.0.0.1 on the given port and answers the
 * machine-readable index (op=index) and key retrieval (op=get) of /pks/lookup from the armored
 * public keys in the given folder, which it reads anew for every request.
 *
 * Run after the build: java -cp "target/classes:$(cat target/classpath.txt)" stubs/HkpKeyServer.java PORT FOLDER
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.bcpg.ArmoredOutputStream;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;

public class HkpKeyServer {

	public static void main(final String[] args) throws IOException {
		final File folder = new File(args[1]);
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/pks/lookup", exchange -> {
			try {
				answer(exchange, folder);
			} catch (final Exception e) {
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		System.out.println("HKP key server listening on 127.0.0.1:" + server.getAddress().getPort());
	}

	private static void answer(final HttpExchange exchange, final File folder) throws Exception {
		final Map<String, String> query = new HashMap<>();
		for (final String param : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
			final String[] pair = param.split("=", 2);
			query.put(pair[0], pair.length == 2 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
		}
		final String search = query.getOrDefault("search", "");
		final List<PGPPublicKeyRing> rings = new ArrayList<>();
		for (final File file : folder.listFiles(File::isFile)) {
			try (InputStream is = new FileInputStream(file)) {
				PgpUtil.loadPublicKeys(is).forEach(rings::add);
			}
		}
		// Unlike the HKP protocol, where a "get" may also take a text search, only a "0x"-prefixed
		// hex key ID is served here. A text search falls through to 404. More than 16 hex digits,
		// such as a fingerprint, overflow the long and end in a 500.
		if ("get".equals(query.get("op")) && search.startsWith("0x")) {
			final long keyId = Long.parseUnsignedLong(search.substring(2), 16);
			for (final PGPPublicKeyRing ring : rings) {
				if (ring.getPublicKey(keyId) != null) {
					final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					try (ArmoredOutputStream out = new ArmoredOutputStream(bytes)) {
						ring.encode(out);
					}
					send(exchange, 200, "application/pgp-keys", bytes.toByteArray());
					return;
				}
			}
		} else if ("index".equals(query.get("op"))) {
			final StringBuilder index = new StringBuilder();
			int count = 0;
			for (final PGPPublicKeyRing ring : rings) {
				final PGPPublicKey key = ring.getPublicKey();
				final List<String> userIds = new ArrayList<>();
				key.getUserIDs().forEachRemaining(userIds::add);
				// The "exact" option of HKP is ignored. Any user ID containing the search text,
				// with case ignored, selects the whole ring.
				if (userIds.stream().anyMatch(id -> id.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)))) {
					count++;
					final String times = times(key);
					index.append("pub:").append(PgpUtil.getPrettyId(key)).append(':').append(key.getAlgorithm()).append(':')
							.append(key.getBitStrength()).append(':').append(times).append('\n');
					for (final String userId : userIds) {
						index.append("uid:").append(userId.replace("%", "%25").replace(":", "%3A")).append(':')
								.append(times).append('\n');
					}
				}
			}
			if (count > 0) {
				send(exchange, 200, "text/plain; charset=UTF-8", ("info:1:" + count + "\n" + index).getBytes(StandardCharsets.UTF_8));
				return;
			}
		}
		send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
	}

	/** Creation, expiry (empty where the key never expires) and flags: r revoked, e expired. */
	private static String times(final PGPPublicKey key) {
		final long created = key.getCreationTime().getTime() / 1000;
		final long expires = key.getValidSeconds() == 0 ? 0 : created + key.getValidSeconds();
		final String flags = key.hasRevocation() ? "r" : expires != 0 && expires < Instant.now().getEpochSecond() ? "e" : "";
		return created + ":" + (expires == 0 ? "" : String.valueOf(expires)) + ":" + flags;
	}

	private static void send(final HttpExchange exchange, final int status, final String type, final byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
