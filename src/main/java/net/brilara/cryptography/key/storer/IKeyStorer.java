package net.brilara.cryptography.key.storer;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.key.ICryptographyKey;

/**
 * Interface for a single type of cryptography key storing implementation where U is the identifier and T the key's type.
 *
 * @param <T>
 *          The key's type stored.
 * @param <U>
 *          The identifier type for the stored key.
 */
public interface IKeyStorer<T extends ICryptographyKey<?>, U> {

  /**
   * Stores given key, related to given identifier.
   *
   * @param forId
   *          The identifying object.
   * @param key
   *          The key to save.
   */
  void storeKey(U forId, T key);

  /**
   * Removes key, related to given identifier.
   *
   * @param forId
   *          The identifying object.
   */
  void removeKey(U forId);

  /**
   * Removes given key.
   *
   * @param key
   *          The key to remove.
   */
  void removeKey(T key);

  /**
   * Where the keys are stored.
   */
  EKeySource getKeySource();

  /**
   * Which cryptography these keys belong to.
   */
  ECryptographyType getCryptography();

}
