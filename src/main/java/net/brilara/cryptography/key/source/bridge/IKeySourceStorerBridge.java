package net.brilara.cryptography.key.source.bridge;

import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.source.IKeySource;

/**
 * Bridges a key source and a cryptography key for storing.
 *
 * @param <T> The type of the key source
 * @param <U> The type of the identifier
 * @param <V> The type of the key
 */
public interface IKeySourceStorerBridge<T extends IKeySource<?>, U, V extends ICryptographyKey<?>> {

    /**
     * Stores a key into the key store for the given usage.
     * If the key is null, all keys are removed for the given usage.
     * If the usage id is null, the given key is removed.
     * If both are given, the key is added unless it is already present.
     *
     * @param source The key store to store into
     * @param key    The key to store
     * @param forId  The ID of the designated recipient or the e-mail if unknown
     * @throws Exception on errors
     */
    void store(final T source, final V key, final U forId) throws Exception;

    /**
     * Remove a specific key from the key store.
     *
     * @param source The key store to remove from
     * @param key    The key to remove
     * @throws Exception on errors
     */
    default void remove(final T source, final V key) throws Exception {
        // Passing a null id selects the single-key removal branch of store; the key must therefore
        // be non-null.
        store(source, key, null);
    }

    /**
     * Removes all entries for the given usage id from the key store.
     *
     * @param source The key store to remove from
     * @param forId  The ID of the designated recipient or the e-mail if unknown
     * @throws Exception on errors
     */
    default void remove(final T source, final U forId) throws Exception {
        // Passing a null key selects the remove-all-for-id branch of store; the id must therefore
        // be non-null.
        store(source, null, forId);
    }
}
