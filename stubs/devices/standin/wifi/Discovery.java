/*
 * Stand-in for the Wi-Fi cameras' discovery, for runs and tests: a UDP responder on 127.0.0.1 that
 * answers each discovery request once for every camera it holds. Its port is the one the app's
 * discovery setting (vpai.discovery.port, with vpai.discovery.host 127.0.0.1) names.
 */
package standin.wifi;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Discovery {
    public final List<WifiCamera> cameras = new CopyOnWriteArrayList<WifiCamera>();
    private final DatagramSocket mSocket;

    public Discovery() throws IOException {
        mSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            byte[] buf = new byte[256];
            while (!mSocket.isClosed()) {
                try {
                    DatagramPacket req = new DatagramPacket(buf, buf.length);
                    mSocket.receive(req);
                    if (!"VPAI_DISCOVER".equals(new String(buf, 0, req.getLength(), StandardCharsets.UTF_8))) {
                        continue;
                    }
                    for (WifiCamera c : cameras) {
                        byte[] answer = c.describe().toString().getBytes(StandardCharsets.UTF_8);
                        mSocket.send(new DatagramPacket(answer, answer.length, req.getSocketAddress()));
                    }
                } catch (Exception e) {
                    if (mSocket.isClosed()) {
                        return;
                    }
                }
            }
        }, "Discovery");
        t.setDaemon(true);
        t.start();
    }

    /** Points the app's discovery at this responder. */
    public void pointAppHere() {
        System.setProperty("vpai.discovery.host", "127.0.0.1");
        System.setProperty("vpai.discovery.port", String.valueOf(mSocket.getLocalPort()));
    }

    public void stop() {
        mSocket.close();
    }
}
