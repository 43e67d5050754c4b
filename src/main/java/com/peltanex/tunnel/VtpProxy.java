/*
 * Carries VTP commands and replies between the application and the USB link. Queue methods push a
 * command code onto pendingCommands and hand a CommandDispatcher to SharedExecutor, which builds
 * each packet with VtpPackets and writes it through the writer given to init. Replies arrive in
 * onStatus, which forwards stream frames or command replies to the callback. A successful code-16
 * reply queues code 17, which streams the firmware file in chunks, each waiting for a reply with a
 * matching seq.
 */
package com.peltanex.tunnel;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/*
    VtpProxy 负责VTP（空协议）和USB的相互映射。

    命令排队后在线程池中执行，命令回复及流数据（H264 / JPEG）交给回调。
 */
public class VtpProxy implements UsbApi.UsbEventListener {


    public interface VtpCallback {

        /*
        流数据：type 0 为 H264 视频数据，1 为 JPEG 图片数据
         */
        void onVtpStreamListener( byte[] dat, int type );

        /*notifications of commands*/
        void onCommandReply( int cmd, int status, byte[] data );
	}
    // transfer buffer.
    private byte[] txBuffer =new byte[4096];
    /**
     * Sized so that a firmware chunk plus Command.HEADER_SIZE fills txBuffer exactly.
     */
    private byte[] readBuffer = new byte[4096 - Command.HEADER_SIZE];
    private VtpCallback callback;

    /**
     * Requests are inserted at index 0 and the dispatcher walks from the end, so the oldest
     * request runs first.
     */
    private ArrayList < Byte > pendingCommands;

    /**
     * Written by onStatus on the reply thread and polled by the firmware loop, hence volatile; -1
     * means no chunk reply yet.
     */
    private volatile short pendingSeq = -1;
    private short replySeq = -1;
    private boolean updating = false;
    private File firmwareFile;
    private Context context;

    private class CommandDispatcher implements Runnable {

        @Override
        public void run() {

            // instance and this are the same singleton, so the dispatcher and the queue methods
            // share one monitor. Queue calls block until a whole batch, including a firmware
            // transfer, has finished.
            synchronized (instance) {
                if (pendingCommands.size() > 0) {
                    // Example: queueing 34 and then 16 gives [16, 34], so 34 runs first.
                    for (int i = pendingCommands.size() - 1; i >= 0; i--) {
                        synchronized (instance) {
                            if ((i >= 0) && i < pendingCommands.size()) {
                                byte cmd = pendingCommands.get(i);
                                boolean ok = runCommand(cmd);
                                pendingCommands.remove(i);

                                if (!ok && callback != null) {
                                    // A command that could not be built or written is reported
                                    // with status -1 and no data.
                                    callback.onCommandReply(cmd, -1, null);
                                }
                            }
                        }
                    }
                }
            }

        }


    }

    /**
     * Codes 1, 2, 16, 33 and 34 build one packet into txBuffer and share the single write at the
     * end. Code 17 sends the whole firmware file itself, and any other code, or 17 without a file,
     * returns false.
     */
    private boolean runCommand(int cmd) {
        int len = 0;
        FileInputStream is = null;
        switch (cmd) {
            case 1:
                len = VtpPackets.buildBasic(txBuffer);
                break;
            case 2:
                len = VtpPackets.buildBasicWithFlag(txBuffer, (byte) 0x00);
                break;
            case 16:
                len = VtpPackets.buildOtaSetup(this.firmwareFile, txBuffer);
                Log.d("VTPProxy", "procSetOTASetup");
                break;
            case 33:
                len = VtpPackets.buildUpdateStatus(txBuffer);
                break;
            case 34:
                len = VtpPackets.buildStatusRequest(txBuffer);
                break;
            case 17:
                // send firmware data.
                if (this.firmwareFile != null) {
                    Log.d("VTPProxy", "isOnUpdating：updateFWFile:" + this.firmwareFile.getAbsolutePath());
                    try {
                        int bytesSent = 0;
                        is = new FileInputStream(this.firmwareFile);
                        while (bytesSent != -1) {
                            bytesSent = is.read(this.readBuffer);
                            if (bytesSent > 0) {
                                VtpPackets.buildUpdateChunk(this.txBuffer, bytesSent);
                                System.arraycopy(this.readBuffer, 0, this.txBuffer, Command.HEADER_SIZE, bytesSent);
                                // The seq the builder wrote at offset 16, kept so the wait below
                                // can match the peer's reply.
                                this.replySeq = Util.readShort(txBuffer, 16);
                                this.writer.write(this.txBuffer, bytesSent + Command.HEADER_SIZE);
                                // wait until the peer acknowledges this chunk
                                while (pendingSeq != replySeq || pendingSeq == -1) {
                                    Util.sleep(1);
                                }
                            }
                        }
                        return true;
                    } catch (Exception e) {
                        Log.d("VTPProxy", "isOnUpdating e" + e.toString());
                        e.printStackTrace();
                        return false;
                    } finally {
                        Log.d("VTPProxy", "isOnUpdating end");
                        // Cleared on success and on failure alike, which lets startUpdate and
                        // queueStatusRequest accept requests again.
                        updating = false;
                        try {
                            if (is != null) {
                                is.close();
                            }
                        } catch (IOException ee) {
                            ee.printStackTrace();
                        }
                    }
                }
                break;
        }

        if (len > 0) {
            try {
                writer.write(txBuffer, len);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }



    private static VtpProxy instance;

    private VtpProxy() {
        pendingCommands = new ArrayList<Byte>();
    }

    public static VtpProxy getInstance() {
        if (instance == null) {
            instance = new VtpProxy();
        }
        return instance;
    }

    public void init(Context context, UsbApi.PacketWriter writer) {
        this.writer = writer;
        this.context = context;
    }

    public void setCallback(VtpCallback callback) {
        this.callback = callback;
    }

    private UsbApi.PacketWriter writer;
    @Override
    public void onPacket(Packet pkt) {
        // ignore
    }

    @Override
    public void onStatus(Command cmd) {
        if (cmd.code == 32) {
            if (cmd.status == 0x2) {
                // The frame starts at offset 32 of data and is size - 12 bytes long, e.g. size
                // 1012 gives a 1000-byte frame. Formats other than H264 and JPEG are dropped.
                byte[] videoData = new byte[cmd.size - 12];
                System.arraycopy(cmd.data, 32, videoData, 0, videoData.length);
                switch (cmd.format) {
                    case "H264":
                        if (callback != null) {
                            callback.onVtpStreamListener(videoData, 0);
                        }
                        break;
                    case "JPEG":
                        if (callback != null) {
                            callback.onVtpStreamListener(videoData, 1);
                        }
                        break;
                    case "H265":
                    case "PCM":
                    case "ALAW":
                    case "ULAW":
                    case "G726":
                    case "AAC4":
                        break;
                }
            }
        } else {
            // The automatic step to code 17 and the pendingSeq update both sit inside this check,
            // so setCallback must come before startUpdate for a transfer to progress.
            if (callback != null) {
                callback.onCommandReply(cmd.code, cmd.status, cmd.data);
                // queue update request automatically.
                if (cmd.code == 16) {
                    if (cmd.status == 0) {
                        // Marks the update as running, so status requests and further updates are
                        // ignored until runCommand finishes code 17.
                        updating = true;
                        queueUpdateQuery();
                    }
                }
                if (cmd.code == 17)
                    pendingSeq = cmd.seq;
            }
        }
    }

    private void queueUpdateQuery() {
        if (pendingCommands != null) {
            synchronized (this) {
                pendingCommands.add(0, (byte) 17);
            }
            SharedExecutor.getPool().execute(new CommandDispatcher());
        }
    }

    public void startUpdate(File file) {
        // Ignored while an update runs. firmwareFile is set before code 16 is queued, because both
        // the setup and the chunk step read it.
        if (pendingCommands != null && !updating) {
            firmwareFile = file;
            synchronized (this) {
                pendingCommands.add(0, (byte) 16);
            }
            SharedExecutor.getPool().execute(new CommandDispatcher());
        }
    }

    public void cancelPending() {
        if (pendingCommands != null && !updating) {
            // not implmented yet.
        }
    }
    public void queueStatusRequest() {
        // Ignored during a firmware update.
        if (pendingCommands != null && !updating) {
            synchronized (this) {
                pendingCommands.add(0, (byte) 34);
            }
            SharedExecutor.getPool().execute(new CommandDispatcher());
        }
    }

    @Override
    public void onReset() {
    }
}
