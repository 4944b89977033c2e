package org.mirerex;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.mirerex.impl.continuation.bytecode.Instrumenter;

/**
 * Runs a test class as the application runs: defined by the instrumenting class loader, which is also the
 * context class loader, so that its flows suspend and its entities are instrumented.
 */
public class InstrumentedRunner extends BlockJUnit4ClassRunner {
    public InstrumentedRunner(Class<?> testClass) throws InitializationError {
        super(load(testClass));
    }

    private static Class<?> load(Class<?> testClass) throws InitializationError {
        try {
            return Class.forName(testClass.getName(), true, Instrumenter.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new InitializationError(e);
        }
    }

    @Override
    public void run(RunNotifier notifier) {
        Thread thread = Thread.currentThread();
        ClassLoader contextClassLoader = thread.getContextClassLoader();
        thread.setContextClassLoader(Instrumenter.getClassLoader());
        try {
            super.run(notifier);
        } finally {
            thread.setContextClassLoader(contextClassLoader);
        }
    }
}
