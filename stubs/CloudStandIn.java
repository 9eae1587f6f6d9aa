/*
 * Stand-in for the outside servers that the sync talks to, for runs on a machine without them:
 * the accounts (OAuth) server's /oauth/v2/token, the attendance service's bulk-import paths, and
 * an HTTP proxy that answers CONNECT (generateRT's fixed https accounts addresses) with TLS under
 * a self-signed certificate made at start in standin.p12 (password changeit) in the working
 * directory, beside the JDK's CA certificates, so that it serves as a JVM's trust store too.
 * Every request, CONNECT host and recorded entry is printed on standard output.
 * Run with the JDK alone: java stubs/CloudStandIn.java PORT
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class CloudStandIn {

    static final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    static final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    static SSLContext sslContext;

    public static void main(String[] args) throws Exception {
        File keystore = new File("standin.p12");
        keystore.delete();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-dname", "CN=standin",
                "-validity", "30", "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit")
                .inheritIO().start().waitFor();
        // The JDK's own CAs join it, so that a JVM trusting this file still reaches other https servers
        new ProcessBuilder(keytool, "-importkeystore", "-noprompt", "-srckeystore", System.getProperty("java.home") + "/lib/security/cacerts",
                "-srcstorepass", "changeit", "-destkeystore", keystore.getPath(), "-deststorepass", "changeit")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        log("LISTENING " + server.getLocalPort());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    static void serve(Socket socket) {
        try (Socket s = socket) {
            String[] request = readLine(s.getInputStream()).split(" ");
            Map<String, String> headers = readHeaders(s.getInputStream());
            if (request[0].equals("CONNECT")) {
                log("CONNECT " + request[1]);
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                // A real HTTP proxy tunnels the bytes after CONNECT on to the host named in
                // request[1]. This one ignores that host and answers the TLS session itself with
                // its own certificate, so only clients that trust standin.p12 get through.
                SSLSocket tls = (SSLSocket) sslContext.getSocketFactory().createSocket(s, null, true);
                request = readLine(tls.getInputStream()).split(" ");
                handle(request, readHeaders(tls.getInputStream()), tls.getInputStream(), tls.getOutputStream());
            } else {
                handle(request, headers, s.getInputStream(), s.getOutputStream());
            }
        } catch (Exception e) {
            log("ERROR " + e);
        }
    }

    static void handle(String[] request, Map<String, String> headers, InputStream in, OutputStream out) throws Exception {
        // A request through the proxy names the whole URL
        String path = request[1].replaceFirst("^https?://[^/]+", "");
        byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
        for (int n = 0; n < body.length; ) {
            n += in.read(body, n, body.length - n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        log(request[0] + " " + path);
        int status = 200;
        String reply;
        if (path.startsWith("/oauth/v2/token")) {
            reply = token(form);
        } else if (path.contains("/attendance/bulkImport")) {
            String auth = headers.getOrDefault("authorization", "");
            // Any Authorization header that merely contains an issued token passes here, and its
            // scheme word is not checked, unlike a service that reads the header as scheme and
            // token.
            if (accessTokens.stream().anyMatch(auth::contains)) {
                reply = bulkImport(form);
            } else {
                status = 401;
                reply = "{\"error\":\"INVALID_OAUTHTOKEN\"}";
            }
        } else {
            status = 404;
            reply = "{\"error\":\"not found\"}";
        }
        byte[] data = reply.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + " X\r\nContent-Type: application/json\r\nContent-Length: " + data.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.flush();
    }

    static String token(Map<String, String> form) {
        String grant = form.getOrDefault("grant_type", "");
        boolean client = !form.getOrDefault("client_id", "").isEmpty() && !form.getOrDefault("client_secret", "").isEmpty();
        // Here any non-empty code, client id and secret get a refresh token. A real OAuth accounts
        // server accepts only a code it issued to that client, and only once.
        if (grant.equals("authorization_code") && client && !form.getOrDefault("code", "").isEmpty()) {
            String token = "rt." + UUID.randomUUID();
            refreshTokens.add(token);
            log("ISSUED refresh_token " + token);
            return "{\"refresh_token\":\"" + token + "\",\"token_type\":\"Bearer\"}";
        }
        if (grant.equals("refresh_token") && client && refreshTokens.contains(form.get("refresh_token"))) {
            String token = "at." + UUID.randomUUID();
            accessTokens.add(token);
            log("ISSUED access_token " + token);
            // The reply gives a lifetime of 3600 seconds, but this stub never drops a token from
            // accessTokens, so old tokens keep working. A real accounts server refuses an access
            // token once its lifetime has passed.
            return "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}";
        }
        return "{\"error\":\"invalid_code\"}";
    }

    static String bulkImport(Map<String, String> form) {
        List<String> recorded = new ArrayList<>();
        List<String> refused = new ArrayList<>();
        Object data;
        try {
            data = new Json(form.getOrDefault("data", "")).value();
        } catch (RuntimeException e) {
            return "{\"error\":\"data is not a JSON array\"}";
        }
        if (!(data instanceof List)) {
            return "{\"error\":\"data is not a JSON array\"}";
        }
        SimpleDateFormat format = new SimpleDateFormat(form.getOrDefault("dateFormat", "yyyy-MM-dd HH:mm:ss"));
        format.setLenient(false);
        for (Object item : (List<?>) data) {
            Map<?, ?> entry = item instanceof Map ? (Map<?, ?>) item : new HashMap<>();
            String kind = entry.containsKey("checkIn") ? "checkIn" : entry.containsKey("checkOut") ? "checkOut" : "entry";
            Object time = entry.get(kind);
            boolean good = false;
            try {
                if (entry.get("empId") == null || time == null) {
                    throw new Exception("missing empId or time");
                }
                // The time as the service reads it, in the dateFormat sent
                time = format.format(format.parse(String.valueOf(time)));
                good = true;
            } catch (Exception e) {
            }
            String line = "empId=" + entry.get("empId") + " " + kind + "=" + time + " location=" + entry.get("location");
            (good ? recorded : refused).add(line);
            log((good ? "RECORDED " : "REFUSED ") + line);
        }
        return "{\"recorded\":" + quote(recorded) + ",\"refused\":" + quote(refused) + "}";
    }

    static String quote(List<String> lines) {
        StringBuilder sb = new StringBuilder("[");
        for (String line : lines) {
            sb.append(sb.length() > 1 ? "," : "").append('"').append(line.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return sb.append(']').toString();
    }

    static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }

    static Map<String, String> readHeaders(InputStream in) throws Exception {
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        return headers;
    }

    /**
     * A small JSON reader: arrays become lists, objects maps, strings strings, other values their text.
     */
    static class Json {
        final String text;
        int pos;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skip();
            char c = text.charAt(pos);
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                while (!next(']')) {
                    list.add(value());
                    next(',');
                }
                return list;
            }
            if (c == '{') {
                Map<String, Object> map = new HashMap<>();
                pos++;
                while (!next('}')) {
                    String key = (String) value();
                    if (!next(':')) {
                        throw new IllegalArgumentException("':' expected at " + pos);
                    }
                    map.put(key, value());
                    next(',');
                }
                return map;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (pos++; text.charAt(pos) != '"'; pos++) {
                    char ch = text.charAt(pos);
                    if (ch == '\\') {
                        ch = text.charAt(++pos);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(text.substring(pos + 1, pos + 5), 16);
                            pos += 4;
                        } else {
                            ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'r' ? '\r' : ch == 'b' ? '\b' : ch == 'f' ? '\f' : ch;
                        }
                    }
                    sb.append(ch);
                }
                pos++;
                return sb.toString();
            }
            int start = pos;
            while (pos < text.length() && ",]} \n\r\t".indexOf(text.charAt(pos)) == -1) {
                pos++;
            }
            if (start == pos) {
                throw new IllegalArgumentException("value expected at " + pos);
            }
            return text.substring(start, pos);
        }

        boolean next(char c) {
            skip();
            if (text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        void skip() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }
}
