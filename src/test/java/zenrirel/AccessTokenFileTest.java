/*
 * Writes a token object to .token and checks that the stored text shows neither the token nor
 * JSON. The same file must still read back whole with a null key, by field with a key, and as null
 * for an absent field or an absent file.
 */
package zenrirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;

public class AccessTokenFileTest {

    @Test
    public void tokenFileIsEncryptedAndReadsBack() throws Exception {
        TestSupport.config();
        assertFalse(AccessTokenFile.accessFileCreated());
        assertNull(AccessTokenFile.getTokenDetails("refreshToken"));

        JSONObject token = new JSONObject().put("refreshToken", "rt-1").put("clientId", "client");
        AccessTokenFile.writeFile(token);

        String stored = new String(Files.readAllBytes(Paths.get(".token")), "UTF-8");
        assertFalse(stored.contains("rt-1") || stored.contains("{"));
        assertEquals("rt-1", AccessTokenFile.getTokenDetails("refreshToken"));
        assertEquals(token.toString(), AccessTokenFile.getTokenDetails(null).toString());
        assertNull(AccessTokenFile.getTokenDetails("clientSecret"));
    }
}
