package net.brilara.cryptography.key.loader;

import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.info.InfoData;
import net.brilara.cryptography.info.InfoDataManager;
import net.brilara.cryptography.key.ICryptographyKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract implementation of a key loader.
 */
public abstract class AKeyLoader<T extends ICryptographyKey<?>, U> implements IKeyLoader<T, U> {
	
	/** InfoData code in case a key was loaded. */
	public static final int INFO_LOADED_KEY = 100;
	
	/** InfoData code in case a null key was returned but should not have. */
	@Deprecated
	public static final int INFO_NULL_KEY = 101;
	
	/** InfoData which is triggered in case an exception occurred. */
	public static final int INFO_ERROR = 102;
	
	/**
	 * Logger responsible to log status codes.
	 */
	private final Logger log = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Information data manager for status codes.
	 */
	private final InfoDataManager manager = new InfoDataManager();

	/**
	 * @see net.brilara.cryptography.key.loader.IKeyLoader#loadKey(java.lang.Object)
	 */
	@Override
	public T loadKey(final U forId) {
		this.getLog().debug("Loading key for: {}", forId);
		
		// Attempt to load the key
		T key = null;
		try {
			// Exceptions from subclasses are caught here, so loadKey itself never throws them.
			// They end in the ERROR key below.
			key = this.loadInternalKey(forId);
		} catch (Exception e) {
			this.getLog().error("Could not load key. Error message: " + e.getMessage(), e);
			this.getInfoDataManager().send(new InfoData(INFO_ERROR, e));
		}
		
		// If there was no key, it may be because of an exception or because it does not exist
		if (key == null) {
			// A null key means either an exception above or a subclass that returned null. Both
			// cases are reported as ERROR, not as NOT_FOUND.
			key = this.getValidityKey(EKeyValidity.ERROR);
			this.getInfoDataManager().send(new InfoData(INFO_NULL_KEY));
		}
		
		this.getLog().debug("Loaded key: {}", key);
		// INFO_LOADED_KEY is sent on every call, including for error keys.
		this.getInfoDataManager().send(new InfoData(INFO_LOADED_KEY, key));
		return key;
	}
	
	/**
	 * Method to be implemented to load a key. If there was no key found, either
	 * <code>null</code> or an invalid key should be returned. 
	 * 
	 * @param forId
	 * @return
	 * @throws Exception
	 */
	protected abstract T loadInternalKey(final U forId) throws Exception;
	
	/**
	 * Method to return an instance of a key that has a specific {@link EKeyValidity}.
	 * 
	 * @param validity
	 * @return Instance of a key that has the given validity
	 */
	protected abstract T getValidityKey(EKeyValidity validity);
	
	/**
	 * Returns the information data manager.
	 * 
	 * @return
	 */
	public InfoDataManager getInfoDataManager() {
		return this.manager;
	}
	
	/**
	 * Returns the used logger.
	 * 
	 * @return
	 */
	protected Logger getLog() {
		return this.log;
	}
}
