package jt.classic.system.it;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A browser-like client for the integration tests: keeps the session cookie, sends forms and
 * multipart uploads to the application that the Jetty plugin runs.
 */
public class WebClient {

    public static final String BASE = System.getProperty("app.url", "http://localhost:8080");

    /** The session cookie (name=value); package-visible so a test can carry it to another address. */
    String cookie;

    private final String base;

    public WebClient() {
        this(BASE);
    }

    /** A client for another address of the test server (e.g. the satellite start, see SatelliteIT). */
    public WebClient(String base) {
        this.base = base;
    }

    /** The status of the last response. */
    public int status;

    /** The Location header of the last response (redirects are not followed). */
    public String location;

    /** A client signed in at the console as the default admin. */
    public static WebClient admin() throws IOException {
        return signIn("admin", "888888", "{success:true,msg:'login'}");
    }

    /** A client signed in at the console as a user who is not an admin: the console answers notadmin but keeps the user. */
    public static WebClient user(String logid, String pwd) throws IOException {
        return signIn(logid, pwd, "{success:false,msg:'notadmin'}");
    }

    private static WebClient signIn(String logid, String pwd, String answer) throws IOException {
        WebClient c = new WebClient();
        String r = c.post("/system/console", "method", "login", "logid", logid, "pwd", pwd);
        if (!r.equals(answer)) {
            throw new IllegalStateException(logid + " sign-in failed: " + r);
        }
        return c;
    }

    /** The first group of the first match of regex in text; fails the test when there is none. */
    public static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        if (!m.find()) {
            throw new AssertionError(regex + " in " + text);
        }
        return m.group(1);
    }

    public String get(String path) throws IOException {
        return send(open(path, "GET"), null);
    }

    /** GETs a download (e.g. an Excel file) as raw bytes. */
    public byte[] download(String path) throws IOException {
        HttpURLConnection con = open(path, "GET");
        status = con.getResponseCode();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = con.getInputStream()) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0;) {
                buf.write(b, 0, n);
            }
        }
        return buf.toByteArray();
    }

    /** POSTs name/value pairs as a form. */
    public String post(String path, String... pairs) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(pairs[i], "UTF-8")).append('=')
                .append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection con = open(path, "POST");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        return send(con, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** POSTs a raw body (e.g. an XML document) with the given content type. */
    public String postRaw(String path, String contentType, String body) throws IOException {
        HttpURLConnection con = open(path, "POST");
        con.setRequestProperty("Content-Type", contentType);
        return send(con, body.getBytes(StandardCharsets.UTF_8));
    }

    /** POSTs a multipart form with one file field and name/value pairs. */
    public String upload(String path, String field, String fileName, byte[] content, String... pairs)
            throws IOException {
        String boundary = "----it" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + pairs[i]
                    + "\"\r\n\r\n" + pairs[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field
                + "\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection con = open(path, "POST");
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        return send(con, body.toByteArray());
    }

    private HttpURLConnection open(String path, String method) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
        con.setRequestMethod(method);
        con.setInstanceFollowRedirects(false);
        if (cookie != null) {
            con.setRequestProperty("Cookie", cookie);
        }
        return con;
    }

    private String send(HttpURLConnection con, byte[] body) throws IOException {
        if (body != null) {
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body);
            }
        }
        status = con.getResponseCode();
        location = con.getHeaderField("Location");
        String set = con.getHeaderField("Set-Cookie");
        if (set != null) {
            cookie = set.split(";", 2)[0];
        }
        InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0;) {
            buf.write(b, 0, n);
        }
        in.close();
        return new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
    }
}
