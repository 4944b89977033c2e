package org.mirerex.example;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.mirerex.Flow;
import org.mirerex.MireRex;
import org.mirerex.SuspendExecution;
import org.mirerex.impl.continuation.bytecode.Instrumenter;
import org.mirerex.impl.crypto.Crypto;
import org.mirerex.impl.persistence.databases.EmbeddedH2Database;

/**
 * Starts MireRex on an embedded H2 database, runs a flow that suspends between its steps, prints its result.
 */
public class Example {
    static final BlockingQueue<Long> results = new LinkedBlockingQueue<>();

    public static class FactorialFlow extends Flow<Integer> {
        @Override
        public void process(Integer n) throws SuspendExecution {
            long factorial = 1;
            for (int i = 2; i <= n; i++) {
                factorial *= i;
                delay(10);
            }
            results.add(factorial);
        }
    }

    public static void main(String[] args) throws Exception {
        // flows run in the instrumenting class loader, so that they can suspend
        ClassLoader loader = Instrumenter.getClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        loader.loadClass(Example.class.getName()).getMethod("run", int.class).invoke(null, args.length > 0 ? Integer.parseInt(args[0]) : 10);
    }

    public static void run(int n) throws Exception {
        Map<String, String> crypto = new HashMap<>();
        crypto.put("lmk", "0");
        crypto.put("provider.1", "org.mirerex.crypto.DefaultCryptoProvider");
        crypto.put("provider.1.queue", "LMK0");
        crypto.put("provider.1.key", "00112233445566778899AABBCCDDEEFF");
        Crypto.start(crypto);
        MireRex mireRex = MireRex.start(new EmbeddedH2Database());
        try {
            mireRex.startFlow(FactorialFlow.class, n);
            System.out.println(n + "! = " + results.poll(30, TimeUnit.SECONDS));
        } finally {
            mireRex.stop();
            Crypto.stop();
        }
    }
}
