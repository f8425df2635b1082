// Stand-in for the host platform's Triple-DES cipher: encrypts configuration files and decrypts uploads.
package com.mitebex.foundation.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.HexFormat;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DESede in CBC mode with PKCS5 padding, the same as {@code openssl enc -des-ede3-cbc -K KEY_HEX -iv IV_HEX}.
 */
public class UniversalTripleDES {
	public static final String KEY_HEX = "3435185a6f8bd9e4656e2200c93c4a40fe39eb85be39a1be";
	public static final String IV_HEX = "4c9ee621cf770cb3";
	private static final String TRANSFORMATION = "DESede/CBC/PKCS5Padding";

	private Cipher encrypter;
	private Cipher decrypter;

	public void initialize() throws SymmetricCipherException {
		try {
			encrypter = newCipher(Cipher.ENCRYPT_MODE);
			decrypter = newCipher(Cipher.DECRYPT_MODE);
		} catch (GeneralSecurityException e) {
			throw new SymmetricCipherException("Cannot set up " + TRANSFORMATION, e);
		}
	}

	/** Writes the properties encrypted, as one line of hex text. */
	public void storeProperties(Properties props, String path) throws SymmetricCipherException {
		try {
			ByteArrayOutputStream plain = new ByteArrayOutputStream();
			props.store(plain, null);
			String hex = HexFormat.of().formatHex(encrypter.doFinal(plain.toByteArray()));
			Files.write(Paths.get(path), (hex + "\n").getBytes(StandardCharsets.US_ASCII));
		} catch (IOException | GeneralSecurityException e) {
			throw new SymmetricCipherException("Cannot write encrypted properties " + path, e);
		}
	}

	/** Reads properties written by storeProperties, from the context class path or else the file system. */
	public Properties loadProperties(String name) throws SymmetricCipherException {
		try (InputStream in = open(name)) {
			String hex = new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim();
			Properties props = new Properties();
			props.load(new ByteArrayInputStream(decrypter.doFinal(HexFormat.of().parseHex(hex))));
			return props;
		} catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
			throw new SymmetricCipherException("Cannot read encrypted properties " + name, e);
		}
	}

	/** Decrypts a binary file as it is read. */
	public static InputStream getDecryptedInputStream(String path) throws IOException, SymmetricCipherException {
		Cipher cipher;
		try {
			cipher = newCipher(Cipher.DECRYPT_MODE);
		} catch (GeneralSecurityException e) {
			throw new SymmetricCipherException("Cannot set up " + TRANSFORMATION, e);
		}
		return new CipherInputStream(new FileInputStream(path), cipher);
	}

	private static InputStream open(String name) throws IOException {
		InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
		return in != null ? in : new FileInputStream(name);
	}

	private static Cipher newCipher(int mode) throws GeneralSecurityException {
		HexFormat hex = HexFormat.of();
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(hex.parseHex(KEY_HEX), "DESede"), new IvParameterSpec(hex.parseHex(IV_HEX)));
		return cipher;
	}
}
