/*
 * Runs StaticVerificationTest a second time inside a class loader of its own, where the
 * verification/ folder is searched ahead of the usual class path, and expects that run to fail.
 * JUnit is loaded into that loader as well and driven only by reflection, because its Result and
 * Failure classes there are not the ones this class sees. The test passes only if exactly one test
 * ran, exactly one failed, and the failure message reports the changelog mismatch and names
 * EXTRA_NOTE.
 */
package org.mirerex.test.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;

public class StaticVerificationFailureTest {

    @Test
    public void changelogThatDiffersFromTheModelFailsWithTheDiff() throws Exception {
        // A loader of its own sees the extra changelog under verification/ and has its own H2 databases
        List<URL> urls = new ArrayList<>();
        // This folder is listed first, so its resources are found before any resource with the
        // same name on the class path.
        urls.add(getClass().getResource("/verification/"));
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(path).toURI().toURL());
        }
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        // The parent is the platform loader, not the application loader, so every JUnit and test
        // class is loaded again from these URLs.
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            // Code that looks up resources through the context loader must also see the new
            // loader; the finally block restores the old one even when an assertion fails.
            Thread.currentThread().setContextClassLoader(loader);
            Object result = loader.loadClass(JUnitCore.class.getName()).getMethod("runClasses", Class[].class)
                    .invoke(null, (Object) new Class<?>[]{loader.loadClass(StaticVerificationTest.class.getName())});

            assertEquals(1, result.getClass().getMethod("getRunCount").invoke(result));
            List<?> failures = (List<?>) result.getClass().getMethod("getFailures").invoke(result);
            assertEquals(1, failures.size());
            String message = (String) failures.get(0).getClass().getMethod("getMessage").invoke(failures.get(0));
            assertTrue(message, message.startsWith("Liquibase changelog mismatches model:"));
            assertTrue(message, message.contains("EXTRA_NOTE"));
        } finally {
            Thread.currentThread().setContextClassLoader(contextClassLoader);
        }
    }
}
