/*
 * Implements the store and remove steps of AKeyStorer by handing each call, together with the held
 * key source, to a bridge that writes to or deletes from that source. The key source type reported
 * comes from the source itself, while the cryptography type is fixed when the storer is built.
 */
package net.brilara.cryptography.key.source.storer;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.bridge.IKeySourceStorerBridge;
import net.brilara.cryptography.key.storer.AKeyStorer;

public class SourceKeyStorer<T extends ICryptographyKey<?>, U> extends AKeyStorer<T, U> {

  private final IKeySource<?> source;
  private final IKeySourceStorerBridge<IKeySource<?>, U, T> bridge;
  private final ECryptographyType cryptography;

  @SuppressWarnings("unchecked")
  public <W, V extends IKeySource<W>> SourceKeyStorer(final V source,
      final IKeySourceStorerBridge<V, U, T> bridge, final ECryptographyType cryptography) {
    this.source = source;
    // The cast widens the bridge's source type from V to IKeySource<?> so it fits the field; it
    // holds because the bridge is only ever given this.source, which is the same V passed in here.
    this.bridge = (IKeySourceStorerBridge<IKeySource<?>, U, T>) bridge;
    this.cryptography = cryptography;
  }

  @Override
  public EKeySource getKeySource() {
    return this.source.getType();
  }

  @Override
  public ECryptographyType getCryptography() {
    return this.cryptography;
  }

  @Override
  protected void internalStoreKey(final T key, final U forId) throws Exception {
    this.bridge.store(this.source, key, forId);
  }

  @Override
  protected void internalRemoveKey(final T key) throws Exception {
    this.bridge.remove(this.source, key);
  }

  @Override
  protected void internalRemoveKey(final U forId) throws Exception {
    this.bridge.remove(this.source, forId);
  }

}
