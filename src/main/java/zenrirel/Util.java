/*
 * Exchanges an OAuth authorization code for a refresh token at the accounts server matching a
 * data-centre type. getHttpClient builds a client from configuration, with an optional proxy and a
 * socket timeout, and generateRT uses it for the token POST. Any failure in generateRT yields an
 * empty string instead of an exception.
 */
package zenrirel;

import java.util.logging.Level;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONObject;

public class Util {

    /**
     * An HttpClient with the proxy and socket timeout settings.
     */
    static public HttpClient getHttpClient() {
        HttpClient httpclient = new HttpClient();

        // A proxy and its credentials are set only when proxyHostIP is non-empty; proxyPort must
        // then parse as an int, or a NumberFormatException is thrown.
        if (!(ConfigInfo.getConfigValue("proxyHostIP", "", "dontSetDefValue").equals(""))) {
            httpclient.getHostConfiguration().setProxy(ConfigInfo.getConfigValue("proxyHostIP", "", "dontSetDefValue"),
                    Integer.parseInt(ConfigInfo.getConfigValue("proxyPort", "", "dontSetDefValue")));
            httpclient.getState().setProxyCredentials(
                    AuthScope.ANY,
                    new UsernamePasswordCredentials(ConfigInfo.getConfigValue("proxyUname", "", "dontSetDefValue"),
                            ConfigInfo.getConfigValue("proxyPwd", "", "dontSetDefValue")));
        }
        
        // The timeout is configured in minutes and converted to milliseconds, so the default of 30
        // gives 1,800,000 ms.
        int socketTimeOutInMins = Integer.parseInt(ConfigFilter.getFromConfigProperties("socketTimeOutInMins", "30"));
        httpclient.getParams().setParameter("http.socket.timeout", socketTimeOutInMins * 60000);
        return httpclient;
    }

    static public String generateRT(JSONObject input) {
        try {
            HttpClient httpclient = getHttpClient();

            // If any expected key such as dcType, code, clientId or clientSecret is missing,
            // getString throws and the catch returns "".
            String dcType = input.getString("dcType");
            // This default serves dcType "1" and any value not matched below.
            String targetURL = "https://accounts.zoho.com/oauth/v2/token";

            // Pick the accounts server of the data centre
            if (dcType.equals("2")) {
                targetURL = "https://accounts.zoho.in/oauth/v2/token";
            } else if (dcType.equals("3")) {
                targetURL = "https://accounts.zoho.eu/oauth/v2/token";
            } else if (dcType.equals("4")) {
                targetURL = "https://accounts.zoho.com.au/oauth/v2/token";
            } else if (dcType.equals("5")) {
                targetURL = "https://accounts.zoho.com.cn/oauth/v2/token";
            }

            ZPAServerRequest.LOGGER.log(Level.INFO, "generateRT targetURL => {0}", targetURL);

            PostMethod post = new PostMethod(targetURL);

            post.setParameter("code", input.getString("code"));
            post.setParameter("client_id", input.getString("clientId"));
            post.setParameter("client_secret", input.getString("clientSecret"));
            post.setParameter("grant_type", "authorization_code");

            // The status code is only logged; an error response without refresh_token makes
            // getString throw, which leads to the empty-string result.
            int result = httpclient.executeMethod(post);

            ZPAServerRequest.LOGGER.log(Level.INFO, "generateRT Status Code => {0}", result);

            String response = post.getResponseBodyAsString();

            JSONObject responseJson = new JSONObject(response);

            return responseJson.getString("refresh_token");
        } catch (Exception e) {
            ZPAServerRequest.LOGGER.log(Level.SEVERE, "Exception in generateRT => {0}", e);
            ZPAServerRequest.LOGGER.log(Level.SEVERE, "Returning empty string");
            // Callers must treat "" as a failed exchange.
            return "";
        }

    }
}
