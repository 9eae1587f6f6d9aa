/*
 * Checks that ConnectToDatabase.databaseConnection returns the rows inside the time window from
 * the monthly tables as JSON batches. The rows carry checkIn or checkOut fields, or plain entry
 * fields for a RawEntry target. Rows with a blank employee id are left out, a batch holds at most
 * 2000 entries, and no handle on an Access file stays open after a read.
 */
package DatabaseUtil;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.Test;

import zenrirel.TestSupport;

/**
 * The query and batch rules, on H2 standing in for SQL Server, and the Access file's handles.
 */
public class ConnectToDatabaseTest {

    /**
     * Whole seconds, so a row's stored time and its formatted text name the same instant.
     */
    private static final long NOW = System.currentTimeMillis() / 1000 * 1000;
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static ArrayList<String> read(String[] db, String targetURL) throws Exception {
        TestSupport.config("databaseType", "1", "dburl", db[0], "dbquery", TestSupport.QUERY, "targetURL", targetURL);
        // A window from 62 days back to now spans this month's table and the previous month's.
        return new ConnectToDatabase().databaseConnection(FORMAT.format(NOW - 62L * 86400000), FORMAT.format(NOW));
    }

    /**
     * The entries of one batch as sorted "empId kind time location" lines.
     */
    private static String entries(String batch) {
        // Sorting makes the comparison independent of row and table order.
        return new JSONArray(batch).toList().stream().map(o -> {
            Map<?, ?> entry = (Map<?, ?>) o;
            String kind = entry.containsKey("checkIn") ? "checkIn" : entry.containsKey("checkOut") ? "checkOut" : "entry";
            return entry.get("empId") + " " + kind + " " + entry.get(kind) + " " + entry.get("location");
        }).sorted().collect(Collectors.toList()).toString();
    }

    @Test
    public void monthlyTablesAndEntryKinds() throws Exception {
        String bulkImport = "https://people.zoho.com/people/api/attendance/bulkImport";
        String[] db = TestSupport.database("1", "months");
        // The second row's blank employee id keeps it out of the expected result.
        TestSupport.table(db, 0, new Object[]{"E1", NOW - 60000, true, "Gate"}, new Object[]{" ", NOW - 30000, true, "Gate"});
        String thisMonth = "E1 checkIn " + FORMAT.format(NOW - 60000) + " Gate";
        assertEquals(Arrays.asList("[" + thisMonth + "]"), read(db, bulkImport).stream().map(b -> entries(b)).collect(Collectors.toList()));

        long lastMonth = NOW - 35L * 86400000;
        TestSupport.table(db, -1, new Object[]{"E2", lastMonth, false, null});
        // Once a previous-month table is added, the rows of both months arrive in one batch.
        assertEquals("[" + thisMonth + ", E2 checkOut " + FORMAT.format(lastMonth) + " null]", entries(read(db, bulkImport).get(0)));

        // A targetURL ending in RawEntry gives each row an entry field instead of checkIn or
        // checkOut.
        assertEquals("[E1 entry " + FORMAT.format(NOW - 60000) + " Gate, E2 entry " + FORMAT.format(lastMonth) + " null]",
                entries(read(db, bulkImport + "RawEntry").get(0)));
    }

    @Test
    public void accessFileIsClosedAfterRead() throws Exception {
        String[] db = TestSupport.database("2", "handles");
        // UCanAccess then holds no handle of its own once its connection closes
        db[0] += ";immediatelyReleaseResources=true";
        TestSupport.table(db, 0, new Object[]{"E1", NOW - 60000, true, "Gate"});
        TestSupport.config("databaseType", "2", "dburl", db[0], "dbquery", TestSupport.QUERY);
        new ConnectToDatabase().databaseConnection(FORMAT.format(NOW - 86400000), FORMAT.format(NOW));
        String file = new File("handles.accdb").getAbsolutePath();
        // Counts this process's file descriptors that link to the Access file. /proc/self/fd
        // exists only where there is a /proc file system, as on Linux.
        assertEquals(0, Files.list(Paths.get("/proc/self/fd")).filter(fd -> {
            try {
                return Files.readSymbolicLink(fd).toString().equals(file);
            } catch (Exception e) {
                return false;
            }
        }).count());
    }

    @Test
    public void rowsComeInBatchesOf2000() throws Exception {
        String[] db = TestSupport.database("1", "batches");
        Object[][] rows = new Object[2001][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new Object[]{"E" + i, NOW - 60000, true, null};
        }
        TestSupport.table(db, 0, rows);
        ArrayList<String> list = read(db, "https://people.zoho.com/people/api/attendance/bulkImport");
        // 2001 rows give a full batch of 2000 and a second batch of 1.
        assertEquals(2, list.size());
        assertEquals(2000, new JSONArray(list.get(0)).length());
        assertEquals(1, new JSONArray(list.get(1)).length());
    }
}
