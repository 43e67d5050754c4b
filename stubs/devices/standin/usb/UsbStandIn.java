/*
 * Stand-in for a USB device, for runs and tests (see ShadowUsbConnection): its interfaces and
 * endpoints, and a queue of what it sends on each IN endpoint. Subclasses play one kind of device.
 */
package standin.usb;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;

import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class UsbStandIn {
    public static final int EP_OUT = 0x01;
    public static final int EP_IN = 0x81;
    public static final int EP_STREAM_IN = 0x82;
    private static final byte[] CLOSED = new byte[0];

    private static volatile UsbStandIn sCurrent;

    private final Map<Integer, LinkedBlockingQueue<byte[]>> mQueues = new ConcurrentHashMap<Integer, LinkedBlockingQueue<byte[]>>();
    private final Map<Integer, byte[]> mPartial = new ConcurrentHashMap<Integer, byte[]>();
    private final ByteArrayOutputStream mPending = new ByteArrayOutputStream();
    private UsbDevice mDevice;
    protected volatile boolean mClosed = false;

    static UsbStandIn current() {
        return sCurrent;
    }

    /** Interfaces of the device: 1 (control) or 2 (control and stream). */
    protected int interfaceCount() {
        return 1;
    }

    /** Plugs the device in: UsbManager lists it, with or without permission. */
    public UsbDevice plug(Context context, int vendorId, int productId, boolean permission) {
        sCurrent = this;
        UsbInterface control = new UsbInterface(0, 0, "control", 0xFF, 0, 0);
        control.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(EP_IN, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(EP_OUT, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0) });
        List<UsbInterface> interfaces = new ArrayList<UsbInterface>();
        interfaces.add(control);
        if (interfaceCount() > 1) {
            UsbInterface stream = new UsbInterface(1, 0, "stream", 0xFF, 0, 0);
            stream.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(EP_STREAM_IN, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0) });
            interfaces.add(stream);
        }
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 0);
        config.setInterfaces(interfaces.toArray(new UsbInterface[0]));
        mDevice = new UsbDevice.Builder(String.format("/dev/bus/usb/%04x/%04x", vendorId, productId), vendorId, productId, 0, 0, 0, "stand-in", "camera", "1.0",
                new UsbConfiguration[] { config }, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return "STANDIN-1";
                    }
                });
        Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(mDevice, permission);
        return mDevice;
    }

    public void unplug(Context context) {
        Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(mDevice);
        sCurrent = null;
        onClose();
    }

    public UsbDevice usbDevice() {
        return mDevice;
    }

    /** Queues bytes for the host to read on an IN endpoint. */
    protected void send(int endpoint, byte[] data) {
        queue(endpoint).add(data);
    }

    private LinkedBlockingQueue<byte[]> queue(int endpoint) {
        LinkedBlockingQueue<byte[]> q = mQueues.get(endpoint);
        if (q == null) {
            mQueues.putIfAbsent(endpoint, new LinkedBlockingQueue<byte[]>());
            q = mQueues.get(endpoint);
        }
        return q;
    }

    /**
     * An IN transfer: what is queued, at most len bytes, several messages in one read as a device
     * sends them; -1 on timeout or once closed.
     */
    int in(int endpoint, byte[] buf, int off, int len, int timeout) {
        byte[] data = mPartial.remove(endpoint);
        LinkedBlockingQueue<byte[]> q = queue(endpoint);
        try {
            if (data == null) {
                data = q.poll(Math.min(timeout, 500), TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            return -1;
        }
        if (data == null || data == CLOSED) {
            if (data == CLOSED) {
                q.add(CLOSED);
            }
            return -1;
        }
        if (data.length < len && q.peek() != null && q.peek() != CLOSED) {
            ByteArrayOutputStream more = new ByteArrayOutputStream();
            more.write(data, 0, data.length);
            while (more.size() < len && q.peek() != null && q.peek() != CLOSED) {
                byte[] next = q.poll();
                more.write(next, 0, next.length);
            }
            data = more.toByteArray();
        }
        int n = Math.min(len, data.length);
        System.arraycopy(data, 0, buf, off, n);
        if (n < data.length) {
            byte[] rest = new byte[data.length - n];
            System.arraycopy(data, n, rest, 0, rest.length);
            mPartial.put(endpoint, rest);
        }
        return n;
    }

    /** An OUT transfer from the host; returns the bytes taken. */
    int out(int endpoint, byte[] buf, int off, int len) {
        byte[] data = new byte[len];
        System.arraycopy(buf, off, data, 0, len);
        received(data);
        return len;
    }

    int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
        return -1;
    }

    /** Bytes the host wrote on the OUT endpoint. */
    protected abstract void received(byte[] data);

    /**
     * Collects the host's bytes and hands on each whole message: a header of headerSize bytes
     * whose body length is the little-endian int at lengthAt, then the body.
     */
    protected synchronized void collect(byte[] data, int headerSize, int lengthAt) {
        mPending.write(data, 0, data.length);
        byte[] all = mPending.toByteArray();
        int off = 0;
        while (all.length - off >= headerSize) {
            ByteBuffer header = ByteBuffer.wrap(all, off, headerSize).slice().order(ByteOrder.LITTLE_ENDIAN);
            int len = header.getInt(lengthAt);
            if (all.length - off < headerSize + len) {
                break;
            }
            byte[] body = new byte[len];
            System.arraycopy(all, off + headerSize, body, 0, len);
            off += headerSize + len;
            message(header, body);
        }
        mPending.reset();
        mPending.write(all, off, all.length - off);
    }

    /** One whole message of collect. */
    protected void message(ByteBuffer header, byte[] body) {
    }

    /** The host claimed an interface: a new connection, whatever an old one left. */
    void onOpen() {
        mClosed = false;
        for (LinkedBlockingQueue<byte[]> q : mQueues.values()) {
            q.remove(CLOSED);
        }
    }

    /** The host closed its connection: pending reads end. */
    void onClose() {
        mClosed = true;
        for (LinkedBlockingQueue<byte[]> q : mQueues.values()) {
            q.add(CLOSED);
        }
    }
}
