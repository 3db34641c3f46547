package net.brilara.cryptography.security;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.X500Name;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Provider registers no algorithms. It only verifies that the jar it was loaded from is
 * signed by the bundled code signing certificate.
 */
public final class BrilaraJce extends Provider {

	/**
	 * The expected subject of the bundled certificate, compared as an X500Name, so the attribute
	 * order matters.
	 */
	public static final String CODESIGNING_NAME = "O=Oracle Corporation,OU=Java Software Code Signing,CN=Example Software Solutions";

	private static final long serialVersionUID = 4997058943902217240L;

	private static final Logger log = LoggerFactory.getLogger(BrilaraJce.class);

	/**
	 * Performs the {@link Provider} integrity checking of the jar file this class
	 * was loaded from. If successful a debug message is logged.
	 *
	 * The integrity check verifies that all files in the jar are signed with the
	 * provider certificate and that the provider certificate has the expected
	 * subject.
	 *
	 * @return true if integrity can be verified for the provider jar file and false
	 *         otherwise.
	 */
	public static synchronized boolean selfIntegrityChecking() {
		log.debug("Starting 'Self Integrity Checking' of example jar-file.");
		// The code source is read in a privileged block so that the lookup also works under a
		// security manager. A class loaded from outside a jar yields a directory URL, and opening
		// it as a jar then fails the check.
		final URL providerUrl = AccessController.doPrivileged(new PrivilegedAction<URL>() {
			@Override
			public URL run() {
				final CodeSource cs = BrilaraJce.class.getProtectionDomain().getCodeSource();
				return cs.getLocation();
			}
		});
		log.debug("Provider URL for Jar: {}", providerUrl);

		return integrityChecking(providerUrl);
	}

	/**
	 * Any exception along the way ends in false instead of being thrown. The failure reason
	 * appears only in the debug log.
	 */
	public static boolean integrityChecking(URL providerUrl) {
		log.debug("Provider URL to check: {}", providerUrl);
		if (providerUrl == null) {
			return false;
		}

		final JarVerifier jv = new JarVerifier(providerUrl);
		try {
			final X509Certificate providerCert = setupProviderCert();
			// The certificate's subject is checked before the jar, so a wrongly named bundled
			// certificate fails without opening the jar.
			verifyCertificate(providerCert);
			jv.verify(providerCert);
		} catch (final Exception e) {
			log.debug("Error during integrity checking. Error message: " + e.getMessage(), e);
			return false;
		}
		log.debug("Integrity checking successful.");
		return true;
	}

	/**
	 * Provides the {@link X509Certificate} of the provider.
	 *
	 * @return The {@link X509Certificate} instance.
	 * @throws CertificateException
	 * @throws IOException
	 */
	private static X509Certificate setupProviderCert() throws IOException, CertificateException {
		// The certificate comes from the classpath root of this class's loader. A missing resource
		// makes the factory fail, and that failure is reported as false by the caller.
		try (final InputStream in = BrilaraJce.class
				.getResourceAsStream("/jce-codesign-brilara-sw.cer")) {
			final CertificateFactory cf = CertificateFactory.getInstance("X.509");
			final X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
			return cert;
		}
	}

	/**
	 * Checks if the given certificate has the expected code signing subject.
	 *
	 * @param cert The certificate to check.
	 */
	private static void verifyCertificate(X509Certificate cert) {
		log.debug("Checking if provider certificate has correct values.");
		final X500Name subject = SmimeUtil.getSubject(cert);
		if (!(new X500Name(CODESIGNING_NAME)).equals(subject)) {
			throw new SecurityException("Provider certificate is not from Example Software Solutions.");
		}
	}

	/**
	 * Verifies the digital signature of JAR files.
	 */
	private static class JarVerifier {

		private URL jarURL = null;

		private JarFile jarFile = null;

		JarVerifier(final URL jarURL) {
			this.jarURL = jarURL;
		}

		private JarFile retrieveJarFileFromURL(final URL url) throws PrivilegedActionException, MalformedURLException {
			log.debug("Retrieving JAR file from URL: {}", url);
			JarFile jf = null;
			// A plain file URL is wrapped as "jar:<url>!/" so that openConnection returns a
			// JarURLConnection. The field is overwritten with the wrapped URL.
			jarURL = url.getProtocol().equalsIgnoreCase("jar") ? url
					: new URL("jar:" + url.toString() + "!/");
			jf = AccessController.doPrivileged(new PrivilegedExceptionAction<JarFile>() {
				@Override
				public JarFile run() throws Exception {
					final JarURLConnection conn = (JarURLConnection) jarURL.openConnection();
					// Caching is turned off so a shared, possibly already opened JarFile is not
					// reused. The JarFile returned is owned by this verifier.
					conn.setUseCaches(false);
					return conn.getJarFile();
				}
			});
			return jf;
		}

		/**
		 * Verify the digital signatures of the JAR file.
		 *
		 * @param targetCert The provider certificate.
		 * @throws IOException
		 * @throws SecurityException If anything regarding the provider security will
		 *                           go wrong.
		 */
		@SuppressWarnings("resource")
		public void verify(final X509Certificate targetCert) throws IOException {
			/*
			 * Open jar file. May require code signed permission if non-"file:" URL.
			 */
			if (targetCert == null) {
				throw new SecurityException("Provider certificate is not present.");
			}
			try {
				// The jar is opened lazily once, and later calls reuse it. Any failure to open it
				// is rethrown as a SecurityException that keeps the cause.
				if (jarFile == null) {
					jarFile = retrieveJarFileFromURL(jarURL);
				}
			} catch (final Exception ex) {
				final SecurityException se = new SecurityException();
				se.initCause(ex);
				throw se;
			}
			final Manifest man = jarFile.getManifest();
			log.debug("Manifest file present: {}", man != null);
			if (man == null) {
				throw new SecurityException("The provider is not signed. Manifest file not found.");
			}
			/*
			 * Read all file entries completely so their signatures get verified.
			 */
			final List<JarEntry> verifyEntries = new ArrayList<JarEntry>();
			// JarEntry.getCertificates() is only filled in after the entry's data has been read to
			// the end. That is why every entry is drained before any certificates are inspected.
			final byte[] buffer = new byte[8192];
			final Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				final JarEntry je = entries.nextElement();
				if (je.isDirectory()) {
					continue;
				}
				verifyEntries.add(je);
				log.trace("Reading jar entry: {}", je);
				try (final InputStream is = jarFile.getInputStream(je);) {
					while (is.read(buffer, 0, buffer.length) != -1) {
					}
					is.close();
				}
			}

			for (final JarEntry je : verifyEntries) {
				final Certificate[] certs = je.getCertificates();
				/* Unsigned entries are only allowed within META-INF */
				if (certs == null || certs.length == 0) {
					log.trace("No signature found for: {}", je);
					// Only names starting with META-INF, such as signature files and the manifest,
					// may be unsigned. Every other entry must carry a signature.
					if (!je.getName().startsWith("META-INF")) {
						log.error("Jar entry was not signed: {}", je);
						throw new SecurityException("The provider has unsigned class files.");
					}
					continue;
				}
				log.trace("Signature found for: {}", je);
				X509Certificate[] certChain;
				boolean signedAsExpected = false;
				/*
				 * Multiple signers or signers with long certificate chains. For each signer,
				 * check whether its end entity certificate is the provider certificate.
				 */
				for (int startIndex = 0; (certChain = getAChain(certs, startIndex)) != null; startIndex += certChain.length) {
					if (certChain[0].equals(targetCert)) {
						signedAsExpected = true;
						break;
					}
				}
				if (!signedAsExpected) {
					log.error("Jar entry was not signed with the expected signer: {}", je);
					throw new SecurityException("The provider is not signed with the expected signer.");
				}
			}
		}

		/**
		 * Extracts the (first) signer certificates from a certificate chain.
		 * <p>
		 * Given an array with one or more certificate chains, with each chain having
		 * the end entity certificate first and the root or trust anchor certificate
		 * last, the start index specifies where to begin processing.
		 * <p>
		 * Each certificate chain has an end entity certificate, intermediate signer
		 * certificates, and an optional trust anchor certificate.
		 *
		 * @param certs      array of one or more certificate chains
		 * @param startIndex index the array to begin the search
		 * @return a certificate chain for the specified end entity (index 0)
		 */
		private static X509Certificate[] getAChain(final Certificate[] certs, final int startIndex) {
			// Returning null past the end is what stops the caller's loop.
			if (startIndex > certs.length - 1) {
				return null;
			}
			int i;
			// The chain is extended while the next certificate's subject equals the current
			// issuer. The first mismatch starts the next signer's chain. For example, [A, B, C]
			// where only A's issuer is B's subject gives chains [A, B] and [C].
			for (i = startIndex; i < certs.length - 1
					&& ((X509Certificate) certs[i + 1]).getSubjectDN()
							.equals(((X509Certificate) certs[i]).getIssuerDN()); i++) {
				;
			}
			/* Now 'i' points to the last certificate of this chain. */
			final int certChainSize = (i - startIndex) + 1;
			final X509Certificate[] ret = new X509Certificate[certChainSize];
			for (int j = 0; j < certChainSize; j++) {
				ret[j] = (X509Certificate) certs[startIndex + j];
			}
			return ret;
		}

		@Override
		protected void finalize() throws Throwable {
			// The JarFile was opened with caching turned off, so this verifier is the only one
			// that closes it.
			jarFile.close();
		}

	}

	/**
	 * Creates a new instance of Provider.
	 */
	public BrilaraJce() {
		// The name and version identify this provider. The description states that it only checks
		// integrity.
		super("BrilaraJCE", 1.0, "Provider just to check integrity of example jars.");
	}

}
