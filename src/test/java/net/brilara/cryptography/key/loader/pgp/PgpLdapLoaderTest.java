/*
 * Tests the two LDAP-backed PGP key loaders against one in-memory directory, which is seeded once
 * for the whole class and shut down after the last test. startServer adds person entries for alice
 * (with a pGPKey attribute) and for bob (without one). It also adds a PGPServerInfo entry that
 * names ou=keys as the key space, plus two pgpKeyInfo entries under that space, bob's marked
 * disabled. PgpLdapLoader is queried with a filter and email pair, and PgpGlobalDirectoryLoader
 * with an email alone. Listeners on each loader's info data manager collect the info type codes
 * emitted while a key loads.
 */
package net.brilara.cryptography.key.loader.pgp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.connector.LdapConnector;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.ALdapLoader;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPKeyRingGenerator;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

class PgpLdapLoaderTest {

	private static final String BASE = "dc=example,dc=org";

	private static InMemoryDirectoryServer server;
	private static PGPKeyRingGenerator alice;

	@BeforeAll
	static void startServer() throws Exception {
		alice = TestKeys.pgp("alice@example.org");
		// The same armored public ring text goes into alice's person entry and into both
		// pgpKeyInfo entries, so any entry that matches resolves to alice's master key.
		final String key = new String(TestKeys.armored(alice.generatePublicKeyRing(), null), StandardCharsets.US_ASCII);
		server = TestKeys.ldapServer(BASE);
		server.add("dn: uid=alice," + BASE, "objectClass: person", "mail: alice@example.org", "pGPKey: " + key);
		// Bob has a mail value but no key attribute, so a lookup by his filter is expected to give
		// NOT_FOUND rather than ERROR.
		server.add("dn: uid=bob," + BASE, "objectClass: person", "mail: bob@example.org");
		server.add("dn: cn=PGPServerInfo," + BASE, "objectClass: pgpServerInfo", "pgpSoftware: Test Directory",
				"pgpBaseKeySpaceDN: ou=keys," + BASE);
		// ou=keys must exist before the two pgpKeyInfo entries below it are added, because LDAP
		// requires an entry's parent to exist first.
		server.add("dn: ou=keys," + BASE, "objectClass: organizationalUnit");
		server.add("dn: pgpCertID=1,ou=keys," + BASE, "objectClass: pgpKeyInfo", "pgpUserId: Alice <alice@example.org>",
				"pgpDisabled: 0", "pgpRevoked: 0", "pgpKey: " + key);
		// pgpDisabled is 1 here, and the global directory test expects NOT_FOUND for bob, so a
		// disabled key entry must not be returned.
		server.add("dn: pgpCertID=2,ou=keys," + BASE, "objectClass: pgpKeyInfo", "pgpUserId: Bob <bob@example.org>",
				"pgpDisabled: 1", "pgpRevoked: 0", "pgpKey: " + key);
	}

	@AfterAll
	static void stopServer() {
		server.shutDown(true);
	}

	private static LdapConnector connector(final int port) {
		// The URL always targets loopback, and only the port varies, so the same helper serves
		// both the live server and a port with nothing listening.
		return new LdapConnector("ldap://127.0.0.1:" + port, BASE, "(objectClass=person)");
	}

	@Test
	void loadsKeyFromPgpKeyAttribute() throws Exception {
		final PgpLdapLoader loader = new PgpLdapLoader(connector(server.getListenPort()));
		// The pair's left side is the LDAP filter used to find the entry, and its right side is
		// the email the key is loaded for.
		final PgpEncryptionKey key = loader.loadKey(Pair.of("(mail=alice@example.org)", "alice@example.org"));
		assertEquals(EKeyValidity.VALID, key.getKeyValidity());
		assertEquals(EKeySource.STANDARD_LDAP, key.getKeySource());
		assertEquals(alice.generatePublicKeyRing().getPublicKey().getKeyID(), key.getMasterKey().getKeyID());

		assertEquals(EKeyValidity.NOT_FOUND, loader.loadKey(Pair.of("(mail=bob@example.org)", "bob@example.org")).getKeyValidity());
		// A null filter is expected to end in ERROR rather than NOT_FOUND, since no search can be
		// formed.
		assertEquals(EKeyValidity.ERROR, loader.loadKey(Pair.of(null, "bob@example.org")).getKeyValidity());
	}

	@Test
	void unreachableServerGivesConnectionError() throws Exception {
		final int port;
		// Binding port 0 makes the OS pick a free port, and closing the socket at once leaves that
		// port with no listener, so the connection attempt fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		final PgpLdapLoader loader = new PgpLdapLoader(connector(port));
		final List<Integer> infos = new ArrayList<>();
		loader.getInfoDataManager().register(data -> infos.add(data.infoType));
		// The failed connection gives ERROR, and the info list must include the LDAP connection
		// error code.
		assertEquals(EKeyValidity.ERROR, loader.loadKey(Pair.of("(mail=alice@example.org)", "alice@example.org")).getKeyValidity());
		assertTrue(infos.contains(ALdapLoader.INFO_LDAP_CONNECTION_ERROR));
	}

	@Test
	void globalDirectoryFindsEnabledKeyUnderServerInfo() throws Exception {
		final PgpGlobalDirectoryLoader loader = new PgpGlobalDirectoryLoader(connector(server.getListenPort()));
		final List<Integer> infos = new ArrayList<>();
		loader.getInfoDataManager().register(data -> infos.add(data.infoType));
		final PgpEncryptionKey key = loader.loadKey("alice@example.org");
		assertEquals(EKeyValidity.VALID, key.getKeyValidity());
		// This key's source is KEYSERVER, where the person-attribute lookup gives STANDARD_LDAP.
		assertEquals(EKeySource.KEYSERVER, key.getKeySource());
		assertTrue(infos.contains(PgpGlobalDirectoryLoader.INFO_SERVER_INFO));
		assertEquals(EKeyValidity.NOT_FOUND, loader.loadKey("bob@example.org").getKeyValidity());
	}

	@Test
	void globalDirectoryWithoutServerInfoGivesError() throws Exception {
		// This server has its own base and no entries, while the connector still searches
		// dc=example,dc=org, so no PGPServerInfo entry can be found.
		final InMemoryDirectoryServer plain = TestKeys.ldapServer("dc=other,dc=org");
		try {
			final PgpGlobalDirectoryLoader loader = new PgpGlobalDirectoryLoader(connector(plain.getListenPort()));
			final List<Integer> infos = new ArrayList<>();
			loader.getInfoDataManager().register(data -> infos.add(data.infoType));
			assertEquals(EKeyValidity.ERROR, loader.loadKey("alice@example.org").getKeyValidity());
			assertTrue(infos.contains(PgpGlobalDirectoryLoader.INFO_SERVER_INFO_NOT_AVAILABLE));
		} finally {
			plain.shutDown(true);
		}
	}
}
