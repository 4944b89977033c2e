package org.mirerex.impl.persistence;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mirerex.Database;
import org.mirerex.Flow;
import org.mirerex.InstrumentedRunner;
import org.mirerex.MireRex;
import org.mirerex.SuspendExecution;
import org.mirerex.TestCrypto;
import org.mirerex.impl.continuation.bytecode.Instrumenter;
import org.mirerex.impl.crypto.Crypto;
import org.mirerex.impl.persistence.databases.H2Database;

@RunWith(InstrumentedRunner.class)
public class FailoverJournalTailMainTest {
    static final BlockingQueue<String> done = new LinkedBlockingQueue<>();

    public static class DoneFlow extends Flow<String> {
        @Override
        public void process(String message) {
            done.add(message);
        }
    }

    public static class WaitingFlow extends Flow<String> {
        @Override
        public void process(String message) throws SuspendExecution {
            done.add(message);
            delay(60000);
        }
    }

    private static long count(JdbcConnectionPool pool) throws Exception {
        try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("select count(*) from fr_journal")) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    public void mainPrintsTheJournalRangeAndRebuildsTheState() throws Exception {
        String url = "jdbc:h2:mem:ftail;DB_CLOSE_DELAY=-1;MODE=Oracle";
        JdbcConnectionPool pool = JdbcConnectionPool.create(url, "sa", "");
        TestCrypto.start();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            MireRex mireRex = MireRex.start(new H2Database(pool, Database.LiquibaseRunMethod.AUTO));
            mireRex.startFlow(DoneFlow.class, "x");
            assertEquals("x", done.poll(10, TimeUnit.SECONDS));
            mireRex.startFlow(WaitingFlow.class, "waiting");
            assertEquals("waiting", done.poll(10, TimeUnit.SECONDS));
            Thread.sleep(500);
            for (int i = 0; i < 100 && count(pool) == 0; i++) {
                Thread.sleep(100);
            }
            mireRex.stop();
            long start;
            long last;
            try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery("select start_index, record_index from fr_journal order by record_index desc")) {
                assertTrue(rs.next());
                start = rs.getLong(1);
                last = rs.getLong(2);
            }

            System.setProperty("jdbc.url", url);
            System.setProperty("jdbc.username", "sa");
            System.setProperty("jdbc.password", "");
            System.setOut(new PrintStream(printed, true));
            // as the tool is started: in the application class loader, where the entities are not instrumented
            Method main = Class.forName(FailoverJournalTail.class.getName(), true, Instrumenter.class.getClassLoader())
                    .getMethod("main", String[].class);
            main.invoke(null, (Object) new String[0]);
            System.setOut(out);

            String[] lines = printed.toString().split("\n");
            assertEquals(start + "-" + last + "(" + (last - start) + ")", lines[0]);
            assertEquals(last + "-" + last + "(0)", lines[lines.length - 2]);
            assertEquals("1 app state items", lines[lines.length - 1]);

            // wrong credentials: the tail's workers stop all the same
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName("org.mirerex:type=WorkerGroup,name=Main"));
            System.setProperty("jdbc.username", "nobody");
            try {
                main.invoke(null, (Object) new String[0]);
                fail();
            } catch (InvocationTargetException e) {
                assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().contains("FailoverJournalTail")));
            }
        } finally {
            System.setOut(out);
            System.clearProperty("jdbc.url");
            System.clearProperty("jdbc.username");
            System.clearProperty("jdbc.password");
            Crypto.stop();
            try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement()) {
                statement.execute("DROP ALL OBJECTS");
            }
            pool.dispose();
        }
    }
}
