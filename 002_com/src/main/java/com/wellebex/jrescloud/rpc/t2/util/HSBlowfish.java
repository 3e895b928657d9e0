package com.wellebex.jrescloud.rpc.t2.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish (ECB, PKCS5 padding) on the JDK's cipher, with Base64 text for the encrypted side.
 */
public class HSBlowfish {

	private static final String TRANSFORMATION = "Blowfish/ECB/PKCS5Padding";

	private final SecretKeySpec key;

	public HSBlowfish(byte[] key) {
		this.key = new SecretKeySpec(key, "Blowfish");
	}

	/** Encrypts data and returns the cipher text as Base64 bytes. */
	public byte[] encodeWithBase64(byte[] data) throws GeneralSecurityException {
		return Base64.getEncoder().encode(cipher(Cipher.ENCRYPT_MODE).doFinal(data));
	}

	/** Decrypts Base64 cipher text (surrounding white space is ignored). */
	public byte[] decodeWithBase64(byte[] data) throws GeneralSecurityException {
		String text = new String(data, StandardCharsets.ISO_8859_1).trim();
		return cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(text));
	}

	/** Reads the Base64 cipher text stored in the file fileName and decrypts it with key. */
	public static byte[] decodeData(byte[] key, String fileName) {
		try {
			return new HSBlowfish(key).decodeWithBase64(Files.readAllBytes(Paths.get(fileName)));
		} catch (IOException | GeneralSecurityException e) {
			throw new IllegalStateException("cannot read the encrypted file " + fileName + ": " + e.getMessage(), e);
		}
	}

	private Cipher cipher(int mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, key);
		return cipher;
	}
}
