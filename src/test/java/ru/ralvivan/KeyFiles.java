/*
 * Produces test input for the converter. An RSA private key is RC4-encrypted into a .key file
 * under a random container key, and that container key is hidden in a .mk file under the
 * password's MD5 hash. An X.509 certificate for the same key pair is signed with the EC key from
 * the test resources. writeAll ties these together under one base name, while writeKey and
 * certificate can also be called alone, for example to build a certificate that does not match the
 * keys.
 */
package ru.ralvivan;

import java.io.File;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test input: a key container (.key + .mk) in the layout Key2PfxConverter reads, and a client
 * certificate issued by the stand-in CA.cer (its key is src/test/resources/CA.key).
 */
final class KeyFiles {

	static final SecureRandom RANDOM = new SecureRandom();

	static KeyPair rsa() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	/** Writes dir/name.key and dir/name.mk holding the private key, protected by the password. */
	static void writeKey(File dir, String name, char[] password, KeyPair keyPair) throws Exception {
		// Hashes the bytes the converter's own toBytes gives for the password, so the test and the
		// converter derive the same key for both RC4 layers.
		byte[] hash = MessageDigest.getInstance("MD5").digest(new Key2PfxConverter(null, null, null).toBytes(password));
		byte[] containerKey = random(16);
		byte[] salt = random(8);
		// masterKey is the 8-byte salt followed by one random byte and the 16-byte container key,
		// RC4-encrypted under hash plus salt: 25 bytes in all.
		byte[] masterKey = concat(salt, rc4(concat(hash, salt), concat(random(1), containerKey)));
		byte[] mk = concat(new byte[] { 0x0B, 2, 0, 0, 1, 0x68, 0, 0, 1, 0x68, 0, 0 },
				rc4(concat(hash, new byte[8]), Key2PfxConverter.reverse(masterKey)));
		Files.write(new File(dir, name + ".mk").toPath(), mk);

		RSAPrivateCrtKey key = (RSAPrivateCrtKey) keyPair.getPrivate();
		int bits = key.getModulus().bitLength();
		// The fields are little-endian. For 1024 bits: 4 + 4 + 4 bytes, a 128-byte modulus, five
		// 64-byte CRT values and a 128-byte private exponent, 588 bytes in all.
		byte[] blob = concat("RSA2".getBytes("US-ASCII"), le(BigInteger.valueOf(bits), 4),
				le(key.getPublicExponent(), 4), le(key.getModulus(), bits / 8), le(key.getPrimeP(), bits / 16),
				le(key.getPrimeQ(), bits / 16), le(key.getPrimeExponentP(), bits / 16),
				le(key.getPrimeExponentQ(), bits / 16), le(key.getCrtCoefficient(), bits / 16),
				le(key.getPrivateExponent(), bits / 8));
		// The blob is encrypted under the container key kept in the .mk file, so the .key file
		// opens only through the .mk file and the password.
		byte[] keyFile = concat(new byte[] { 7, 2, 0, 0, 0, (byte) 0xA4, 0, 0 }, rc4(containerKey, blob));
		Files.write(new File(dir, name + ".key").toPath(), keyFile);
	}

	/** A certificate for the key pair with a Subject Key Identifier, issued by CA.cer. */
	static X509Certificate certificate(KeyPair keyPair) throws Exception {
		// The PEM BEGIN/END lines are stripped by the regex, and the MIME decoder skips the line
		// breaks left behind.
		X509CertificateHolder ca = new X509CertificateHolder(resource("/CA.cer"));
		String pem = new String(resource("/CA.key"), "US-ASCII");
		PrivateKey caKey = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(
				Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
		long now = System.currentTimeMillis();
		// The serial is the current millisecond; validity starts one minute back and runs for 365
		// days.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(ca.getSubject(),
				BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L * 365),
				new X500Name("CN=Test client"), keyPair.getPublic());
		builder.addExtension(Extension.subjectKeyIdentifier, false,
				new JcaX509ExtensionUtils().createSubjectKeyIdentifier(keyPair.getPublic()));
		// The authority key identifier copies CA.cer's own subject key identifier, which links the
		// client certificate to its issuer.
		builder.addExtension(Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(
				SubjectKeyIdentifier.fromExtensions(ca.getExtensions()).getKeyIdentifier()));
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(caKey)));
	}

	/** Writes the key pair's .key, .mk and DER .cer files under one base name; returns the .cer. */
	static File writeAll(File dir, String name, char[] password) throws Exception {
		KeyPair keyPair = rsa();
		writeKey(dir, name, password, keyPair);
		File cer = new File(dir, name + ".cer");
		Files.write(cer.toPath(), certificate(keyPair).getEncoded());
		return cer;
	}

	static byte[] rc4(byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("RC4");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "RC4"));
		return cipher.doFinal(data);
	}

	static byte[] random(int length) {
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	/** The value as a little-endian number of the given length. */
	static byte[] le(BigInteger value, int length) {
		byte[] big = value.toByteArray();
		byte[] result = new byte[length];
		// toByteArray is big-endian and may lead with a zero sign byte. Copying from its end
		// reverses the order and stops at length, which drops that byte, and short values are
		// zero-padded: 65537 with length 4 gives 01 00 01 00.
		for (int i = 0; i < length && i < big.length; i++)
			result[i] = big[big.length - 1 - i];
		return result;
	}

	static byte[] concat(byte[]... parts) {
		ByteBuffer buffer = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
		for (byte[] part : parts)
			buffer.put(part);
		return buffer.array();
	}

	static byte[] resource(String name) throws Exception {
		// Converting the URL to a Path works only when the resource is a plain file, not an entry
		// inside a jar.
		return Files.readAllBytes(Paths.get(KeyFiles.class.getResource(name).toURI()));
	}
}
