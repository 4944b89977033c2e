package org.mirerex.test;

import java.util.Collections;
import java.util.Map;

/**
 * The parameters of a test script read by the real {@link TestScriptReader}, for tests outside this package.
 */
public class TestScriptParameters {
    private final TestScriptDef testScriptDef;

    public TestScriptParameters(String resourceName) throws TestScriptDefException {
        testScriptDef = new TestScriptReader(Collections.emptyMap()).readTestScriptDef(resourceName);
    }

    public TestScriptDef getTestScriptDef() {
        return testScriptDef;
    }

    /**
     * Null when the script declares no such parameter.
     */
    public ParameterDef get(String name) {
        return testScriptDef.parameters.get(name);
    }

    /**
     * Gives code outside this package access to the script's package-level check.
     */
    public void checkAndStoreParams(Map<String, String> capturedParameters, Map<String, String> parameterValues) {
        testScriptDef.checkAndStoreParams(capturedParameters, parameterValues);
    }
}
