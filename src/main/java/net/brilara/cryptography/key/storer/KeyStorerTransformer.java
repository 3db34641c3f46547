/*
 * Adapts a storer keyed by V into one keyed by U by converting each identifier with a function
 * before delegating; removal by key and the source and cryptography queries pass straight through.
 * StaticKeyStorer uses this to map any identifier to null.
 */
package net.brilara.cryptography.key.storer;

import java.util.function.Function;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.key.ICryptographyKey;

public class KeyStorerTransformer<T extends ICryptographyKey<?>, U, V> implements IKeyStorer<T, U> {

  private final IKeyStorer<T, V> storer;
  private final Function<U, V> transformer;

  public static final <T extends ICryptographyKey<?>, U, V> IKeyStorer<T, U> create(final IKeyStorer<T, V> storer,
      final Function<U, V> transformer) {
    return new KeyStorerTransformer<>(storer, transformer);
  }

  public KeyStorerTransformer(final IKeyStorer<T, V> storer, final Function<U, V> transformer) {
    this.storer = storer;
    this.transformer = transformer;
    // The fields are assigned before the checks, but a null storer or transformer still makes
    // construction fail with IllegalArgumentException.
    if (storer == null) {
      throw new IllegalArgumentException("Storer must not be null.");
    }
    if (transformer == null) {
      throw new IllegalArgumentException("Transformer must not be null.");
    }
  }

  @Override
  public void storeKey(final U forId, final T key) {
    // The transformer is applied even to a null identifier, so it must accept null if callers may
    // pass one.
    this.storer.storeKey(this.transformer.apply(forId), key);
  }

  @Override
  public void removeKey(final U forId) {
    this.storer.removeKey(this.transformer.apply(forId));
  }

  @Override
  public void removeKey(final T key) {
    this.storer.removeKey(key);
  }

  @Override
  public EKeySource getKeySource() {
    return this.storer.getKeySource();
  }

  @Override
  public ECryptographyType getCryptography() {
    return this.storer.getCryptography();
  }

  public IKeyStorer<T, V> getUnderlyingStorer() {
    return this.storer;
  }

}
