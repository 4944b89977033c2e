/*
 * Loads a properties resource whose values for keys containing "password" or "pin" are kept
 * encrypted. Each such line is decrypted when its value is uppercase hex and encrypted otherwise,
 * building a plain copy to load and an encrypted copy of the file. If the encrypted copy differs
 * from the original and the resource is a plain file, the file is rewritten, so clear-text values
 * are replaced on first load. An encrypted value is AES/CBC ciphertext followed by an HMAC-SHA256
 * over it, both in hex.
 */
package org.mirerex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

public class EncryptedProperties extends Properties {

	/**
	 * Lines starting with '#' never match. The key runs to the first '=', and the check for
	 * "password" or "pin" is case-sensitive.
	 */
	private static final Pattern PATTERN_PASSWORD_LINE = Pattern.compile("(?<key>[^#][^=]*(password|pin)[^=]*)=(?<value>.*)");
	/**
	 * Matches 32 or more uppercase hex digits, the form encrypt produces; lowercase hex does not
	 * match.
	 */
	private static final Pattern PATTERN_ENCRYPTED_VALUE = Pattern.compile("([0-9A-F]{32,})+");
	private static final IvParameterSpec ZERO_IV = new IvParameterSpec(new byte[16]);
	private static final SecretKeySpec CIPHER_KEY = new SecretKeySpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, "AES");
	private static final SecretKeySpec HMAC_KEY = new SecretKeySpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, "HmacSHA256");

	public EncryptedProperties(ClassLoader classLoader, String resourceName) throws IOException, GeneralSecurityException {
		URL url = classLoader.getResource(resourceName);
		if (url == null) throw new FileNotFoundException("Unable to read " + resourceName);
		StringBuilder original = new StringBuilder();
		StringBuilder plain = new StringBuilder();
		StringBuilder encrypted = new StringBuilder();
		try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
			int lineNumber = 0;
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				lineNumber++;
				// Every line, including the last, gets "\n" in all three copies, so original and
				// encrypted compare equal unless some value was encrypted.
				original.append(line).append("\n");
				try {
					Matcher matcher = PATTERN_PASSWORD_LINE.matcher(line);
					if (matcher.matches()) {
						String key = matcher.group("key");
						String value = matcher.group("value");
						if (PATTERN_ENCRYPTED_VALUE.matcher(value).matches()) {
							plain.append(key).append("=").append(decrypt(value)).append("\n");
							encrypted.append(line).append("\n");
						} else {
							plain.append(line).append("\n");
							// A clear-text value is kept as is for loading and replaced by its
							// encrypted form in the copy that is written back.
							encrypted.append(key).append("=").append(encrypt(value)).append("\n");
						}
					} else {
						plain.append(line).append("\n");
						encrypted.append(line).append("\n");
					}
				} catch (Exception e) {
					// Each failure is reported with the resource name and line number, such as
					// "app.properties:12".
					throw new IllegalArgumentException("Error in " + resourceName + ":" + lineNumber, e);
				}
			}
		}
		// Only a file: URL can be rewritten; a resource inside a jar is loaded but left unchanged.
		if (!original.toString().equals(encrypted.toString()) && "file".equals(url.getProtocol())) {
			try (FileOutputStream fos = new FileOutputStream(new File(URI.create(url.toString())))) {
				fos.write(encrypted.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		// Properties parsing runs on the decrypted text, so escapes and line continuations work as
		// in a normal properties file.
		load(new StringReader(plain.toString()));
	}

	private String encrypt(String value) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, CIPHER_KEY, ZERO_IV);
		byte[] cipherBytes = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));

		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(HMAC_KEY);
		byte[] macBytes = mac.doFinal(cipherBytes);

		// The ciphertext hex is followed by 64 hex digits of MAC; since padding always yields at
		// least one 16-byte block, every result has at least 96 digits.
		return DatatypeConverter.printHexBinary(cipherBytes) + DatatypeConverter.printHexBinary(macBytes);
	}

	private String decrypt(String value) throws GeneralSecurityException {
		try {
			// The last 64 hex digits are the 32-byte MAC, and everything before them is
			// ciphertext.
			byte[] cipherBytes = DatatypeConverter.parseHexBinary(value.substring(0, value.length() - 64));
			byte[] macBytes = DatatypeConverter.parseHexBinary(value.substring(value.length() - 64, value.length()));

			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(HMAC_KEY);
			// The MAC is checked over the ciphertext before decrypting, so an altered value fails
			// here rather than during unpadding.
			if (!Arrays.equals(macBytes, mac.doFinal(cipherBytes)))
				throw new IllegalArgumentException("Invalid MAC");

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, CIPHER_KEY, ZERO_IV);
			byte[] bytes = cipher.doFinal(cipherBytes);
			return new String(bytes, StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Every failure, including a MAC mismatch, is rethrown with the offending value in the
			// message.
			throw new IllegalArgumentException("Invalid encrypted value: " + value, e);
		}
	}

}
