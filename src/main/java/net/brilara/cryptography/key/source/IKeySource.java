package net.brilara.cryptography.key.source;

import net.brilara.cryptography.enums.EKeySource;

/**
 * Stores a source of key material and where the key material originated from.
 *
 * @param <T> The type for the key material source
 */
public interface IKeySource<T> {

    /**
     * Gets the source of the key material.
     *
     * @return The source of the key material
     */
    T getSource();

    /**
     * Gets where the key material originated from.
     *
     * @return The origin type of the key material
     */
    EKeySource getType();
}
