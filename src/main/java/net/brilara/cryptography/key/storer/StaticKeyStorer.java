/*
 * Holds at most one key in memory and ignores identifiers: storing replaces the held key, and
 * either remove call clears it whatever argument is given. Source and cryptography types are read
 * from the held key, falling back to UNKNOWN and NONE when empty.
 */
package net.brilara.cryptography.key.storer;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.key.ICryptographyKey;

public class StaticKeyStorer<T extends ICryptographyKey<?>> implements IKeyStorer<T, Void> {

  private T key;

  /**
   * Maps every identifier to null so this storer can serve where an IKeyStorer with any identifier
   * type is expected.
   */
  public static final <T extends ICryptographyKey<?>, U> IKeyStorer<T, U> transform(final StaticKeyStorer<T> storer) {
    return KeyStorerTransformer.create(storer, o -> null);
  }

  @Override
  public void storeKey(final Void forId, final T key) {
    this.key = key;
  }

  @Override
  public void removeKey(final Void forId) {
    this.key = null;
  }

  @Override
  public void removeKey(final T key) {
    this.key = null;
  }

  @Override
  public EKeySource getKeySource() {
    return this.key == null ? EKeySource.UNKNOWN : this.key.getKeySource();
  }

  @Override
  public ECryptographyType getCryptography() {
    return this.key == null ? ECryptographyType.NONE : this.key.getCryptography();
  }

  public T getKey() {
    return this.key;
  }

}
