/*
 * Drives ConfigFilter.doFilter with dynamic-proxy request and response objects to check that only
 * addresses in ip_list reach the filter chain. It also checks which defaults
 * getFromConfigProperties writes to config.properties.
 */
package zenrirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Properties;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.Test;

public class ConfigFilterTest {

    private boolean passed;

    private String filter(String remoteAddr) throws Exception {
        StringWriter body = new StringWriter();
        // Answers getRemoteAddr with the given address and every other call with null.
        ServletRequest request = (ServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ServletRequest.class}, (p, m, a) -> m.getName().equals("getRemoteAddr") ? remoteAddr : null);
        // An auto-flushing writer, so the filter's message reaches body without an explicit flush.
        ServletResponse response = (ServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ServletResponse.class}, (p, m, a) -> m.getName().equals("getWriter") ? new PrintWriter(body, true) : null);
        passed = false;
        // The chain only records that the request was passed on.
        new ConfigFilter().doFilter(request, response, (req, res) -> passed = true);
        return body.toString();
    }

    private static Properties saved() throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream("config.properties")) {
            props.load(in);
        }
        return props;
    }

    @Test
    public void onlyListedAddressesPass() throws Exception {
        // Without config.properties the filter writes one whose ip_list holds the IPv4 and IPv6
        // loopback addresses.
        new File("config.properties").delete();
        assertTrue(filter("127.0.0.2").contains("Invalid IP"));
        assertFalse(passed);
        assertEquals("127.0.0.1,0:0:0:0:0:0:0:1", saved().getProperty("ip_list"));

        assertEquals("", filter("127.0.0.1"));
        assertTrue(passed);

        // Writing ip_list appends to the list rather than replacing it.
        ConfigFilter.writeToConfigProperties("ip_list", "127.0.0.2");
        assertEquals("127.0.0.1,0:0:0:0:0:0:0:1,127.0.0.2", saved().getProperty("ip_list"));
        filter("127.0.0.2");
        assertTrue(passed);
    }

    @Test
    public void missingSettingGetsItsDefaultWritten() throws Exception {
        TestSupport.config("maxNoOfBatchUpdates", "3");
        assertEquals("3", ConfigFilter.getFromConfigProperties("maxNoOfBatchUpdates", "10"));
        // A missing key asked for with a default gets that default written to the file.
        assertEquals("30", ConfigFilter.getFromConfigProperties("socketTimeOutInMins", "30"));
        assertEquals("30", saved().getProperty("socketTimeOutInMins"));
        // A missing key asked for with no default gives null and writes nothing.
        assertEquals(null, ConfigFilter.getFromConfigProperties("proxyHostIP"));
        assertFalse(saved().containsKey("proxyHostIP"));
    }
}
