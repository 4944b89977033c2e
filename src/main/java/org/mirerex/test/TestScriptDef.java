/*
 * Holds a script's parameter definitions by name and its ordered message definitions, and checks
 * captured parameter values against earlier captures and against each parameter's own check.
 */
package org.mirerex.test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestScriptDef {

    Map<String, ParameterDef> parameters = new HashMap<>();
    List<MessageDef> messages = new ArrayList<>();

    String resourceName;

    public TestScriptDef(String resourceName) {
        this.resourceName = resourceName;
    }

    @Override
    public String toString() {
        return resourceName;
    }

    String getTestName() {
        return resourceName;
    }

    String getParameterDeclaration(String name) {
        ParameterDef parameterDef = parameters.get(name);
        // Null when the name has no definition.
        return parameterDef == null ? null : parameterDef.declaration;
    }

    void checkAndStoreParams(Map<String, String> capturedParameters, Map<String, String> storedParameterValues) {
        for (Map.Entry<String, String> parameter : capturedParameters.entrySet()) {
            String value = storedParameterValues.get(parameter.getKey());
            // A value captured earlier must match exactly: stored id=7 with captured id=8 fails
            // with expected='7', actual='8'; matching or new values are stored.
            if (value != null && !value.equals(parameter.getValue())) {
                throw new AssertionError("Assert failed for ${" + parameter.getKey() + "}: " +
                        "expected='" + value + "', " +
                        "actual='" + parameter.getValue() + "'");
            }

            storedParameterValues.put(parameter.getKey(), parameter.getValue());
        }

        // These checks run only after every captured value is stored, so a check can read other
        // values from the same message.
        for (String parameterName : capturedParameters.keySet()) {
            ParameterDef parameterDef = parameters.get(parameterName);
            String value = storedParameterValues.get(parameterName);
            parameterDef.checkValue(value, storedParameterValues);
        }
    }
}
