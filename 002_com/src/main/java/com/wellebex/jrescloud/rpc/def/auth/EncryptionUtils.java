/*
 * Wraps the JCA ciphers of the certificate-token auth: SM4 through Bouncy Castle for server
 * tokens, chunked RSA and SHA256withRSA signatures for certificate keys, and DES for the universal
 * certificate hash. Each method builds a fresh Cipher or Signature per call, so no state is shared
 * between calls. Binary results are Base64 encoded and all text is UTF-8.
 */
package com.wellebex.jrescloud.rpc.def.auth;

import com.wellebex.jrescloud.common.util.ConfigUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAKey;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The ciphers of the certificate-token auth. Cipher texts and signatures are Base64 strings.
 * SM4 keys are 16-byte strings or 32 hex digits. The DES key of the universal certificate hash is
 * read from {@code rpc.auth.universal.key}.
 */
public final class EncryptionUtils {

    private static final String SM4 = "SM4/ECB/PKCS5Padding";

    /**
     * PKCS#1 v1.5 padding uses 11 bytes of each block, which is why encryption chunks are the
     * modulus length minus 11.
     */
    private static final String RSA = "RSA/ECB/PKCS1Padding";

    private static final String SIGN = "SHA256withRSA";

    private static final String DES = "DES/ECB/PKCS5Padding";

    static {
        // SM4 is requested below by provider name, and getInstance fails if that provider is not
        // registered.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private EncryptionUtils() {
    }

    public static String encryptBySM4(String message, String key) {
        try {
            Cipher cipher = Cipher.getInstance(SM4, BouncyCastleProvider.PROVIDER_NAME);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sm4Key(key), "SM4"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // Encryption turns checked cipher failures into an unchecked exception, whereas
            // decryptBySM4 lets them reach its caller.
            throw new IllegalStateException("SM4 encryption failed", e);
        }
    }

    public static String decryptBySM4(String cipherText, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(SM4, BouncyCastleProvider.PROVIDER_NAME);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sm4Key(key), "SM4"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
    }

    private static byte[] sm4Key(String key) {
        // A 32-character hex string is always read as hex, two digits per byte: "0f1e" followed by
        // 28 more digits starts with bytes 0x0f and 0x1e. Such a string is never used as raw text.
        if (key != null && key.length() == 32 && key.matches("[0-9a-fA-F]+")) {
            byte[] bytes = new byte[16];
            for (int i = 0; i < 16; i++) {
                bytes[i] = (byte) Integer.parseInt(key.substring(2 * i, 2 * i + 2), 16);
            }
            return bytes;
        }
        // Any other key must be exactly 16 UTF-8 bytes. Null becomes empty and fails the same
        // check, as does a 16-character key with non-ASCII characters.
        byte[] bytes = key == null ? new byte[0] : key.getBytes(StandardCharsets.UTF_8);
        if (bytes.length != 16) {
            throw new IllegalArgumentException("An SM4 key has 16 bytes");
        }
        return bytes;
    }

    /**
     * A text longer than one RSA block is encrypted block by block (the blocks concatenated).
     */
    public static String encryptByRSA(PublicKey publicKey, String message) throws Exception {
        Cipher cipher = Cipher.getInstance(RSA);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return Base64.getEncoder().encodeToString(rsaBlocks(cipher, message.getBytes(StandardCharsets.UTF_8),
                rsaBlockSize(publicKey) - 11));
    }

    public static String decryptByRSA(PrivateKey privateKey, String cipherText) throws Exception {
        Cipher cipher = Cipher.getInstance(RSA);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        // Decryption takes whole cipher blocks of one modulus length each, matching the chunks
        // encryptByRSA wrote.
        return new String(rsaBlocks(cipher, Base64.getDecoder().decode(cipherText), rsaBlockSize(privateKey)),
                StandardCharsets.UTF_8);
    }

    private static int rsaBlockSize(Key key) {
        // Rounds the modulus bit length up to bytes: a 2048-bit key gives 256, so plaintext chunks
        // hold 245 bytes. A non-RSA key fails the cast.
        return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
    }

    private static byte[] rsaBlocks(Cipher cipher, byte[] input, int blockSize) throws GeneralSecurityException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Each chunk is its own doFinal call. A 600-byte message under a 2048-bit key splits into
        // 245, 245 and 110 bytes and encrypts to 768 bytes. Empty input gives empty output.
        for (int offset = 0; offset < input.length; offset += blockSize) {
            output.writeBytes(cipher.doFinal(input, offset, Math.min(blockSize, input.length - offset)));
        }
        return output.toByteArray();
    }

    public static boolean verify(PublicKey publicKey, String message, String signature) {
        try {
            Signature verifier = Signature.getInstance(SIGN);
            verifier.initVerify(publicKey);
            verifier.update(message.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Malformed Base64 or an unusable key yields false instead of an exception.
            return false;
        }
    }

    public static String sign(PrivateKey privateKey, String message) {
        try {
            Signature signature = Signature.getInstance(SIGN);
            signature.initSign(privateKey);
            signature.update(message.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("RSA signing failed", e);
        }
    }

    public static String decryptByDES(String cipherText) throws Exception {
        // The key is read from configuration on every call. DESKeySpec uses its first 8 UTF-8
        // bytes and rejects shorter keys.
        String key = ConfigUtils.get("rpc.auth.universal.key");
        if (key == null || key.isEmpty()) {
            throw new IllegalStateException("rpc.auth.universal.key is not configured");
        }
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
        Cipher cipher = Cipher.getInstance(DES);
        cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
        return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
    }
}
