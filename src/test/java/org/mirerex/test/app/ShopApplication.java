package org.mirerex.test.app;

import com.ninja_squad.dbsetup.DbSetup;
import com.ninja_squad.dbsetup.destination.DriverManagerDestination;

import org.mirerex.MireRex;
import org.mirerex.TestCrypto;
import org.mirerex.impl.continuation.bytecode.Instrumenter;
import org.mirerex.impl.persistence.databases.EmbeddedH2Database;

/**
 * Runs the shop by hand for {@link ShopLoad}: its API on localhost:8080, the bank at localhost:8090, an in-memory database
 */
public class ShopApplication {

    public static void main(String[] args) throws Exception {
        // flows are instrumented when the application runs inside the instrumenting class loader
        ClassLoader classLoader = Instrumenter.getClassLoader();
        Thread.currentThread().setContextClassLoader(classLoader);
        // Calls start on this loader's copy of the class, so the classes start uses, flows
        // included, are loaded through it.
        classLoader.loadClass(ShopApplication.class.getName()).getMethod("start").invoke(null);
    }

    public static void start() throws Exception {
        TestCrypto.start();
        EmbeddedH2Database database = new EmbeddedH2Database();
        // The protocol configuration rows are inserted before MireRex starts.
        new DbSetup(new DriverManagerDestination("jdbc:h2:mem:mirerex", "test", "test"), ShopFlowTest.DB_OPERATIONS).launch();
        MireRex.start(database);
    }
}
