/*
 * Stand-in for the USB camera in VTP mode (device mode 3), for runs and tests. It speaks the VTP
 * messages of com.peltanex.tunnel.Command from the camera's end, on two interfaces (control, and
 * stream IN): after the start packet (code 0) it answers 1 with its device info; 34 with
 * pictureStatus and, when that is 0, a JPEG on the stream; 16 (firmware setup) with 0; and each
 * chunk of 17 with its sequence number, keeping the firmware it was sent. streamH264 sends
 * access units on the stream.
 */
package standin.usb;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class VtpCamera extends UsbStandIn {
    public static final int MAGIC = 0x31505456;

    /** Status of the reply to 34 (take a picture); 0 sends a picture. */
    public volatile int pictureStatus = 0;
    public volatile boolean started = false;
    /** The codes of the requests received, in order. */
    public final List<Integer> requests = new CopyOnWriteArrayList<Integer>();
    /** The sequence numbers of the chunks acknowledged. */
    public final List<Integer> ackedChunks = new CopyOnWriteArrayList<Integer>();
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    public volatile int firmwareSize = -1;
    /** While set, chunks are kept but not acknowledged until releaseAcks. */
    public volatile boolean holdAcks = false;
    private final List<Integer> mHeld = new CopyOnWriteArrayList<Integer>();
    private byte[] mLastJpeg;

    @Override
    protected int interfaceCount() {
        return 2;
    }

    static byte[] message(int code, int status, int seq, byte[] body) {
        ByteBuffer b = ByteBuffer.allocate(20 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(MAGIC).putInt(code).putInt(status).putInt(body.length).putShort((short) seq).putShort((short) 0).put(body);
        return b.array();
    }

    /** Stream data: a 12-byte media header naming the format, then the payload. */
    static byte[] streamMessage(String format, byte[] payload) {
        ByteBuffer body = ByteBuffer.allocate(12 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        body.put(format.getBytes()).putInt((int) System.currentTimeMillis()).putInt(0).put(payload);
        return message(32, 2, 0, body.array());
    }

    /** Sends access units on the stream, several in one transfer. */
    public void streamH264(byte[]... accessUnits) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] au : accessUnits) {
            byte[] m = streamMessage("H264", au);
            all.write(m, 0, m.length);
        }
        send(EP_STREAM_IN, all.toByteArray());
    }

    /** The JPEG sent for the last picture. */
    public byte[] lastJpeg() {
        return mLastJpeg;
    }

    private static byte[] jpeg() {
        BufferedImage image = new BufferedImage(128, 64, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(30, 120, 200));
        g.fillRect(0, 0, 128, 64);
        g.setColor(Color.ORANGE);
        g.fillOval(40, 8, 48, 48);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private void ack(int seq) {
        ackedChunks.add(seq);
        send(EP_IN, message(17, 0, seq, new byte[0]));
    }

    /** Acknowledges the chunks held so far, and the next ones as they come. */
    public synchronized void releaseAcks() {
        holdAcks = false;
        for (Integer seq : mHeld) {
            ack(seq);
        }
        mHeld.clear();
    }

    @Override
    protected void received(byte[] data) {
        collect(data, 20, 12);
    }

    @Override
    protected void message(ByteBuffer header, byte[] body) {
        onMessage(header.getInt(4), header.getShort(16), body);
    }

    private void onMessage(int code, int seq, byte[] body) {
        requests.add(code);
        switch (code) {
            case 0:
                started = true;
                break;
            case 1:
                send(EP_IN, message(1, 0, 0, new byte[40]));
                break;
            case 34:
                send(EP_IN, message(34, pictureStatus, 0, new byte[0]));
                if (pictureStatus == 0) {
                    mLastJpeg = jpeg();
                    send(EP_STREAM_IN, streamMessage("JPEG", mLastJpeg));
                }
                break;
            case 16:
                firmwareSize = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).getInt();
                firmware.reset();
                send(EP_IN, message(16, 0, 0, new byte[0]));
                break;
            case 17:
                firmware.write(body, 0, body.length);
                if (holdAcks) {
                    mHeld.add(seq);
                } else {
                    ack(seq);
                }
                break;
            default:
                break;
        }
    }
}
