/*
 * Stand-in for a USB device in TCP mode (device mode 1), for runs and tests. It speaks the frame
 * format of com.peltanex.tunnel.Packet from the device's end: it answers the snoop request with
 * its snoop string; a connect frame (type 10) connects to that port on 127.0.0.1 and the session's
 * data (20) and close (30) are relayed both ways; it can send a custom command (cmd 80 or more),
 * connect to a port on the phone's side (peerConnect) and report overflow (21).
 */
package standin.usb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TcpModeDevice extends UsbStandIn {
    public static final int MAGIC = 665838296;

    private final String mSnoop;
    private final Map<Integer, Socket> mSockets = new ConcurrentHashMap<Integer, Socket>();
    /** Data the phone sent on sessions this device opened with peerConnect. */
    public final Map<Integer, ByteArrayOutputStream> peerData = new ConcurrentHashMap<Integer, ByteArrayOutputStream>();
    /** The connect replies the phone gave, by session. */
    public final Map<Integer, Integer> connectReplies = new ConcurrentHashMap<Integer, Integer>();
    public volatile int snoopRequests = 0;
    public volatile int lastOverflow = -1;
    public volatile int closesReceived = 0;

    public TcpModeDevice(String snoop) {
        mSnoop = snoop;
    }

    static byte[] frame(int cmd, int type, int port, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(12 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) cmd).put((byte) type).putShort((short) port).putInt(MAGIC).putInt(payload.length).put(payload);
        return b.array();
    }

    static byte[] intPayload(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    /** Each frame then goes out in two reads. */
    public volatile boolean splitFrames = false;

    private void out(byte[] frame) {
        if (splitFrames) {
            byte[] head = new byte[5];
            byte[] rest = new byte[frame.length - 5];
            System.arraycopy(frame, 0, head, 0, 5);
            System.arraycopy(frame, 5, rest, 0, rest.length);
            send(EP_IN, head);
            send(EP_IN, rest);
        } else {
            send(EP_IN, frame);
        }
    }

    /** Bytes that are no frame, as a line picks up noise. */
    public void sendGarbage(byte[] data) {
        send(EP_IN, data);
    }

    public void sendCustomCommand(int cmd, byte[] data) {
        out(frame(cmd, 0, 0, data));
    }

    /** Asks the phone to connect session to its port phonePort on 127.0.0.1. */
    public void peerConnect(int session, int phonePort) {
        peerData.put(session, new ByteArrayOutputStream());
        out(frame(3, 10, session, intPayload(phonePort)));
    }

    public void peerSend(int session, byte[] data) {
        out(frame(3, 20, session, data));
    }

    public void peerClose(int session) {
        out(frame(3, 30, session, new byte[0]));
    }

    public void sendOverflow(int session, boolean on) {
        out(frame(3, 21, session, intPayload(on ? 1 : 0)));
    }

    @Override
    protected void received(byte[] data) {
        collect(data, 12, 8);
    }

    @Override
    protected void message(ByteBuffer header, byte[] payload) {
        onFrame(header.get(0), header.get(1), header.getShort(2) & 0xFFFF, payload);
    }

    private void onFrame(int cmd, int type, final int port, byte[] payload) {
        if (cmd == 1) {
            snoopRequests++;
            out(frame(2, 0, 0, mSnoop.getBytes()));
            return;
        }
        int value = payload.length >= 4 ? ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).getInt() : 0;
        switch (type) {
            case 10:
                connect(port, value);
                break;
            case 11:
                connectReplies.put(port, value);
                break;
            case 20:
                Socket s = mSockets.get(port);
                try {
                    if (s != null) {
                        s.getOutputStream().write(payload);
                    } else if (peerData.containsKey(port)) {
                        peerData.get(port).write(payload);
                    }
                } catch (IOException e) {
                    out(frame(3, 30, port, new byte[0]));
                }
                break;
            case 21:
                lastOverflow = value;
                break;
            case 30:
                closesReceived++;
                Socket closed = mSockets.remove(port);
                if (closed != null) {
                    try {
                        closed.close();
                    } catch (IOException ignored) {
                    }
                }
                break;
            default:
                break;
        }
    }

    /** The phone's session port wants the device's TCP port target. */
    private void connect(final int session, int target) {
        final Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress("127.0.0.1", target), 2000);
        } catch (IOException e) {
            out(frame(3, 11, session, intPayload(-1)));
            return;
        }
        mSockets.put(session, socket);
        out(frame(3, 11, session, intPayload(0)));
        new Thread(new Runnable() {
            public void run() {
                byte[] buf = new byte[4096];
                try {
                    InputStream in = socket.getInputStream();
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        byte[] data = new byte[n];
                        System.arraycopy(buf, 0, data, 0, n);
                        out(frame(3, 20, session, data));
                    }
                } catch (IOException ignored) {
                }
                if (mSockets.remove(session) != null) {
                    out(frame(3, 30, session, new byte[0]));
                }
            }
        }, "TcpModeDevice-" + session).start();
    }
}
