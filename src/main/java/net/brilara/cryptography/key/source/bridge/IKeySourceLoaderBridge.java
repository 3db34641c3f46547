package net.brilara.cryptography.key.source.bridge;

import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.source.IKeySource;

/**
 * Bridges a key source and a cryptography key for loading.
 *
 * @param <T> The type of the key source
 * @param <U> The type of the identifier
 * @param <R> The type of the key
 */
public interface IKeySourceLoaderBridge<T extends IKeySource<?>, U, R extends ICryptographyKey<?>> {

    /**
     * Loads a key from the key store for the given usage.
     *
     * @param source The key store to load from
     * @param forId  The ID of the designated recipient or the e-mail if unknown
     * @return The found key
     * @throws Exception on errors
     */
    R load(final T source, final U forId) throws Exception;
}
