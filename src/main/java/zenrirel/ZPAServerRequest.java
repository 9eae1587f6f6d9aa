/*
 * Sends form-encoded POSTs through the HttpClient from Util. getAccessToken trades the stored
 * refresh token, client id and secret for an access token. postData then sends one batch to
 * targetURL with that token in the Authorization header.
 */
package zenrirel;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONObject;

/**
 * Calls to the accounts server and the attendance service.
 */
public class ZPAServerRequest {

    public static final Logger LOGGER = Logger.getLogger("ZPAServerRequest");

    /**
     * Gets an access token for the refresh token in the .token file; throws when none comes back.
     */
    public static String getAccessToken() throws Exception {
        String accessTokenURL = ConfigFilter.getFromConfigProperties("accessTokenURL");
        LOGGER.log(Level.INFO, "\n *** getAccessToken targetURL => {0}", accessTokenURL);
        PostMethod post = new PostMethod(accessTokenURL);
        // With a null key getTokenDetails gives the whole stored JSON object, so a file lacking
        // any of the three fields makes getString throw.
        JSONObject tokenObj = (JSONObject) AccessTokenFile.getTokenDetails(null);
        post.setParameter("refresh_token", tokenObj.getString("refreshToken"));
        post.setParameter("client_id", tokenObj.getString("clientId"));
        post.setParameter("client_secret", tokenObj.getString("clientSecret"));
        post.setParameter("grant_type", "refresh_token");
        // A reply without access_token, such as an error object, makes getString throw.
        return new JSONObject(execute(post)).getString("access_token");
    }

    /**
     * Posts one batch of entries to targetURL and returns the reply.
     */
    public static String postData(String data, String accessToken) throws Exception {
        PostMethod post = new PostMethod(ConfigFilter.getFromConfigProperties("targetURL"));
        post.setRequestHeader("Authorization", "Zoho-oauthtoken " + accessToken);
        post.setParameter("data", data);
        // Tells the receiving service how to read the times, in the same pattern ClientAction
        // formats its window with.
        post.setParameter("dateFormat", "yyyy-MM-dd HH:mm:ss");
        return execute(post);
    }

    private static String execute(PostMethod post) throws Exception {
        try {
            HttpClient httpclient = Util.getHttpClient();
            int result = httpclient.executeMethod(post);
            // The status is only logged; the body is returned whatever the status.
            LOGGER.log(Level.INFO, "\n *** {0} Status Code => {1}", new Object[]{post.getURI(), result});
            return post.getResponseBodyAsString();
        } finally {
            // Runs even when executeMethod throws, so the connection is released either way.
            post.releaseConnection();
        }
    }
}
