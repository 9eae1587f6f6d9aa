/*
 * Checks that generateRT with dcType 2 goes through the configured proxy to the accounts host on
 * port 443, and returns the refresh token that CloudStandIn issued. It also checks that an empty
 * code gives an empty string.
 */
package zenrirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class UtilTest {

    @Test
    public void generateRTGoesThroughTheProxyToTheDataCentre() throws Exception {
        int port = TestSupport.standIn();
        TestSupport.config("proxyHostIP", "127.0.0.1", "proxyPort", "" + port);
        JSONObject input = new JSONObject().put("dcType", "2").put("code", "grant").put("clientId", "c").put("clientSecret", "s");

        String refreshToken = Util.generateRT(input);
        assertTrue(TestSupport.standInLog().contains("ISSUED refresh_token " + refreshToken + "\n"));
        assertTrue(TestSupport.standInLog().contains("CONNECT accounts.zoho.in:443"));

        assertEquals("", Util.generateRT(input.put("code", "")));
    }
}
