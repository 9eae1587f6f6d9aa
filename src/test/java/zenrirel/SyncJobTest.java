/*
 * Runs the whole automatic sync once for each databaseType: 1, 2 and 3. Four punches go into this
 * month's table, and config.properties points the token URL, the upload URL and the proxy at
 * CloudStandIn. StartUp.init then starts the sync, after which CloudStandIn's log must show all
 * four entries recorded and a .token file must exist. Type 3 needs a MySQL server at the address
 * TestSupport.database names.
 */
package zenrirel;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * The automatic sync from StartUp, once for each databaseType.
 */
@RunWith(Parameterized.class)
public class SyncJobTest {

    @Parameters(name = "databaseType {0}")
    public static Collection<Object[]> types() {
        return Arrays.asList(new Object[][]{{"1"}, {"2"}, {"3"}});
    }

    private final String databaseType;

    public SyncJobTest(String databaseType) {
        this.databaseType = databaseType;
    }

    @Test
    public void startUpSyncsPunchesToTheAttendanceService() throws Exception {
        int port = TestSupport.standIn();
        String[] db = TestSupport.database(databaseType, "sync");
        long now = System.currentTimeMillis() / 1000 * 1000;
        // The ids differ per type because one CloudStandIn process and its log serve every run in
        // the JVM, so lines from earlier runs can't satisfy this one.
        String a = "A" + databaseType, b = "B" + databaseType;
        // All four times lie within the last 4 minutes, well inside the default 15-minute
        // look-back of a first sync round.
        TestSupport.table(db, 0, new Object[]{a, now - 240000, true, "Gate 1"}, new Object[]{b, now - 180000, true, "Gate 2"},
                new Object[]{a, now - 120000, false, "Gate 1"}, new Object[]{b, now - 60000, false, "Gate 2"});
        // The proxy settings carry generateRT's fixed https accounts address to CloudStandIn.
        TestSupport.config("syncMode", "1", "databaseType", databaseType, "dburl", db[0], "dbuname", db[1], "dbpword", db[2],
                "dbquery", TestSupport.QUERY, "code", "grant-code", "clientId", "client", "clientSecret", "secret",
                "proxyHostIP", "127.0.0.1", "proxyPort", "" + port,
                "accessTokenURL", "http://127.0.0.1:" + port + "/oauth/v2/token",
                "targetURL", "http://127.0.0.1:" + port + "/people/api/attendance/bulkImport");

        new StartUp().init();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String[] expected = {
            "RECORDED empId=" + a + " checkIn=" + format.format(now - 240000) + " location=Gate 1",
            "RECORDED empId=" + b + " checkIn=" + format.format(now - 180000) + " location=Gate 2",
            "RECORDED empId=" + a + " checkOut=" + format.format(now - 120000) + " location=Gate 1",
            "RECORDED empId=" + b + " checkOut=" + format.format(now - 60000) + " location=Gate 2"};
        // Waits up to 600 × 100 ms = 60 s for the last entry to be logged.
        for (int i = 0; i < 600 && !TestSupport.standInLog().contains(expected[3]); i++) {
            Thread.sleep(100);
        }
        String log = TestSupport.standInLog();
        for (String line : expected) {
            assertTrue(line + " in\n" + log, log.contains(line));
        }
        assertTrue(new File(".token").exists());
    }
}
