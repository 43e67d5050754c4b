/*
 * Stand-in for the OSS share bucket and its signing endpoint, for runs and tests, on the port of
 * the app's setting vpai.oss.endpoint (127.0.0.1). /sign?content= answers {"ret":"0","signature":
 * "OSS <id>:<base64 HMAC-SHA1 of the content>"} with the key it signs with (refuse makes it answer
 * ret "1"); GET of an object recomputes the string to sign from the request (verb, Content-MD5,
 * Content-Type, Date, x-oss- headers, /bucket/object) and answers 403 unless the Authorization
 * matches the bucket's key, 404 for a missing object.
 */
package standin.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OssServer {
    public static final String BUCKET = "share-vpai360-com";
    private static final String ACCESS_ID = "standin-id";

    /** Objects by their key, such as "media/SN1/a.jpg". */
    public final Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();
    public final String bucketKey = "bucket-secret";
    /** The key the signing endpoint uses; another than bucketKey makes every signature wrong. */
    public volatile String signingKey = bucketKey;
    public volatile boolean refuse = false;
    private final HttpServer mServer;

    public OssServer() throws IOException {
        int port = URI.create(System.getProperty("vpai.oss.endpoint")).getPort();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/sign")) {
            String content = URLDecoder.decode(exchange.getRequestURI().getRawQuery().substring("content=".length()), "UTF-8");
            answer(exchange, 200, (refuse ? "{\"ret\":\"1\"}"
                    : "{\"ret\":\"0\",\"signature\":\"" + sign(signingKey, content) + "\"}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        String key = path.startsWith("/" + BUCKET + "/") ? path.substring(BUCKET.length() + 2) : path.substring(1);
        if (!sign(bucketKey, stringToSign(exchange, key)).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer(exchange, 403, "<Error><Code>SignatureDoesNotMatch</Code></Error>".getBytes(StandardCharsets.UTF_8));
        } else if (!objects.containsKey(key)) {
            answer(exchange, 404, "<Error><Code>NoSuchKey</Code></Error>".getBytes(StandardCharsets.UTF_8));
        } else {
            answer(exchange, 200, objects.get(key));
        }
    }

    private static String stringToSign(HttpExchange exchange, String key) {
        Headers h = exchange.getRequestHeaders();
        StringBuilder s = new StringBuilder(exchange.getRequestMethod()).append('\n');
        for (String name : new String[] { "Content-MD5", "Content-Type", "Date" }) {
            s.append(h.getFirst(name) == null ? "" : h.getFirst(name)).append('\n');
        }
        TreeMap<String, String> oss = new TreeMap<String, String>();
        for (Map.Entry<String, java.util.List<String>> e : h.entrySet()) {
            if (e.getKey().toLowerCase().startsWith("x-oss-")) {
                oss.put(e.getKey().toLowerCase(), e.getValue().get(0));
            }
        }
        for (Map.Entry<String, String> e : oss.entrySet()) {
            s.append(e.getKey()).append(':').append(e.getValue()).append('\n');
        }
        return s.append('/').append(BUCKET).append('/').append(key).toString();
    }

    private static String sign(String secret, String content) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return "OSS " + ACCESS_ID + ":" + Base64.getEncoder().encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void stop() {
        mServer.stop(0);
    }
}
