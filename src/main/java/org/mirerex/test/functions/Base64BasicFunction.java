/*
 * Implements "base64(text)": the expected value is the text with its parameter references
 * resolved, then encoded to Base64 using the charset named by the "base64encoding" parameter,
 * UTF-8 by default. checkValue needs an exact match. On a mismatch it rethrows a ComparisonFailure
 * between the decoded texts, with the encoded comparison as its cause.
 */
package org.mirerex.test.functions;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mirerex.test.Function;
import org.mirerex.test.ParameterDef;
import org.junit.Assert;
import org.junit.ComparisonFailure;

@SuppressWarnings("unused")
public class Base64BasicFunction extends Function {
	/**
	 * The greedy group takes everything up to the last ")".
	 */
	public static final Pattern PATTERN = Pattern.compile("base64\\((?<text>.*)\\)");
	private String text;

	@Override
	protected void init(Matcher matcher) {
		text = matcher.group("text");
	}

	@Override
	public String getRegex() {
		return "[0-9A-Za-z+/]+={0,2}";
	}

	@Override
	public void checkValue(String value, Map<String, String> parameterValues) throws Exception {
		try {
			Assert.assertEquals(generateValue(parameterValues), value);
		} catch (ComparisonFailure e) {
			ComparisonFailure decodedFailure = new ComparisonFailure("Base64 decoded:", getExpectedValue(parameterValues), decode(value, parameterValues));
			decodedFailure.initCause(e);
			throw decodedFailure;
		}
	}

	@Override
	public String generateValue(Map<String, String> parameterValues) {
		return encode(getExpectedValue(parameterValues), parameterValues);
	}

	private String getExpectedValue(Map<String, String> parameterValues) {
		return ParameterDef.resolveParameterRefs(text, testScriptDef, parameterValues);
	}

	private String getEncoding(Map<String, String> parameterValues) {
		// An unknown charset name makes encode throw IllegalStateException.
		return parameterValues.getOrDefault("base64encoding", StandardCharsets.UTF_8.name());
	}

	private String encode(String value, Map<String, String> parameterValues) {
		try {
			return Base64.getEncoder().encodeToString(value.getBytes(getEncoding(parameterValues)));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private String decode(String value, Map<String, String> parameterValues) {
		try {
			return new String(Base64.getDecoder().decode(value), getEncoding(parameterValues));
		} catch (Exception e) {
			// Input that is not valid Base64, or an unknown charset, gives the exception message
			// in place of the decoded text, so the failure report can still be built.
			return e.getMessage();
		}
	}
}
