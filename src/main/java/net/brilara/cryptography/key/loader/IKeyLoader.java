package net.brilara.cryptography.key.loader;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.key.ICryptographyKey;

/**
 * Loader for keys. 
 */
public interface IKeyLoader<T extends ICryptographyKey<?>, U> {

	/**
	 * Loads a key for the id given. The id depends on the implementation.
	 * 
	 * @param id
	 * @return
	 */
	T loadKey(U id);
	
	/**
	 * Returns the source of the key loaded which this loader is capable of.
	 * 
	 * @return
	 */
	EKeySource getKeySource();
	
	/**
	 * Returns the cryptography algorithm of the key loaded which this loader is capable of.
	 * 
	 * @return
	 */
	ECryptographyType getCryptography();
}
