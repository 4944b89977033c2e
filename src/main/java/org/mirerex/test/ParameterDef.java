/*
 * Defines one named script parameter, either a "*" function or a regex whose ${name} references
 * point at other parameters of the same script. Values are produced lazily per value map: the
 * regex yields a random string whose references are then filled in recursively, and each result is
 * stored so every reference to a name in that map sees the same value. For checking incoming text,
 * getMatchString turns the declaration into a regex where each reference becomes a capturing
 * group, reporting referenced names in group order.
 */
package org.mirerex.test;

import com.mifmif.common.regex.Generex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParameterDef {
    /**
     * Names start with a lowercase letter followed by word characters.
     */
    static final Pattern PATTERN_REF = Pattern.compile("\\$\\{(?<name>[a-z]\\w*)\\}");

    TestScriptDef testScriptDef;
    String name;
    String declaration;
    private String regex;
    /**
     * Built lazily per thread from regex; only used for non-function parameters, so regex is set
     * whenever it is read.
     */
    private ThreadLocal<Generex> generex = ThreadLocal.withInitial(() -> new Generex(regex));
    private Function function;
    private String matchString;
    private List<String> matchRefs;

    public ParameterDef(TestScriptDef testScriptDef, String name, String declaration) throws TestScriptDefException {
        this.testScriptDef = testScriptDef;
        this.name = name;
        this.declaration = declaration;

        if (declaration.startsWith("*")) {
            function = Function.getFunction(declaration.substring(1), testScriptDef);
        } else {
            StringBuilder sb = new StringBuilder(declaration);
            Matcher matcher = PATTERN_REF.matcher(sb);
            while (matcher.find()) {
                String referenceName = matcher.group("name");
                // Escaping makes the generator emit references literally, e.g. ${id} becomes
                // \$\{id\}, which no longer matches, so the loop ends; getValue substitutes them
                // later.
                sb.replace(matcher.start(), matcher.end(), "\\$\\{" + referenceName + "\\}");
                matcher.reset();
            }
            regex = sb.toString().replace("<", "\\<").replace(">", "\\>");
            regex = requote(regex);
        }
    }

    private static final Pattern PATTERN_QUOTED = Pattern.compile("\\\\Q(.*?)\\\\E");
    private static final Pattern PATTERN_SPECIALS = Pattern.compile("[.^$*+?(){|\\[\\\\@]");

    /**
     * Replaces each \Q...\E span with its content where regex specials get a backslash, e.g.
     * \Qa.b\E becomes a\.b.
     */
    private static String requote(String regex) {
        StringBuilder sb = new StringBuilder(regex);
        Matcher matcher = PATTERN_QUOTED.matcher(sb);
        while (matcher.find()) {
            sb.replace(matcher.start(), matcher.end(), PATTERN_SPECIALS.matcher(matcher.group(1)).replaceAll("\\\\$0"));
            matcher.reset();
        }
        return sb.toString();
    }

    public static String resolveParameterRefs(String valueWithRefs, TestScriptDef testScriptDef, Map<String, String> parameterValues) {
        StringBuilder sb = new StringBuilder(valueWithRefs);
        // The matcher is rebuilt after each replacement because the buffer changed; an inserted
        // value containing ${x} is resolved as well.
        for (Matcher matcher = PATTERN_REF.matcher(sb); matcher.find(); matcher = PATTERN_REF.matcher(sb)) {
            String referenceName = matcher.group("name");
            ParameterDef referencedParameter = testScriptDef.parameters.get(referenceName);
            if (referencedParameter == null) {
                throw new IllegalArgumentException("Undeclared parameter reference: ${" + referenceName + "}");
            }
            sb.replace(matcher.start(), matcher.end(), referencedParameter.getValue(parameterValues));
        }
        return sb.toString();
    }

    public String getValue(Map<String, String> parameterValues) {
        String value = parameterValues.get(name);
        if (value != null) {
            return value;
        }
        if (function != null) {
            value = function.generateValue(parameterValues);
        } else {
            value = resolveParameterRefs(generex.get().random(), testScriptDef, parameterValues);
        }
        // Storing in the shared map gives one value per name per map and stops repeated references
        // from generating again.
        parameterValues.put(name, value);
        return value;
    }

    public String getMatchString(List<String> parameterRefs) {
        if (matchString == null) {
            matchRefs = new ArrayList<>();
            // Built once and cached with matchRefs; a function supplies its own regex, while a
            // declared one has its groups made non-capturing.
            StringBuilder sb = new StringBuilder(function != null ? function.getRegex() : nonCapturing(declaration));
            for (Matcher matcher = PATTERN_REF.matcher(sb); matcher.find(); matcher = PATTERN_REF.matcher(sb)) {
                String referenceName = matcher.group("name");
                ParameterDef referencedParameter = testScriptDef.parameters.get(referenceName);
                if (referencedParameter == null) {
                    throw new IllegalArgumentException("Undeclared parameter reference: ${" + referenceName + "}");
                }
                // The outer name is added before recursion adds nested ones, matching the order
                // groups open; e.g. "${a}-x" with a declared "${b}z" yields "((b's regex)z)-x" and
                // refs [a, b].
                matchRefs.add(referencedParameter.name);
                sb.replace(matcher.start(), matcher.end(), "(" + referencedParameter.getMatchString(matchRefs) + ")");
            }
            matchString = sb.toString();
        }
        parameterRefs.addAll(matchRefs);
        return matchString;
    }

    // Capturing groups of a declared regex would shift the groups that capture parameter values
    private static String nonCapturing(String regex) {
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        boolean inClass = false;
        for (int i = 0; i < regex.length(); i++) {
            // Text inside \Q...\E is copied unchanged, an escape copies both characters, and
            // parentheses in a character class stay literal; e.g. "(a|b)[(]" becomes "(?:a|b)[(]"
            // while "(?i)" is kept.
            char c = regex.charAt(i);
            if (quoted) {
                quoted = !regex.startsWith("\\E", i);
            } else if (c == '\\' && i + 1 < regex.length()) {
                quoted = regex.charAt(i + 1) == 'Q';
                sb.append(c);
                c = regex.charAt(++i);
            } else if (c == '[' || c == ']') {
                inClass = c == '[';
            } else if (c == '(' && !inClass && !regex.startsWith("(?", i)) {
                sb.append("(?:");
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public void checkValue(String value, Map<String, String> parameterValues) {
        try {
            // Only function parameters are checked; regex-declared values always pass, and any
            // failure surfaces as an AssertionError.
            if (function != null) {
                function.checkValue(value, parameterValues);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
