/*
 * Parses a classpath test script line by line into a TestScriptDef. Each line that is neither
 * blank nor starts with "//" must be a parameter declaration, a message header or a delay
 * directive, tried in that order. A message header also consumes the following lines up to "---"
 * as its body, so the same reader is shared between the outer loop and the body reader. A pending
 * delay or cron kept in ReadState is attached to the next message and then cleared. Any parsing
 * failure is rethrown with the script name and the current line number.
 */
package org.mirerex.test;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mirerex.util.CronUtil;

public class TestScriptReader {
	/**
	 * Matches "name: declaration"; the greedy declaration group also keeps any trailing
	 * whitespace.
	 */
	private static final Pattern PATTERN_PARAMETER = Pattern
			.compile("\\s*(?<name>\\w+)\\s*:\\s*(?<declaration>.*)\\s*");
	/**
	 * Matches "<<<" (incoming) or ">>>" (outgoing), a participant name and optional parenthesised
	 * context parameter names, e.g. ">>> server(user, session)".
	 */
	private static final Pattern PATTERN_MESSAGE = Pattern
			.compile("(?<direction>(?:<<<)|(?:>>>))\\s+(?<participant>\\w+)\\s*(?:\\(\\s*(?<context>\\w+\\s*(?:\\s*,\\s*\\w+)*)\\s*\\))?");
	/**
	 * "... 5s" sets a delay in whole seconds; any other text after "... ", including "... 5", is
	 * taken as a cron expression.
	 */
	private static final Pattern PATTERN_DELAY = Pattern.compile("\\.\\.\\. (?:((?<seconds>\\d+)s)|(?<cron>.+))");
	/**
	 * A reference such as "${userId}"; the name must start with a lowercase letter.
	 */
	private static final Pattern PATTERN_PARAMETER_REF = Pattern
			.compile("\\$\\{(?<name>[a-z]\\w*)\\}");
	/**
	 * Participants keyed by the name the script uses after the direction arrows.
	 */
	private Map<String, Participant> participants;

	/**
	 * Timing for the next message only: delay in milliseconds, or a cron expression.
	 */
	private class ReadState {
		private int delay;
		private String cron;
	}

	/**
	 * Copies each map key into its participant's name field, so the passed participant objects are
	 * changed.
	 */
	TestScriptReader(Map<String, Participant> participants) {
		this.participants = participants;
		for(Map.Entry<String, Participant> entry: participants.entrySet()) {
			entry.getValue().name = entry.getKey();
		}
	}

	/**
	 * A resource that cannot be found yields an empty TestScriptDef rather than an error. Any
	 * exception thrown while parsing, including read errors, is wrapped with "testName:lineNumber"
	 * so the failing line can be located.
	 */
	TestScriptDef readTestScriptDef(String resourceName) throws TestScriptDefException {
		TestScriptDef testScriptDef = new TestScriptDef(resourceName);
		InputStream is = TestScriptReader.class.getClassLoader().getResourceAsStream(resourceName);
		if (is == null) {
			return testScriptDef;
		}
		try (InputStreamReader in = new InputStreamReader(is, StandardCharsets.UTF_8);
				LineNumberReader reader = new LineNumberReader(in)) {
			try {
				readTestScriptDef(reader, testScriptDef);
			} catch (Exception ex) {
				throw new TestScriptDefException("Error in " + testScriptDef.getTestName() + ":" + reader.getLineNumber(), ex);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return testScriptDef;
	}

	/**
	 * Lines beginning with "//" in the first column are skipped; an indented "//" line goes
	 * through the parsers and fails as a syntax error.
	 */
	private void readTestScriptDef(LineNumberReader reader, TestScriptDef testScriptDef) throws IOException, TestScriptDefException {
		String line;
		ReadState readState = new ReadState();
		while((line = reader.readLine()) != null) {
			if(!line.startsWith("//") && !line.trim().isEmpty()) {
				if(!tryParseParameter(line, testScriptDef) &&
						!tryParseMessage(reader, line, testScriptDef, readState) &&
						!tryParseDelay(line, readState)) {
					throw new TestScriptDefException("Syntax error: " + line);
				}
			}
		}
	}

	private boolean tryParseParameter(String line, TestScriptDef testScriptDef) throws TestScriptDefException {
		Matcher matcher = PATTERN_PARAMETER.matcher(line);
		if(matcher.matches()) {
			String name = matcher.group("name");
			// A second declaration of the same name throws, and the caller wraps this with the
			// line number.
			testScriptDef.parameters.merge(
					name,
					new ParameterDef(testScriptDef, name, matcher.group("declaration")),
					(existing, duplicate) -> { throw new RuntimeException("Duplicate parameter declaration: " + name); });
			return true;
		}
		return false;
	}

	private boolean tryParseMessage(LineNumberReader reader, String line, TestScriptDef testScriptDef, ReadState readState)
			throws TestScriptDefException, IOException {
		Map<String, ParameterDef> parameters = testScriptDef.parameters;
		List<MessageDef> messages = testScriptDef.messages;
		Matcher matcher = PATTERN_MESSAGE.matcher(line);
		if(matcher.matches()) {
			boolean incoming = "<<<".equals(matcher.group("direction"));
			String participantName = matcher.group("participant");
			Participant participant = participants.get(participantName);
			if(participant == null) {
				throw new TestScriptDefException("Unknown participant: " + participantName);
			}
			// Context names are checked only against parameters declared earlier in the script.
			String[] contextParameters = getContextParameters(matcher.group("context"), parameters);
			MessageDef messageDef = participant.newMessageDef(incoming);
			// The header has just been read, so this is its own line number.
			messageDef.startLine = reader.getLineNumber();
			messageDef.delay = readState.delay;
			messageDef.cron = readState.cron;
			// Clearing here makes a delay or cron apply to exactly one message.
			readState.delay = 0;
			readState.cron = null;
			Set<String> parameterRefs = new HashSet<>();
			StringBuilder declaration = new StringBuilder();
			// Consumes the body lines and the closing "---" from the shared reader.
			readMessageDef(reader, parameters, parameterRefs, declaration);
			// The size before adding is the new message's zero-based index.
			messageDef.init(testScriptDef, messages.size(), incoming, participant, contextParameters, declaration.toString(), parameterRefs);
			messages.add(messageDef);
			return true;
		}
		return false;
	}

	private boolean tryParseDelay(String line, ReadState readState) throws TestScriptDefException {
		Matcher matcher = PATTERN_DELAY.matcher(line);
		if (matcher.matches()) {
			// Two directives without a message between them are rejected. "... 0s" leaves delay at
			// 0, so it does not block a second directive.
			if (readState.delay > 0 || readState.cron != null) {
				throw new TestScriptDefException("Delay or cron already specified for next message");
			} else {
				if (matcher.group("seconds") != null) {
					// Seconds to milliseconds, e.g. "... 2s" gives 2000.
					readState.delay = 1000 * Integer.parseInt(matcher.group("seconds"));
				} else {
					readState.cron = matcher.group("cron");
					try {
						// CronUtil reports an invalid expression with IllegalArgumentException,
						// which becomes a script error with usage examples.
						CronUtil.checkValid(readState.cron);
					} catch (IllegalArgumentException e) {
						throw new TestScriptDefException("Invalid delay declaration: " + line + "\n" +
								"Valid examples:" +
								"\n... 2s          // delay for 2 seconds" +
								"\n... * 5 * * * * // fire all crons with specified expression\n",
								e);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads up to a line that trims to "---", or to end of input, and excludes that terminator.
	 * Lines are joined with "\n". Blank lines before the first text add no separator because the
	 * builder is still empty. Every "${name}" must already be declared, and each one is recorded
	 * once in parameterRefs.
	 */
	private void readMessageDef(LineNumberReader reader, Map<String, ParameterDef> parameters, Set<String> parameterRefs,
			StringBuilder declaration) throws IOException, TestScriptDefException {
		String line;
		while((line = reader.readLine()) != null && !"---".equals(line.trim())) {
			Matcher matcher = PATTERN_PARAMETER_REF.matcher(line);
			while(matcher.find()) {
				String parameterRef = matcher.group("name");
				if (!parameters.containsKey(parameterRef)) {
					throw new TestScriptDefException("Undeclared parameter: " + parameterRef);
				}
				parameterRefs.add(parameterRef);
			}
			if(declaration.length() > 0) {
				declaration.append("\n");
			}
			declaration.append(line);
		}
	}

	/**
	 * Returns null when the header has no parentheses. Otherwise it splits on commas with
	 * surrounding spaces, e.g. "user , session" gives ["user", "session"], and each name must be
	 * declared.
	 */
	private String[] getContextParameters(String contextParametersString, Map<String, ParameterDef> parameters)
			throws TestScriptDefException {
		if(contextParametersString == null) {
			return null;
		}
		String[] contextParameters = contextParametersString.split("\\s*,\\s*");
		for(String contextParameter: contextParameters) {
			if(!parameters.containsKey(contextParameter)) {
				throw new TestScriptDefException("Undeclared parameter: " + contextParameter);
			}
		}
		return contextParameters;
	}
}
