package net.brilara.cryptography.key.loader.smime;

import java.security.KeyStore;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.cert.X509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.util.Store;

/**
 * Loads an S/MIME certificate for several use cases (encryption, validation) for a given email
 * address from a provided P7B file ({@link Store Store}).<br>
 * The validity of the loaded or created key is cross checked with the current date and time.<br>
 */
public class SmimeCertificateP7bLoader extends ASmimeKeyLoader<SmimeEncryptionKey, String> {

  /**
   * Information type. Will be sent, if no valid {@link java.security.KeyStore KeyStore} is
   * supplied. An {@link IllegalArgumentException} will be thrown after sending.
   */
  public static final int INFO_NO_KEY_STORE = 200;

  /**
   * Information type. Will be sent, if no email address is supplied. An
   * {@link IllegalArgumentException} will be thrown after sending.
   */
  public static final int INFO_NO_EMAIL = 201;

  /**
   * Information type. Will be sent, if a valid key has been found in the provided P7B store.
   *
   */
  public static final int INFO_EMAIL_FOUND = 202;

  /**
   * Information type. Will be sent, if no valid key has been found in the provided P7B store.
   *
   */
  public static final int INFO_EMAIL_NOT_FOUND = 203;


  private final Store<X509CertificateHolder> keyStore;


  /**
   * Constructor.
   *
   * @param keyStore P7B store.
   */
  public SmimeCertificateP7bLoader(final Store<X509CertificateHolder> keyStore) {
    this.keyStore = keyStore;
  }


  @Override
  protected SmimeEncryptionKey loadInternalKey(final String email) throws Exception {
    getLog().info("Looking up S/MIME certificate for email <{}> in P7B store.", email);

    // A null store is passed on as a null KeyStore, so the inner loader sends INFO_NO_KEY_STORE
    // and throws.
    final KeyStore localKeyStore = getKeyStore() == null ? null : SmimeUtil.convertToKeyStore(getKeyStore(), "BKS", null);

    // A new inner loader is built on every call, so each lookup converts the P7B store again.
    final SmimeCertificateKeyStoreLoader loader = new SmimeCertificateKeyStoreLoader(localKeyStore);
    // The inner loader must share this flag, or it would apply the critical extension check
    // regardless.
    loader.setIgnoreCriticalExtension(isIgnoreCriticalExtension());
    // forward the inner loader's info data, except INFO_LOADED_KEY
    loader.getInfoDataManager().register(d -> {
      // All other inner info types, such as 200 to 203, are passed on unchanged, so listeners see
      // the same codes as from a direct key store lookup.
      if (d.infoType != INFO_LOADED_KEY) {
        getInfoDataManager().send(d);
      }
    });
    // Null checks and the found or not found messages come from the inner loader, not from this
    // class.
    return loader.loadKey(email);
  }


  @Override
  public EKeySource getKeySource() {
    return EKeySource.KEYSTORE;
  }

  @Override
  protected SmimeEncryptionKey getValidityKey(final EKeyValidity validity) {
    return new SmimeEncryptionKey(validity, getKeySource());
  }


  /**
   * Returns the used {@link net.brilara.thirdparty.org.bouncycastle.util.Store Store}.
   *
   * @return instance of {@link net.brilara.thirdparty.org.bouncycastle.util.Store Store}
   */
  public Store<X509CertificateHolder> getKeyStore() {
    return keyStore;
  }

}
