package org.mirerex.impl.persistence;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mirerex.Database;
import org.mirerex.Flow;
import org.mirerex.InstrumentedRunner;
import org.mirerex.MireRex;
import org.mirerex.TestCrypto;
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
            FailoverJournalTail.main(new String[0]);
            System.setOut(out);

            String[] lines = printed.toString().split("\n");
            assertEquals(start + "-" + last + "(" + (last - start) + ")", lines[0]);
            assertEquals(last + "-" + last + "(0)", lines[lines.length - 2]);
            assertEquals("0 app state items", lines[lines.length - 1]);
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
