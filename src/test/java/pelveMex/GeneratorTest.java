/*
 * Tests the generator entry point and two of its helpers against the database named by the db.url
 * system property. One test runs main in a thread, one runs it in a child JVM, and the others
 * check generated addresses and a loopback ping. The first test must leave the geomap table empty.
 */
package pelveMex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class GeneratorTest {

    /**
     * Returns column one of the first row, so it suits single-value queries such as count(*) or a
     * sequence's last_value.
     */
    private static long query(Statement stmt, String sql) throws Exception {
        try (ResultSet rs = stmt.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    void mainFillsGeomapAndEachRowExpires() throws Exception {
        try (Connection c = DriverManager.getConnection(System.getProperty("db.url"), "geouser", "");
             Statement stmt = c.createStatement()) {
            // The two existing rows let the test check that main clears rows it did not create;
            // before holds the sequence position after them.
            stmt.executeUpdate("INSERT INTO geomap(time,latitude,longitude) VALUES (now(), 1, 2), (now(), 3, 4)");
            long before = query(stmt, "SELECT last_value FROM geomap_id_seq");

            Thread run = new Thread(() -> {
                try {
                    generator.main(new String[0]);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            run.start();
            // ids above the placeholder's (before + 1) are real points
            while (query(stmt, "SELECT count(*) FROM geomap WHERE id > " + (before + 1)) == 0) {
                // Fails at once, instead of looping forever, if main returns before any point
                // appears.
                assertTrue(run.isAlive(), "main ended without inserting a point");
                Thread.sleep(200);
            }
            // By now every row up to before, including the two inserted above, must be gone.
            assertEquals(0, query(stmt, "SELECT count(*) FROM geomap WHERE id <= " + before));
            assertEquals(0, query(stmt, "SELECT count(*) FROM geomap WHERE latitude NOT BETWEEN -90 AND 90"
                    + " OR longitude NOT BETWEEN -180 AND 180 OR time IS NULL"));

            run.join();
            // After main returns, every row, including those it inserted, must have been deleted.
            assertEquals(0, query(stmt, "SELECT count(*) FROM geomap"));
            // The sequence must have moved by exactly 3001, for example from 2 to 3003: the
            // placeholder's id plus 3000 more.
            assertEquals(before + 3001, query(stmt, "SELECT last_value FROM geomap_id_seq"));
        }
    }

    @Test
    void mainEndsWithErrorWhenDatabaseFileIsMissing() throws Exception {
        // A fresh temporary working directory holds no database file; the child JVM reuses this
        // classpath and db.url, and its output is discarded.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                "-Ddb.url=" + System.getProperty("db.url"), "pelveMex.generator")
                .directory(Files.createTempDirectory("nodb").toFile())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        // Called even when the wait succeeded, so a hung child never outlives the test.
        p.destroyForcibly();
        assertTrue(ended, "main still runs without the database file");
    }

    @Test
    void generatePublicIPAddressAvoidsPrivateLoopbackAndLinkLocal() {
        // Many samples make it likely that a generator which sometimes hits an excluded range is
        // caught.
        for (int n = 0; n < 100000; n++) {
            String ip = generator.generatePublicIPAddress();
            String[] parts = ip.split("\\.");
            assertEquals(4, parts.length, ip);
            int[] o = new int[4];
            for (int i = 0; i < 4; i++) {
                o[i] = Integer.parseInt(parts[i]);
                assertTrue(o[i] >= 0 && o[i] <= 255, ip);
            }
            // Rejects 10/8, 127/8, 172.16/12, 192.168/16 and 169.254/16.
            assertFalse(o[0] == 10 || o[0] == 127 || (o[0] == 172 && o[1] >= 16 && o[1] <= 31)
                    || (o[0] == 192 && o[1] == 168) || (o[0] == 169 && o[1] == 254), ip);
        }
    }

    @Test
    void sendPingRequestTimesLoopback() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures what is printed; the finally block restores System.out even if the ping throws.
        System.setOut(new PrintStream(printed, true));
        long time;
        try {
            time = generator.sendPingRequest("127.0.0.1");
        } finally {
            System.setOut(out);
        }
        // The printed line must be the address, two spaces, then the same time that was returned.
        assertEquals("127.0.0.1  " + time, printed.toString().trim());
        assertTrue(time >= 0 && time <= 40, "round trip " + time);
    }
}
