/*
 * Stand-in for the Wi-Fi camera, for runs and tests, on 127.0.0.1. It speaks the protocol written
 * down at the top of com.privaria.device.VPaiDevice from the camera's end: it answers discovery
 * (through Discovery), serves the control requests, streams H.264 on the media connection,
 * serves its SD folder over HTTP (NAME_thumb.jpg is a thumbnail of the file NAME.*) and can drop
 * its connections. After its info it sends its battery
 * as an info event, as it does whenever the battery changes. It streams between startPrv and
 * stopPrv. Pictures are real JPEGs written to the SD folder, also those of its own shutter
 * (pressShutter), pushed to the phone as a takepic event; a recording, only with an SD card
 * (else startrec answers -3), is a file holding one H.264 access unit.
 */
package standin.wifi;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import standin.H264Frames;

public class WifiCamera {
    public final String serialNo;
    public final String name;
    /** The camera's SD card; /DCIM holds its photos and videos. */
    public final File sdFolder;
    /** Every request received, as its JSON. */
    public final List<JSONObject> requests = new CopyOnWriteArrayList<JSONObject>();
    public volatile int battery = 80;
    public volatile int externalPower = 0;
    public volatile int sdcard = 1;
    /** ret of the next picture's reply; 0 takes it. */
    public volatile int pictureRet = 0;
    public volatile boolean streaming = false;

    private final ServerSocket mCtrlServer;
    private final ServerSocket mMediaServer;
    private final HttpServer mHttp;
    private final List<Socket> mClients = new CopyOnWriteArrayList<Socket>();
    private volatile OutputStream mCtrlOut;
    private volatile long mRecordStart = -1;
    private volatile boolean mLive = false;
    private volatile boolean mStopped = false;
    private int mPictures = 0;

    public WifiCamera(String serialNo, String name) throws IOException {
        this.serialNo = serialNo;
        this.name = name;
        sdFolder = Files.createTempDirectory("sdcard").toFile();
        new File(sdFolder, "DCIM").mkdirs();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        mCtrlServer = new ServerSocket(0, 5, loopback);
        mMediaServer = new ServerSocket(0, 5, loopback);
        mHttp = HttpServer.create(new InetSocketAddress(loopback, 0), 5);
        mHttp.createContext("/", exchange -> {
            File f = new File(sdFolder, exchange.getRequestURI().getPath());
            String base = f.getName().replace("_thumb.jpg", "");
            File[] of = f.getParentFile().listFiles((dir, n) -> n.startsWith(base + "."));
            // A thumbnail request NAME_thumb.jpg for which any NAME.* exists in that folder gets
            // the same generated solid-colour JPEG, whatever NAME holds, unlike a real camera's
            // thumbnail, which shows that file's own picture.
            byte[] body = f.isFile() ? Files.readAllBytes(f.toPath())
                    : f.getName().endsWith("_thumb.jpg") && of != null && of.length > 0 ? jpeg() : null;
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        mHttp.start();
        accept(mCtrlServer, true);
        accept(mMediaServer, false);
    }

    /** The discovery answer. */
    JSONObject describe() throws JSONException {
        return new JSONObject().put("serialNo", serialNo).put("name", name).put("ctrlport", mCtrlServer.getLocalPort())
                .put("mediaport", mMediaServer.getLocalPort()).put("httpport", mHttp.getAddress().getPort());
    }

    private void accept(final ServerSocket server, final boolean control) {
        Thread t = new Thread(() -> {
            while (!mStopped) {
                try {
                    Socket s = server.accept();
                    mClients.add(s);
                    new Thread(() -> {
                        if (control) {
                            serveControl(s);
                        } else {
                            serveMedia(s);
                        }
                    }, "WifiCamera-client").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "WifiCamera-accept");
        t.setDaemon(true);
        t.start();
    }

    private void serveMedia(Socket s) {
        // The preview carries synthetic 64x32 frames from H264Frames, sent about every 40 ms while
        // streaming is set, rather than what a real camera's lenses see.
        H264Frames frames = new H264Frames(64, 32);
        try {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (!s.isClosed()) {
                if (streaming) {
                    byte[] au = frames.next();
                    out.writeInt(au.length);
                    out.writeInt((int) System.currentTimeMillis());
                    out.write(au);
                    out.flush();
                }
                Thread.sleep(40);
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private void serveControl(Socket s) {
        try {
            mCtrlOut = s.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject req = new JSONObject(line);
                requests.add(req);
                JSONObject reply = handle(req);
                reply.put("cmd", req.getString("cmd")).put("cookie", req.getInt("cookie"));
                if (!reply.has("ret")) {
                    reply.put("ret", 0);
                }
                write(reply);
                if ("getinfo".equals(req.getString("cmd"))) {
                    setBattery(battery, externalPower);
                }
            }
        } catch (IOException | JSONException ignored) {
        }
    }

    private synchronized void write(JSONObject json) throws IOException {
        OutputStream out = mCtrlOut;
        if (out != null) {
            out.write((json.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /** Sends an event: {"cmd": "event", "action": action, ...}. */
    public void event(String action, Object... keyValues) throws IOException {
        try {
            JSONObject json = new JSONObject().put("cmd", "event").put("action", action);
            for (int i = 0; i < keyValues.length; i += 2) {
                json.put((String) keyValues[i], keyValues[i + 1]);
            }
            write(json);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The battery changed: the camera tells the phone. */
    public void setBattery(int level, int power) throws IOException {
        battery = level;
        externalPower = power;
        event("info", "remainbattery", level, "externalpower", power);
    }

    private JSONObject handle(JSONObject req) throws JSONException, IOException {
        JSONObject reply = new JSONObject();
        String cmd = req.getString("cmd");
        switch (cmd) {
            case "getinfo":
                // The model and version are fixed strings here, whatever a real camera would
                // report of itself.
                return reply.put("remainbattery", battery).put("externalpower", externalPower).put("sdcard", sdcard)
                        .put("model", "standin-360").put("version", "1.0");
            case "startPrv":
            case "stopPrv":
                streaming = "startPrv".equals(cmd);
                return reply;
            case "takePic":
                if (pictureRet != 0) {
                    return reply.put("ret", pictureRet);
                }
                event("takingpic", "ret", 0);
                return reply.put("flag", 1).put("url", writePicture());
            case "togglerec":
                return mRecordStart < 0 ? startRecord(reply) : stopRecord(reply);
            case "startrec":
                return startRecord(reply);
            case "stoprec":
                return stopRecord(reply);
            case "filelist":
                return reply.put("action", "filelist").put("list", fileList());
            case "deletefiles":
                JSONArray files = req.getJSONArray("files");
                for (int i = 0; i < files.length(); i++) {
                    new File(new File(sdFolder, "DCIM"), new File(files.getString(i)).getName()).delete();
                }
                return reply.put("action", "deletefiles");
            case "livestart":
                mLive = true;
                event("livestatus", "status", 1, "info", req.optString("url"));
                return reply.put("streamid", "live-" + serialNo);
            case "livestop":
                mLive = false;
                return reply;
            case "livestatus":
                return reply.put("status", mLive ? 1 : 2).put("streamid", "live-" + serialNo);
            default:
                return reply;
        }
    }

    /** The camera's own shutter button: the picture is pushed to the phone. */
    public void pressShutter() throws IOException {
        event("takepic", "ret", 0, "flag", 1, "url", writePicture());
    }

    /**
     * Every picture, whether asked for by takePic or taken with pressShutter, is the same 256x128
     * flat green JPEG from jpeg(), unlike a real camera's photo of its scene.
     */
    private synchronized String writePicture() throws IOException {
        String path = "/DCIM/P" + (++mPictures) + ".jpg";
        Files.write(new File(sdFolder, path).toPath(), jpeg());
        return path;
    }

    private JSONObject startRecord(JSONObject reply) throws IOException, JSONException {
        if (sdcard == 0) {
            return reply.put("ret", -3);
        }
        mRecordStart = System.currentTimeMillis();
        final long start = mRecordStart;
        new Thread(() -> {
            try {
                while (mRecordStart == start) {
                    event("startrecord", "ret", 0, "time", (int) ((System.currentTimeMillis() - start) / 1000));
                    Thread.sleep(1000);
                }
            } catch (IOException | InterruptedException ignored) {
            }
        }, "WifiCamera-record").start();
        return reply;
    }

    private JSONObject stopRecord(JSONObject reply) throws IOException, JSONException {
        if (mRecordStart < 0) {
            return reply.put("ret", -1);
        }
        mRecordStart = -1;
        String name = "/DCIM/V" + System.currentTimeMillis();
        // The saved .mp4 holds one raw access unit from a fresh 64x32 H264Frames, however long the
        // recording ran, unlike a real recording, which spans the time recorded.
        Files.write(new File(sdFolder, name + ".mp4").toPath(), new H264Frames(64, 32).next());
        event("stoprecord", "ret", 0, "file", name + "_thumb.jpg");
        return reply;
    }

    private JSONArray fileList() throws JSONException {
        JSONArray list = new JSONArray();
        File[] files = new File(sdFolder, "DCIM").listFiles();
        if (files != null) {
            for (File f : files) {
                list.put(new JSONObject().put("name", f.getName()).put("path", "/DCIM").put("size", f.length())
                        .put("time", f.lastModified() / 1000)
                        .put("url", "http://127.0.0.1:" + mHttp.getAddress().getPort() + "/DCIM/" + f.getName()));
            }
        }
        return list;
    }

    private static byte[] jpeg() throws IOException {
        BufferedImage image = new BufferedImage(256, 128, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(40, 160, 90));
        g.fillRect(0, 0, 256, 128);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Drops the phone's connections, as a camera out of range does. */
    public void dropConnections() throws IOException {
        for (Socket s : mClients) {
            s.close();
        }
        mClients.clear();
        mCtrlOut = null;
    }

    public void stop() throws IOException {
        mStopped = true;
        mRecordStart = -1;
        dropConnections();
        mCtrlServer.close();
        mMediaServer.close();
        mHttp.stop(0);
    }
}
