/*
 * Checks that BrilaraJce's integrity check rejects a jar that carries no signature. A temporary
 * jar with a plain manifest and one dummy class entry is written, and the check must be false for
 * it, for a null location and for the running code's own location.
 */
package net.brilara.cryptography.security;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrilaraJceTest {

	@Test
	void integrityCheckFailsWithoutSignedJar(@TempDir final File dir) throws Exception {
		final File jar = new File(dir, "unsigned.jar");
		final Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
		// Closing the stream finishes the jar file before it is checked.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			out.putNextEntry(new JarEntry("net/brilara/Some.class"));
			out.write(new byte[] { 1, 2, 3 });
		}

		assertFalse(BrilaraJce.integrityChecking(jar.toURI().toURL()));
		assertFalse(BrilaraJce.integrityChecking(null));
		// The self-check is expected to be false when the code under test is not loaded from a
		// signed jar.
		assertFalse(BrilaraJce.selfIntegrityChecking());
	}
}
