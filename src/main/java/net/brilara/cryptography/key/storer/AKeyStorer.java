/*
 * Gives every key storer the same guarded flow: a public store or remove call logs, rejects null
 * input or, when storing, an invalid key, delegates to the subclass's internal method, and reports
 * the outcome as InfoData carrying one of the codes below through its own InfoDataManager.
 * Failures from the internal methods are never rethrown; they are logged and sent as INFO_ERROR,
 * so callers learn results only through the manager.
 */
package net.brilara.cryptography.key.storer;

import net.brilara.cryptography.info.InfoData;
import net.brilara.cryptography.info.InfoDataManager;
import net.brilara.cryptography.key.ICryptographyKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AKeyStorer<T extends ICryptographyKey<?>, U> implements IKeyStorer<T, U> {

  /**
   * The stored key info code. The data will contain the stored key.
   */
  public static final int INFO_STORED_KEY = 100;

  /**
   * The removed key info code.
   */
  public static final int INFO_REMOVED_KEY = 101;

  /**
   * The removed for id info code.
   */
  public static final int INFO_REMOVED_FOR_ID = 102;

  /**
   * The null key info code.
   */
  public static final int INFO_NULL_KEY = 103;

  /**
   * The not valid key info code. The data will contain the validity level.
   */
  public static final int INFO_NOT_VALID_KEY = 104;

  /**
   * The error info code. The data is guaranteed to be a throwable.
   */
  public static final int INFO_ERROR = 105;

  /**
   * The logger is named after the runtime subclass, so messages show the concrete storer rather
   * than this base class.
   */
  private final Logger log = LoggerFactory.getLogger(this.getClass());

  private final InfoDataManager manager = new InfoDataManager();

  @Override
  public void storeKey(final U forId, final T key) {
    this.getLog().debug("Storing key for \"{}\": {}", forId, key);
    // A null key is reported as INFO_NULL_KEY and never reaches internalStoreKey; forId is not
    // checked, so a null identifier is passed on to the subclass.
    if (key == null) {
      this.getInfoDataManager().send(new InfoData(AKeyStorer.INFO_NULL_KEY));
      return;
    }
    // A key failing isValid is reported with its validity level and not stored.
    if (!key.isValid()) {
      this.getInfoDataManager().send(new InfoData(AKeyStorer.INFO_NOT_VALID_KEY, key.getKeyValidity()));
      return;
    }

    try {
      this.internalStoreKey(key, forId);
      this.getLog().debug("Key stored.");
      this.getInfoDataManager().send(new InfoData(AKeyStorer.INFO_STORED_KEY, key));
    } catch (final Exception e) {
      this.getLog().error("Could not store key. Error message: " + e.getMessage(), e);
      this.getInfoDataManager().send(new InfoData(AKeyStorer.INFO_ERROR, e));
    }
  }

  @Override
  public void removeKey(final U forId) {
    this.getLog().debug("Removing key for \"{}\".", forId);
    // Here the check is on the identifier, yet a null id is reported with the same INFO_NULL_KEY
    // code as a null key.
    if (forId == null) {
      this.getInfoDataManager().send(new InfoData(AKeyStorer.INFO_NULL_KEY));
      return;
    }

    try {
      this.internalRemoveKey(forId);
      this.getLog().debug("Key removed.");
      this.getInfoDataManager().send(new InfoData(AKeyStorer.INFO_REMOVED_FOR_ID, forId));
    } catch (final Exception e) {
      this.getLog().error("Could not remove key. Error message: " + e.getMessage(), e);
      this.getInfoDataManager().send(new InfoData(AKeyStorer.INFO_ERROR, e));
    }
  }

  @Override
  public void removeKey(final T key) {
    this.getLog().debug("Removing key: {}", key);
    if (key == null) {
      this.getInfoDataManager().send(new InfoData(AKeyStorer.INFO_NULL_KEY));
      return;
    }

    try {
      this.internalRemoveKey(key);
      this.getLog().debug("Key removed.");
      this.getInfoDataManager().send(new InfoData(AKeyStorer.INFO_REMOVED_KEY, key));
    } catch (final Exception e) {
      this.getLog().error("Could not remove key. Error message: " + e.getMessage(), e);
      this.getInfoDataManager().send(new InfoData(AKeyStorer.INFO_ERROR, e));
    }
  }

  protected abstract void internalStoreKey(T key, U forId) throws Exception;

  protected abstract void internalRemoveKey(U forId) throws Exception;

  protected abstract void internalRemoveKey(T key) throws Exception;

  /**
   * Callers read the outcome of store and remove calls through this manager, since those methods
   * return nothing and swallow exceptions.
   */
  public InfoDataManager getInfoDataManager() {
    return this.manager;
  }

  protected Logger getLog() {
    return this.log;
  }

}
