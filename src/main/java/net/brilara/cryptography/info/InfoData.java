package net.brilara.cryptography.info;

import java.util.Arrays;

/**
 *	This class is the data container for informational messages send via the {@link InfoDataManager}.
 *	It contains the information type and a generical container to add additional information.
 *
 */
public class InfoData {
	/** The information type, usually declared as a constant with a reasonable name. */
	public int infoType;
	/** The additional information which can be anything, cast the objects correctly to receive them. */
	public Object[] additionalData;

	/**
	 * 	Creates a new {@link InfoData} object. This can be later send using {@link InfoDataManager#send(InfoData)}.
	 * 	@param infoType The information type, represented by a constant.
	 * 	@param additionaData Additional data send during the information, simply cast back the values. Various data can be added using
	 * 						 the {@code ...} operand.
	 */
	public InfoData(final int infoType, final Object ...additionaData) {
		// The field is public and mutable, so listeners may see changes made after sending.
		this.infoType = infoType;
		// The varargs array is stored as given, not copied; with no extra arguments it is an empty
		// array, and a single null argument cast to Object[] leaves it null.
		this.additionalData = additionaData;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// Arrays.toString prints "null" for a null array instead of throwing.
		return "InfoData [infoType=" + infoType + ", additionalData=" + Arrays.toString(additionalData) + "]";
	}
}
