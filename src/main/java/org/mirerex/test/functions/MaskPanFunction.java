/*
 * Test-script function maskPan(...) expecting a masked card number. The argument, after its
 * parameter references are resolved against the script's values, is masked by MASK, and the
 * checked value must equal that result exactly.
 */
package org.mirerex.test.functions;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mirerex.protocol.mask.Mask;
import org.mirerex.test.Function;
import org.mirerex.test.ParameterDef;
import org.junit.Assert;

@SuppressWarnings("unused")
public class MaskPanFunction extends Function {
    /**
     * The pan group is greedy, so it runs to the last ')' of the matched text.
     */
    public static final Pattern PATTERN = Pattern.compile("maskPan\\((?<pan>.*)\\)");
    // first 6 and last 4 digits visible
    private static final Mask MASK = new Mask('*', 6, 4) {};
    private String pan;

    @Override
    protected void init(Matcher matcher) {
        pan = matcher.group("pan");
    }

    @Override
    public String getRegex() {
        // Only the shape of a masked value: six digits, one or more asterisks, four digits.
        return "\\d{6}\\*+\\d{4}";
    }

    @Override
    public void checkValue(String value, Map<String, String> parameterValues) throws Exception {
        // Exact comparison, so the mask character and masked length must also agree.
        Assert.assertEquals(generateValue(parameterValues), value);
    }

    @Override
    public String generateValue(Map<String, String> parameterValues) {
        return MASK.apply(ParameterDef.resolveParameterRefs(pan, testScriptDef, parameterValues));
    }
}
