/*
 * Stand-in for the USB host at the other end of an accessory link (the phone as accessory), for
 * runs and tests. ShadowAccessoryUsbManager.openAccessory hands the phone one end of a connected
 * socket pair, which serves both directions as the accessory's descriptor does; this peer holds
 * the other end and speaks the frame format of com.peltanex.tunnel.Packet.
 */
package standin.usb;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.Shadows;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AccessoryPeer {
    static volatile AccessoryPeer sCurrent;

    private final UsbAccessory mAccessory = new UsbAccessory("Maker", "Model", "stand-in host", "1.0", "uri", "SERIAL-1");
    private Socket mSocket;
    private DataInputStream mIn;

    /** One frame: cmd, type, port and payload. */
    public static class Frame {
        public int cmd;
        public int type;
        public int port;
        public byte[] payload;
    }

    /** Attaches the accessory, with or without permission. */
    public UsbAccessory attach(Context context, boolean permission) {
        sCurrent = this;
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(usb).setAttachedUsbAccessory(mAccessory);
        if (permission) {
            Shadows.shadowOf(usb).grantPermission(mAccessory);
        }
        return mAccessory;
    }

    /** Connects the pair; the phone's end goes into the descriptor. */
    ParcelFileDescriptor open() throws IOException {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            mSocket = new Socket(server.getInetAddress(), server.getLocalPort());
            Socket phoneEnd = server.accept();
            mIn = new DataInputStream(mSocket.getInputStream());
            File placeholder = File.createTempFile("accessory", ".fd");
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(placeholder,
                    ParcelFileDescriptor.MODE_READ_WRITE);
            ShadowSocketParcelFd.attach(fd, phoneEnd);
            return fd;
        }
    }

    public void send(int cmd, int type, int port, byte[] payload) throws IOException {
        mSocket.getOutputStream().write(TcpModeDevice.frame(cmd, type, port, payload));
    }

    /** The next frame from the phone; throws when the link closed. */
    public Frame read() throws IOException {
        byte[] header = new byte[12];
        mIn.readFully(header);
        ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        Frame f = new Frame();
        f.cmd = h.get();
        f.type = h.get();
        f.port = h.getShort() & 0xFFFF;
        h.getInt();
        f.payload = new byte[h.getInt()];
        mIn.readFully(f.payload);
        return f;
    }

    /** The host goes away: the phone's reads end. */
    public void close() throws IOException {
        mSocket.close();
    }
}
