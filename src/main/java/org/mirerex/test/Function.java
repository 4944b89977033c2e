/*
 * Turns a textual function declaration from a test script into a configured Function instance. A
 * static registry maps each function type's regex Pattern to its class. getFunction tries each
 * pattern against the whole declaration, creates the first class that matches, attaches the owning
 * TestScriptDef and then passes the regex Matcher to init so the subclass can read its captured
 * groups. Subclasses then generate a value with generateValue or check a received value with
 * checkValue, and reach script parameters through the protected helpers.
 */
package org.mirerex.test;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mirerex.test.functions.Base64BasicFunction;
import org.mirerex.test.functions.Base64MimeFunction;
import org.mirerex.test.functions.Base64ToHexFunction;
import org.mirerex.test.functions.DeflateFunction;
import org.mirerex.test.functions.MacFunction;
import org.mirerex.test.functions.MaskPanFunction;
import org.mirerex.test.functions.NowFunction;
import org.mirerex.test.functions.PanFunction;
import org.mirerex.test.functions.SignFunction;
import org.mirerex.test.functions.StringToHexFunction;
import org.mirerex.test.functions.TimestampFunction;
import org.mirerex.test.functions.UrlEncodeFunction;
import org.mirerex.test.functions.VerifyFunction;
import org.mirerex.util.UnexpectedException;

public abstract class Function {
    /**
     * Keyed by Pattern, so entries are found by iterating rather than by lookup; HashMap iteration
     * order is unspecified, so if two patterns could match the same declaration, which class is
     * chosen is not defined.
     */
    private static final Map<Pattern, Class<? extends Function>> functions = new HashMap<>();

    static {
        functions.put(NowFunction.PATTERN, NowFunction.class);
        functions.put(PanFunction.PATTERN, PanFunction.class);
        functions.put(MacFunction.PATTERN, MacFunction.class);
        functions.put(SignFunction.PATTERN, SignFunction.class);
        functions.put(VerifyFunction.PATTERN, VerifyFunction.class);
        functions.put(MaskPanFunction.PATTERN, MaskPanFunction.class);
        functions.put(DeflateFunction.PATTERN, DeflateFunction.class);
        functions.put(Base64ToHexFunction.PATTERN, Base64ToHexFunction.class);
        functions.put(Base64MimeFunction.PATTERN, Base64MimeFunction.class);
        functions.put(Base64BasicFunction.PATTERN, Base64BasicFunction.class);
        functions.put(UrlEncodeFunction.PATTERN, UrlEncodeFunction.class);
        functions.put(StringToHexFunction.PATTERN, StringToHexFunction.class);
        functions.put(TimestampFunction.PATTERN, TimestampFunction.class);
    }

    /**
     * Set by getFunction before init runs, so init and later calls can use the parameter helpers
     * below.
     */
    protected TestScriptDef testScriptDef;

    /**
     * Uses matches(), not find(), so the pattern must cover the entire declaration; for example, a
     * declaration with extra trailing text matches no entry.
     */
    public static Function getFunction(String declaration, TestScriptDef testScriptDef) throws TestScriptDefException {
        for (Map.Entry<Pattern, Class<? extends Function>> entry : functions.entrySet()) {
            Matcher matcher = entry.getKey().matcher(declaration);
            if (matcher.matches()) {
                try {
                    // Class.newInstance needs an accessible no-argument constructor on each
                    // registered class; reflection failures are wrapped as unchecked
                    // UnexpectedException.
                    Function function = entry.getValue().newInstance();
                    function.testScriptDef = testScriptDef;
                    function.init(matcher);
                    return function;
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new UnexpectedException(e);
                }
            }
        }
        // Reached when no registered pattern matches; this is an unchecked
        // IllegalArgumentException, not the declared TestScriptDefException.
        throw new IllegalArgumentException("Invalid function or syntax error: " + declaration);
    }

    /**
     * Receives the successful Matcher, so group indices are defined by the subclass's own PATTERN.
     */
    protected abstract void init(Matcher matcher) throws TestScriptDefException;

    public abstract String getRegex();

    public abstract void checkValue(String value, Map<String, String> parameterValues) throws Exception;

    public abstract String generateValue(Map<String, String> parameterValues);

    /**
     * Delegates to the owning script; valid only after getFunction has assigned testScriptDef.
     */
    protected String getParameterDeclaration(String name) {
        return testScriptDef.getParameterDeclaration(name);
    }

    protected void checkAndStoreParams(Map<String, String> capturedParameters, Map<String, String> parameterValues) {
        testScriptDef.checkAndStoreParams(capturedParameters, parameterValues);
    }
}
