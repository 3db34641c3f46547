package net.brilara.cryptography.version;

/**
 * Product, version and host of the program using this library, as stamped into the headers of
 * encrypted and decrypted messages.
 */
public class ProductInformation {

	private final String product;
	private final String version;
	private final String host;

	/**
	 * Values are kept as given; null is not checked here, so the getters can return null.
	 */
	public ProductInformation(final String product, final String version, final String host) {
		this.product = product;
		this.version = version;
		this.host = host;
	}

	public String getProduct() {
		return this.product;
	}

	public String getVersion() {
		return this.version;
	}

	public String getHost() {
		return this.host;
	}
}
