package org.mirerex.example;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ExampleTest {
    @Test
    public void examplePrintsWhatItsFlowComputed() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Example.main(new String[]{"5"});
        } finally {
            // Restored even when main throws, so later tests in this JVM do not print into the
            // buffer.
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("5! = 120"));
    }
}
