/*
 * Servlet filter that passes a request on only when its remote address appears in the
 * comma-separated ip_list setting, and answers other requests with an Invalid IP HTML message. The
 * same class manages config.properties in the working directory. doFilter creates the file with
 * two endpoint URLs and a loopback-only ip_list when it is absent. writeToConfigProperties appends
 * values to keys, and getFromConfigProperties reads keys and writes back defaults for missing
 * ones. The static file methods are synchronized on the class, so the nested write made during a
 * read does not interleave with other callers.
 */
package zenrirel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class ConfigFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // The file is checked on every request, so deleting it restores the default settings on
        // the next call.
        File file = new File("config.properties");
        if (!file.exists()) {
            createConfigPropertiesFile();
        }
        // When this yields null, the method returns without calling the chain or writing any
        // response.
        String ip_list = ConfigInfo.getConfigValue("ip_list", "", "dontSetDefValue");
        if (ip_list != null) {
            List<String> ip = Arrays.asList(ip_list.split(","));
            String ipFromReq = request.getRemoteAddr();
            LogFile.LOGGER.log(Level.INFO, "Request made from IP:{0}", ipFromReq);
            // Only requests from an address listed in ip_list are passed on
            Boolean isMatching = false;
            for (String allowedIp : ip) {
                // Matching is exact string equality, which is why the default list holds both the
                // IPv4 loopback and the full IPv6 loopback form.
                if (ipFromReq.equals(allowedIp)) {
                    isMatching = true;
                    break;
                }
            }
            LogFile.LOGGER.log(Level.INFO, "Match status of IP is =>{0}", isMatching);
            if (!isMatching) {
                response.setContentType("text/html");
                PrintWriter out = response.getWriter();
                // The chain is not called, so the request never reaches the target; only this
                // message is sent.
                out.println("<p style='color:red; position: absolute; top: 50%; left: 50%; margin-top: -50px; margin-left: -50px; font-size:25px;'>Invalid IP</p>");
                return;
            } else {
                chain.doFilter(request, response);
            }
        }
    }

    @Override
    public void destroy() {
    }

    /**
     * Writes a new file holding the two endpoint URLs and the loopback ip_list, replacing any
     * existing content; failures are only printed.
     */
    public static synchronized void createConfigPropertiesFile() {
        try {
            Properties props = new Properties();
            props.setProperty("targetURL", "https://people.zoho.com/people/api/attendance/bulkImport");
            props.setProperty("URLToSaveIntegDetails", "https://people.zoho.com/people/api/attendance/integ");
            props.setProperty("ip_list", "127.0.0.1,0:0:0:0:0:0:0:1");
            File f = new File("config.properties");
            OutputStream out = new FileOutputStream(f);
            props.store(out, "Storing Iplist");
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void writeToConfigProperties(String key, String value) {
        LogFile.LOGGER.log(Level.OFF, key + " " + value);
        Properties props = new Properties();
        InputStream inputStream = null;
        File f = new File("config.properties");
        try {
            inputStream = new FileInputStream(f);
            props.load(inputStream);
            inputStream.close();
            // An existing value gets the new one appended, comma separated
            if (props.getProperty(key) != null) {
                value = props.getProperty(key) + "," + value;
            }
            props.setProperty(key, value);
            OutputStream out = new FileOutputStream(f);
            props.store(out, null);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing key returns null unless it is one of the two keys that have built-in URLs.
     */
    public static String getFromConfigProperties(String key) {
        return getFromConfigProperties(key, null);
    }

    /**
     * If the file can't be loaded, props stays empty and every key is treated as missing. A
     * missing key falls back to a fixed URL for URLToSaveIntegDetails or accessTokenURL, and
     * otherwise to defaultValue; the chosen value is written to the file and returned. Since
     * writeToConfigProperties is only reached when the key is absent, it stores the value alone
     * rather than appending it.
     */
    public static synchronized String getFromConfigProperties(String key, String defaultValue) {
        Properties props = new Properties();
        InputStream inputStream = null;
        try {
            File f = new File("config.properties");
            inputStream = new FileInputStream(f);
            props.load(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    Logger.getLogger(ConfigFilter.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        if (key.equals("URLToSaveIntegDetails") && props.getProperty(key) == null) {
            String URLToSaveIntegDetails = "https://people.zoho.com/people/api/attendance/integ";
            writeToConfigProperties(key, URLToSaveIntegDetails);
            return URLToSaveIntegDetails;
        } else if (key.equals("accessTokenURL") && props.getProperty(key) == null) {
            String accessTokenURL = "https://accounts.zoho.com/oauth/v2/token";
            writeToConfigProperties(key, accessTokenURL);
            return accessTokenURL;
        } else if ((defaultValue != null) && (props.getProperty(key) == null)) {
            writeToConfigProperties(key, defaultValue);
            return defaultValue;
        } else {
            return props.getProperty(key);
        }
    }

}
