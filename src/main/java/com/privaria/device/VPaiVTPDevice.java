/*
 * Wraps the shared VtpProxy tunnel as a VPaiDevice. It tracks connection state in two flags:
 * open() marks the stream ready, connectDevice() opens the link, and close() tears it down and
 * notifies listeners. Tunnel callbacks arrive in onVtpStreamListener, which splits H.264 buffers
 * into SPS/PPS and slice frames for the MediaPortListener and saves JPEG buffers to disk. Replies
 * to takePicture and upgradeDevice come back later, through the JPEG stream or onCommandReply, and
 * each stored callback is run once on the main thread and then cleared.
 */
package com.privaria.device;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.peltanex.tunnel.VtpProxy;
import com.jwd.renkforce.R;
import com.privaria.Config;
import com.privaria.VPaiApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *VPaiVTPDevice 包装usb vtp设备
 */
public class VPaiVTPDevice extends VPaiDevice implements VtpProxy.VtpCallback {
    private final static String TAG = "VPaiVTPDevice";


    /**
     * Starting values for mPreviewWidth and mPreviewHeight.
     */
    private static int DEFAULT_PREVIEW_WIDTH = 1920;
    private static int DEFAULT_PREVIEW_HEIGHT = 960;

    /**
     * Receives the video frames and port connect/disconnect events. When it is null, all stream
     * data is dropped and openVTP cannot mark the device opened.
     */
    private MediaPortListener mMediaPortListener;


    private int mCaptureWidth = 3008;
    private int mCaptureHeight = 1504;


    private int mPreviewWidth = DEFAULT_PREVIEW_WIDTH;
    private int mPreviewHeight = DEFAULT_PREVIEW_HEIGHT;

    /**
     * Pending picture request. It is answered by saveJpg or by a failing reply to command 34, then
     * set to null on the main thread, so each request gets at most one result. A second
     * takePicture before the reply replaces it.
     */
    private DeviceMessage.DeviceMessageCallback mTakePictureCB = null;

    /**
     * Pending upgrade request, answered once by the reply to command 16.
     */
    private DeviceMessage.DeviceMessageCallback mUpgradeCB = null;



    /**
     * H.264 NAL unit type values, compared against the low four bits of the byte that follows a
     * start code.
     */
    private final int SLICE_TYPE = 1;
    private final int IDR_TYPE = 5;
    private final int SEI_TYPE = 6;
    private final int SPS_TYPE = 7;


    /**
     * Set only by openVTP and cleared only by close; it decides whether close notifies anyone.
     */
    private boolean isOpened = false;  //针对ctrlStatus和mediaStatus的状态叠加
    /**
     * Set by open() and cleared by close(); connectDevice opens the link only while it is true.
     */
    private boolean isStreamOpened = false; //针对ctrlStatus和mediaStatus的状态叠加

    // 延时回调函数
    private Handler mUiHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
        }
    };

    // VTPProxy用以保存vtp实例
    private VtpProxy mVtpProxy = null;


    /**
     * Registers this object as the proxy's callback, so stream data and command replies are
     * delivered to this class.
     */
    public VPaiVTPDevice() {
        mVtpProxy = VtpProxy.getInstance();
        mVtpProxy.setCallback(this);
    }

    @Override
    public void open() {
        super.open();
        // Only marks the stream as ready; the link itself is opened later by connectDevice.
        isStreamOpened = true;

    }

    @Override
    public void close()  {
        super.close();

        Log.i(TAG, "close: isOpened:" + isOpened);
        // Without this check, a second close, or a close before any connect, would not notify
        // listeners again or show the toast.
        if (isOpened) {
            isOpened = false;
            isStreamOpened = false;
            this.initVTPDevice(false);

            if (mMediaPortListener!= null) {
                mMediaPortListener .onMediaPortDisconnected();
                Log.i(TAG, "mMediaPortListener = " + mMediaPortListener + " onMediaPortConnectted");
            }
            // Each listener, from the last entry to the first, receives null device info to signal
            // that the connection is lost.
            for (int i = mConnCallbacks.size() - 1; i >= 0; i--) {
                VPaiDeviceConnectionListener listener = mConnCallbacks.get(i);
                listener.onDeviceConnectionChanged(this, null);
                Log.i(TAG, "notify listener = " + listener + " device: null");
            }
            VPaiApplication.showToast(R.string.error_disconnect);
        }
    }

    @Override
    public boolean isOpen() {
        return isOpened;
    }

    @Override
    public boolean needConnect() {
        return !isOpened;
    }

    @Override
    public void connectDevice(VPaiDeviceConnectionListener connectionListener,
                              MediaPortListener mediaPortListener,
                              boolean autoPrepare) {
        // A null listener argument keeps the earlier media listener instead of clearing it.
        if (connectionListener != null){
            registerConnCallback(connectionListener);
        }
        if (mediaPortListener != null) {
            this.mMediaPortListener = mediaPortListener;
        }
        Log.d(TAG, "connect mConnectionListener = " + connectionListener + " mMediaPortListener = " + this.mMediaPortListener);
        ctrlStatus = 2;
        mediaStatus = 2;
        // Opens the link only after open() and only once; repeated calls while open just register
        // listeners.
        if(!isOpened && isStreamOpened) {

            openVTP();

            // A fresh DeviceInfo is passed to listeners, even when openVTP left isOpened false
            // because no media listener was set.
            mDeviceInfo = new DeviceInfo();
            synchronized (mConnCallbacks) {
                for (int i = mConnCallbacks.size() - 1; i >= 0; i--) {
                    VPaiDeviceConnectionListener listener = mConnCallbacks.get(i);
                    listener.onDeviceConnectionChanged(this, mDeviceInfo);
                }
            }



        }
    }

    private void openVTP() {
        Log.d(TAG, "openVTP");

        // The device counts as opened only when there is a listener to receive the connect event.
        if (mMediaPortListener != null) {
            isOpened = true;
            mMediaPortListener .onMediaPortConnectted();
            Log.d(TAG, "mMediaPortListener = " + mMediaPortListener + " onMediaPortConnectted");
        }
    }

    @Override
    public boolean isCtrlConnect() {
        // Reports the control channel as connected in every state.
        synchronized (this) {
            return true;
        }
    }

    @Override
    public boolean isMediaConnect() {
        synchronized (this) {
            return isOpened;
        }
    }

    @Override
    public void getDeviceInfo(DeviceMessage.DeviceMessageCallback callback) {
        // Only logs. Device info is parsed when a reply to command 1 arrives in onCommandReply.
        if (mVtpProxy != null) {
            Log.d(TAG, "procGetSysInfo");
        }
    }

    @Override
    public void upgradeDevice(int updateType, DeviceMessage.DeviceMessageCallback callback) {

        if (mVtpProxy != null) {
            // The firmware image is read from Config.updateDir under a fixed file name. The
            // upgrade result arrives as the reply to command 16.
            String filename = Config.updateDir + "/" + "PS5270_VTP_1227.bin";
            File file = new File(filename);
            Log.d(TAG,"upgradeDevice:filename:"+filename);
            mVtpProxy.startUpdate(file);
            mUpgradeCB = callback;
        }

    }

    @Override
    public void restartDevice(DeviceMessage.DeviceMessageCallback callback) {

    }

    @Override
    public void setResolution(int width, int height, DeviceMessage.DeviceMessageCallback callback) {
        synchronized (this) {
        }
        // The width and height are not applied. The callback is answered at once with a null
        // result.
        if (callback != null) {
            callback.onMessageResult(null);
        }
        Log.d(TAG, "setResolution Force H264 format");
    }

    @Override
    public void takePicture(DeviceMessage.DeviceMessageCallback callback) {
        Log.i(TAG, "takePicture Enter");
        // The picture is answered asynchronously: by saveJpg when data type 1 arrives, or by
        // onCommandReply when command 34 fails.
        if (mVtpProxy != null) {
            mVtpProxy.queueStatusRequest();
            mTakePictureCB = callback;
        } else {
            Log.e(TAG, "takePicture with mVtpProxy null");
        }
        Log.i(TAG, "takePicture Finish");
    }

    @Override
    public void onVtpStreamListener(byte[] data, int dataType) {
       // Data type 0 is H.264 NAL data and type 1 is JPEG; any other type is ignored.
       if (mMediaPortListener == null) {
           return;
       }
       switch (dataType) {
           case 0:
               // At least five bytes are needed because data[4] is read as the NAL header and the
               // error log prints bytes 0 to 4.
               if (data == null || data.length < 5) {
                   Log.e(TAG, "Receive short NALU data");
                   break ;
               }
               // Buffers where none of the first three bytes is zero are logged in hex and
               // dropped.
               if ((data[0]) == 0x00 || (data[1]) == 0x00 ||
                       (data[2]) == 0x00) {
                   int spsStart = -1;
                   // The byte after a four-byte start code at offset 0. Only buffers that begin
                   // with SPS or SEI are split; all others are delivered whole below.
                   byte header = data[4];
                   if (((header & 0x0F) == SPS_TYPE) || ((header & 0x0F) == SEI_TYPE)) {
                       // split the leading SPS/PPS from the first slice that follows it
                       int window = 0;
                       int sliceStart = -1;
                       for (int i = 0; i < data.length; ++i) {
                           // Only the four bytes 00 00 00 01 make window equal 1, because any
                           // earlier non-zero byte is still inside the 32-bit window. So i-3 is
                           // where that start code begins. For example, a start code at offsets
                           // 10..13 matches at i = 13 and gives offset 10. A three-byte start code
                           // 00 00 01 after a non-zero byte is never matched.
                           window = window << 8 | data[i];
                           if (window == 1 && i + 1 < data.length) {
                               byte type = (byte)(data[i+1] & 0x0F);
                               if (type == SPS_TYPE) {
                                   spsStart = i-3;
                               }
                               if (type == IDR_TYPE || type == SLICE_TYPE) {
                                   sliceStart = i-3;
                                   break;
                               }
                           }
                       }
                       // spsStart holds the last SPS start code seen before the first IDR or slice
                       // start code. Bytes in front of it, such as a leading SEI, are not passed
                       // on in this path. If no SPS start code is found, control falls through and
                       // the whole buffer is delivered as one frame.
                       if (spsStart >= 0 && (sliceStart == -1 || sliceStart > spsStart)) {
                           byte[] spsppsData = null;
                           byte[] sliceData = null;
                           // With a slice present, the SPS/PPS part runs from spsStart up to the
                           // slice start code, and the slice part runs to the end. With no slice,
                           // everything from spsStart to the end is the SPS/PPS part.
                           if (sliceStart > spsStart) {
                               spsppsData = new byte[sliceStart - spsStart];
                               sliceData = new byte[data.length - sliceStart];
                           } else if (sliceStart == -1) {
                               spsppsData = new byte[data.length - spsStart];
                           }
                           System.arraycopy(data, spsStart, spsppsData, 0, spsppsData.length);
                           ByteBuffer spsPpsFrame = ByteBuffer.wrap(spsppsData);
                           // The cast keeps only the low 32 bits of the millisecond clock, so this
                           // timestamp wraps and can be negative.
                           mMediaPortListener.onVideoDataCallback(spsPpsFrame, false, 0, (int) System.currentTimeMillis());
                           if (sliceData != null && sliceData.length > 0) {
                               System.arraycopy(data, sliceStart, sliceData, 0, sliceData.length);
                               ByteBuffer slice = ByteBuffer.wrap(sliceData);
                               mMediaPortListener.onVideoDataCallback(slice, false, 0, (int) System.currentTimeMillis());
                           }

                           // Skips the whole-buffer delivery below, since both parts were already
                           // sent.
                           break ;
                       }
                   }
                   // Reached for non-SPS/SEI headers and when no SPS start code was found.
                   ByteBuffer byteBuffer = ByteBuffer.wrap(data);
                   mMediaPortListener.onVideoDataCallback(byteBuffer, false, 0, (int) System.currentTimeMillis());
               } else {
                   Log.e(TAG, "Receive Error NALU data " +
                           Integer.toHexString(data[0]) + " " +
                           Integer.toHexString(data[1]) + " " +
                           Integer.toHexString(data[2]) + " " +
                           Integer.toHexString(data[3]) + " " +
                           Integer.toHexString(data[4]));
               }
               break ;
           case 1:
               saveJpg(data);
               break ;
       }

    }

   /**
    * Writes a JPEG buffer to Config.cameraDir and reports the outcome to the pending picture
    * callback. The name has one-second resolution, and the stream is opened without append, so two
    * pictures in the same second overwrite one another.
    */
   private void saveJpg(byte[] data) {
       FileOutputStream outStream = null;
       if (data != null) {
           Date date = new Date();
           SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
           final String filename = Config.cameraDir + "/P" + df.format(date) + ".jpg";
           String resultString = null;

           File photo = null;
           try {
               photo = new File(filename);
               outStream = new FileOutputStream(photo, false);
               outStream.write(data);
               outStream.flush();

               // Success response with ret 0. The saved path and flag 1 are added before it is
               // posted.
               resultString = buildJsonResponse("takePic", null, 0, 0);
               try {
                   final JSONObject resp = new JSONObject(resultString);
                   resp.put("filename", filename);
                   resp.put("flag", 1);
                   // Posted to the main thread, where the callback is read, run and cleared in one
                   // step.
                   mUiHandler.post(new Runnable() {
                       public void run() {
                           if (mTakePictureCB != null) {
                               mTakePictureCB.onMessageResult(resp.toString());
                               mTakePictureCB = null;
                           }
                       }
                   });

               } catch (JSONException e) {
                   Log.e(TAG, "Json Failed: " + e);
               }


           } catch (Exception e) {
               e.printStackTrace();

               // Removes a partly written file so that a failed capture leaves nothing behind.
               if (photo != null && photo.exists()) {
                   photo.delete();
               }

               Log.d(TAG, "saveJpg : Exception : " + e.toString());
               // Failure response with ret -100, still carrying the intended file name.
               resultString = buildJsonResponse("takePic", null, 0, -100);
               try {
                   final JSONObject resp = new JSONObject(resultString);
                   resp.put("filename", filename);
                   resp.put("flag", 1);
                   mUiHandler.post(new Runnable() {
                       public void run() {
                           if (mTakePictureCB != null) {
                               mTakePictureCB.onMessageResult(resp.toString());
                               mTakePictureCB = null;
                           }
                       }
                   });

               } catch (JSONException err) {
                   Log.e(TAG, "Json Failed: " + err);
               }

           } finally {
               // Closed in finally so the file handle is released on both the success and the
               // failure path.
               if (outStream != null) {
                   try {
                       outStream.close();
                   } catch (IOException e) {
                       e.printStackTrace();
                   }
               }
           }
       } else {
           // Null data is reported as ret -100 with no filename key.
           String resultString = buildJsonResponse("takePic", null, 0, -100);
           try {
               final JSONObject resp = new JSONObject(resultString);
               resp.put("flag", 1);
               mUiHandler.post(new Runnable() {
                   public void run() {
                       if (mTakePictureCB != null) {
                           mTakePictureCB.onMessageResult(resp.toString());
                           mTakePictureCB = null;
                       }
                   }
               });

           } catch (JSONException e) {
               Log.e(TAG, "Json Failed: " + e);
           }
       }

   }

    @Override
    public void onCommandReply(int cmd, int ret, byte[] dataBuf) {
        Log.d(TAG, "onCommandReply cmd: " + cmd + "..." + "ret : " + ret);
        switch (cmd) {
            case 1:
                if (ret == 0) {
                    // A successful reply to command 1 makes sure a DeviceInfo exists before its
                    // payload is parsed.
                    if (mDeviceInfo == null) {
                        mDeviceInfo = new DeviceInfo();
                    }
                    parseDeviceInfo(dataBuf);
                }

                break;

            // The reply to the firmware setup answers the upgrade request: ret 0 begins the update.
            case 16:
                if (ret == 0) {
                    Log.d(TAG, "begin update");
                }
                // The reply's ret is passed to the upgrade callback unchanged, so 0 reports
                // success.
                final String upgradeResult = buildJsonResponse("upgrade", null, 0, ret);
                mUiHandler.post(new Runnable() {
                    public void run() {
                        if (mUpgradeCB != null) {
                            mUpgradeCB.onMessageResult(upgradeResult);
                            mUpgradeCB = null;
                        }
                    }
                });

                break;

            case 34:
                // Only a failing reply is answered here, with ret -100 and an empty filename. On
                // ret 0 the result waits for the JPEG stream.
                if (ret != 0) {
                    String resultString = buildJsonResponse("takePic", null, 0, -100);
                    try {
                        final JSONObject resp = new JSONObject(resultString);
                        resp.put("filename", "");
                        resp.put("flag", 1);
                        mUiHandler.post(new Runnable() {
                            public void run() {
                                if (mTakePictureCB != null) {
                                    mTakePictureCB.onMessageResult(resp.toString());
                                    mTakePictureCB = null;
                                }
                            }
                        });

                    } catch (JSONException e) {
                        Log.e(TAG, "Json Failed: " + e);
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * Skips a 20-byte header, then reads four little-endian ints, four single bytes and two 8-byte
     * groups, ending at offset 55. The values are only logged and are not stored in mDeviceInfo.
     */
    private void parseDeviceInfo(byte [] data) {
        int offset=20;
        // 60 bytes covers every read, the last of which is at index 55. Shorter or null data is
        // logged and ignored.
        if (data == null || data.length < offset + 40) {
            Log.e(TAG, "parseDeviceInfo: short data");
            return;
        }
        int g_DevChipmodel = bytes2Int(data, offset);
        offset += 4;
        int g_ISPFWVer =  bytes2Int(data, offset);
        offset += 4;
        int g_TunnelVersion =  bytes2Int(data, offset);
        offset += 4;
        int g_UvcController = bytes2Int(data, offset);
        offset += 4;
        // Assigning a byte to an int keeps its sign, so 0xFF is logged as -1.
        int g_SensorSelection = data[offset];
        offset++;
        int g_AdasMode = data[offset];
        offset++;
        int g_GSFlip = data[offset];
        offset++;
        int g_LDCVersion = data[offset];
        offset++;
        // Joins eight signed byte values with "..." separators.
        String g_LDCLensSelID =  data[offset] + "..." +
                data[offset+1] + "..." +
                data[offset+2] + "..." +
                data[offset+3] + "..." +
                data[offset+4] + "..." +
                data[offset+5] + "..." +
                data[offset+6] + "..." +
                data[offset+7];
        offset += 8;
        String g_CISFWVer = data[offset] + "..." +
                data[offset+1] + "..." +
                data[offset+2] + "..." +
                data[offset+3] + "..." +
                data[offset+4] + "..." +
                data[offset+5] + "..." +
                data[offset+6] + "..." +
                data[offset+7];

        Log.d(TAG, "parseDeviceInfo:" + g_DevChipmodel + ";" + g_ISPFWVer + ";" +
                g_TunnelVersion + ";" + g_UvcController + ";" +
                g_SensorSelection + ";" + g_AdasMode + ";" +
                g_GSFlip + ";" + g_LDCVersion + ";" +
                g_LDCLensSelID + ";" + g_CISFWVer);

    }

    @Override
    public void startPreview(DeviceMessage.DeviceMessageCallback callback) {
        // Answers success at once without any device call.
        synchronized (this) {
        }
        if (callback != null) {
            callback.onMessageResult(buildJsonResponse("startPrv", "", 0, 0));
        }
        Log.d(TAG, "startPreview");
    }

    @Override
    public void stopPreview(DeviceMessage.DeviceMessageCallback callback) {
        synchronized (this) {
                // Cancels pending proxy work while holding this object's lock.
                mVtpProxy.cancelPending();
        }
        if (callback != null) {
            callback.onMessageResult(buildJsonResponse("stopPrv", "", 0, 0));
        }
        Log.d(TAG, "stopPreview");
    }


    /**
     * Builds the JSON reply passed to device callbacks, with ret, cmd, cookie and action keys. In
     * Android's org.json, putting a null value removes the key, so a null actionName leaves action
     * out. On a JSON error it returns an empty string.
     */
    private String buildJsonResponse(String cmdName, String actionName, int cookie, int ret) {
        JSONObject json = new JSONObject();
        String responseString = "";
        try {
            json.put("ret", ret);
            json.put("cmd", cmdName);
            json.put("cookie", cookie);
            json.put("action", actionName);
            responseString = json.toString();
        } catch (JSONException e) {
            Log.e(TAG, "buildMediaJsonResponse Failed:", e);
        }
        return responseString;
    }

    /**
     * Little-endian: bytes 78 56 34 12 at offset give 0x12345678. Each mask keeps sign extension
     * of one byte from spilling into the higher bits, and the top byte's sign becomes the sign of
     * the result.
     */
    private int bytes2Int(byte[] b,int offset) {
        int value = 0;
        value  |=(b[offset + 3] << 24) & 0xff000000;
        value  |=(b[offset + 2] << 16) & 0xff0000;
        value  |=(b[offset + 1] << 8) & 0xff00;
        value  |=(b[offset] &0xFF);
        return value;
    }

}
