/*
 * Runs Key2PfxConverter on files written by KeyFiles. A byte changed in either container's header
 * must be rejected with that field's own message, a certificate stored as bare Base64 must still
 * load, and a failed provider lookup must throw.
 */
package ru.ralvivan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Key2PfxConverterTest {

	static final char[] PASSWORD = "Secret123".toCharArray();

	@TempDir
	File dir;

	/**
	 * Converts the a.key, a.mk and a.cer files in the temporary directory, using the shared
	 * password.
	 */
	KeyStoreWrapper convert() throws Exception {
		return new Key2PfxConverter(new File(dir, "a.key").getPath(), new File(dir, "a.mk").getPath(),
				new File(dir, "a.cer").getPath()).convert(PASSWORD, null);
	}

	@Test
	void headerChecks() throws Exception {
		KeyFiles.writeAll(dir, "a", PASSWORD);
		Object[][] cases = { { "a.mk", 0, "Invalid master key type" },
				{ "a.mk", 1, "Invalid master key container version" }, { "a.mk", 4, "Invalid master key algorithm" },
				{ "a.mk", 8, "Invalid key algorithm for main key" }, { "a.key", 0, "Invalid key type" },
				{ "a.key", 1, "Invalid key container version" }, { "a.key", 5, "Invalid key algorithm" } };
		for (Object[] c : cases) {
			Path file = new File(dir, (String) c[0]).toPath();
			byte[] good = Files.readAllBytes(file);
			byte[] bad = good.clone();
			// Bumping the single byte at the listed offset is enough for the converter to reject
			// that header field. The good bytes are written back right after, so each case breaks
			// exactly one field.
			bad[(Integer) c[1]]++;
			Files.write(file, bad);
			assertEquals(c[2], assertThrows(CertificateException.class, this::convert).getMessage());
			Files.write(file, good);
		}
		// A final conversion shows that the restored files still convert.
		convert();
	}

	@Test
	void readsBareBase64Certificate() throws Exception {
		File cer = KeyFiles.writeAll(dir, "a", PASSWORD);
		byte[] der = Files.readAllBytes(cer.toPath());
		// MIME encoding adds line breaks but no PEM header lines; the first certificate in the
		// chain must still equal the original DER.
		Files.write(cer.toPath(), Base64.getMimeEncoder().encode(der));
		X509Certificate client = (X509Certificate) convert().getKeyStore().getCertificateChain("psb")[0];
		assertEquals(Base64.getEncoder().encodeToString(der), Base64.getEncoder().encodeToString(client.getEncoded()));
	}

	@Test
	void noDefaultProvider() {
		assertThrows(IllegalStateException.class, () -> Key2PfxConverter.getDefaultProviderName("KeyStore", "none"));
	}
}
