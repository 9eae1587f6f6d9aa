/*
 * Runs the sync on one background thread. Each round first makes sure a refresh token is stored,
 * then gets a fresh access token and reads one time window of punches through ConnectToDatabase.
 * It posts every non-empty batch with ZPAServerRequest.postData. The window ends at the delayed
 * system time, and lastSyncTime moves to that end only after a round without an exception, so a
 * failed window is read again inside the next one.
 */
package action;

import DatabaseUtil.ConnectToDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import zenrirel.AccessTokenFile;
import zenrirel.ConfigFilter;
import zenrirel.ConfigInfo;
import zenrirel.Util;
import zenrirel.ZPAServerRequest;

/**
 * Runs the automatic sync: every syncIntervalInMins minutes the punches since the last successful
 * round are read from the database and posted to targetURL.
 */
public class ClientAction {

    private static final Logger LOGGER = Logger.getLogger("ClientAction");
    private long intervalInMillis;
    /**
     * 0 until the first successful round; only the sync thread reads or writes it.
     */
    private long lastSyncTime;

    public void initThread() {
        // A missing setting writes and uses 15, so 15 × 60000 = 900000 ms; a non-numeric value
        // throws here, before any thread starts.
        intervalInMillis = Long.parseLong(ConfigFilter.getFromConfigProperties("syncIntervalInMins", "15")) * 60000;
        Thread thread = new Thread(() -> {
            while (true) {
                // The first round runs at once; since the sleep follows each round, rounds start
                // about one interval plus one round's duration apart.
                syncRound();
                try {
                    Thread.sleep(intervalInMillis);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep ends the thread for good.
                    return;
                }
            }
        }, "ClientAction");
        // A daemon thread does not keep the JVM running once the other threads end.
        thread.setDaemon(true);
        thread.start();
        LOGGER.log(Level.INFO, "\n *** Sync thread started, every {0} ms", intervalInMillis);
    }

    private void syncRound() {
        try {
            if (!AccessTokenFile.accessFileCreated()) {
                JSONObject input = new JSONObject();
                input.put("dcType", ConfigInfo.getConfigValue("dcType", "1", "dontSetDefValue"));
                input.put("code", ConfigInfo.getConfigValue("code", "", "dontSetDefValue"));
                input.put("clientId", ConfigInfo.getConfigValue("clientId", "", "dontSetDefValue"));
                input.put("clientSecret", ConfigInfo.getConfigValue("clientSecret", "", "dontSetDefValue"));
                String refreshToken = Util.generateRT(input);
                // With no refresh token nothing is written, and the round still goes on to ask for
                // an access token.
                if (!refreshToken.equals("")) {
                    JSONObject tokenObj = new JSONObject();
                    tokenObj.put("refreshToken", refreshToken);
                    tokenObj.put("clientId", input.getString("clientId"));
                    tokenObj.put("clientSecret", input.getString("clientSecret"));
                    AccessTokenFile.writeFile(tokenObj);
                }
            }
            String accessToken = ZPAServerRequest.getAccessToken();

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            long toTime = ConfigInfo.getDelaySysDate();
            // Example: delayTimeInMins 5, an interval of 15 and a clock at 10:20 give toTime
            // 10:15, so the first round reads 10:00 to 10:15.
            long fromTime = lastSyncTime == 0 ? toTime - intervalInMillis : lastSyncTime;
            ArrayList<String> list = new ConnectToDatabase().databaseConnection(format.format(new Date(fromTime)), format.format(new Date(toTime)));
            // An empty list means the database could not be read; each successful read has a batch
            if (list.isEmpty()) {
                throw new Exception("No data read from the database");
            }
            for (String data : list) {
                if (!data.equals("[]")) {
                    LOGGER.log(Level.INFO, "\n *** Upload reply {0}", ZPAServerRequest.postData(data, accessToken));
                }
            }
            // Reached only when every post returned; the replies are logged, not checked.
            lastSyncTime = toTime;
            LOGGER.log(Level.INFO, "\n *** Sync round finished up to {0}", format.format(new Date(toTime)));
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "\n *** Sync round failed, the window is left to the next round {0}", e);
        }
    }
}
