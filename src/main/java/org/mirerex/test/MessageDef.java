/*
 * Base for the parsed definition of one message step in a test script, either incoming (to be
 * matched) or outgoing (to be built). init fills in the step's identity and parameter references
 * after reflective creation. getContextKey groups messages by the values of chosen parameters.
 * Subclasses override build or match for the direction they support, and compareTo orders steps by
 * their declaration index.
 */
package org.mirerex.test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.naming.ConfigurationException;

public abstract class MessageDef<I, O> implements Comparable<MessageDef> {
    /**
     * Shared sentinel key for steps without context parameters, so all such steps fall in one
     * group; it is compared by identity.
     */
    public static final Object EMPTY_CONTEXT = new Object();

    TestScriptDef testScriptDef;
    boolean incoming;
    Participant participant;
    String[] contextParameters;
    String declaration;
    Set<String> parameterRefs = new HashSet<>();
    int index;
    int startLine;
    int delay;
    String cron;

    /**
     * Called right after the no-argument creation in Participant.newMessageDef, so field values
     * are unset until then; parameterRefs replaces the default empty set.
     */
    public void init(TestScriptDef testScriptDef, int index, boolean incoming, Participant participant, String[] contextParameters,
                     String declaration, Set<String> parameterRefs) throws TestScriptDefException {
        this.testScriptDef = testScriptDef;
        this.index = index;
        this.incoming = incoming;
        this.participant = participant;
        this.contextParameters = contextParameters;
        this.declaration = declaration;
        this.parameterRefs = parameterRefs;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public Collection<String> getParameterRefs() {
        return parameterRefs;
    }

    /**
     * Returns a List of the context parameters' values in declaration order; List equality makes
     * equal value sequences give equal keys. Each context parameter name must exist in
     * testScriptDef.parameters, otherwise the get returns null and the call fails.
     */
    public Object getContextKey(Map<String, String> parameters) {
        if (contextParameters == null) {
            return EMPTY_CONTEXT;
        }
        List<Object> result = new ArrayList<>();
        for (String contextParameter : contextParameters) {
            result.add(testScriptDef.parameters.get(contextParameter).getValue(parameters));
        }
        return result;
    }

    // Generator
    public O build(Map<String, String> parameterValues) throws ConfigurationException {
        throw new UnsupportedOperationException();
    }

    // Matcher
    public Map<String, String> match(I connectorMessage) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public int compareTo(@Nonnull MessageDef o) {
        return Integer.compare(index, o.index);
    }

    public String getDeclaration() {
        return declaration;
    }
}
