/*
 * Runs PgpKeyServerLoader against a small HKP server. The server runs as a separate Java process
 * from stubs/HkpKeyServer.java and serves armored rings written to a temporary folder. Three rings
 * share Alice's user ID with different validity periods, and a fourth belongs to a plus address.
 * For a case-insensitive email, the tests expect the newest valid ring. They expect NOT_FOUND for
 * an unknown email, and ERROR for a blank location, an empty email or an address where no server
 * listens. A last test checks the HTTP form of an hkp address.
 */
package net.brilara.cryptography.key.loader.pgp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.security.PgpKeyBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PgpKeyServerLoaderTest {

	/**
	 * Static, so one folder is shared by all tests and exists before the server start.
	 */
	@TempDir
	static File keys;

	private static Process server;
	private static String url;
	private static PGPPublicKeyRing newest;

	private static int freePort() throws Exception {
		// Binds port 0 and closes the socket at once, giving a port number that is free when read.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@BeforeAll
	static void startServer() throws Exception {
		final Instant now = Instant.now();
		// older starts two days back; expired starts one day back with 60 seconds of validity, so
		// it ran out about 23 hours 59 minutes ago; newest starts now.
		final PGPPublicKeyRing older = PgpKeyBuilder.get().id("Alice <alice@example.org>").password(TestKeys.PASSWORD).keySize(1024)
				.validFrom(now.minus(2, ChronoUnit.DAYS)).validSeconds(0).build().generatePublicKeyRing();
		final PGPPublicKeyRing expired = PgpKeyBuilder.get().id("Alice <alice@example.org>").password(TestKeys.PASSWORD).keySize(1024)
				.validFrom(now.minus(1, ChronoUnit.DAYS)).validSeconds(60).build().generatePublicKeyRing();
		newest = TestKeys.pgp("alice@example.org").generatePublicKeyRing();
		Files.write(new File(keys, "older.asc").toPath(), TestKeys.armored(older, null));
		Files.write(new File(keys, "expired.asc").toPath(), TestKeys.armored(expired, null));
		Files.write(new File(keys, "newest.asc").toPath(), TestKeys.armored(newest, null));
		// A ring for the plus address, so the search must not treat alice+pgp as alice.
		Files.write(new File(keys, "plus.asc").toPath(), TestKeys.armored(TestKeys.pgp("alice+pgp@example.org").generatePublicKeyRing(), null));

		final int port = freePort();
		// Runs the server source file with the JVM of the test and its class path, passing the
		// port and the key folder; error output goes to the test output.
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "stubs/HkpKeyServer.java", String.valueOf(port), keys.getPath())
						.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the server prints its first line, so no test runs before it is ready;
		// String.valueOf turns a null from an early exit into a failing "null" message.
		final String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		assertTrue(String.valueOf(line).endsWith(":" + port), line);
		url = "http://127.0.0.1:" + port;
	}

	@AfterAll
	static void stopServer() {
		// Ends the server process after all tests.
		server.destroy();
	}

	@Test
	void findsNewestValidKeyForEmail() {
		// The capital A still matches, and the master key ID must be newest's, so older and
		// expired are passed over.
		final PgpEncryptionKey key = new PgpKeyServerLoader(url).loadKey("Alice@example.org");
		assertEquals(EKeyValidity.VALID, key.getKeyValidity());
		assertEquals(EKeySource.KEYSERVER, key.getKeySource());
		assertEquals(newest.getPublicKey().getKeyID(), key.getMasterKey().getKeyID());

		assertEquals(EKeyValidity.NOT_FOUND, new PgpKeyServerLoader(url).loadKey("bob@example.org").getKeyValidity());
		assertEquals(EKeyValidity.VALID, new PgpKeyServerLoader(url).loadKey("alice+pgp@example.org").getKeyValidity());
	}

	@Test
	void missingLocationEmailOrServerGivesError() throws Exception {
		// Three cases: a blank location, an empty email, and a freshly freed port where nothing
		// listens.
		for (final String[] testCase : new String[][] { { " ", "alice@example.org" }, { url, "" },
				{ "http://127.0.0.1:" + freePort(), "alice@example.org" } }) {
			final PgpKeyServerLoader loader = new PgpKeyServerLoader(testCase[0]);
			final List<Integer> infos = new ArrayList<>();
			loader.getInfoDataManager().register(data -> infos.add(data.infoType));
			assertEquals(EKeyValidity.ERROR, loader.loadKey(testCase[1]).getKeyValidity());
			// Only the first two cases check the first info event; the third checks just the ERROR
			// validity.
			if (testCase[0].isBlank()) {
				assertEquals(PgpKeyServerLoader.INFO_NO_LOCATION, infos.get(0));
			} else if (testCase[1].isEmpty()) {
				assertEquals(PgpKeyServerLoader.INFO_NO_EMAIL, infos.get(0));
			}
		}
	}

	@Test
	void hkpAddressBecomesHttpUrlWithPort11371() throws Exception {
		// The hkp scheme becomes http on port 11371, and the search value is percent-encoded: <
		// becomes %3C, @ becomes %40 and > becomes %3E.
		assertEquals("http://keys.example.org:11371/pks/lookup?options=mr&exact=on&op=index&search=%3Ca%40example.org%3E",
				new PgpKeyServerLoader("hkp://keys.example.org").createUrl("hkp://keys.example.org", "<a@example.org>", "index", true)
						.toString());
	}
}
