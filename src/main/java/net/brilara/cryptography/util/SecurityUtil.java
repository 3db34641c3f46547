package net.brilara.cryptography.util;

import java.security.Provider;
import java.security.Security;

import net.brilara.thirdparty.org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Access to the JCE provider of the relocated BouncyCastle classes, registered under the name
 * {@value #PROVIDER_NAME}.
 */
public class SecurityUtil {

	public static final String PROVIDER_NAME = "BRILARA-BC";

	private static Provider provider;

	/**
	 * The provider holding the algorithms of the relocated BouncyCastle provider. It is created
	 * once and registered with {@link Security} on first use, so classes can ask for it by name.
	 */
	public static final synchronized Provider getProvider() {
		if (provider == null) {
			// A provider already registered under the name is reused rather than built again.
			final Provider registered = Security.getProvider(PROVIDER_NAME);
			provider = registered != null ? registered : new BrilaraBcProvider(new BouncyCastleProvider());
			// Security.addProvider does nothing and returns -1 when a provider of that name is
			// installed, so a reused provider is not added twice.
			Security.addProvider(provider);
		}
		return provider;
	}

	/**
	 * {@link BouncyCastleProvider} is final, so its entries are copied into a provider of our name.
	 */
	private static final class BrilaraBcProvider extends Provider {

		private static final long serialVersionUID = 1L;

		private BrilaraBcProvider(final Provider source) {
			super(PROVIDER_NAME, source.getVersionStr(), "Relocated " + source.getInfo());
			// Copies the service entries of the source as properties of this provider.
			putAll(source);
		}
	}

	private SecurityUtil() {
	}
}
