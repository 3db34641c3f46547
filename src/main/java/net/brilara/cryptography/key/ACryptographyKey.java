package net.brilara.cryptography.key;

import java.util.Objects;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;

/**
 *	This abstract cryptography key class contains all cryptography-related methods and information which we can retrieve from our key.
 *
 * @param <T> The key type.
 */
public abstract class ACryptographyKey<T> implements ICryptographyKey<T>, Comparable<ICryptographyKey<?>> {
	private final EKeyPurpose keyPurpose;
	private final ECryptographyType cryptography;
	/**
	 * Defaults to VALID, so a subclass that never sets a validity reports a usable key.
	 */
	private EKeyValidity keyValidity = EKeyValidity.VALID;
	private EKeySource keySource = EKeySource.UNKNOWN;

	/**
	 *	Creates a new cryptography key. The key is valid until a different validity is set.
	 *	@param keyPurpose The key purpose, defining what the key should be used for.
	 *	@param cryptography The cryptography type of the key.
	 */
	protected ACryptographyKey(final EKeyPurpose keyPurpose, final ECryptographyType cryptography) {
		// A null purpose or cryptography becomes UNDEFINED or NONE, so the getters and equals
		// never see null.
		this.keyPurpose = keyPurpose == null ? EKeyPurpose.UNDEFINED : keyPurpose;
		this.cryptography = cryptography == null ? ECryptographyType.NONE : cryptography;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public EKeyValidity getKeyValidity() {
		return keyValidity;
	}

	/**
	 *	Sets the key validity to the one set in the given value.
	 *	@param keyValidity The new validity, {@link EKeyValidity#VALID} if null.
	 */
	protected void setKeyValidity(final EKeyValidity keyValidity) {
		// A null argument falls back to VALID, the same as the field's default, not to an error
		// state.
		this.keyValidity = keyValidity == null ? EKeyValidity.VALID : keyValidity;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public EKeyPurpose getKeyPurpose() {
		return keyPurpose;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public EKeySource getKeySource() {
		return keySource;
	}

	/**
	 * 	Sets the key source to the given value.
	 * 	@param keySource The new key source, {@link EKeySource#UNKNOWN} if null.
	 */
	public void setKeySource(final EKeySource keySource) {
		this.keySource = keySource == null ? EKeySource.UNKNOWN : keySource;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ECryptographyType getCryptography() {
		return cryptography;
	}

	/*(non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(final ICryptographyKey<?> o) {
		// keys are ordered by their validity, a valid key comes first
		if (o == null) {
			// A null argument sorts after every key.
			return -1;
		} else {
			// Ordering follows the declaration order of EKeyValidity: VALID, INVALID, ERROR,
			// NOT_FOUND. Reordering those constants changes how keys sort.
			return getKeyValidity().compareTo(o.getKeyValidity());
		}
	}

	/*(non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The initial capacity only presizes the buffer; a longer key text still grows it.
		final StringBuilder builder = new StringBuilder(200);
		builder.append(getClass().getSimpleName());
		builder.append(". ");
		builder.append("Key Validity: ");
		builder.append(getKeyValidity());
		builder.append("; Key Purpose: ");
		builder.append(getKeyPurpose());
		builder.append("; Key Source: ");
		builder.append(getKeySource());
		builder.append("; Cryptography: ");
		builder.append(getCryptography());
		builder.append("; Key: ");
		builder.append(getKey());
		return builder.toString();
	}

	/*(non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal keys always hash alike; the hash changes if the
		// validity or source is changed later.
		return Objects.hash(cryptography, keyValidity, keyPurpose, keySource, getKey());
	}

	/*(non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// An exact class match keeps equals symmetric between different key subclasses that carry
		// the same fields.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ACryptographyKey<?> other = (ACryptographyKey<?>) obj;
		// Enum fields compare by identity; only the key, which may be null, needs Objects.equals.
		return (cryptography == other.cryptography)
			&& (keyPurpose == other.keyPurpose)
			&& (keySource == other.keySource)
			&& (keyValidity == other.keyValidity)
			&& Objects.equals(getKey(), other.getKey());
	}
}
