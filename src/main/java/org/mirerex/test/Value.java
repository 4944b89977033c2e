/*
 * Turns a text template containing "${name}" references into a regex, with the literal text quoted
 * and each reference replaced by a capture group built from its parameter. match() checks an
 * actual text against the regex. On success it records the captured parameter values; on failure
 * it throws an AssertionError showing the mismatching line with a caret under the first bad
 * column. Both sides have line endings normalised to "\n". resolveRefs goes the other way, filling
 * the references in to produce text.
 */
package org.mirerex.test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ComparisonFailure;

public class Value {
	private static final String NL = "\n";
	private String title;
	private String declaration;
	/**
	 * Parameter names in capture-group order; group i+1 belongs to index i provided no match
	 * string adds capturing groups of its own. A name appears once per occurrence.
	 */
	private List<String> parameterRefs = new ArrayList<>();
	private TestScriptDef testScriptDef;
	private Pattern pattern;

	public Value(String title, String declaration, TestScriptDef testScriptDef) throws TestScriptDefException {
		this.title = title;
		this.declaration = normalize(declaration);
		this.testScriptDef = testScriptDef;
		// Quote the literal text and replace each parameter reference with a capturing group
		StringBuilder sb = new StringBuilder(Pattern.quote(this.declaration));
		Matcher matcher;
		// The matcher is rebuilt each pass because sb changes. Each replacement closes the quote
		// with \E and reopens it with \Q, e.g. "id=${x};" becomes "\Qid=\E(...)\Q;\E".
		while((matcher = ParameterDef.PATTERN_REF.matcher(sb)).find()) {
			String name = matcher.group("name");
			ParameterDef parameterDef = testScriptDef.parameters.get(name);
			if(parameterDef == null) {
				throw new TestScriptDefException("Undeclared parameter: " + name);
			}
			parameterRefs.add(name);
			sb.replace(matcher.start(), matcher.end(), "\\E(" + parameterDef.getMatchString(parameterRefs) + ")\\Q");
		}
		pattern = Pattern.compile(sb.toString());
	}

	public String getDeclaration() {
		return declaration;
	}

	public String resolveRefs(Map<String, String> parameterValues) {
		return ParameterDef.resolveParameterRefs(declaration, testScriptDef, parameterValues);
	}

	public void match(String value, Map<String, String> capturedParameters) {
		if(value == null) {
			throw new AssertionError(title + " not specified");
		}
		String wholeValue = value = normalize(value);
		Matcher matcher = pattern.matcher(value);
		if(!matcher.matches()) {
			String declaration = this.declaration;
			// Column of the first character that cannot be matched, counted over the whole value.
			int mismatchPos = getMismatchPos(value);
			boolean leftCut = false;
			boolean rightCut = false;
			int valueNewline;
			int declarationNewline;
			// Drops complete lines before the mismatch from both texts in step, so only the
			// failing line is shown. For value "a\nbX" against "a\nbc", the position goes from 3
			// to 1 after one cut.
			while((valueNewline = value.indexOf(NL)) != -1
					&& valueNewline < mismatchPos &&
					(declarationNewline = declaration.indexOf(NL)) != -1) {
				value = value.substring(valueNewline + NL.length());
				declaration = declaration.substring(declarationNewline + NL.length());
				mismatchPos -= (valueNewline + NL.length());
				leftCut = true;
			}
			valueNewline = value.indexOf(NL);
			int cutDeclarationNewline = declaration.indexOf(NL);
			if(valueNewline != -1) {
				value = value.substring(0, valueNewline);
				rightCut = true;
			}
			if(cutDeclarationNewline != -1) {
				declaration = declaration.substring(0, cutDeclarationNewline);
			}
			// The prefix before the caret is 3 characters ("..." or spaces) plus 10 spaces, the
			// same as "declaration: ", so the caret sits under the mismatching column.
			char[] spaces = new char[mismatchPos];
			Arrays.fill(spaces, ' ');
			String message = String.format("%s mismatch %s\n" +
							"declaration: %s\n" +
							"     actual: %s\n" +
							"%s          %s^",
					title, leftCut ? "\n..." : "",
					declaration,
					value,
					rightCut ? "..." : "   ", new String(spaces));
			// The attached ComparisonFailure carries the full normalised texts for a side-by-side
			// diff.
			throw new AssertionError(message, new ComparisonFailure("Whole " + title, this.declaration, wholeValue));
		} else {
			for(int i = 0; i < parameterRefs.size(); i++) {
				String parameterName = parameterRefs.get(i);
				String parameterValue = matcher.group(i + 1);
				// A parameter captured again, here or by an earlier call using the same map, must
				// have the same value.
				String prevValue = capturedParameters.put(parameterName, parameterValue);
				if(prevValue != null && !prevValue.equals(parameterValue)) {
					throw new AssertionError("Ambiguous value for ${" + parameterName + "}: '" + prevValue + "' or '" + parameterValue + "'");
				}
			}
		}
	}

	/**
	 * Removes characters from the end until the prefix either matches fully or the matcher hits
	 * the end of input, meaning the prefix could still be extended to a match. Returns that prefix
	 * length, and 0 for an empty value.
	 */
	int getMismatchPos(String value) {
		StringBuilder sb = new StringBuilder(value);
		while(sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
			Matcher matcher = pattern.matcher(sb);
			if(matcher.matches() || matcher.hitEnd()) {
				return sb.length();
			}
		}
		return 0;
	}

	/**
	 * Turns CRLF and lone CR into LF, in that order, so CRLF becomes a single LF.
	 */
	private String normalize(String value) {
		return value.replace("\r\n", "\n").replace("\r", "\n");
	}
}
