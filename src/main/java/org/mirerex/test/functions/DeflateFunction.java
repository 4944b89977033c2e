/*
 * Checks and produces values that are Base64 text of zlib-compressed UTF-8 content, from a script
 * expression deflate(...) whose inner text is the pattern. Checking decodes and inflates a value,
 * matches it against that pattern and passes the captured parameters on; generating resolves
 * references, deflates and encodes. init must run first, since it sets text.
 */
package org.mirerex.test.functions;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterInputStream;
import java.util.zip.InflaterInputStream;

import org.mirerex.test.Function;
import org.mirerex.test.TestScriptDefException;
import org.mirerex.test.Value;
import org.mirerex.util.UnexpectedException;

@SuppressWarnings("unused")
public class DeflateFunction extends Function {
	/**
	 * Greedy .* captures up to the last parenthesis, so deflate(a)(b) gives text "a)(b".
	 */
	public static final Pattern PATTERN = Pattern.compile("deflate\\((?<text>.*)\\)");
	private Value text;

	@Override
	protected void init(Matcher matcher) throws TestScriptDefException {
		text = new Value("Inflated content", matcher.group("text"), testScriptDef);
	}

	@Override
	public String getRegex() {
		// Needs at least four Base64 characters with no line breaks.
		return "(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)";
	}

	@Override
	public void checkValue(String value, Map<String, String> parameterValues) throws Exception {
		String string;
		// The MIME decoder skips characters outside the Base64 alphabet, such as line breaks.
		try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(value)))) {
			string = new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
		}
		Map<String, String> capturedParameters = new HashMap<>();
		text.match(string, capturedParameters);
		checkAndStoreParams(capturedParameters, parameterValues);
	}

	@Override
	public String generateValue(Map<String, String> parameterValues) {
		try {
			String value = text.resolveRefs(parameterValues);
			try (InputStream in = new DeflaterInputStream(new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8)))) {
				// The basic encoder adds no line breaks, so the output stays within getRegex.
				return new String(Base64.getEncoder().encode(ByteStreams.toByteArray(in)));
			}
		} catch (IOException e) {
			throw new UnexpectedException(e);
		}
	}
}
