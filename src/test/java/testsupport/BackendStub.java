package testsupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts and drives the backend stand-in (stubs/backend/Backend.java) for the tests. The tests' JVM maps
 * the app's host names to loopback (jdk.net.hosts.file) and trusts the stand-in's certificate
 * (javax.net.ssl.trustStore=target/backend/trust.p12), so admin calls go over HTTPS like the app's calls.
 */
public final class BackendStub {
    private static final int PORT = 18082;
    private static final String ADMIN = "https://apps.provider.example:18082/admin/";
    private static Process process;

    private BackendStub() {
    }

    /** Starts the stand-in as a separate process unless something already listens on loopback:18082. */
    public static synchronized void ensureRunning() {
        if (listening()) {
            return;
        }
        if (process == null || !process.isAlive()) {
            File log = new File("target/backend/server.log");
            log.getParentFile().mkdirs();
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            ProcessBuilder builder = new ProcessBuilder(java, "stubs/backend/Backend.java",
                    "target/backend/server.p12", "changeit", "stubs/backend/data.json");
            builder.redirectErrorStream(true);
            builder.redirectOutput(log);
            try {
                process = builder.start();
            } catch (IOException e) {
                throw new IllegalStateException("cannot start the backend stand-in", e);
            }
            final Process started = process;
            Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        }
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            try {
                call("state");
                return;
            } catch (RuntimeException e) {
                if (!process.isAlive()) {
                    throw new IllegalStateException("the backend stand-in stopped; see target/backend/server.log", e);
                }
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("the backend stand-in did not answer within 60 s", e);
                }
                try {
                    Thread.sleep(250);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(interrupted);
                }
            }
        }
    }

    /** Reloads the data file, ends all sessions and sets the mode back to normal. */
    public static void reset() {
        ensureRunning();
        call("reset");
    }

    /** The stand-in's whole in-memory state: the data file's content as changed, plus "sessions" and "mode". */
    public static JSONObject state() {
        ensureRunning();
        try {
            return new JSONObject(call("state"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "normal"; "down" (every /v10 call answers HTTP 500); "unavailable" or "unknown" (every /v10 call answers
     * that status); "cut" (every /v10 reply breaks off halfway through its body). */
    public static void mode(String m) {
        ensureRunning();
        call("mode?m=" + encode(m));
    }

    /** Changes one text attribute of an account, e.g. "name" or "totalOwing" ("balance" means totalOwing). */
    public static void set(String accountIdentifier, String field, String value) {
        ensureRunning();
        call("set?account=" + encode(accountIdentifier) + "&field=" + encode(field) + "&value=" + encode(value));
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String call(String pathAndQuery) {
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(ADMIN + pathAndQuery).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = stream.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                }
            }
            String text = body.toString("UTF-8");
            if (code != 200) {
                throw new IllegalStateException("admin call " + pathAndQuery + " answered " + code + ": " + text);
            }
            return text;
        } catch (IOException e) {
            throw new IllegalStateException("admin call " + pathAndQuery + " failed", e);
        }
    }

    /** Query encoding with spaces as %20, since the stand-in reads '+' as a plus sign (as the app's client sends it). */
    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
