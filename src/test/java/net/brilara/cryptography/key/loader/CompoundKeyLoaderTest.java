/*
 * Checks how CompoundKeyLoader picks a key from several loaders. It asks its loaders in order and
 * stops at the first valid key. It turns suppliers into loaders only while no valid key has been
 * found, then moves each created loader into the loader list. With no valid key, the best result
 * is returned, and INVALID wins over NOT_FOUND and ERROR. A failing supplier or transformer gives
 * an ERROR key that keeps the failing loader's source.
 */
package net.brilara.cryptography.key.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.info.InfoData;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;

import org.junit.jupiter.api.Test;

class CompoundKeyLoaderTest {

	/**
	 * A key with only validity and source, without any certificate.
	 */
	private static SmimeEncryptionKey key(final EKeyValidity validity, final EKeySource source) {
		return new SmimeEncryptionKey(validity, source);
	}

	@Test
	void asksLoadersInTurnAndCreatesSuppliedLoadersWhenNeeded() throws Exception {
		final CompoundKeyLoader<SmimeEncryptionKey, String> loader = new CompoundKeyLoader<>(SmimeEncryptionKey.class);
		final List<InfoData> infos = new ArrayList<>();
		loader.getInfoDataManager().register(infos::add);
		final SmimeEncryptionKey invalid = key(EKeyValidity.INVALID, EKeySource.KEYSTORE);
		// Built from a real certificate; this is the key the compound loader must return.
		final SmimeEncryptionKey valid = new SmimeEncryptionKey(TestKeys.cert("a@example.org", TestKeys.keyPair("RSA")));
		final AtomicInteger created = new AtomicInteger();
		// Added directly as a loader; its NOT_FOUND answer makes the compound loader go on to the
		// suppliers.
		loader.getKeyLoaders().add(StaticKeyLoader.transform(key(EKeyValidity.NOT_FOUND, EKeySource.KEYSTORE)));
		loader.getKeyLoaderSuppliers().add(() -> {
			created.incrementAndGet();
			return StaticKeyLoader.transform(invalid);
		});
		loader.getKeyLoaderSuppliers().add(() -> {
			created.incrementAndGet();
			return KeyLoaderTransformer.create(new StaticKeyLoader<>(valid), id -> null);
		});
		loader.getKeyLoaderSuppliers().add(() -> {
			// Reaching this supplier would fail the test, so loading must stop once the second
			// supplier's loader gives the valid key.
			throw new AssertionError("not needed");
		});

		assertSame(valid, loader.loadKey("a@example.org"));
		assertEquals(2, created.get());
		// 1 direct loader plus 2 created ones make 3 loaders, and 3 suppliers minus the 2 used
		// leave 1.
		assertEquals(3, loader.getKeyLoaders().size());
		assertEquals(1, loader.getKeyLoaderSuppliers().size());
		// One query event for each of the three loaders asked, then one loaded-key event; the
		// third query carries 2, the position of the third loader in the list.
		assertEquals(List.of(CompoundKeyLoader.INFO_QUERY_KEY_LOADER, CompoundKeyLoader.INFO_QUERY_KEY_LOADER,
				CompoundKeyLoader.INFO_QUERY_KEY_LOADER, AKeyLoader.INFO_LOADED_KEY), infos.stream().map(i -> i.infoType).toList());
		assertEquals(2, infos.get(2).additionalData[0]);
	}

	@Test
	void returnsBestKeyWhenNoneIsValid() {
		final CompoundKeyLoader<SmimeEncryptionKey, String> loader = new CompoundKeyLoader<>(SmimeEncryptionKey.class);
		final SmimeEncryptionKey invalid = key(EKeyValidity.INVALID, EKeySource.KEYSTORE);
		loader.getKeyLoaders().add(StaticKeyLoader.transform(key(EKeyValidity.NOT_FOUND, EKeySource.KEYSTORE)));
		loader.getKeyLoaders().add(StaticKeyLoader.transform(invalid));
		loader.getKeyLoaders().add(StaticKeyLoader.transform(key(EKeyValidity.ERROR, EKeySource.KEYSTORE)));

		// The INVALID key wins although it sits between NOT_FOUND and ERROR.
		assertSame(invalid, loader.loadKey("a@example.org"));
		// A compound loader with no loaders at all answers NOT_FOUND.
		assertEquals(EKeyValidity.NOT_FOUND, new CompoundKeyLoader<>(SmimeEncryptionKey.class).loadKey("a").getKeyValidity());
	}

	@Test
	void failingSupplierOrLoaderGivesErrorKey() {
		final CompoundKeyLoader<SmimeEncryptionKey, String> loader = new CompoundKeyLoader<>(SmimeEncryptionKey.class);
		loader.getKeyLoaderSuppliers().add(() -> {
			throw new IllegalStateException("broken");
		});
		// The supplier's exception is not passed on; it becomes an ERROR key.
		assertEquals(EKeyValidity.ERROR, loader.loadKey("a").getKeyValidity());

		final CompoundKeyLoader<SmimeEncryptionKey, String> failing = new CompoundKeyLoader<>(SmimeEncryptionKey.class);
		// The inner loader answers NOT_FOUND from LDAP, but the transformer throws, so the result
		// must be an ERROR key that keeps the LDAP source and has no key.
		failing.getKeyLoaders().add(KeyLoaderTransformer.create(new StaticKeyLoader<>(key(EKeyValidity.NOT_FOUND, EKeySource.LDAP)),
				id -> {
					throw new IllegalStateException("broken");
				}));
		final SmimeEncryptionKey key = failing.loadKey("a");
		assertEquals(EKeyValidity.ERROR, key.getKeyValidity());
		assertEquals(EKeySource.LDAP, key.getKeySource());
		assertTrue(key.getKey() == null);
	}
}
