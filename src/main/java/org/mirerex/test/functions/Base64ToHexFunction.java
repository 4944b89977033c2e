/*
 * Implements "b64toHex(text)": it resolves the parameter references, Base64-decodes the result and
 * prints the bytes as uppercase hex. checkValue needs an exact match with the generated value.
 */
package org.mirerex.test.functions;

import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import org.mirerex.test.Function;
import org.mirerex.test.ParameterDef;
import org.junit.Assert;

@SuppressWarnings("unused")
public class Base64ToHexFunction extends Function {
	public static final Pattern PATTERN = Pattern.compile("b64toHex\\((?<text>.*)\\)");

	private String text;

	@Override
	protected void init(Matcher matcher) {
		text = matcher.group("text");
	}

	@Override
	public String getRegex() {
		return "[0-9A-Z]{40}";
	}

	@Override
	public void checkValue(String value, Map<String, String> parameterValues) throws Exception {
		Assert.assertEquals(generateValue(parameterValues), value);
	}

	@Override
	public String generateValue(Map<String, String> parameterValues) {
		String value = ParameterDef.resolveParameterRefs(text, testScriptDef, parameterValues);
		// Throws IllegalArgumentException when the resolved text is not valid Base64.
		return DatatypeConverter.printHexBinary(Base64.getDecoder().decode(value));
	}
}
