/*
 * Stores a JSON token object in a file named .token in the working directory, encrypted through
 * ConfigInfo.encrypt, and reads it back decrypted through ConfigInfo.decrypt. writeFile and
 * getTokenDetails are synchronized on the class, so a read and a write through them never overlap,
 * while accessFileCreated only checks that the file exists.
 */
package zenrirel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AccessTokenFile {

    public static final Logger LOGGER = Logger.getLogger("AccessTokenFile");

    public static Boolean accessFileCreated() {
        try {
            File file = new File(".token");
            return file.exists();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "\n\n\n Exception in accessFileCreated {0}", new Object[]{e});
            return false;
        }
    }

    /**
     * Replaces any previous .token content with the whole encrypted object; an IO or encryption
     * failure is thrown to the caller rather than logged.
     */
    public static synchronized void writeFile(JSONObject tokenObj) throws Exception {
        LOGGER.log(Level.INFO, "\n Started writing AccessTokenFile");
        File file = new File(".token");
        FileWriter fw = new FileWriter(file.getAbsoluteFile());
        BufferedWriter bw = new BufferedWriter(fw);
        bw.write(ConfigInfo.encrypt(tokenObj.toString()));
        bw.close();
        fw.close();
        LOGGER.log(Level.INFO, "\n\n\n AccessTokenFile write completed");
    }

    /**
     * Returns the string stored under key, or the whole decrypted JSONObject when key is null. A
     * missing file, an absent or non-string key, or a decrypt or parse failure all end in null, so
     * callers can't tell these cases apart.
     */
    public static synchronized Object getTokenDetails(String key) {
        LOGGER.log(Level.INFO, "\n\n\n getTokenDetails called {0} ", new Object[]{key});
        FileInputStream fis = null;
        try {
            File file = new File(".token");
            if (file.exists()) {
                fis = new FileInputStream(file);
                // The buffer is sized to the file length before a single read call.
                byte[] data = new byte[(int) file.length()];
                fis.read(data);
                fis.close();

                JSONObject tokenObj = new JSONObject(ConfigInfo.decrypt(new String(data, "UTF-8")));
                if (key != null) {
                    return tokenObj.getString(key);
                } else {
                    return tokenObj;
                }
            }
            return null;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "\n\n\n Exception in getTokenDetails {0}", new Object[]{e});
            return null;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
