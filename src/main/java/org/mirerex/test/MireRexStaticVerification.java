/*
 * Exposes a fixed set of model consistency checks as a JUnit runner, each registered verifier
 * becoming its own child test under a suite description for the given class.
 */
package org.mirerex.test;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.InitializationError;

/**
 * Provides some common test to check a consistency of the model used in main
 * application.
 * <p>
 * Should be used as first test in test suite like:
 * <p>
 * {@code @RunWith(Suite.class)} <br/>
 * {@code @SuiteClasses({MireRexStaticVerification.class, TodoProcess.class, StorageImplTest.class})}
 */
public class MireRexStaticVerification extends Runner {

    private Description description;
    /**
     * Insertion order fixes both the order of the children in the description and the order in
     * which run executes the checks.
     */
    private Map<Description, Verifier> verifiers = new LinkedHashMap<>();

    public MireRexStaticVerification(Class<?> testClass) throws InitializationError {

        addVerifier(testClass, "liquibaseChangeLogShouldMatchModel", new LiquibaseVerifier());

        description = Description.createSuiteDescription(testClass);
        // The lambda parameter shadows the field, so this.description is needed to reach the suite
        // description.
        verifiers.forEach((description, verifier) -> this.description.addChild(description));
    }

    private void addVerifier(Class<?> testClass, String testName, Verifier verifier) {
        verifiers.put(Description.createTestDescription(testClass, testName), verifier);
    }

    @Override
    public Description getDescription() {
        return description;
    }

    @Override
    public void run(RunNotifier notifier) {
        // A throwing verifier is reported as a failure of its own test only; later verifiers still
        // run, and each test gets a finished event.
        verifiers.forEach((description, verifier) -> {
            try {
                notifier.fireTestStarted(description);
                verifier.verify();
            } catch (Throwable e) {
                notifier.fireTestFailure(new Failure(description, e));
            } finally {
                notifier.fireTestFinished(description);
            }
        });
    }

    /**
     * A check passes by returning normally and fails by throwing any exception.
     */
    interface Verifier {
        void verify() throws Exception;
    }
}
