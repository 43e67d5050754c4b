/*
 * Stand-in for the app's upgrade server, for runs and tests, on 127.0.0.1: the check answers with
 * the version it offers (latestversion, latestversioncode, url, changelog) and the APK named there
 * is served, slowly when delayMs is set. It listens on the port of the app's setting
 * vpai.upgrade.url, which the build points at 127.0.0.1.
 */
package standin.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class UpgradeServer {
    public final AtomicInteger checks = new AtomicInteger();
    /** The answer to a check; with badJson, text that is no JSON. */
    public volatile String versionName = "2.0";
    public volatile int versionCode = 2;
    public volatile boolean badJson = false;
    public volatile int delayMs = 0;
    /** The APK's bytes. */
    public final byte[] apk = new byte[64 * 1024];
    public volatile String lastQuery;
    private final HttpServer mServer;

    public UpgradeServer() throws IOException {
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) i;
        }
        int port = java.net.URI.create(System.getProperty("vpai.upgrade.url")).getPort();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5);
        mServer.createContext("/appcheck", exchange -> {
            checks.incrementAndGet();
            lastQuery = exchange.getRequestURI().getQuery();
            String body = badJson ? "<html>busy</html>" : "{\"latestversion\":\"" + versionName + "\",\"latestversioncode\":"
                    + versionCode + ",\"url\":\"" + base() + "/app.apk\",\"changelog\":\"Faster preview\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        mServer.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int off = 0; off < apk.length; off += 8192) {
                    out.write(apk, off, 8192);
                    out.flush();
                    Thread.sleep(delayMs);
                }
            } catch (IOException | InterruptedException ignored) {
            }
        });
        mServer.start();
    }

    private String base() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }
}
