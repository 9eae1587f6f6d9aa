/*
 * Test helpers that start the CloudStandIn process and read its log, rewrite config.properties,
 * and make or name a test database for each databaseType. They also add monthly tables of punches.
 * QUERY is the dbquery the tests configure.
 */
package zenrirel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Properties;

import com.healthmarketscience.jackcess.Database.FileFormat;
import com.healthmarketscience.jackcess.DatabaseBuilder;

/**
 * Shared set-up: the tests run in target/test-work (surefire's working directory).
 */
public class TestSupport {

    public static final String QUERY = "select employeeId, eventTime, isCheckIn, location from #ATT_%M_%Y# where eventTime >= $1 and eventTime < $2";
    private static int standInPort;

    /**
     * Starts stubs/CloudStandIn.java once per JVM and trusts its certificate.
     */
    public static synchronized int standIn() throws Exception {
        // A port of 0 means CloudStandIn has not started yet; synchronized keeps concurrent
        // callers from starting two processes.
        if (standInPort == 0) {
            File log = new File("standin.log");
            ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    System.getProperty("stubs.dir") + "/CloudStandIn.java", "0").redirectErrorStream(true).redirectOutput(log);
            Process process = pb.start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // Waits up to 300 × 100 ms = 30 s. If LISTENING never appears, the parse below throws,
            // because the whole log text is not a number.
            for (int i = 0; i < 300 && !standInLog().contains("LISTENING"); i++) {
                Thread.sleep(100);
            }
            standInPort = Integer.parseInt(standInLog().replaceAll("(?s).*LISTENING (\\d+).*", "$1"));
            // standin.p12 holds CloudStandIn's certificate together with the JDK's CA
            // certificates, so https to it and to other servers is trusted.
            System.setProperty("javax.net.ssl.trustStore", new File("standin.p12").getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        }
        return standInPort;
    }

    public static String standInLog() throws Exception {
        File log = new File("standin.log");
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
    }

    /**
     * Replaces config.properties with the given key, value pairs and removes .token.
     */
    public static void config(String... keyValues) throws Exception {
        // Removing .token keeps a token from an earlier test from carrying over.
        new File(".token").delete();
        Properties props = new Properties();
        // Reads the pairs two at a time; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            props.setProperty(keyValues[i], keyValues[i + 1]);
        }
        try (OutputStream out = new FileOutputStream("config.properties")) {
            props.store(out, null);
        }
    }

    /**
     * The dburl, dbuname and dbpword of a fresh test database of the given databaseType.
     */
    public static String[] database(String databaseType, String name) throws Exception {
        if (databaseType.equals("2")) {
            File file = new File(name + ".accdb");
            // Names are reused across runs, so any old file is deleted and an empty Access 2010
            // file is made.
            file.delete();
            DatabaseBuilder.create(FileFormat.V2010, file).close();
            return new String[]{"jdbc:ucanaccess://" + file.getAbsolutePath(), "", ""};
        } else if (databaseType.equals("3")) {
            // Type 3 creates nothing; it names a MySQL database that must already be running at
            // this address.
            return new String[]{"jdbc:mysql://127.0.0.1:3306/attendance?useSSL=false&allowPublicKeyRetrieval=true", "attendance", "attendance"};
        }
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so rows added
        // here are still there when the code under test connects.
        return new String[]{"jdbc:h2:mem:" + name + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1", "", ""};
    }

    /**
     * Makes the monthly table ATT_%M_%Y for the month that is monthOffset from now, and adds rows
     * of employeeId, eventTime, isCheckIn and location.
     */
    public static String table(String[] db, int monthOffset, Object[]... rows) throws Exception {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, monthOffset);
        // Calendar.MONTH counts from 0, hence the +1; the third month gives ATT_3_ followed by the
        // year, unpadded.
        String table = "ATT_" + (calendar.get(Calendar.MONTH) + 1) + "_" + calendar.get(Calendar.YEAR);
        try (Connection connection = DriverManager.getConnection(db[0], db[1], db[2])) {
            Statement statement = connection.createStatement();
            // An Access file from database() is new, so only the other databases need an old table
            // dropped.
            if (!db[0].startsWith("jdbc:ucanaccess")) {
                statement.execute("DROP TABLE IF EXISTS " + table);
            }
            statement.execute("CREATE TABLE " + table + " (employeeId VARCHAR(20), eventTime DATETIME, isCheckIn BOOLEAN, location VARCHAR(50))");
            PreparedStatement insert = connection.prepareStatement("INSERT INTO " + table + " VALUES (?, ?, ?, ?)");
            for (Object[] row : rows) {
                insert.setString(1, (String) row[0]);
                // row[1] must be a Long of milliseconds; a null location is stored as SQL NULL.
                insert.setTimestamp(2, new Timestamp((Long) row[1]));
                insert.setBoolean(3, (Boolean) row[2]);
                insert.setString(4, (String) row[3]);
                insert.executeUpdate();
            }
        }
        return table;
    }
}
