/*
 * Implements "b64(template)": the actual value is decoded with the MIME decoder as UTF-8 text and
 * matched against a Value template. Parameters captured by the match are passed to
 * checkAndStoreParams. generateValue resolves the template and encodes it with the basic encoder.
 */
package org.mirerex.test.functions;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mirerex.test.Function;
import org.mirerex.test.TestScriptDefException;
import org.mirerex.test.Value;

@SuppressWarnings("unused")
public class Base64MimeFunction extends Function {
	public static final Pattern PATTERN = Pattern.compile("b64\\((?<text>.*)\\)");
	private Value text;

	@Override
	protected void init(Matcher matcher) throws TestScriptDefException {
		text = new Value("Raw content", matcher.group("text"), testScriptDef);
	}

	@Override
	public String getRegex() {
		// Requires a non-empty sequence of four-character groups, where only the last group may be
		// padded with "=" or "==".
		return "(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)";
	}

	@Override
	public void checkValue(String value, Map<String, String> parameterValues) throws Exception {
		String string = new String(Base64.getMimeDecoder().decode(value), StandardCharsets.UTF_8);
		Map<String, String> capturedParameters = new HashMap<>();
		text.match(string, capturedParameters);
		checkAndStoreParams(capturedParameters, parameterValues);
	}

	@Override
	public String generateValue(Map<String, String> parameterValues) {
		String value = text.resolveRefs(parameterValues);
		return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}
}
