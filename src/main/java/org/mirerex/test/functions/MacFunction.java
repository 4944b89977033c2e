/*
 * Implements "mac('alg', 'data', 'hexkey')": init builds one Mac from the algorithm name and the
 * hex-decoded key. generateValue resolves parameter references in the data, computes the MAC over
 * its default-charset bytes and returns uppercase hex. checkValue needs an exact match. The Mac
 * instance is shared by every call on this function object.
 */
package org.mirerex.test.functions;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.mirerex.test.Function;
import org.mirerex.test.ParameterDef;
import org.junit.Assert;

@SuppressWarnings("unused")
public class MacFunction extends Function {
	/**
	 * The key must be an even number of hex digits; the data group is greedy up to the final "',
	 * '" before the key.
	 */
	public static final Pattern PATTERN = Pattern.compile("mac\\('(?<alg>\\w+)', '(?<data>.*)', '(?<key>(?:[0-9A-Fa-f][0-9A-Fa-f])+)'\\)");
	private String dataTemplate;
	private Mac mac;

	/**
	 * A standalone entry point that prints the hex MAC of one fixed string under two keys, outside
	 * the function machinery.
	 */
	public static void main(String[] args) throws NoSuchAlgorithmException, InvalidKeyException {
		Mac mac = Mac.getInstance("HmacSha1");
		SecretKeySpec key = new SecretKeySpec(DatatypeConverter.parseHexBinary("00112233445566778899AABBCCDDEEFF"), "HmacSha1");
		mac.init(key);
		byte[] bytes = mac.doFinal("511.483USD677144616IT Books. Qty: 217Books Online Inc.14www.sample.com1512345678901234589999999919pgw@mail.sample.com11--142003010515302116F2B2DD7E603A7ADA33https://www.sample.com/shop/reply".getBytes());
		System.out.println(DatatypeConverter.printHexBinary(bytes));
		SecretKeySpec key2 = new SecretKeySpec(DatatypeConverter.parseHexBinary("00112233445566778899AABBCCDDEEAA"), "HmacSha1");
		mac.init(key2);
		byte[] bytes2 = mac.doFinal("511.483USD677144616IT Books. Qty: 217Books Online Inc.14www.sample.com1512345678901234589999999919pgw@mail.sample.com11--142003010515302116F2B2DD7E603A7ADA33https://www.sample.com/shop/reply".getBytes());
		System.out.println(DatatypeConverter.printHexBinary(bytes2));
	}

	@Override
	protected void init(Matcher matcher) {
		String algorithm = matcher.group("alg");
		dataTemplate = matcher.group("data");
		try {
			mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(DatatypeConverter.parseHexBinary(matcher.group("key")), algorithm));
		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			// An unknown algorithm or an unusable key surfaces as IllegalArgumentException when
			// the script is read.
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public String getRegex() {
		return "(?:[0-9A-F][0-9A-F])+";
	}

	@Override
	public void checkValue(String value, Map<String, String> parameterValues) throws Exception {
		Assert.assertEquals(generateValue(parameterValues), value);
	}

	@Override
	public String generateValue(Map<String, String> parameterValues) {
		String data = ParameterDef.resolveParameterRefs(dataTemplate, testScriptDef, parameterValues);
		// Clears any leftover input before computing, since the Mac object is reused across calls.
		mac.reset();
		return DatatypeConverter.printHexBinary(mac.doFinal(data.getBytes()));
	}
}
