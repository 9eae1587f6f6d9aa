/*
 * Reads settings through ConfigFilter, where a missing key can fall back to a default. It also
 * encrypts and decrypts the text of the .token file with AES in GCM mode, under a key derived
 * inside the class.
 */
package zenrirel;

import java.io.File;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Settings from config.properties in the working directory, and the encryption of the .token file.
 */
public class ConfigInfo {

    private static final Logger LOGGER = Logger.getLogger("ConfigInfo");

    /**
     * Writes the default config.properties when there is none; settings are then read from it.
     */
    public static void getConfInfo() {
        File file = new File("config.properties");
        if (!file.exists()) {
            ConfigFilter.createConfigPropertiesFile();
        }
        LOGGER.log(Level.INFO, "\n *** Config read from {0}", file.getAbsolutePath());
    }

    public static int getSyncMode() {
        // trim allows spaces around the number; anything else non-numeric throws
        // NumberFormatException.
        return Integer.parseInt(getConfigValue("syncMode", "0", "dontSetDefValue").trim());
    }

    /**
     * A missing key gives defaultValue, written to the file unless setDefault is "dontSetDefValue".
     */
    public static String getConfigValue(String key, String defaultValue, String setDefault) {
        String value = ConfigFilter.getFromConfigProperties(key, "dontSetDefValue".equals(setDefault) ? null : defaultValue);
        return value == null ? defaultValue : value;
    }

    /**
     * The system time less delayTimeInMins minutes, in milliseconds.
     */
    public static long getDelaySysDate() {
        // Example: delayTimeInMins 10 gives now − 600000 ms; a missing key writes and uses 0,
        // which leaves the plain system time.
        return System.currentTimeMillis() - Long.parseLong(ConfigFilter.getFromConfigProperties("delayTimeInMins", "0")) * 60000;
    }

    public static String encrypt(String text) throws Exception {
        // Each call gets a fresh random 12-byte IV. The stored text is Base64 of the IV followed
        // by the ciphertext and its 16-byte tag, so a 2-byte text gives 30 bytes, which is 40
        // Base64 characters.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        byte[] data = getCipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + data.length).put(iv).put(data).array());
    }

    public static String decrypt(String text) throws Exception {
        byte[] data = Base64.getDecoder().decode(text.trim());
        // The first 12 bytes are the IV that encrypt wrote; a changed text fails the GCM tag check
        // and throws instead of returning wrong text.
        return new String(getCipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, 12)).doFinal(data, 12, data.length - 12), "UTF-8");
    }

    private static Cipher getCipher(int mode, byte[] iv) throws Exception {
        // The key is derived the same way on every call, which lets decrypt open what encrypt
        // wrote.
        byte[] key = MessageDigest.getInstance("SHA-256").digest("zenrirel.ConfigInfo".getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
