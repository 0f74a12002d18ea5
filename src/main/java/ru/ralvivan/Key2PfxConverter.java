/*
 * Converts a private key held in a pair of binary container files (a master key file and a key
 * file) into a PKCS12 key store. The certificate file and a CA certificate from the classpath are
 * loaded first. A chain of three RC4 decryptions then runs, keyed from the password's MD5 hash,
 * and its output is parsed as a little-endian RSA blob. The key is checked against the
 * certificate's public key before the store is built. Files are read only inside convert, and the
 * constructor merely stores their paths.
 */
package ru.ralvivan;

import java.awt.Dialog;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JFrame;
import javax.swing.JPasswordField;

import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.Strings;
import org.bouncycastle.util.encoders.Hex;

import ru.ralvivan.exception.CertificateNotEqualException;
import ru.ralvivan.exception.GuiException;
import ru.ralvivan.exception.InvalidPasswordException;

public class Key2PfxConverter {

    /**
     * Alias under which convert stores the private key entry and its two-certificate chain.
     */
    public final static String KEY_ENTRY_ALIAS = "psb";
    /**
     * Values compared with the type byte, version byte and little-endian 32-bit algorithm fields
     * of the container headers; any mismatch stops conversion with a CertificateException.
     */
    public final static byte KEY_TYPE_SYMMETRIC = 0xb;
    public final static byte KEY_TYPE_PRIVATE = 0x7;
    public final static byte CONTAINER_VERSION = 0x2;
    public final static int ALGORITHM_RC4 = 0x6801;
    public final static int ALGORITHM_RSA_KEY_EXCHANGE = 0xa400;
    private final static String HASH_ALGORITHM = "MD5";
    private final static String CIPHER_ALGORITHM = "RC4";

    /**
     * Paths are not checked here; a missing file fails later in convert with the I/O exception of
     * the read.
     */
    private final String keyPath;
    private final String masterKeyPath;
    private final String certificatePath;

    /**
     * Creates a converter for the given key, master key and certificate files.
     *
     * @param keyPath        key path
     * @param masterKeyPath  master key path
     * @param certificatePath certificate path
     */
    public Key2PfxConverter(String keyPath, String masterKeyPath, String certificatePath) {
        this.keyPath = keyPath;
        this.masterKeyPath = masterKeyPath;
        this.certificatePath = certificatePath;
    }

    /**
     * Reverse byte array. Convert from LSB to MSB and vice versa.
     *
     * @param array array for conversion
     * @return array in a reverse byte order
     */
    public static byte[] reverse(byte[] array) {
        // Null passes straight through; otherwise the array is swapped in place and the same
        // instance is returned, so callers that must keep the original pass a copy.
        if (array == null) {
            return null;
        }
        for (int i = 0, j = array.length - 1; i < j; i++, j--) {
            byte tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
        }
        return array;
    }

    /**
     * Convert from LSB byte array to integer of MSB byte order.
     *
     * @param array - byte array for convertation.
     * @param pos   - position for convertation.
     * @return int - converted integer from LSB byte array.
     */
    public static int getIntFromByteArray(byte[] array, int pos) {
        // Reads four bytes starting at pos as a little-endian value, so bytes 01 68 00 00 reverse
        // to 00 68 01 00... no, to 00 00 68 01, giving 0x6801; the range is copied first, so the
        // source array is left unchanged.
        if (array == null) {
           return 0;
        }
        return (new BigInteger(reverse(Arrays.copyOfRange(array, pos, pos + 4)))).abs().intValue();
    }

    /**
     * Returns the "default" provider for the specified type of service and algorithm.
     *
     * @param serviceType type of service for which to return the provider name.
     * @param algoritm    the algorithm the provider should support
     */
    public static String getDefaultProviderName(String serviceType, String algoritm) {
        // Providers are scanned in the installed preference order, and the name of the first one
        // offering a service of that type and algorithm wins; IllegalStateException is thrown when
        // none does.
        for (Provider provider : Security.getProviders()) {
            for (Provider.Service service : provider.getServices()) {
                if (service.getType().equals(serviceType)) {
                    if (service.getAlgorithm().equals(algoritm)) {
                        return provider.getName();
                    }
                }
            }
        }
        throw new IllegalStateException("Default provider not found");
    }

    byte[] toBytes(char[] chars) {
        // The encoded buffer's backing array can be longer than its content, so only the bytes
        // from position to limit are copied; the platform default charset decides the bytes and
        // therefore the MD5 hash.
        CharBuffer charBuffer = CharBuffer.wrap(chars);
        ByteBuffer byteBuffer = Charset.defaultCharset().encode(charBuffer);
        return Arrays.copyOfRange(byteBuffer.array(), byteBuffer.position(), byteBuffer.limit());
    }

    private InputStream getFileFromResourceAsStream(String fileName) {

        ClassLoader classLoader = getClass().getClassLoader();
        // The name is looked up on the classpath, not the file system; an absent resource becomes
        // an IllegalArgumentException instead of a null stream.
        InputStream inputStream = classLoader.getResourceAsStream(fileName);

        if (inputStream == null) {
            throw new IllegalArgumentException("file not found! " + fileName);
        } else {
            return inputStream;
        }
    }

    public KeyStoreWrapper convert(char[] password, JFrame jFrame) throws Exception {
        X509Certificate clientCert;
        CertificateFactory certFactory = CertificateFactory.getInstance("X509");
        try {
            // CertificateFactory accepts DER or PEM input; if that parse fails, the file is reread
            // as bare Base64 text with its lines joined without separators, and header lines in
            // that case would make the Base64 decoder throw.
            try (FileInputStream certStream = new FileInputStream(certificatePath)) {
                clientCert = (X509Certificate) certFactory.generateCertificate(certStream);
            }
        }catch(CertificateException e){
            e.printStackTrace();
            try (FileInputStream certStream = new FileInputStream(certificatePath)) {
                try (InputStreamReader isr = new InputStreamReader(certStream);
                        BufferedReader br = new BufferedReader(isr);) {
                    String result = br.lines().collect(Collectors.joining());
                    byte[] decodedBytes = Base64.getDecoder().decode(result);
                    try (ByteArrayInputStream bais = new ByteArrayInputStream(decodedBytes)) {
                        clientCert = (X509Certificate) certFactory.generateCertificate(bais);
                    }
                }
            }
        }
        X509Certificate CACert;
        // The CA certificate becomes the second element of the stored chain, after the client
        // certificate.
        try (InputStream is = getFileFromResourceAsStream("CA.cer")) {
            CACert = (X509Certificate) certFactory.generateCertificate(is);
        }
        byte[] mkData = Files.readAllBytes(Paths.get(masterKeyPath));
        byte[] keyData = Files.readAllBytes(Paths.get(keyPath));

        // Read container header structure
        byte keyType = mkData[0];
        // Master key header: type at byte 0, version at byte 1, two 4-byte little-endian algorithm
        // fields at offsets 4 and 8; bytes 2 and 3 are not read, and the encrypted data starts at
        // offset 12.
        byte containerVersion = mkData[1];
        int keyAlgorithm = getIntFromByteArray(mkData, 4);
        int keyAlgorithmForMainKey = getIntFromByteArray(mkData, 8);

        // Check types and algorithms. Older version is not supported.
        if (keyType != KEY_TYPE_SYMMETRIC) {
            throw new CertificateException("Invalid master key type");
        }
        if (containerVersion != CONTAINER_VERSION) {
            throw new CertificateException("Invalid master key container version");
        }
        if (keyAlgorithm != ALGORITHM_RC4) {
            throw new CertificateException("Invalid master key algorithm");
        }
        if (keyAlgorithmForMainKey != ALGORITHM_RC4) {
            throw new CertificateException("Invalid key algorithm for main key");
        }

        // Read key container header.
        byte[] cryptedMkKey = Arrays.copyOfRange(mkData, 12, mkData.length);

        // The key file header has the same first two bytes and one algorithm field at offset 4, so
        // its encrypted part starts at offset 8.
        keyType = keyData[0];
        containerVersion = keyData[1];
        keyAlgorithm = getIntFromByteArray(keyData, 4);

        if (keyType != KEY_TYPE_PRIVATE) {
            throw new CertificateException("Invalid key type");
        }
        if (containerVersion != CONTAINER_VERSION) {
            throw new CertificateException("Invalid key container version");
        }
        if (keyAlgorithm != ALGORITHM_RSA_KEY_EXCHANGE) {
            throw new CertificateException("Invalid key algorithm");
        }

        byte[] cryptedKey = Arrays.copyOfRange(keyData, 8, keyData.length);

        // Calculate hash from password.
        MessageDigest md5 = MessageDigest.getInstance(HASH_ALGORITHM);
        byte[] hash;
        // The encoded password bytes are zeroed in finally, so they are cleared even if hashing
        // throws.
        byte[] pwdBytes = toBytes(password);
        try {
            hash = md5.digest(pwdBytes);
        } finally {
            Arrays.fill(pwdBytes, (byte) 0);
        }

        // Decrypt master key with RC4.
        // Prepare RC4 symmetric key: password hash followed by an 8-byte salt.
        byte[] magic = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        // First RC4 key is 24 bytes: the 16-byte MD5 hash followed by the 8 bytes of magic.
        byte[] rc4KeyData = Arrays.copyOf(hash, hash.length + magic.length);
        System.arraycopy(magic, 0, rc4KeyData, hash.length, magic.length);

        // Decrypt master key with prepared data.
        Cipher rc4Decrypt = Cipher.getInstance(CIPHER_ALGORITHM);
        SecretKeySpec rc4Key = new SecretKeySpec(rc4KeyData, CIPHER_ALGORITHM);
        rc4Decrypt.init(Cipher.DECRYPT_MODE, rc4Key);
        // RC4 output has the length of its input; the whole decrypted master blob is then
        // byte-reversed before its parts are taken.
        byte[] masterKey = reverse(rc4Decrypt.update(cryptedMkKey));

        // Prepare RC4 symmetric key for encrypt key.
        byte[] exchKey = Arrays.copyOf(hash, hash.length + 8);
        // Second key is the hash followed by the first 8 bytes of the reversed master blob, again
        // 24 bytes; the master blob must therefore hold at least 8 bytes.
        System.arraycopy(masterKey, 0, exchKey, hash.length, 8);

        // Decrypt master key (once more).
        rc4Key = new SecretKeySpec(exchKey, CIPHER_ALGORITHM);
        // Each init resets the RC4 keystream, so every stage decrypts from the start of its own
        // key's stream.
        rc4Decrypt.init(Cipher.DECRYPT_MODE, rc4Key);
        byte[] masterPart = Arrays.copyOfRange(masterKey, 8, masterKey.length);
        byte[] res = rc4Decrypt.update(masterPart);
        // Bytes 1 to 16 of the second decryption form the 16-byte key for the key container; byte
        // 0 is skipped.
        byte[] preparedMasterKey = Arrays.copyOfRange(res, 1, 17);

        // Decrypt key with master key.
        rc4Key = new SecretKeySpec(preparedMasterKey, CIPHER_ALGORITHM);
        rc4Decrypt.init(Cipher.DECRYPT_MODE, rc4Key);
        byte[] keyContainer = rc4Decrypt.update(cryptedKey);

        int pos = 0;
        // Read decrypted key.
        String keyTypeLabel = new String(Arrays.copyOfRange(keyContainer, pos, pos + 4));
        // A wrong password yields unrelated bytes, so a missing "RSA2" label is reported as
        // InvalidPasswordException.
        if (!"RSA2".equals(keyTypeLabel)) {
            System.out.println("Error data in key container. Key type label = " + keyTypeLabel);
            throw new InvalidPasswordException();
        }

        pos += 4;
        // Read key bit length.
        int bitlen = getIntFromByteArray(keyContainer, pos);

        // Field sizes follow bitlen: modulus and private exponent take bitlen/8 bytes, and each of
        // the five prime-sized fields takes bitlen/16. For 2048 bits the reads end at
        // 4+4+4+256+5*128+256 = 1164 bytes. Every field is stored little-endian and is reversed
        // before the unsigned BigInteger is built.
        pos += 4;
        // Read public exponent.
        BigInteger publicExponent = new BigInteger(1, (reverse(Arrays.copyOfRange(keyContainer, pos, pos + 4))));

        pos += 4;
        // read modulus
        BigInteger modulus = new BigInteger(1, (reverse(Arrays.copyOfRange(keyContainer, pos, pos + bitlen / 8))));

        pos += (bitlen / 8);
        // read prime P
        BigInteger primeP = new BigInteger(1, (reverse(Arrays.copyOfRange(keyContainer, pos, pos + bitlen / 16))));

        pos += (bitlen / 16);
        // read prime Q
        BigInteger primeQ = new BigInteger(1, (reverse(Arrays.copyOfRange(keyContainer, pos, pos + bitlen / 16))));

        pos += (bitlen / 16);
        // read prime exponent P
        BigInteger primeExponentP = new BigInteger(1, (reverse(Arrays.copyOfRange(keyContainer, pos, pos + bitlen / 16))));

        pos += (bitlen / 16);
        // read prime exponent Q
        BigInteger primeExponentQ = new BigInteger(1, (reverse(Arrays.copyOfRange(keyContainer, pos, pos + bitlen / 16))));

        pos += (bitlen / 16);
        // read CRT coefficient
        BigInteger crtCoefficient = new BigInteger(1, (reverse(Arrays.copyOfRange(keyContainer, pos, pos + bitlen / 16))));

        pos += (bitlen / 16);
        // read private exponent
        BigInteger privateExponent = new BigInteger(1, (reverse(Arrays.copyOfRange(keyContainer, pos, pos + bitlen / 8))));

        // Prepare keys for verification.
        RSAPrivateCrtKeySpec privSpec = new RSAPrivateCrtKeySpec(modulus, publicExponent,
                privateExponent, primeP, primeQ, primeExponentP, primeExponentQ, crtCoefficient);
        RSAPublicKeySpec pubSpec = new RSAPublicKeySpec(modulus, publicExponent);
        // Both keys are built from the same modulus and public exponent, so comparing the public
        // encoding with the certificate's tests whether the decrypted private key belongs to that
        // certificate.
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        PrivateKey privKey = rsa.generatePrivate(privSpec);
        PublicKey pubKey = rsa.generatePublic(pubSpec);

        // Check keys correspondence.
        if (!Arrays.equals(clientCert.getPublicKey().getEncoded(), pubKey.getEncoded())) {
            // On mismatch the certificate's subject key identifier goes into the exception, so the
            // caller can report which certificate was used.
            String subjectKeyIdentifier = getSubjectKeyIdentifier(clientCert);
            throw new CertificateNotEqualException("Public key and cert key is not equal", subjectKeyIdentifier);
        }

        // Create a PKCS12 key store.
        char[] keyStorePassword = password;
        // The decryption password is reused for the store unless it contains a Cyrillic letter or
        // fails PasswordValidator; in that case the user must enter a new one in a dialog.
        if (containsCyrillic(password) || !isPasswordValid(password)) {
            keyStorePassword = enterNewPassword(jFrame);
        }
        String providerName = getDefaultProviderName("KeyStore", "PKCS12");
        KeyStore keyStore = KeyStore.getInstance("PKCS12", providerName);
        // Loading from a null stream initializes an empty store, which setKeyEntry then fills.
        keyStore.load(null, keyStorePassword);
        X509Certificate[] crts = new X509Certificate[2];
        crts[0] = clientCert;
        crts[1] = CACert;
        keyStore.setKeyEntry(KEY_ENTRY_ALIAS, privKey, keyStorePassword, crts);
        // The wrapper carries the password actually used, which can differ from the argument after
        // the dialog.
        return new KeyStoreWrapper(keyStore, keyStorePassword);
    }

    private boolean isPasswordValid(char[] password) {
        try {
            // The validator's exception is turned into false; any other exception type still
            // propagates.
            new PasswordValidator().validate(CharBuffer.wrap(password));
            return true;
        }catch (InvalidPasswordException e){
            return false;
        }
    }

    private String getSubjectKeyIdentifier(X509Certificate clientCert) throws Exception {
        X509CertificateHolder certificate = new X509CertificateHolder(clientCert.getEncoded());
        SubjectKeyIdentifier subjectKeyIdentifier = SubjectKeyIdentifier.fromExtensions(certificate.getExtensions());
        byte[] keyIdentifier = subjectKeyIdentifier.getKeyIdentifier();
        // The identifier bytes are rendered as uppercase hex.
        return Strings.fromByteArray(Hex.encode(keyIdentifier)).toUpperCase();
    }

    private boolean containsCyrillic(char[] password) {
        // Pattern.matches must match the whole string, hence the surrounding .*; \p{InCyrillic}
        // tests membership in the Unicode Cyrillic block.
        return Pattern.matches(".*\\p{InCyrillic}.*", new String(password));
    }

    private char[] enterNewPassword(JFrame jFrame) throws GuiException {
        JPasswordField passwordField = new JPasswordField();
        // Both fields get width 800 and the first field's default preferred height.
        passwordField.setPreferredSize(new Dimension(800, (int)passwordField.getPreferredSize().getHeight()));
        JPasswordField confirmPasswordField = new JPasswordField();
        confirmPasswordField.setPreferredSize(new Dimension(800, (int)passwordField.getPreferredSize().getHeight()));
        CyrillicPswdDialog dialog = new CyrillicPswdDialog(jFrame, passwordField, confirmPasswordField);
        dialog.setLocationRelativeTo(jFrame);
        // Modality is set before setVisible(true), so that call blocks until the dialog closes and
        // the result can be read right after.
        dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setVisible(true);
        // A null or empty result, for example when the dialog is closed without input, aborts
        // conversion with GuiException.
        if (dialog.getPwdResult() == null || dialog.getPwdResult().isEmpty()){
            throw new GuiException("Пароль не задан");
        }
        return dialog.getPwdResult().toCharArray();
    }
}
