/*
 * Drives the camera page: it finds a camera over USB or Wi-Fi, shows its live preview, takes
 * photos, records video or time-lapse, and starts or stops live streams. Discovery results arrive
 * in mVpaiDiscoveryFoundCallBack, which posts MSG_CODE_FOUND_DEVICE to mHandler; the handler
 * stores mCurVPaiDevice and connects it, and the media-port callbacks then call startPreview.
 * Camera frames come in through onVideoDataCallback and are copied to the player, to the local
 * FlexibleRecorder in mRecorder and to the LiveStreamer in mStreamer, whichever are present.
 * Device and recorder callbacks pass their UI changes to mHandler, so control-bar, battery,
 * countdown, photo-progress and disconnect updates run one after another on the handler's thread.
 * setupDelay must run before the fade animations, the control background animation or the
 * live-platform popup are used.
 */
package com.privaria.camera;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.jwd.renkforce.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.via.vpailib.mediarecorder.JpegInsertTag;
import com.via.vpailib.vpaiinterface.FlexibleRecorder;
import com.via.vpailib.vpaiinterface.IGestureListener;
import com.via.vpailib.vpaiinterface.RecorderStatusListener;
import com.via.vpailib.vpaiinterface.YouTubeApi;
import com.privaria.AppFlags;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.VPaiMainView;
import com.privaria.VrPlayer.VideoView;
import com.privaria.camera.adapter.BeautyAdapter;
import com.privaria.camera.adapter.FilterAdapter;
import com.privaria.camera.adapter.ModeAdapter;
import com.privaria.camera.animation.FadeAnimation;
import com.privaria.camera.animation.VerticalBgFadeAnimation;
import com.privaria.common.util.FileMediaType;
import com.privaria.device.DeviceInfo;
import com.privaria.device.DeviceMessage;
import com.privaria.device.MediaPortListener;
import com.privaria.device.VPaiDevice;
import com.privaria.device.VPaiDeviceConnectionListener;
import com.privaria.gallery.FileInfo;
import com.privaria.gallery.FileScanner;
import com.privaria.gallery.GalleryView;
import com.privaria.gallery.PhotoActivity;
import com.privaria.gallery.VideoActivity;
import com.privaria.util.DownloadTask;
import com.privaria.util.HttpDownloadManager;
import com.privaria.util.NetworkListener;
import com.privaria.util.OTGSupportPhoneManager;
import com.privaria.util.SoundPoolUtil;
import com.privaria.util.UIUtils;
import com.privaria.util.Util;
import com.privaria.util.VPaiPicasso;
import com.privaria.util.WifiHideAPI;
import com.privaria.widget.DisplayModeSwitcher;
import com.privaria.widget.DownloadProgressView;
import com.privaria.widget.HorizontalImageText;
import com.privaria.widget.IPagerView;
import com.privaria.widget.VPaiDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class CameraControlView extends IPagerView implements
		MediaPlayer.OnErrorListener, View.OnClickListener, Target,
		IGestureListener, DeviceMessage.DeviceMessageCallback,
		MediaPortListener, VPaiDeviceConnectionListener {

	private final String TAG = "Vpai_CameraControlView";
	
	/**
	 * Delay in milliseconds before MSG_CODE_TIMEOUT falls back to the not-connected screen. It is
	 * armed when Wi-Fi is up and discovery starts or the user returns from Wi-Fi settings, and it
	 * is cancelled when a device is found or the preview reply arrives.
	 */
	private static final int MESSAGE_TIMEOUT = 20000;
	/**
	 * Local directory for phone-side recordings. toggleLocalRecord refuses to start, and the
	 * per-minute check stops a running recording, when its free space falls under 300000000.
	 */
	private static final String CAMERA_PATH = Config.cameraDir;
	
	/**
	 * These three values are also passed as item positions to mCameraModeAdapter.setSelected, so
	 * their order must match the adapter's mode list.
	 */
	private static final int CAMERA_MODE_LAPSE = 0;
	private static final int CAMERA_MODE_PHOTO = 1;
	private static final int CAMERA_MODE_VIDEO = 2;
	private static final int FILTER_MODE_AUTO = 0;
	
    /**
     * True from the end of onActivate until onDeactivate. Preview frames are drawn to the player
     * only while it is set, FOUND_DEVICE connects only while it is set, and the photo timeout
     * keeps re-posting itself until it is set again.
     */
    private boolean mActivate = false;
    /**
     * STARTED is set by the camera's start-record callback and by the local recorder's onStart,
     * and reset to NOT_START on stop, error, media disconnect and teardown. For non-USB devices
     * isRecording reads only this field.
     */
    private int mRecordStatus = RECORD_STATUS_NOT_START;
    private static final int RECORD_STATUS_NOT_START = 0;
    private static final int RECORD_STATUS_STARTING = 1;
    private static final int RECORD_STATUS_STARTED = 2;

    /**
     * Current capture mode. It chooses what the shutter button, the volume keys and the end of a
     * countdown do, and the recorder callbacks switch it to video or lapse to match a running
     * recording.
     */
    private int mCameraMode = CAMERA_MODE_PHOTO;

    /**
     * What codes for mHandler. Each is handled in handleMessage on the handler's thread, so a
     * callback from another thread posts one of these instead of touching views itself.
     */
    public static final int MSG_CODE_ERROR = 1000;
    public static final int MSG_CODE_TIMEOUT = 1001;
    public static final int MSG_CODE_FOUND_DEVICE = 1002;
    public static final int MSG_CODE_STOP_RECORD = 1004;
    public static final int MSG_CODE_START_RECORD = 1005;
    public static final int MSG_CODE_MEDIA_CONNECTED = 1006;
    public static final int MSG_CODE_MEDIA_DISCONNECTED = 1007;
    public static final int MSG_REFRESH_BATTERY = 1008;
    /**
     * Polling period of MSG_REFRESH_BATTERY. The message re-posts itself after this delay only
     * while a non-USB device stays control-connected.
     */
    private static final int MSG_REFRESH_BATTERY_TIME = 10 * 1000;
    public static final int MSG_CODE_STOP_PREVIEW = 1009;
    public static final int MSG_CHANGE_CAMERA_RESOLUTION = 1010;
    public static final int MSG_HIDE_PLAYERMODE_VIEW = 1011;
    public static final int MSG_CODE_TAKEPIC_TIMEOUT = 1012;
    public static final int MSG_CODE_TAKING_PICTURE_WORKAROUND = 1013;
    public static final int MSG_CODE_TAKE_PICTURE_END_WORKAROUND = 1014;
    public static final int MSG_REFRESH_CONTROL_VIEW = 1015;
    public static final int MSG_CODE_PREVIEW_STARTED  = 1016;
    public static final int MSG_DISCONNECTED = 1017;
    /**
     * Intent extra set to false when openSDFile opens a file from the camera's card.
     */
    public static final String CLOUD_GALLERY_KEY = "cloud_gallery_key";
    
    private View mPreviewView;
	private TextView mRecordStatusText;
	private LinearLayout mConnectView;
	public ViewGroup mControlview;
	private Button mBtnConnectWifi;
	private Button mBtnCancelWifi;
	private ImageView mImgConnectWifi;
	private TextView mTxtConnectWifiTips1;
	private TextView mTxtConnectWifiTips2;
	private TextView mTxtTakePictureCountdown;
	private RelativeLayout mWifiView;
	private RelativeLayout mCameraTopView;
	private VerticalBgFadeAnimation mControlBgFadeAnimation;
	/**
	 * Control bar height minus action bar height. Outside fullscreen the camera view is rendered
	 * with this bottom offset so the picture is not drawn under the control bar; fullScreen sets
	 * the offset to 0.
	 */
	private int mControlViewHeight;
	/**
	 * Period of LiveTimerTask in milliseconds. The task adds 1 to its counter on each tick, so the
	 * counter is the elapsed live time in seconds.
	 */
	private static final int LIVE_TIMER_INTERVAL = 1000;
	
	private ModeAdapter mCameraModeAdapter;
	
	public static final int REQUEST_CODE_OPEN_WIFI = 1;
	private Activity mMainActivity;
	private View mControlTop;
	private View mControlClip;
	private RecyclerView mCameraModeView;
	private DisplayModeSwitcher mDisplayModeSwitcher;
	private Context mContext;
	/**
	 * Set true after a photo, a recording or a download finishes, and cleared when the preview is
	 * reset or the device has no SD card. The recent-file button opens the camera's newest file
	 * only while it is true; otherwise the newest local file opens.
	 */
	private boolean mHasClicked = false;
	
	private ImageView mBatteryView;
	private View mPlayerModeView;
	private VideoView mCameraView;
	private TextView mCDAnimateView;
	private ImageView mButtonRecord;
	private int mRecordTime = 0;
    
	private ImageView mFullScreenView;
	private ImageView mVR180Switch;
	private ImageView mButtonTakePicture;   
	private GridView mBeautyView;
	private FilterPickView mFilterPicker;
	private RelativeLayout mBeautyPicker;
	private LinearLayout mPickerBack;
	private FilterAdapter mFilterPickerAdapter;
	private BeautyAdapter mBeautyModeAdapter;
	private VPaiMainView mMainView;
	private RelativeLayout mActionBarView;
	private ImageView mSettingView;
	private ImageView mCameraSdAlbumView;
	private boolean mIsFullScreen = false;
	/**
	 * True while the controls are collapsed (recording, lapse or live). MSG_REFRESH_CONTROL_VIEW
	 * sets it from arg1, and taps, scrolls and the mode-dot display check it.
	 */
	private boolean mControlSimpled = false;
	private FadeAnimation mFadeInAnimation;
	private FadeAnimation mFadeOutAnimation;
	/**
	 * Index 0 is the projection entry (panorama, asteroid or crystal ball), index 1 the VR entry
	 * and index 2 the VR180 entry; only 0 and 1 get click listeners.
	 */
	private HorizontalImageText[] mDisplayModeViews = new HorizontalImageText[3];
	private HorizontalImageText mInteractiveModeTouchView;
	private HorizontalImageText mInteractiveModeMotionView;

	//下载
	private DownloadProgressView mDownloadProgressView;

	//设备
	public VPaiDevice mCurVPaiDevice = null;
    boolean mIsUSBCamera = false;
	
	//倒计时
	private ImageView mCountdownIcon;
	/**
	 * mCountdownText shows the chosen delay next to the countdown icon in the action bar.
	 */
	private TextView mCountdownText;
	private PopupWindow mCountdownPopupWindow;
    /**
     * Countdown length in seconds chosen in the menu: 0, 5 or 10. 0 means the shutter acts at
     * once.
     */
    private int mCountdownDelay;
    /**
     * Non-zero only while a countdown animation runs; the click handlers compare its value before
     * stopCountdown to tell a start tap from a cancel tap.
     */
    private int mCountdownNum;
	
	//录像
	private File mRecordingFile = null;
	/**
	 * Non-null exactly while the phone records locally: toggleLocalRecord creates it and
	 * stopLocalRecord clears it. Its presence also keeps the preview running in onDeactivate and
	 * makes toggleRecord take the local path so a second press stops it.
	 */
	private FlexibleRecorder mRecorder = null;
	private Object mRecorderObjLock = new Object();
	private final int VIDEO_FPS_CONSTANT = 25;
	/**
	 * 4 x 1024 x 1024 = 4194304, passed as the bit rate to both the local recorder and the USB
	 * streamer.
	 */
	private final int VIDEO_BITRATE_CONSTANT = 1024 * 1024 * 4;
	private final String VIDEO_MIME = "video/avc"; // H.264 Advanced Video
	
	private final int AUDIO_CHANNELS = 2;
	/**
	 * Also used by hasAudioRecordPermission to probe the microphone, so the probe uses the same
	 * rate and stereo layout the encoder is configured with.
	 */
	private final int AUDIO_SAMPLERATE = 48000;  /* Hz */
	private final int AUDIO_BITRATE = 60 * 1000;
	private final String AUDIO_MIME = "audio/mp4a-latm";
	
    /* Live Stream */
    private LiveStreamer mStreamer = null;
    /**
     * Receives the status codes that mMyLiveCb and onLivestreamStatusCallback forward; set through
     * setOnLiveStreamStatusCallback.
     */
    private OnLiveStreamStatusCallback mOnLiveStreamStatusCallback;
    private LocationManager mLocationManager;
    
	//列表扫描
	private FileScanner mFileScanner;
	/**
	 * Newest entry of the camera's SD file list, filled by the FileScanner made in
	 * onMediaPortConnectted. A null url means it is listed but not yet usable, and the recent
	 * button then shows a loading toast.
	 */
	private FileInfo mFirstFile;
	private String loadLocalThumbnailUrl;
	/**
	 * 1 while a time-lapse recording runs. onClickTogglelapse uses it to stop a lapse at once
	 * instead of starting a countdown, and stopLocalRecord resets it.
	 */
	private int mLapse = 0;
	
	//分辨率
	private String mOldResolution = "";
	
	//设备发现
	private NetworkListener mNetworkListener;
    /**
     * Guards initNetworkListener so discovery is started only once; initView shows the no-preview
     * screen while it is still false.
     */
    private boolean mDeviceDiscoveryInit = false;

    /**
     * Preference key for the interactive mode: 3 for touch and motion, 2 for touch only, 1 for
     * motion only; initView reads it with a default of 3.
     */
    public static final String PLAYER_INTERACTIVE_MODE = "player_interactive_mode";

	//Livestream
	private static final int REQUEST_CODE_REQUEST_LIVESTREAM = 2001;
	
	/**
	 * Set by onTakingPicture when the camera reports the exposure began, so the takePicture reply
	 * does not show the progress popup and play the shutter sound a second time; the reply clears
	 * it.
	 */
	private boolean mHasTakingPicktureCmd = false;
	
	/**
	 * Publish type returned by the live-stream setup activity; stopLocalLiveStream picks its stop
	 * path from it (1 first, or 0, 2, 4 after the camera stops).
	 */
	private int mLiveStreamType = 0;
	private String mLiveStreamBroadcastId = null;
	private String mLiveStreamBroadcastTitle = null;
	private long mLiveStreamBroadcastPublishTime = 0;
	private String mLiveStreamBroadcastWatchUrl = null;
	/**
	 * True while a broadcast runs. While set, preview stops keep the surface, frames go to
	 * mStreamer, and the home button offers to stop instead of starting a new stream.
	 */
	private boolean mLiveStreamBroadcastLiving = false;
	
	private Button mLiveHistoryBtn;
	private Button mLiveShareBtn;

    private TextView mLiveTimeTxtView;
    private TextView mLiveTitleTxtView;
	private Timer mLiveTimer;
	/**
	 * Set by stopLiveTimer so a LiveTimerTask tick already queued on the timer thread does nothing
	 * after the timer is cancelled.
	 */
	private boolean mCancelLiveTimer = false;
	
	/**
	 * Toggled by the VR180 switch. It adds "_V3D" to local recording names and is passed to
	 * DownloadTask for downloaded photos.
	 */
	private boolean mIs180VrOn = false;

	// Share Live
	private PopupWindow mLiveStreamPlatformPopupWindow;
	/**
	 * Platform selector layout, inflated once in initLiveStreamPlatformPopupWindow and reused by
	 * every new popup in showLiveStreamPlatformPopupWindow.
	 */
	private View mLiveStreamPlatformPopupWindowParentView;
	
    private ProgressDialog mProgressDialog = null;
    private AlertDialog mShowliveDlg = null;
	
	/**
	 * Set by the cancel button so discovery no longer auto-connects a Wi-Fi device; cleared by the
	 * connect button and by a media disconnect. USB devices are not affected.
	 */
	private boolean mCancelWifiConnection = false;

    /**
     * Together with mKeyDownTime this makes one press of a volume key fire the shutter once:
     * auto-repeat while the key is held is ignored until onKeyUp, and presses closer than 200 ms
     * are ignored.
     */
    private boolean mIsVolumeKeyDown = false;
	private long mKeyDownTime = 0;
	/**
	 * Last whole recording minute at which storage and battery were checked. Recorder callbacks
	 * set it to -1 so the first timer message at 0 s passes the 0 > -1 test and checks at once;
	 * after that checks happen at 60 s, 120 s and so on.
	 */
	private int mCheckStorageTime = 0;
	/**
	 * False while a countdown animation plays; MSG_REFRESH_CONTROL_VIEW then leaves the record
	 * button icon alone so the countdown icon set by the click handler stays.
	 */
	private boolean mAnimationEnded = true;
	
	public CameraControlView(Context context) {
		this(context, null);
	}

	public CameraControlView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The context is cast to Activity, so this view must be inflated with an Activity context or a
	 * ClassCastException is thrown. initView runs last and ends by calling onActivate.
	 */
	public CameraControlView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mMainActivity = (Activity) context;
		mContext = context;
		mInitialized = true;
		initView();
	}

	/**
	 * Sends each location fix to the camera through updateLocationInfo, which drops it unless the
	 * media port is connected. When a provider is turned on, its last known fix is sent right
	 * away; a SecurityException from a missing location permission is only logged.
	 */
	private LocationListener mLocationListener = new LocationListener() {
	
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    
        @Override
        public void onProviderEnabled(String provider) {
            try {
                Location location = mLocationManager.getLastKnownLocation(provider);
                updateLocationInfo(location);
            } catch (SecurityException e) {
                Log.e(TAG, "getLastKnownLocation SecurityException: ", e);
            }
        }
    
        @Override
        public void onProviderDisabled(String provider) {
        }
    
        @Override
        public void onLocationChanged(Location location) {
            updateLocationInfo(location);
        }
	};

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
            switch (msg.what) {
            // obj holds the text from printError. If a recording had started, the mode icon and
            // full controls are restored; the status is reset in every case.
            case MSG_CODE_ERROR:
                String errString = (String) msg.obj;
                Log.d(TAG, "MSG_CODE_ERROR: " + errString);
                if (mRecordStatus == RECORD_STATUS_STARTED) {
                    setCameraMode(mCameraMode);
                    toggleControlView(true);
                }
                mRecordStatus = RECORD_STATUS_NOT_START;
                VPaiApplication.toast.show(errString);
                break;
            // Discovery found nothing in time: a late FOUND_DEVICE already queued is dropped and
            // the not-connected screen is shown.
            case MSG_CODE_TIMEOUT:
            	Log.i(TAG, "MSG_CODE_TIMEOUT");
                mHandler.removeMessages(MSG_CODE_FOUND_DEVICE);
                showNoPreviewContent();
                break;
            // obj is the chosen VPaiDevice. A live broadcast keeps its screen and skips
            // connecting. Otherwise the device is stored even when the page is inactive, so
            // onActivate can connect it later through needConnect.
            case MSG_CODE_FOUND_DEVICE:
                Log.i(TAG, "MSG_CODE_FOUND_DEVICE, mActivate:" + mActivate);
                mHandler.removeMessages(MSG_CODE_TIMEOUT);
                if(mLiveStreamBroadcastLiving) {
                    Log.d(TAG, "mLiveStreamBroadcastLiving:" +  mLiveStreamBroadcastLiving);
                    showLiveStreamContent();
                    break;
                }
    			mCameraView.mProgressBar.setVisibility(View.VISIBLE);
    			
                showPreviewContent(); 
                VPaiDevice device = (VPaiDevice) msg.obj;
                mCurVPaiDevice = device;
                // Without an SD card there is no remote file to open, so the recent button goes
                // back to local files.
                if (!mCurVPaiDevice.hasSDCard()) {
                    mHasClicked = false;
                }
                if (mMainView == null || !mActivate) {
                    break;
                }
            	// The view registers itself as both callback targets, so media-port and connection
            	// events come back to onMediaPortConnectted, onDeviceConnectionChanged and the
            	// related methods.
            	RemoteCameraConnectManager.instance().connectCurDevice(mCurVPaiDevice, true, CameraControlView.this, CameraControlView.this);
                mIsUSBCamera = mCurVPaiDevice.isUSBDevice();
                // Fullscreen is offered only for Wi-Fi devices; a USB camera keeps the button
                // hidden.
                if (mIsUSBCamera) {
            		mFullScreenView.setVisibility(View.INVISIBLE);
            	} else {
            		mFullScreenView.setVisibility(View.VISIBLE);
            	}
                if (Config.getInstance().isSupport180()) {
                    mVR180Switch.setVisibility(View.VISIBLE);
                }
                break;
            case MSG_CODE_STOP_RECORD:
            	VPaiApplication.showToast(R.string.record_ok);
            	mHasClicked = true;
            	setCameraMode(mCameraMode);
            	toggleControlView(true);
            	break;
            case MSG_CODE_START_RECORD:
				// arg1 is the elapsed recording time in seconds, from the camera callback or the
				// local recorder.
				Log.d(TAG, "recordtime: " + msg.arg1);

				mRecordStatusText.setVisibility(View.VISIBLE);
                String time =  Util.secToTime(msg.arg1);
                mRecordStatusText.setText(Html.fromHtml(
                        "<small><font color=#ff0000>\u25cf </font></small>&ensp;"
                        + time));
                synchronized (this) {
                    if (mRecorder != null && mRecordingFile != null) {
                    	// Whole minutes recorded; with mCheckStorageTime at -1 the check runs at 0
                    	// s, then at 60 s, 120 s and so on, once per minute.
                    	int checkMinutes = msg.arg1 / 60;

        				if (checkMinutes > mCheckStorageTime) {
        					long cameraFreeSize = Util.getAvailableSpace(CAMERA_PATH);
        					Log.d(TAG, "file size:" + mRecordingFile.length()
        							+ ",max size:1937768448");
        					// Stops when free space drops under 300000000 or the temporary file
        					// has reached 1937768448, the size limit logged above; the toast names
        					// which limit was hit.
        					if (cameraFreeSize < 300000000L || mRecordingFile.length() >= 1937768448L) {
        						stopLocalRecord();
        						if (cameraFreeSize < 300000000L) {
    								VPaiApplication.showToast(R.string.recorder_low_storage);
								} else {
									VPaiApplication.toast.show("recording stopped because file is too large");
								}
        					}
        					// A second, independent stop when the phone's battery level is at or
        					// below the application's recording limit.
        					if (Util.getBatteryLevel(getContext()) <= VPaiApplication.RECORD_BATTERY_LIMIT) {
        						VPaiApplication.showToast(R.string.battery_low_cannot_recorder);
        						stopLocalRecord();
        					}
        					mCheckStorageTime = checkMinutes;
                        }
                    }
                }
                break;
            case MSG_CODE_MEDIA_CONNECTED:
                Log.d(TAG, "MSG_CODE_MEDIA_CONNECTED");
        		mCameraView.mProgressBar.setVisibility(View.VISIBLE);
        		Log.e(TAG, "  =======MSG_CODE_MEDIA_CONNECTED==========  :  " +
                        "mCameraView.mProgressBar VISIBLE   =====");
                break;
            case MSG_CODE_MEDIA_DISCONNECTED:
                mBatteryView.setVisibility(View.INVISIBLE);
    			dismissControlTopView();
                showNoPreviewContent();
                stopCountdown();
                break;
            case MSG_REFRESH_BATTERY:
            	// The message re-posts itself, so any queued copy is removed first to keep a
            	// single polling loop.
            	mHandler.removeMessages(MSG_REFRESH_BATTERY);
                if(mCurVPaiDevice != null && mCurVPaiDevice.isCtrlConnect()) {
                    if(checkCameraConnected(true, false) && mActivate) { 
                        DeviceInfo deviceinfo = mCurVPaiDevice.mDeviceInfo;
                        if(deviceinfo != null) {
                            // Level is shown in quarters of remainbattery: 24 gives 0 and
                            // battery0, 60 gives 2 and battery2, and 75 or more gives 3 or 4 and
                            // battery3.
                            int num = deviceinfo.remainbattery / 25;
                            // externalpower 0 shows the level icon; 1 and 2 show the adapter icon
                            // instead; other values leave the icon unchanged.
                            switch(deviceinfo.externalpower) {
                            case 0:
                                if (num <= 0) {
                                    mBatteryView.setImageResource(R.drawable.battery0);
                                } else if (num <= 1) {
                                    mBatteryView.setImageResource(R.drawable.battery1);
                                } else if (num <= 2) {
                                    mBatteryView.setImageResource(R.drawable.battery2);
                                } else if (num >= 3){
                                    mBatteryView.setImageResource(R.drawable.battery3);
                                }
                                break;
                            case 1:
                            case 2:
                            	mBatteryView.setImageResource(R.drawable.battery_adp);
                                break;
                            default:
                                break;
                            }
                            Log.d(TAG, "refresh externalpower=" + deviceinfo.externalpower + ",battery=" + deviceinfo.remainbattery);
                        }
                        // In fullscreen or for USB cameras the icon stays hidden even after it is
                        // refreshed.
                        if (!mIsFullScreen && mCurVPaiDevice != null && !mCurVPaiDevice.isUSBDevice()) {
                            mBatteryView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Re-polls every MSG_REFRESH_BATTERY_TIME only for non-USB devices; for USB
                    // the icon is hidden and the loop ends here.
                    if (mCurVPaiDevice != null && !mCurVPaiDevice.isUSBDevice()) {
                        mHandler.sendEmptyMessageDelayed(MSG_REFRESH_BATTERY, MSG_REFRESH_BATTERY_TIME);
                    } else {
                        mBatteryView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    mBatteryView.setVisibility(View.INVISIBLE);
                    Log.d(TAG, "RemoteCameraConnectManager has destory");
                }
                break;
            case MSG_CODE_STOP_PREVIEW:
                // During a broadcast the preview surface is kept; otherwise the not-connected
                // screen is shown. Any countdown is cancelled either way.
                if(mLiveStreamBroadcastLiving){
                    showLiveStreamContent();
                }
                else{
                    showNoPreviewContent();
                }
                stopCountdown();
                break;
            case MSG_CHANGE_CAMERA_RESOLUTION:
            	// Sent by onError after the stored resolution fell back; the toast names the
            	// fallback resolution.
            	String message = getContext().getString(R.string.change_camera_resolution) + "1920x960";
            	VPaiApplication.toast.show(message);
                break;
            case MSG_HIDE_PLAYERMODE_VIEW:
				// Posted by showPlayerModeView 6 seconds after the panel was shown; fades it out
				// only if the page is active and the panel is still visible.
				if (mActivate && mPlayerModeView != null) {
					if (mPlayerModeView.getVisibility() == View.VISIBLE) {
						mFadeOutAnimation.start(mPlayerModeView);
						mDisplayModeSwitcher.closePopup();
					}
				}
                mHandler.removeMessages(MSG_HIDE_PLAYERMODE_VIEW);
                break;
			case MSG_CODE_TAKEPIC_TIMEOUT:
				// Safety release of the shutter button disabled during a capture. While the page
				// is inactive it re-posts itself every second, so the button is re-enabled once
				// the page is back.
				mHandler.removeMessages(MSG_CODE_TAKEPIC_TIMEOUT);
				if(!mActivate) {
					mHandler.sendEmptyMessageDelayed(MSG_CODE_TAKEPIC_TIMEOUT, 1000);
					break;
				}
				if(mDownloadProgressView.getVisibility() == View.VISIBLE) {
					mDownloadProgressView.setUnVisibility();
				}
				mButtonRecord.setEnabled(true);
				Log.d(TAG, "TakePicture() Timeout to setEnable button");
				break;
			case MSG_CODE_TAKING_PICTURE_WORKAROUND:
				// fake progress while the camera is taking the picture
				if(mDownloadProgressView.getVisibility() == View.VISIBLE) {
                    int progress = mDownloadProgressView.getProgress();
                    if (progress < 100) {
						mDownloadProgressView.setProgress(progress + 1);
	                    sendEmptyMessageDelayed(MSG_CODE_TAKING_PICTURE_WORKAROUND, progress + 50);
					}
                }
				break;
			case MSG_CODE_TAKE_PICTURE_END_WORKAROUND:
			    removeMessages(MSG_CODE_TAKE_PICTURE_END_WORKAROUND);
                // Finishing run: 30% is added every 100 ms until the value passes 100. From 40 it
                // goes 70, 100, then 130, which sets 100, fires the timeout that re-enables the
                // shutter and shows the success toast. Exactly 100 needs one more step.
                int progress = mDownloadProgressView.getProgress();
                progress += 30;
                if (progress > 100) {
					mDownloadProgressView.setProgress(100);
					sendEmptyMessage(MSG_CODE_TAKEPIC_TIMEOUT);
					VPaiApplication.showToast(R.string.takepic_ok);
	            	mHasClicked = true;
				} else {
				    mDownloadProgressView.setProgress(progress);
                    sendEmptyMessageDelayed(MSG_CODE_TAKE_PICTURE_END_WORKAROUND, 100);
                }
				break;
			case MSG_REFRESH_CONTROL_VIEW:
				// arg1 1 restores the full control bar (mode list, effect button, opaque top);
				// arg1 0 collapses it for recording or live. toggleControlView is the only sender
				// and always posts 1 or 0.
				boolean hidePlayerMode = (msg.arg1 == 0);
				mControlSimpled = hidePlayerMode;

				if (msg.arg1 == 1) {
					mCameraModeView.setVisibility(View.VISIBLE);
		            if (AppFlags.sdCardCheck) {
		            }
		            if (mCurVPaiDevice != null && !mCurVPaiDevice.hasSDCard()) {
						mHasClicked = false;
					}
                    if (AppFlags.sdCardCheck && !checkHasSDCard()) {
                    }
					mButtonTakePicture.setVisibility(View.VISIBLE);
					mRecordStatusText.setVisibility(View.INVISIBLE);
		            mControlTop.setBackgroundResource(R.color.backcolor);
		            mControlClip.setVisibility(View.VISIBLE);
	            } else {
                    // Outside fullscreen the control background fades to its collapsed form.
                    if (!mIsFullScreen) {
                        mControlBgFadeAnimation.start(true);
                    }
		        	mCameraModeView.setVisibility(View.INVISIBLE);
		        	mButtonTakePicture.setVisibility(View.INVISIBLE);
		            mControlTop.setBackgroundResource(R.color.bg_transparent);
		            mControlClip.setVisibility(View.INVISIBLE);
                    dismissControlTopView();
		        }
				if (!mIsFullScreen && mControlBgFadeAnimation != null) {
					mControlBgFadeAnimation.start(mControlSimpled);
				}
				if (mCameraModeAdapter != null) {
					mCameraModeAdapter.showDotView(!mControlSimpled);
				}
				// While a countdown plays, its own icon on the record button is kept.
				if (mAnimationEnded) {
					if (mCameraMode == CAMERA_MODE_VIDEO) {
						mButtonRecord.setImageResource(msg.arg1 == 1 ?
								R.drawable.btn_start_record : R.drawable.btn_video_stop);
					} else if (mCameraMode == CAMERA_MODE_LAPSE) {
						mButtonRecord.setImageResource(msg.arg1 == 1 ?
								R.drawable.btn_mode_lapse : R.drawable.btn_lapse_stop);
					}
				}
		        break;
			case MSG_CODE_PREVIEW_STARTED:
				// Sent 1 second after the camera accepted startPreview. It hides the spinner and
				// locks orientation by device type unless fullscreen already fixed landscape.
				if (mCurVPaiDevice != null) {
					mIsUSBCamera = mCurVPaiDevice.isUSBDevice();
					if (!mIsFullScreen) {
						Config.getInstance().lockOrientation(mMainActivity, mIsUSBCamera);
					}
					mCameraView.setVisibility(View.VISIBLE);
					mCameraView.mProgressBar.setVisibility(View.GONE);
				}
				break;
			case MSG_DISCONNECTED:
		        // Two phases: a message with arg1 0 notifies the network listener once and
		        // schedules a copy with arg1 1 after 1 s. The copy only removes itself, but while
		        // it waits hasMessages(MSG_DISCONNECTED) is true, so the senders skip new
		        // disconnect messages for that second.
		        removeMessages(msg.what);
		        if (msg.arg1 != 1) {
		            Message updateMsg = obtainMessage(msg.what, 1, 0);
		            sendMessageDelayed(updateMsg, 1000);
		            
                    if (mNetworkListener != null && mCurVPaiDevice != null) {
                        mNetworkListener.onDisconnected(mCurVPaiDevice);
                    }
                }
                break;
            default:
                break;
            } // end switch
        }
	};

    //广播回调
	private NetworkListener.DeviceFoundCallBack mVpaiDiscoveryFoundCallBack = new NetworkListener.DeviceFoundCallBack() {
		// Picks one device from a discovery batch. Any USB device wins; otherwise a connected USB
		// camera keeps priority and the batch is ignored; otherwise the Wi-Fi device whose serial
		// contains the SSID suffix is chosen, falling back to the first device with a serial and a
		// name.
		@Override
		public void deviceNotify(ArrayList<VPaiDevice> deviceList,boolean fromUdp) {
			// Separate iterator used only for logging, so the selection loops below start from the
			// beginning of the list.
			Iterator<VPaiDevice> found =  deviceList.iterator();
			while(found.hasNext()){
				Log.d(TAG, "DeviceFoundCallBack >>>>> deviceNotify: device: " + found.next());
			}
			VPaiDevice device = null;
			//Handle USB Devcie
			Iterator<VPaiDevice> di = deviceList.iterator();
			while(di.hasNext()) {
				VPaiDevice dev = di.next();
				if(dev.isUSBDevice()) {
					Log.d(TAG, "find new usb device:"+dev.toString());
					device = dev;
					break;
				}
			}
			
			// A USB device is connected only when it reports needConnect; pending timeout and
			// found messages are dropped so only this one is delivered.
			if(device != null) {
				if (device.needConnect()){
					mHandler.removeMessages(MSG_CODE_TIMEOUT);
					mHandler.removeMessages(MSG_CODE_FOUND_DEVICE);
					Message msg = mHandler.obtainMessage(MSG_CODE_FOUND_DEVICE, device);
					mHandler.sendMessage(msg);
				}
			} else {
				//for wifi device
				if (mCurVPaiDevice != null && mCurVPaiDevice.isUSBDevice() && checkCameraConnected(true, true)) {
				    /* USB device is still on-line */
				    return;
				}
				
				// Suffix of the current Wi-Fi network name: for "\"720vpai-ABC123\"" the prefix is
				// removed, the quotes become spaces and trim leaves "ABC123". It stays null when
				// the phone runs a hotspot or has no name, and the method returns if there is no
				// active network.
				String shortHUID = null;
				if (!WifiHideAPI.isWifiApEnabled(getContext())) {
                    ConnectivityManager cManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = null;
                    if (cManager != null) {
                        networkInfo = cManager.getActiveNetworkInfo();
                        if (networkInfo == null)
                            return;
                            
                        String connectedSSID = networkInfo.getExtraInfo();
                        if (connectedSSID != null) {
                            shortHUID = connectedSSID.replace("720vpai-", "");
                            shortHUID = shortHUID.replaceAll("\"", " ").trim();
                        }
                    }
				}

                Iterator<VPaiDevice> iterator = deviceList.iterator();
                // Devices with an empty serial or name are skipped; the first serial containing
                // the suffix is taken.
                if (shortHUID != null && !shortHUID.isEmpty()) {
                    while (iterator.hasNext()) {
                    	VPaiDevice vPaiDeviceInfo = iterator.next();
                        if (!"".equals(vPaiDeviceInfo.serialNo) && !"".equals(vPaiDeviceInfo.name)) {
                            Log.d(TAG, "info.serialNo = " + vPaiDeviceInfo.serialNo + " info.name = " + vPaiDeviceInfo.name);
                            if (vPaiDeviceInfo.serialNo.contains(shortHUID)) {
                                device = vPaiDeviceInfo;
                                break;
                            }
                        }
                    }
                }
				// No match on the network name: the first device with both a serial and a name is
				// used.
				if (device == null) {
					iterator = deviceList.iterator();
					while (iterator.hasNext()) {
				    	VPaiDevice vPaiDeviceInfo = iterator.next();
				        if (!"".equals(vPaiDeviceInfo.serialNo) && !"".equals(vPaiDeviceInfo.name)){
				            device = vPaiDeviceInfo;
				            break;
				        }
				    }
				}
				// The cancel button blocks automatic Wi-Fi connection until the user asks to
				// connect again.
				if (device != null && !mCancelWifiConnection && device.needConnect()) {
					Log.d(TAG, "need open new VPaiDevice:" + device);
					mHandler.removeMessages(MSG_CODE_TIMEOUT);
					mHandler.removeMessages(MSG_CODE_FOUND_DEVICE);
					Message msg = mHandler.obtainMessage(MSG_CODE_FOUND_DEVICE, device);
					mHandler.sendMessage(msg);
				}
			}
		}
	};

	private DeviceMessage.DeviceMessageCallback mLiveStatusCb = new DeviceMessage.DeviceMessageCallback() {
        // Reads a live-status reply from the camera. ret 0 with a status other than 2 counts as
        // living: id, title and publish time are stored and the live screen is shown. Anything
        // else switches back to preview. A publish time that does not parse keeps the earlier
        // value; bad JSON is only logged.
        @Override
        public void onMessageResult(String message) {
            try {
                JSONObject json = new JSONObject(message);
                int ret = json.optInt("ret", -1);
                int status = json.optInt("status", 2);
                if(ret == 0 && status != 2){
                    Log.d(TAG, " live mode");
                    mLiveStreamBroadcastLiving = true;
                    mLiveStreamBroadcastId = json.getString("streamid");
                    mLiveStreamBroadcastTitle = json.optString("title", null);
                    try {
                        String strPublishTime = json.optString("publishtime", "0");
                        mLiveStreamBroadcastPublishTime = Long.parseLong(strPublishTime);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    showLiveStreamContent();
                } else {
                    Log.d(TAG, " preview mode");
                    mLiveStreamBroadcastLiving = false;
                    showPreviewContent();
                    startPreview();
                }
            } catch (JSONException e) {
                Log.w(TAG, "onMessage bad json: message = " + message);
            }
        }
    };

	private LiveStreamer.StreamerStatusCb mMyLiveCb= new LiveStreamer.StreamerStatusCb () {
        @Override
        public void onLiveStreamStatusChanged(int status) {
            Log.d(TAG, "StreamerStatusCb:" + status);
        	if (mOnLiveStreamStatusCallback != null) {
                mOnLiveStreamStatusCallback.onLiveStreamStatusChanged(status);
            }
        }
	};

    /** Opens the newest photo or video of the camera folder; "No file yet" when it has none. */
    private void openLocalFile() {
        // Picks the file with the largest modifytime; on equal times the first one listed is kept
        // because the test is strictly greater.
        FileInfo newest = null;
        for (FileInfo f : GalleryView.localFiles()) {
            if (newest == null || f.modifytime > newest.modifytime) {
                newest = f;
            }
        }
        if (newest == null) {
            VPaiApplication.showToast(R.string.no_file);
            return;
        }
        String path = newest.getFullPath();
        File file = new File(path);
        Intent intent = null;
        // Photos and videos open in the app's own viewers with the file size and FileInfo
        // attached; any other type goes to a system ACTION_VIEW intent with read permission.
        if (newest.fileType == FileInfo.TYPE_PHOTO) {
            intent = new Intent(getContext(), PhotoActivity.class);
            intent.putExtra("key_photo_path", newest.path);
            intent.putExtra("key_photo_current", newest.name);
            intent.putExtra("key_file_size", newest.lsize);
            intent.setDataAndType(Uri.fromFile(file), FileMediaType.getOpenMIMEType(newest.fileType));
            intent.putExtra("fileinfo", newest);

		} else if (newest.fileType == FileInfo.TYPE_VIDEO){
            intent = new Intent(getContext(), VideoActivity.class);
            intent.setDataAndType(Uri.fromFile(file), FileMediaType.getOpenMIMEType(newest.fileType));
            intent.putExtra("key_file_size", newest.lsize);
            intent.putExtra("fileinfo", newest);
            if (newest.is3DVideo()) {
                intent.putExtra("key_is_stereo", true);
            } else {
                intent.putExtra("key_is_stereo", false);
            }  
        } else {
            intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), FileMediaType.getOpenMIMEType(newest.fileType));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // A failing start, such as no app for the MIME type, is only logged.
        try {
            getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.camera_control_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        Log.d(TAG, "onOptionsItemSelected id=" + id);
        switch (id) {
        case android.R.id.home:
            if (!isCameraConnected(false, true)) {
                break;
            }
        	if(mLiveStreamBroadcastLiving) {
        		showStopLiveDialog();
			} else {
				showLiveStreamPlatformPopupWindow(mControlview);
			}
        	break;
        case R.id.camera_countdown:
            if (isCameraConnected(false, true)) {
                showCountdownMenu(this);
                result = true;
            }
            break;
            
        case R.id.camera_setting:
            if (!isCameraConnected(true, true)) {
                break;
            }
        	SettingActivity.sVPaiDeviceArgument = mCurVPaiDevice;
        	Intent intent = new Intent(getContext(), SettingActivity.class);
            getContext().startActivity(intent);
            result = true;
            break;
        default:
            break;
        }
        
        return result;
    }
    
	private void showCountdownMenu(View view) {
		// Builds the delay menu anew each time. Off clears the delay and any running countdown; 5
		// and 10 first stop a running countdown, then store the new delay.
		View v = inflate(getContext(), R.layout.menu_countdown, null);
		v.findViewById(R.id.btn_menu_contdown_off).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCountdownDelay = 0;
                mCountdownNum = 0;
        		mCDAnimateView.clearAnimation();
        		mCDAnimateView.setVisibility(View.GONE);
                mCountdownPopupWindow.dismiss();
                mCountdownText.setText("");
                stopCountdown();
            }
        });
		v.findViewById(R.id.btn_menu_contdown_5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopCountdown();
                mCountdownDelay = 5;
                mCountdownPopupWindow.dismiss();
                mCountdownText.setText(R.string.camera_countdown_5);
            }
        });
		v.findViewById(R.id.btn_menu_contdown_10).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopCountdown();
                mCountdownDelay = 10;
                mCountdownPopupWindow.dismiss();
                mCountdownText.setText(R.string.camera_countdown_10);
            }
        });

        dismissControlTopView();

        // The content is measured against the anchor's width to get the popup height, since the
        // window itself is created with MATCH_PARENT width.
        v.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int popupHeight = v.getMeasuredHeight();
		mCountdownPopupWindow = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT,
		        popupHeight);
		mCountdownPopupWindow.setFocusable(true);
		mCountdownPopupWindow.setTouchable(true);
		mCountdownPopupWindow.setOutsideTouchable(true);
		mCountdownPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
		mCountdownPopupWindow.setAnimationStyle(R.style.PopupAnimation_down);
		mCountdownPopupWindow.update();
		ActionBar actionBar = mMainActivity.getActionBar();
		// Drops down from the custom action bar view when it exists; otherwise it is placed at the
		// top, below the action bar and the status bar.
		if(actionBar != null && actionBar.getCustomView() != null) {
			mCountdownPopupWindow.showAsDropDown(actionBar.getCustomView(), 0, 0, Gravity.CENTER);
		} else {
			int actionBarHeight = mMainActivity.getActionBar().getHeight();
			mCountdownPopupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT, 0, actionBarHeight + VPaiApplication.statusBarHeight);
		}
	}
	
	//点击拍照
	private void onClickTakePicture() {
		// The countdown count is read before stopCountdown resets it. A tap with no countdown
		// running either shoots at once (delay 0) or starts the countdown; a tap during a
		// countdown only cancels it. With delay 5: first tap sees 0 and starts, second tap sees 5
		// and stops without a photo.
		int prev = mCountdownNum;
		//单击暂停定时
		stopCountdown();
		if (mCountdownDelay == 0) { // 不需要延时
			takePicture();
		} else if (mCountdownDelay > 0 && prev == 0) { // 开始倒计时
			mButtonRecord.setImageResource(R.drawable.btn_shutter_off);
			mCountdownNum = mCountdownDelay;
			showCDAnimation(mCountdownDelay);
		}
	}

	private void showCDAnimation(final int times) {
		// mAnimationEnded false keeps MSG_REFRESH_CONTROL_VIEW from replacing the record icon, and
		// the countdown icon is not clickable until stopCountdown.
		mAnimationEnded = false;
		mCountdownIcon.setClickable(false);
 		// One tick is a 930 ms scale-up after a 50 ms offset, about one second per number.
 		final ScaleAnimation scaleAnim = new ScaleAnimation(0.2f, 2.1f, 0.2f, 2.6f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnim.setRepeatCount(0);
		scaleAnim.setStartOffset(50);
		scaleAnim.setDuration(930);
        // One-element array so the listener can change the tick count; it counts finished ticks.
        final int repeated[] = { 0 };
		scaleAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			    Log.d(TAG, "showCDAnimation, onAnimationStart >>>> " + repeated[0]);
				mCDAnimateView.setVisibility(View.VISIBLE);
				// Shows the remaining count: for times = 5 the ticks display 5, 4, 3, 2, 1.
				mCDAnimateView.setText(String.valueOf(times - repeated[0]));
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			    Log.d(TAG, "showCDAnimation, onAnimationRepeat >>>> " + repeated[0]);
			}
			@Override
			public void onAnimationEnd(Animation animation) {
			    Log.d(TAG, "showCDAnimation, onAnimationEnd >>>> " + repeated[0] + "/" + times + ", mCountdownNum:" + mCountdownNum);
				repeated[0]++;
				mCDAnimateView.setVisibility(View.INVISIBLE);
				// The next tick starts only while mCountdownNum is still set, so stopCountdown
				// during a tick ends the chain. After the last tick the mode's action runs: lapse
				// toggle, photo or record toggle.
				if (mCountdownNum > 0 && repeated[0] < times) {
					mCDAnimateView.startAnimation(scaleAnim);
				} else if (repeated[0] == times) {
					stopCountdown();
					switch (mCameraMode) {
					case CAMERA_MODE_LAPSE:
						toggleLapse();
						break;
					case CAMERA_MODE_PHOTO:
						takePicture();
						break;
					case CAMERA_MODE_VIDEO:
						toggleRecord();
						break;
					default:
						break;
					}
				}
			}
		});

		mCDAnimateView.setText(String.valueOf(times));
		mCDAnimateView.setVisibility(View.VISIBLE);
		mCDAnimateView.startAnimation(scaleAnim);
	}

	private void stopCountdown() {
		// Restores the record button icon of the current mode and clears every countdown flag, so
		// it is safe to call when no countdown runs; many paths call it before changing state.
		if (mCameraMode == CAMERA_MODE_PHOTO) {
			mButtonRecord.setImageResource(R.drawable.btn_shutter);
		}
		if (mCameraMode == CAMERA_MODE_LAPSE) {
			mButtonRecord.setImageResource(R.drawable.btn_mode_lapse);
		}
		if (mCameraMode == CAMERA_MODE_VIDEO) {
			mButtonRecord.setImageResource(R.drawable.record_normal);
		}
		mCDAnimateView.clearAnimation();
		mCDAnimateView.setVisibility(View.GONE);
		mCountdownNum = 0;
		mAnimationEnded = true;
		mCountdownIcon.setClickable(true);
	}

	private void freshActionBar() {
	    ActionBar actionBar = mMainActivity.getActionBar();
	    // Puts this page's custom view into the activity's action bar, full width and
	    // left-aligned; nothing happens before the action bar or the view exists.
	    if(actionBar != null && mActionBarView != null) {
	    	actionBar.setCustomView(mActionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.LEFT));
	    }
	}
	
	@Override
	public void onActivate() {
		// Resets the preview filter selection, refreshes remote files and controls, and marks the
		// page active before asking for discovery broadcasts. It then starts location updates,
		// reconnects a stored device that needs it and starts the preview; startPreview returns -1
		// when there is no device yet.
		Log.d(TAG, "onActivate()");
        Config.getInstance().setPreviewWidth(0);
        Config.getInstance().setPreviewHeight(0);
        // The filter adapter exists only after setupDelay, and the first onActivate runs from
        // initView before that.
        if(mFilterPickerAdapter != null) {
        	mFilterPickerAdapter.changeView(Config.getInstance().getPreviewWidth());
        }
		requestSDFile();
		toggleControlView(true);
		freshActionBar();
		mCameraView.onResume();
		mActivate = true;
        mNetworkListener.requestServerBroadcast();
		try {
			List<String> providers = mLocationManager.getProviders(true);
			String provider = null;
			Location location = null;
			// GPS is preferred, then the network provider; with neither, location is null and
			// updateLocationInfo sends nothing.
			if (providers.contains(LocationManager.GPS_PROVIDER)) {
				provider = LocationManager.GPS_PROVIDER;
	            location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			} else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
				provider = LocationManager.NETWORK_PROVIDER;
	            location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			} else {
			    Log.d(TAG, "can not get the location information");
			}
			if (provider != null) {
				// Updates at most every 10000 ms and only after a move of 2 metres; onDeactivate
				// removes this listener.
				mLocationManager.requestLocationUpdates(provider, 10000, 2, mLocationListener);
			}
			updateLocationInfo(location);
		} catch (SecurityException e) {
		    Log.e(TAG, "getLastKnownLocation SecurityException: ", e);
		}
		// A device found while the page was inactive is connected here; the USB check hides the
		// fullscreen button and picks the orientation lock.
		if (mCurVPaiDevice != null && mCurVPaiDevice.needConnect() ) {
        	RemoteCameraConnectManager.instance().connectCurDevice(mCurVPaiDevice, false, this, this);
		    mIsUSBCamera = mCurVPaiDevice.isUSBDevice();
		    if (mIsUSBCamera) {
				mFullScreenView.setVisibility(View.INVISIBLE);
			} else {
				mFullScreenView.setVisibility(View.VISIBLE);
			}
	        if (Config.getInstance().isSupport180()) {
	            mVR180Switch.setVisibility(View.VISIBLE);
	        }
		    Config.getInstance().lockOrientation(mMainActivity, mIsUSBCamera);
		}
		startPreview();
	}

	private void requestSDFile() {
		// The list comes back through onMessageResult with action "filelist"; it is requested only
		// for control-connected non-USB devices with a card.
		if (mCurVPaiDevice != null && mCurVPaiDevice.isCtrlConnect() && checkHasSDCard()) {
			//request file list
			mCurVPaiDevice.requestGetFileList(CameraControlView.this);
		}
	}
	
	private String getCurResolution() {
	    // Stored as "WIDTHxHEIGHT"; callers split on "x" and parse both halves. The default is
	    // 2048x1024.
	    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
	    return pref.getString("CAMERA_RESOLUTION", "2048x1024");
	}
	
	private void putCurResolution(String resolution) {
		// apply writes in the background; the next getCurResolution already returns the new value.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putString("CAMERA_RESOLUTION", resolution);
		editor.apply();
	}

	@Override
	public void onDeactivate() {
		Log.d(TAG, "onDeactivate()");
		// Marked inactive first so frames arriving from now on are not drawn.
		mActivate = false;
		mDownloadProgressView.setUnVisibility();
		mCameraView.onPause();
		mCameraView.getPlayer().flush();
	    if (mLocationManager != null) {
	    	mLocationManager.removeUpdates(mLocationListener);
	    }
	    
	    // The preview keeps running while the phone records or streams, since onVideoDataCallback
	    // feeds those from the same frames.
	    if (mCurVPaiDevice != null && mRecorder == null && mStreamer == null) {
		    /* not disconnect media, keep recording or connection when disactivated */
			stopPreview();
		}
		if(mCountdownNum > 0){
			stopCountdown();
		}
	}

	@Override
	public void onActivityPause() {
		// Deactivates only when still active, so a page already left is not paused twice.
		Log.d(TAG, "onActivityPause: isAppOnForeground=" + VPaiApplication.isAppInForeground());
		if (mActivate) {
			onDeactivate();
		}
	}

    @Override
    public void onAcitvityResume() {
		Log.d(TAG, "onAcitvityResume: isAppOnForeground=" + VPaiApplication.isAppInForeground());
		// Discovery is refreshed on every resume; activation happens only if the page was
		// inactive.
		mNetworkListener.requestServerBroadcast();
		if (!mActivate) {
			onActivate();
		}
	}

    /**
     * Only a local recording (USB, or a camera without SD card) is stopped explicitly before
     * teardown. Remote recordings continue on the camera. A live stream of the phone is stopped.
     */
    @Override
    public void onActivityDestroy() {
		// A local recording is stopped explicitly, since its frames stop with the preview below.
		Log.d(TAG, "onActivityDestroy()");
    	if (isRecording()) {
            if (canLocalRecord()) {
                synchronized (CameraControlView.this) {
                    if (mRecorder != null) {
                        stopLocalRecord();
                        Log.d(TAG, "stopRecording()");
                    }
                }
            }
    	}
        
		// stopPreview runs before mCurVPaiDevice is cleared because it needs the device to send
		// the stop command.
		stopPreview();

        if (mNetworkListener != null) {
            // The listener is shut down and dropped, so nothing may use mNetworkListener after
            // this call.
            mNetworkListener.deInit();
            mNetworkListener = null;
        }
        
        if (mCurVPaiDevice != null) {
        	mCurVPaiDevice = null;
        }
        
        if (mRecorder != null) {
        	// Any recorder left at this point is dropped without a stop call, and the status is
        	// reset.
        	mRecordStatus = RECORD_STATUS_NOT_START;
            mRecorder = null;
        }
        
        if (mStreamer != null) {
            // The USB streamer is stopped with no callback and the live timer is cancelled.
            mStreamer.stopStreaming(null);
            mStreamer = null;
        }
        stopLiveTimer();
		
        mCameraView.onDestroy();
    }

    @Override
    public void onActivityStart() {
        Log.d(TAG, "onActivityStart: isAppOnForeground=" + VPaiApplication.isAppInForeground());
    }

    @Override
    public void onActivityStop() {
		Log.d(TAG, "onActivityStop: isAppOnForeground=" + VPaiApplication.isAppInForeground());
		// Only when the whole app went to the background: local recording, phone live stream and
		// preview all stop, since no page can show them.
		if (!VPaiApplication.isAppInForeground()) {
			stopLocalRecord();
	        stopLocalLiveStream();
			stopPreview();
		}
    }

	@Override
	public boolean onBackPressed() {
		// In landscape the back press leaves fullscreen and is consumed; otherwise it is passed
		// on.
		if (mMainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            exitFullScreen();
            return true;
        }
		return false;
	}

	@Override
	public void refresh() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the Wi-Fi settings: without Wi-Fi a toast is shown; with Wi-Fi discovery is
		// asked again and the 20 s timeout is armed.
		if (requestCode == REQUEST_CODE_OPEN_WIFI && resultCode == Activity.RESULT_CANCELED) {
			if (!WifiHideAPI.isWifiNetworkConnected(getContext())) {
				VPaiApplication.toast.show(R.string.wifi_not_enabled, 1);
			} else {
				mNetworkListener.requestServerBroadcast();
				showNoPreviewContent();
				mHandler.removeMessages(MSG_CODE_TIMEOUT);
				mHandler.sendEmptyMessageDelayed(MSG_CODE_TIMEOUT, MESSAGE_TIMEOUT);
			}
		} else if (requestCode == REQUEST_CODE_REQUEST_LIVESTREAM && resultCode == Activity.RESULT_OK) {
			// Results of the live setup activity. A broadcast that is not living clears
			// mOldResolution so the next startPreview sends the resolution again; the device
			// status becomes 3 when living and 1 otherwise.
			mLiveStreamType = data.getIntExtra("broadcast_publish_type", 0);
			mLiveStreamBroadcastId = data.getStringExtra("broadcast_id");
			mLiveStreamBroadcastTitle = data.getStringExtra("broadcast_title");
			mLiveStreamBroadcastPublishTime = data.getLongExtra("broadcast_publish_time", 0);
			mLiveStreamBroadcastWatchUrl = data.getStringExtra("broadcast_watch_url");
			mLiveStreamBroadcastLiving = data.getBooleanExtra("broadcast_living", false);
			if (!mLiveStreamBroadcastLiving) {
				mOldResolution = "";
			}
			if (mCurVPaiDevice != null) {
				mCurVPaiDevice.updateDeviceStatus(mLiveStreamBroadcastLiving ? 3 : 1);
			}
		}
	}

	public boolean getActivate() {
		return mActivate;
	}

	private boolean checkCameraConnected(boolean ctrl, boolean media) {
		// Both flags false checks only that a device exists; each set flag also requires its port
		// status to equal 2.
		if (mCurVPaiDevice == null
				|| (ctrl && mCurVPaiDevice.ctrlStatus != 2)
				|| (media && mCurVPaiDevice.mediaStatus != 2)) {
			return false;
		} else {
			return true;
		}
	}

	private boolean isCameraConnected(boolean ctrl, boolean media) {
		// Same test as checkCameraConnected, but shows the not-connected toast when it fails.
		if (!checkCameraConnected(ctrl, media)) {
	        VPaiApplication.showToast(R.string.error_not_connect_camera);
	        return false;
		} else {
			return true;
		}
	}

    private void onClickMode() {
        // Cycles the projection from the saved zoom level: 0 to 1, 1 to 2, 2 to 0. Any other level
        // falls back to 0.
        int level = Config.getInstance().getZoomLevel();
        int nextMode = 0;
        switch (level) {
        case 0: // sphere
            nextMode = 1; // asteroid
            break;
        case 2: // crystalball
            nextMode = 0; // sphere
            break;
        case 1: // asteroid
            nextMode = 2; // crystalball
            break;
        default:
            break;
        }

        mCameraView.setProjectionMode(nextMode);
        changeProjectionModeViews(nextMode);
    }

	@Override
	public void onClick(View v) {
		// Handles buttons of this page and of the live platform popup; most camera actions first
		// require the media port to be connected.
		int id = v.getId();
		switch (id) {
		case R.id.btn_connect_wifi:
			mCancelWifiConnection = false;
            // The result returns through onActivityResult with REQUEST_CODE_OPEN_WIFI.
            mMainActivity.startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), REQUEST_CODE_OPEN_WIFI); 
			break;

		case R.id.btn_cancel_wifi:
            // Blocks automatic Wi-Fi connection and stops the discovery timeout.
            mCancelWifiConnection = true;
			showUnConnectedWifiContent();
			mHandler.removeMessages(MSG_CODE_TIMEOUT);
			break;

        case R.id.fullscreen:
            if (mIsFullScreen) {
                exitFullScreen();
            } else {
                fullScreen();
            }
            break;    
            
        case R.id.vr180_switch:
        	// Only the flag and icon change here; the flag takes effect on the next local
        	// recording name and photo download.
        	if (isCameraConnected(false, true)) {
        		if (mIs180VrOn) {
        			mVR180Switch.setImageResource(R.drawable.vr180_off);
        		} else {
        			mVR180Switch.setImageResource(R.drawable.vr180_on);
        		}
        		mIs180VrOn = !mIs180VrOn;
        	}
            break;
            
        case R.id.btn_live_history:
            showLiveHistory();
            break;
		case R.id.btn_record:
            if (!isCameraConnected(false, true)) {
                break;
            }
            switch (mCameraMode) {
            case CAMERA_MODE_LAPSE:
            	onClickTogglelapse();
                break;
            case CAMERA_MODE_PHOTO:
                if (isCameraConnected(false, true)) {
	            	// Photos are refused when the OTG manager reports the preview stops while a
	            	// USB camera records locally.
	            	if (OTGSupportPhoneManager.instance().isStopPrevView() && mCurVPaiDevice != null
	            			&& mCurVPaiDevice.isUSBDevice() && mRecorder != null) {
	            		VPaiApplication.showToast(R.string.can_not_takepicture);
						break;
	            	}
                    onClickTakePicture();
                }
                break;
            case CAMERA_MODE_VIDEO:
            	onClickToggleRecord();
                break;
            default:
                break;
            }
            break;
        case R.id.btn_effect:
            if (!isCameraConnected(false, true)) {
                break;
            }
            // Shows or hides the filter panel, hiding the player-mode panel first if it is open.
            toggleControlTopView(mPickerBack);
            break;
        case R.id.btn_recent:
            // Opens the camera's file only when control is connected, the camera has an SD card, a
            // capture happened since the last preview reset (mHasClicked), and it is not USB.
            // Otherwise the newest local file opens. A null url means the remote listing has not
            // filled it yet.
            if (checkCameraConnected(true, false) && checkHasSDCard() && mHasClicked && mCurVPaiDevice != null && !mCurVPaiDevice.isUSBDevice()) {
                if (mFirstFile == null) {
                    VPaiApplication.showToast(R.string.no_file);
                } else if (mFirstFile.url != null) {
                    openSDFile();
                } else {
                    VPaiApplication.showToast(R.string.sd_first_file_loading);
                }
            } else {
            	openLocalFile();
            }
            break;
			
        case R.id.livestream_platform_youtube:
            mLiveStreamPlatformPopupWindow.dismiss();
            // Without Google services the button does nothing more. A running broadcast asks to be
            // stopped; a new one is refused while recording.
            if(YouTubeApi.hasGoogleService(getContext()) == false){
            	VPaiApplication.showToast(R.string.err_not_install_google_service);
            	// do not allow living stream if no Google Accout/YouTube
            	break;
            }
            if(mLiveStreamBroadcastLiving) {
				showStopLiveDialog();
            } else {
            	if (isRecording()) {
                    VPaiApplication.showToast(R.string.livestream_to_stop_recording);
					break;
				}
            	Intent intent = new Intent(getContext(), CreateLiveStreamActivity.class);
                Bundle bundle = new Bundle();
                // The device and this view are handed to the setup activity through static fields;
                // its result returns with REQUEST_CODE_REQUEST_LIVESTREAM.
                CreateLiveStreamActivity.sVPaiDevice = mCurVPaiDevice;
                CreateLiveStreamActivity.sCameraControlView = this;
                bundle.putInt("type", 0);
                intent.putExtras(bundle);
                ((Activity)getContext()).startActivityForResult(intent, REQUEST_CODE_REQUEST_LIVESTREAM);
            }
            break;
            
        case R.id.livestream_platform_facebook:
            mLiveStreamPlatformPopupWindow.dismiss();
            // Opens the same setup activity with type 1.
            Intent facebook = new Intent(getContext(), CreateLiveStreamActivity.class);
            Bundle bundle = new Bundle();
            CreateLiveStreamActivity.sVPaiDevice = mCurVPaiDevice;
            CreateLiveStreamActivity.sCameraControlView = this;
            bundle.putInt("type", 1);
            facebook.putExtras(bundle);
            ((Activity)getContext()).startActivityForResult(facebook, REQUEST_CODE_REQUEST_LIVESTREAM);
            break;

        case R.id.livestream_platform_weibo:
            mLiveStreamPlatformPopupWindow.dismiss();
            // Opens the same setup activity with type 4.
            Intent weibo = new Intent(getContext(), CreateLiveStreamActivity.class);
            Bundle bundleweibo = new Bundle();
            CreateLiveStreamActivity.sVPaiDevice = mCurVPaiDevice;
            CreateLiveStreamActivity.sCameraControlView = this;
            bundleweibo.putInt("type", 4);
            weibo.putExtras(bundleweibo);
            ((Activity) getContext()).startActivityForResult(weibo, REQUEST_CODE_REQUEST_LIVESTREAM);
            break;

        case R.id.livestream_platform_rtmp:
            mLiveStreamPlatformPopupWindow.dismiss();
            // RTMP setup uses its own activity but the same request code, so onActivityResult
            // handles its result the same way.
            Intent rtmp = new Intent(getContext(), CreateLiveRTMPActivity.class);
            CreateLiveRTMPActivity.sVPaiDevice = mCurVPaiDevice;
            CreateLiveRTMPActivity.sCameraControlView = this;
            ((Activity)getContext()).startActivityForResult(rtmp, REQUEST_CODE_REQUEST_LIVESTREAM);
            break;
            
        case R.id.displaymode_panorama:
            if (isCameraConnected(false, true)) {
            	// With the switcher enabled the entry hides itself and shows the switcher;
            	// otherwise a tap cycles to the next projection.
            	if (AppFlags.panoramaSwitcherEnabled) {
            		mDisplayModeViews[0].setVisibility(View.INVISIBLE);
            		mDisplayModeSwitcher.showSwitcher();
            	} else {
            		onClickMode();
            	}
            }
            break;
            
        case R.id.displaymode_vr:
        	if (isCameraConnected(false, true)) {
            	// Toggles display mode 102 on the VR entry. Leaving restores mode 101, the VR180
            	// switch, the fullscreen button and the battery icon and exits fullscreen.
            	// Entering forces motion control on and goes fullscreen, or only hides the icons
            	// if already fullscreen.
            	if (mDisplayModeViews[1].isSelected())  {
            		if (Config.getInstance().isSupport180()) {
                		mVR180Switch.setVisibility(View.VISIBLE);
            		}
            		mDisplayModeViews[1].setSelect(false);
            		mCameraView.setDisplayMode(101);
            		if (isUsbCamera()) {
            			mFullScreenView.setVisibility(View.INVISIBLE);
            		} else {
            			mFullScreenView.setVisibility(View.VISIBLE);
            		}
            		exitFullScreen();
            		if (checkCameraConnected(false, true) && mCurVPaiDevice != null && !mCurVPaiDevice.isUSBDevice()) {
            			mBatteryView.setVisibility(View.VISIBLE);
            		}
            	} else {
                    mVR180Switch.setVisibility(View.GONE);
                	mDisplayModeViews[1].setSelect(true);
            		mCameraView.setDisplayMode(102);
            		mInteractiveModeMotionView.setSelect(true);
					updateInteractiveMode(mInteractiveModeTouchView.isSelected(), true);
					if (!mIsFullScreen) {
						fullScreen();
					} else {
						mBatteryView.setVisibility(View.INVISIBLE);
						mFullScreenView.setVisibility(View.INVISIBLE);
					}
            	}
        	}
            break;
            
        case R.id.interactivemode_touch:
        	if (isCameraConnected(false, true)) {
        		// Touch is toggled unless it is on and motion is off, so at least one input mode
        		// always stays on.
        		if (!mInteractiveModeTouchView.isSelected() || mInteractiveModeMotionView.isSelected()) {
        			mInteractiveModeTouchView.setSelect(
        					!mInteractiveModeTouchView.isSelected());
        			updateInteractiveMode(
        					mInteractiveModeTouchView.isSelected(),
        					mInteractiveModeMotionView.isSelected());
            	}
        	}
        	break;
            
        case R.id.interactivemode_motion:
        	if (isCameraConnected(false, true)) {
        		// Motion can be turned off only if touch is on and the display mode is not 102,
        		// because that mode uses motion.
        		if ((!mInteractiveModeMotionView.isSelected() || mInteractiveModeTouchView.isSelected())
        			&& (!mInteractiveModeMotionView.isSelected() || mCameraView.getDisplayMode() != 102)) {
        			mInteractiveModeMotionView.setSelect(
        					!mInteractiveModeMotionView.isSelected());
        			updateInteractiveMode(
        					mInteractiveModeTouchView.isSelected(),
        					mInteractiveModeMotionView.isSelected());
            	}
        	}
        	break;
        default:
            break;
        }
	}

	private void onClickToggleRecord() {
		// Stopping never waits for a countdown: with no delay, a local recorder or a started
		// remote recording, the record state toggles at once. Otherwise the first tap starts the
		// countdown and a tap during it cancels it.
		int prev = mCountdownNum;
		//单击暂停定时
		stopCountdown();
		if (mCountdownDelay == 0 || mRecorder != null || mRecordStatus == RECORD_STATUS_STARTED) {
			toggleRecord();
		} else if (mCountdownDelay > 0 && prev == 0) { // 开始倒计时
			mButtonRecord.setImageResource(R.drawable.btn_video_stop);
			mCountdownNum = mCountdownDelay;
			showCDAnimation(mCountdownDelay);
		}
	}
	
	private void openSDFile() {
        // mFirstFile must be non-null with a url; the btn_recent handler checks both before
        // calling. The remote url is passed as data with key_remote set so the viewer streams from
        // the camera.
        Intent intent = new Intent();
        if (mFirstFile.fileType == FileInfo.TYPE_PHOTO) {
            intent = new Intent(getContext(), PhotoActivity.class);
            intent.putExtra("key_remote", true);
            intent.putExtra("key_photo_current", mFirstFile.name);
            intent.putExtra("key_url_string", mFirstFile.url);
            intent.putExtra("key_file_size", mFirstFile.lsize);
            int mediaType = FileMediaType.getMediaType(mFirstFile.name);
            intent.setDataAndType(Uri.parse(mFirstFile.url), FileMediaType.getOpenMIMEType(mediaType));
            intent.putExtra("key_fileinfo", mFirstFile);

        } else if (mFirstFile.fileType == FileInfo.TYPE_VIDEO) {
            intent = new Intent(getContext(), VideoActivity.class);
            int mediaType = FileMediaType.getMediaType(mFirstFile.name);
            intent.setDataAndType(Uri.parse(mFirstFile.url), FileMediaType.getOpenMIMEType(mediaType));
            intent.putExtra("key_file_time", mFirstFile.modifytime);
            intent.putExtra("key_remote", true);
            intent.putExtra("key_file_name", mFirstFile.name);
            intent.putExtra("key_file_size", mFirstFile.lsize);
            intent.putExtra("fileinfo", mFirstFile);
            if (mFirstFile.is3DVideo()) {
                intent.putExtra("key_is_stereo", true);
            } else {
                intent.putExtra("key_is_stereo", false);
            }
            Log.d(TAG,"VideoActivity.KEY_FILE_SIZE="+mFirstFile.lsize);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(android.content.Intent.ACTION_VIEW);
            int mediaType=FileMediaType.getMediaType(mFirstFile.getFullPath());
            intent.setDataAndType(Uri.parse(""), FileMediaType.getOpenMIMEType(mediaType));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            intent.putExtra(CLOUD_GALLERY_KEY, false);
            getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	public void init(VPaiMainView mainView,Activity activity) {
	    // Stores the main view and activity; on KitKat and later the top layout is pushed down by
	    // the action bar height.
	    mMainView = mainView;
        mMainActivity = activity;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.camera_toplayout);
            if (layout != null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
                params.topMargin = (int) getResources().getDimension(R.dimen.actionbar_height);
                layout.setLayoutParams(params);
            }
        }
	}
	
	private void updateLocationInfo(Location location) {
	    // Location goes to the camera only when its media port is connected; fixes before that are
	    // dropped.
	    if (location != null && checkCameraConnected(false, true) && mCurVPaiDevice != null && mCurVPaiDevice.isMediaConnect()) {
	    	mCurVPaiDevice.updateLocation(location.getLatitude(), location.getLongitude(), null);
	    }
	}

	private void initView() {
        // Builds the views in a fixed order: action bar view, page layout, wiring, saved
        // interactive and projection modes, mode list, then activation. Filter lists, animations
        // and the live popup are left to setupDelay.
        Util.debugTimeUP(TAG, "##  initView -- >> ");

        mLocationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

		final LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mActionBarView = (RelativeLayout) inflater.inflate(R.layout.actionbar_preview, null);
        mCountdownIcon = (ImageView) mActionBarView.findViewById(R.id.actionbar_countdown);
        mCountdownIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCameraConnected(false, true)) {
                    showCountdownMenu(CameraControlView.this);
                }
            }
        });

        mCountdownText = (TextView) mActionBarView.findViewById(R.id.actionbar_countdown_text);
        mSettingView = (ImageView) mActionBarView.findViewById(R.id.actionbar_setting);
        mSettingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCameraConnected(true, true)) {
                    SettingActivity.sVPaiDeviceArgument = mCurVPaiDevice;
                    Intent intent = new Intent(getContext(), SettingActivity.class);
                    getContext().startActivity(intent);
                }
            }
        });
		Util.debugTimeUP(TAG, "##  inflate layout ");
		// Inflates into this view, so every findViewById below reads the page layout.
		inflater.inflate(R.layout.camera_control_view, this);
		Util.debugTimeUP(TAG, "##  inflated layout");
	    mCameraTopView = (RelativeLayout) findViewById(R.id.camera_toplayout);

		mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
		mConnectView = (LinearLayout) findViewById(R.id.view_connect);
		mImgConnectWifi = (ImageView) findViewById(R.id.img_connecting_wifi);
		mTxtConnectWifiTips1 = (TextView) findViewById(R.id.connect_wifi_status_1);
		mTxtConnectWifiTips2 = (TextView) findViewById(R.id.connect_wifi_status_2);
		mBtnConnectWifi = (Button) findViewById(R.id.btn_connect_wifi);
		mBtnCancelWifi = (Button) findViewById(R.id.btn_cancel_wifi);

		mBtnConnectWifi.setOnClickListener(this);
		mBtnCancelWifi.setOnClickListener(this);
		mWifiView = (RelativeLayout) findViewById(R.id.wifi_relative);

        mPreviewView = findViewById(R.id.view_preview);
		mRecordStatusText = (TextView) findViewById(R.id.record_status);
		mRecordStatusText.setVisibility(View.INVISIBLE);

        mBatteryView = (ImageView) findViewById(R.id.battery);
		mPlayerModeView = findViewById(R.id.player_mode_view);
		mPlayerModeView.setBackgroundResource(R.color.player_system_bar_bg);

        mFullScreenView = (ImageView) findViewById(R.id.fullscreen);
        mFullScreenView.setOnClickListener(this);
        mVR180Switch = (ImageView) findViewById(R.id.vr180_switch);
        mVR180Switch.setOnClickListener(this);
        mFullScreenView.setVisibility(View.INVISIBLE);

		mCameraView = (VideoView) findViewById(R.id.camera_view);
		mCameraView.setKeepScreenOn(true);
		mCameraView.setOnGestureListener(this);

		mCDAnimateView = (TextView) findViewById(R.id.countdown_digital);
		mCDAnimateView.setVisibility(View.GONE);

		mBeautyPicker = (RelativeLayout) findViewById(R.id.beauty_picker);
		mFilterPicker = (FilterPickView) findViewById(R.id.picker_view);
		mPickerBack = (LinearLayout) findViewById(R.id.picker_back);
        mPickerBack.setBackgroundResource(R.color.player_system_bar_bg);
		mBeautyView = (GridView) findViewById(R.id.beauty_view);
		mBeautyView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // The beauty grid position is stored as the preview height value, then both filter
                // lists are marked.
                Config.getInstance().setPreviewHeight(position);
                mFilterPickerAdapter.setSelected(Config.getInstance().getPreviewWidth(),
                        Config.getInstance().getPreviewHeight());
                mBeautyModeAdapter.onSelect(Config.getInstance().getPreviewHeight());
            }

        });

        mDisplayModeViews[0] = (HorizontalImageText) findViewById(R.id.displaymode_panorama);
        mDisplayModeViews[0].setOnClickListener(this);
        mDisplayModeViews[1] = (HorizontalImageText) findViewById(R.id.displaymode_vr);
        mDisplayModeViews[1].setOnClickListener(this);
        mDisplayModeViews[2] = (HorizontalImageText) findViewById(R.id.displaymode_vr180);

        mDisplayModeViews[0].setSelect(true);

        mInteractiveModeTouchView = (HorizontalImageText) findViewById(R.id.interactivemode_touch);
        mInteractiveModeTouchView.setOnClickListener(this);
        mInteractiveModeMotionView = (HorizontalImageText) findViewById(R.id.interactivemode_motion);
        mInteractiveModeMotionView.setOnClickListener(this);

        // Saved mode 3 keeps both inputs, 2 turns motion off, 1 turns touch off; for example 2
        // gives touch only.
        int interactiveMode = PreferenceManager
                .getDefaultSharedPreferences(getContext()).getInt(PLAYER_INTERACTIVE_MODE, 3);
        boolean isTouch = true;
        boolean isMotion = true;
        if (interactiveMode == 2) {
            isMotion = false;
        } else if (interactiveMode == 1) {
            isTouch = false;
        }
        mInteractiveModeTouchView.setSelect(isTouch);
        mInteractiveModeMotionView.setSelect(isMotion);
        updateInteractiveMode(isTouch, isMotion); 

		mControlview = (ViewGroup) findViewById(R.id.control_view);
		
		mButtonRecord = (ImageView) findViewById(R.id.btn_record);
		mButtonRecord.setOnClickListener(this);

		mButtonTakePicture = (ImageView) findViewById(R.id.btn_effect);
		mButtonTakePicture.setOnClickListener(this);
		findViewById(R.id.btn_recent).setOnClickListener(this);

		mControlViewHeight = (int) (getResources().getDimension(R.dimen.control_bar_height) 
				- getResources().getDimension(R.dimen.actionbar_height));
		// The camera picture is offset by the control bar height until fullscreen.
		mCameraView.setRenderOffset(0, mControlViewHeight);
		
		mCameraModeView = (RecyclerView) findViewById(R.id.camera_mode);
		
        mControlTop = findViewById(R.id.control_top);
        mControlClip = findViewById(R.id.control_clip);

        // Only created here; discovery starts later in initNetworkListener.
        mNetworkListener = new NetworkListener();
        mDisplayModeSwitcher = (DisplayModeSwitcher) findViewById(R.id.displsy_mode_switcher);
        mDisplayModeSwitcher.setOnDisplayModeSwitchListener(new DisplayModeSwitcher.DisplayModeSwitchListener() {
            
            @Override
            public void onDisplayModeSelected(int mode) {
                Log.d(TAG, "setOnDisplayModeSwitchListener() mode=" + mode);
				// Switcher entries map to projection modes: 1 to 0, 2 to 2, 3 to 1.
				switch (mode) {
				case 1:
					mCameraView.setProjectionMode(0);
	            	changeProjectionModeViews(0);
					break;
				case 2:
					mCameraView.setProjectionMode(2);
					changeProjectionModeViews(2);
					break;
				case 3:
					mCameraView.setProjectionMode(1);
					changeProjectionModeViews(1);
					break;
				default:
					break;
				}
            }
        });
        mDisplayModeSwitcher.setOtherParentView(mDisplayModeViews[0]);
        // Restores the last projection saved through setZoomLevel.
        mCameraView.setProjectionMode(Config.getInstance().getZoomLevel());
        changeProjectionModeViews(Config.getInstance().getZoomLevel());
        
        mDownloadProgressView = (DownloadProgressView) findViewById(R.id.download_progress);
        Util.debugTimeUP(TAG, "##  initView -- -- ");
        // Until discovery starts, the not-connected screen is shown.
        if (!mDeviceDiscoveryInit) {
            showNoPreviewContent();
        }
        
        mCameraModeAdapter = new ModeAdapter(mCameraModeView, this);
        mCameraModeAdapter.setOnItemClickListener(new ModeAdapter.OnItemClickListener() {

			@Override
			public void onItemClick(View view, int position) {
				mCameraModeAdapter.setSelected(view, position);
			}
		});

        mCameraModeView.setLayoutManager(new LinearLayoutManager(mMainActivity, LinearLayoutManager.HORIZONTAL, false));
		mCameraModeView.setAdapter(mCameraModeAdapter);
		
		// Marks the current mode in the list, using the mode value as the position.
		mCameraModeAdapter.setSelected(null, mCameraMode);
		freshActionBar();

        Util.debugTimeUP(TAG, "##  initView << -- ");
        
		Log.e(TAG, "===== initView + mActivate");
		// The view activates itself when created; onAcitvityResume only calls onActivate again
		// after a deactivation.
		if (!mActivate) {
	        onActivate();
		}
	}

	//获取网络广播
	public void initNetworkListener() {
		// Runs once. The 20 s timeout is armed only when Wi-Fi is connected, so a phone without
		// Wi-Fi stays on the not-connected screen without it.
		if (!mDeviceDiscoveryInit) {
            mDeviceDiscoveryInit = true;
            mNetworkListener.init(getContext(), mVpaiDiscoveryFoundCallBack);
            if (WifiHideAPI.isWifiNetworkConnected(getContext())) {
            	mHandler.removeMessages(MSG_CODE_TIMEOUT);
            	mHandler.sendEmptyMessageDelayed(MSG_CODE_TIMEOUT, MESSAGE_TIMEOUT);
            }
		}
	}
    
	public void setupDelay() {
		// Completes the setup initView leaves out. It must run before the fade animations, the
		// control background animation or the live platform popup are used, since those fields
		// stay null until here.
		Util.debugTimeUP(TAG, "##  IdleHandler -> ");
		mFilterPickerAdapter = new FilterAdapter(mFilterPicker, this);
		mFilterPickerAdapter.remove(1);
		mFilterPickerAdapter.setOnItemClickListener(new FilterAdapter.OnItemClickListener() {
			
			@Override
			public void onItemClick(View view, int position) {
				// Filter position 2 opens the beauty picker; the chosen position is stored as the
				// preview width value.
				if (position == 2) {
					mBeautyPicker.setVisibility(View.VISIBLE);
				} else {
					mBeautyPicker.setVisibility(View.GONE);
				}
		    	Config.getInstance().setPreviewWidth(position);
				mFilterPickerAdapter.setSelected(Config.getInstance().getPreviewWidth(),
						Config.getInstance().getPreviewHeight());
		    	mBeautyModeAdapter.onSelect(Config.getInstance().getPreviewHeight());
			}
		});

		mFilterPicker.setLayoutManager(new LinearLayoutManager(mMainActivity, LinearLayoutManager.HORIZONTAL, false));
		mFilterPicker.setAdapter(mFilterPickerAdapter);
		mFilterPickerAdapter.changeView(Config.getInstance().getPreviewWidth());

		mBeautyModeAdapter = new BeautyAdapter(this);
		mBeautyView.setAdapter(mBeautyModeAdapter);
		mBeautyView.setNumColumns(5);
		
		// A horizontal scroll on the controls moves the mode list while controls are not
		// collapsed.
		final GestureDetector mGestureDetector = new GestureDetector(getContext(),
		        new GestureDetector.SimpleOnGestureListener() {
		            @Override
		            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		                return false;
		            }
		            
		            @Override
		            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		                return !mControlSimpled && (mCameraModeAdapter.onScroll(distanceX) == 0);
		            }
		        });
		
		// Returns false so the buttons still receive their clicks after the gesture detector sees
		// the event.
		View.OnTouchListener onTouchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!mControlSimpled) {
                    mGestureDetector.onTouchEvent(event);
                }
                return false;
            }
        };
        
		mControlTop.setClickable(true);
        mControlTop.setOnTouchListener(onTouchListener);
        mCameraModeView.setOnTouchListener(onTouchListener);
        mButtonRecord.setOnTouchListener(onTouchListener);
        mButtonTakePicture.setOnTouchListener(onTouchListener);
		
		mFadeInAnimation = new FadeAnimation(0, 1);
		mFadeInAnimation.setDuration(300);
		mFadeOutAnimation = new FadeAnimation(1, 0);
		mFadeOutAnimation.setDuration(300);
        mControlBgFadeAnimation = new VerticalBgFadeAnimation(mControlview,
                getResources().getColor(R.color.control_bg));
        initLiveStreamPlatformPopupWindow();
        Util.debugTimeUP(TAG, "##  IdleHandler <- ");
	}

	private void changeProjectionModeViews(int mode) {
        // Saved zoom levels 0, 2 and 1 show the panorama, crystal ball and asteroid icons and
        // select switcher entries 0, 1 and 2; the level is saved as given.
        if (mode == 0) {
            mDisplayModeViews[0].changeView(R.drawable.panorama_normal,
                    R.drawable.panorama_selected, R.string.str_panorama);
            mDisplayModeSwitcher.setCurrentMode(0);
        } else if (mode == 2) {
            mDisplayModeViews[0].changeView(R.drawable.fisheye_normal,
                    R.drawable.crystalball_ing, R.string.str_crystalball);
            mDisplayModeSwitcher.setCurrentMode(1);
        } else if (mode == 1) {
            mDisplayModeViews[0].changeView(R.drawable.asteroid_normal,
                    R.drawable.asteroid_selected, R.string.str_asteroid);
            mDisplayModeSwitcher.setCurrentMode(2);
        }
        Config.getInstance().setZoomLevel(mode);
    }
	
    public void showUnConnectedWifiContent() {
		// Shows the connect button instead of the connecting image and destroys the player, so
		// startPreview must rebuild it.
		mConnectView.setVisibility(View.VISIBLE);
		mWifiView.setVisibility(View.VISIBLE);

		mCameraView.onDestroy();
		mCameraView.setVisibility(View.INVISIBLE);
		mPreviewView.setVisibility(View.INVISIBLE);
		mTxtConnectWifiTips1.setText(R.string.connect_wifi_tips_1);
		mTxtConnectWifiTips2.setText(R.string.connect_wifi_tips_2);
		
		mImgConnectWifi.setVisibility(View.GONE);
		mBtnConnectWifi.setVisibility(View.VISIBLE);
		mBtnCancelWifi.setVisibility(View.GONE);    	
    }

    public void showNoPreviewContent() {
        // Destroys the player and collapses every panel; mHasClicked is cleared so the recent
        // button uses local files.
        Log.d(TAG, ">> showNoPreviewContent");
        mConnectView.setVisibility(View.VISIBLE);
        mWifiView.setVisibility(View.VISIBLE);
        
        mCameraView.onDestroy();
        mCameraView.setVisibility(View.INVISIBLE);
        mHasClicked = false;
		mPreviewView.setVisibility(View.INVISIBLE);
		
		dismissControlTopView();
        toggleControlView(true);
        stopCountdown();
    }

	public void showPreviewContent() {
		// Makes the camera view visible again in case an earlier reset hid it.
		Log.d(TAG, ">> showPreviewContent");
		mConnectView.setVisibility(View.INVISIBLE);
		mWifiView.setVisibility(View.INVISIBLE);
        mPreviewView.setVisibility(View.VISIBLE);
        mCameraView.setVisibility(View.VISIBLE);  //防止上一次隐藏，导致重启一直不可见
        if (mCurVPaiDevice != null && !mCurVPaiDevice.hasSDCard()) {
            mHasClicked = false;
        }
	}

	public void showLiveStreamContent() {
	}

	@Override
	public int onMediaPortConnectted() {
		// Runs when the media port connects: it locks orientation, sends the auto shutdown time
		// (preference default "5") and, for devices with a card, creates the file scanner that
		// supplies mFirstFile. It then starts the preview. Returns 0 in every case.
		if (mCurVPaiDevice != null) {
		    Config.getInstance().lockOrientation(mMainActivity, mCurVPaiDevice.isUSBDevice());
			String shutdownTime = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("CAMERA_SHUTDOWN_TIME", "5");
			if (mCurVPaiDevice.isCtrlConnect()) {
			    mCurVPaiDevice.setDeviceShutdownTime(shutdownTime, new DeviceMessage.DeviceMessageCallback() {
					@Override
					public void onMessageResult(String json) {
						Log.d(TAG, "onMessageResult: ");
					}
				});
			}
            if (checkHasSDCard()) {
                mFileScanner = new FileScanner() {

					@Override
					public void onResult(int id, String size, ArrayList<FileInfo> filelist) {
					}

                    @Override
                    public void onResultList(List<FileInfo> list) {
                        // An empty list clears mFirstFile, so the recent button reports no file.
                        mFirstFile = list.isEmpty() ? null : list.get(0);
                    }
                };
            }
			startPreview();
			mHasClicked = false;
        }

		return 0;
	}

	@Override
	public int onMediaPortDisconnected() {
        // A disconnect event while the device still reports a media connection is ignored.
        if (mCurVPaiDevice != null && mCurVPaiDevice.isMediaConnect()) {
            Log.d(TAG, "ignore unknown MediaPortDisconnected event: " + mCurVPaiDevice);
        } else {
	        Log.e(TAG, "onMediaPortDisconnected()");
	        // Stops playback and a local recording, clears photo progress, battery icon,
	        // fullscreen and live state, then reports device status 0 and queues one disconnect
	        // notice.
	        if (null != mCameraView.getPlayer()) {
	            mCameraView.getPlayer().stop();
	        }
	        
	        mCancelWifiConnection = false;
	        synchronized (CameraControlView.this) {
	            if (mRecorder != null) {
	                stopLocalRecord();
	                Log.d(TAG, "onMediaPortDisconnected() to stopRecording()");
	            }
	        }
	        mDownloadProgressView.hideWindow();
	        mBatteryView.setVisibility(View.INVISIBLE);
	        showNoPreviewContent();
	        if (mIsFullScreen) {
	            exitFullScreen();
	        }
	        mIsUSBCamera = false;
	        mHandler.removeMessages(MSG_CODE_PREVIEW_STARTED);
	        mRecordStatus = RECORD_STATUS_NOT_START;
			if(mLiveStreamBroadcastLiving) {
			    mLiveStreamBroadcastLiving = false;
			    mControlview.setVisibility(View.VISIBLE);
			}
			if (mCurVPaiDevice != null) {
	    		mCurVPaiDevice.updateDeviceStatus(0);
			}
	        if (!mHandler.hasMessages(MSG_DISCONNECTED)) {
	            mHandler.sendEmptyMessage(MSG_DISCONNECTED);
	        }
        }
		return 0;
	}

	@Override
	public void onStartRecordCallback(int returnCode, final int userdata, String info) {
		// Remote recording started. The sound plays once on the change to STARTED; userdata is the
		// elapsed seconds shown by MSG_CODE_START_RECORD. Code -3 falls back to a local recording
		// with time scale 0; other codes go to printError.
		if (returnCode == 0) {
			if (mRecordStatus != RECORD_STATUS_STARTED) {
				SoundPoolUtil.playSound4Record();
				mRecordStatus = RECORD_STATUS_STARTED;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mCameraModeAdapter.setSelected(null, CAMERA_MODE_VIDEO);
					}
				});
			}
			mCameraMode = CAMERA_MODE_VIDEO;
			toggleControlView(false);
			Message message = Message.obtain();
			message.what = MSG_CODE_START_RECORD;
			message.arg1 = userdata;
			mRecordTime = userdata;
			mHandler.sendMessage(message);
            if (mCurVPaiDevice != null) {
                mCurVPaiDevice.updateDeviceStatus(2);
            }
		} else if (returnCode == -3) {
			toggleLocalRecord(0);
		} else {
			printError(returnCode, info);
		}
	}

	@Override
	public void onStopRecordCallback(int returnCode, final String filename) {
		// The thumbnail of the new file loads into this view as a Picasso Target; onBitmapLoaded
		// then asks the camera for its file list again.
		if (returnCode == 0) {
			mRecordStatus = RECORD_STATUS_NOT_START;
			SoundPoolUtil.playSound4StopRecord();
			mHandler.post(new Runnable() {

                @Override
                public void run() {
                    VPaiApplication.showToast(R.string.record_ok);
                    mHasClicked = true;
                    setCameraMode(mCameraMode);

                    String url = mCurVPaiDevice.getDownloadUrl(filename);
                    Log.d(TAG, "got video thumb: " + url);
                    if (url != null) {
                        VPaiPicasso.networkPicasso(getContext()).
                                load(url).
                                placeholder(R.drawable.remotefile).
                                error(R.drawable.remotefile).
                                transform(new VPaiPicasso.CircleTransform()).
                                into(CameraControlView.this);
                    }
                    toggleControlView(true);
                }
			});
            if (mCurVPaiDevice != null) {
                mCurVPaiDevice.updateDeviceStatus(1);
            }
			
		} else if (returnCode == -5) { // RECORD_TOO_SHORT
			mRecordStatus = RECORD_STATUS_NOT_START;
			SoundPoolUtil.playSound4StopRecord();
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    VPaiApplication.showToast(R.string.record_too_short);
                    setCameraMode(mCameraMode);
                    toggleControlView(true);
                }
            });
            if (mCurVPaiDevice != null) {
                mCurVPaiDevice.updateDeviceStatus(1);
            }
		} else {
			printError(returnCode, null);
		    toggleControlView(true);
		}
	}

	private void downloadAndDeleteFile(final String remoteurl) {
	    // Downloads a photo from the camera and deletes it there afterwards. Without a device or a
	    // download url it stops; the local name is the url's last path segment, for example
	    // "a/b/P1.jpg" gives "P1.jpg".
	    if (mCurVPaiDevice == null) {
	        Log.d(TAG, "downloadAndDeleteFile mCurVPaiDevice is null");
	        return;
	    }
        final String url = mCurVPaiDevice.getDownloadUrl(remoteurl);
        Log.d(TAG, "onTakePictureCallback remoteurl: " + remoteurl + ", forward url: " + url);
        if (url == null) {
            VPaiApplication.showToast(R.string.err_download_photo_from_camera);
            return;
        }
        // request file to download
        final String decorateFileName = url.substring(url.lastIndexOf("/") + 1);
        // local file download
        DownloadTask dltask = new DownloadTask(decorateFileName, url, mIs180VrOn,
                new HttpDownloadManager.OnDownloadListener() {
                    @Override
                    public void onDownloadStart(DownloadTask task) {
                        Log.d(TAG, "onDownloadStart");
                        // Listener calls are moved to the UI thread; each start re-arms the 10 s
                        // shutter timeout.
                        mMainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mActivate) {
                                    if(mDownloadProgressView.getVisibility() != View.VISIBLE) {
                                        int[] xy = new int[2];
                                        mMainView.getGalleryLocationOnScreen(xy);
                                        mDownloadProgressView.initStranslateAnimation(xy[0], xy[1]);

                                        mDownloadProgressView.showPopupWindow(null);
                                    }
                                }
                                mHandler.removeMessages(MSG_CODE_TAKEPIC_TIMEOUT);
                                mHandler.sendEmptyMessageDelayed(MSG_CODE_TAKEPIC_TIMEOUT, 10000);
                            }
                        });
                    }

                    @Override
                    public void onDownloadEnd(DownloadTask task, boolean success) {
                        Log.d(TAG, "onDownloadEnd success: " + success);
                        if (success) {
                            // Decodes only the bounds to get the size, then rewrites the image's
                            // panorama tag with it. Errors here are logged, and the remote file is
                            // still deleted.
                            try {
                                String path = task.getFilePath();
                                Uri uri = Uri.fromFile(new File(path));
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                ParcelFileDescriptor pfd = mMainActivity.getContentResolver().openFileDescriptor(uri, "r");
                                BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, options);
                                pfd.close();
                                int width = options.outWidth;
                                int height = options.outHeight;
                                JpegInsertTag jpegInsertTag = new JpegInsertTag();
                                jpegInsertTag.repalcePanoTag(path, width, height);
                                if (AppFlags.scanMediaEnabled) {
                                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                                    mMainActivity.sendBroadcast(mediaScanIntent);
                                }
                            } catch (Exception e) {
                                Log.d(TAG, "e:" + e.toString());
                            }
                            // remove remote file
                            mCurVPaiDevice.requestDeleteRemoteFile(decorateFileName, null);
                        } else {
                            VPaiApplication.showToast(R.string.err_download_photo_from_camera);
                        }
                        mMainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The shutter is re-enabled after the popup's hide animation, or
                                // at once when there was nothing to hide. When inactive, the
                                // timeout is queued so the button is settled again on return.
                                if (mActivate) {
                                    boolean isHide = mDownloadProgressView
                                            .hidePopupWindow(new DownloadProgressView.MyAnimationListener() {
                                                @Override
                                                public void onAnimationEnd() {
                                                    Log.d(TAG, "onAnimationEnd() setEanble");
                                                    mButtonRecord.setEnabled(true);
                                                    mHandler.removeMessages(MSG_CODE_TAKEPIC_TIMEOUT);
                                                }
                                            });
                                    if (!isHide) {
                                        Log.d(TAG, "isHide==false to setEanble");
                                        mButtonRecord.setEnabled(true);
                                        mDownloadProgressView.setUnVisibility();
                                        mHandler.removeMessages(MSG_CODE_TAKEPIC_TIMEOUT);
                                    }
                                    VPaiApplication.showToast(R.string.takepic_ok);
                                    mHasClicked = true;
                                    toggleControlView(true);
                                } else {
                                    Log.d(TAG, "mActivate==false to setEanble");
                                    mButtonRecord.setEnabled(true);
                                    mDownloadProgressView.setUnVisibility();
                                    mHandler.sendEmptyMessageDelayed(MSG_CODE_TAKEPIC_TIMEOUT, 100);
							    }
                            }
                        });
                    }

                    @Override
                    public void onDownloadProgress(DownloadTask task, final int progress) {
                        Log.w(TAG, "onDownloadProgress oprogress: " + progress);
                        mMainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mActivate) {
                                    // Progress never moves backward, so late smaller values are
                                    // ignored.
                                    if (mDownloadProgressView.getProgress() > progress) {
                                        return;
                                    }
                                    mDownloadProgressView.setProgress(progress);
                                }
                            }
                        });
                    }
                });
        HttpDownloadManager.instance().requestDownload(dltask);
    }
	
	//take picture callback
	@Override
	public void onTakePicture(String json) {
	    // Result of a take-picture command. A flag of 1, or the 1684 model, means the photo is
	    // downloaded to the phone; otherwise the progress bar is finished.
	    DeviceMessage.TakePictureResult pictureRes = DeviceMessage.parseTakePictureResult(json);
	    if(pictureRes == null) {
	        Log.e(TAG, "received null takePic response");
	        return;
	    }
	    if (pictureRes.ret != 0) {
	    	printError(pictureRes.ret, null);
	    	return;
	    }
	    
        if (pictureRes.flag == 1 || (mCurVPaiDevice != null && mCurVPaiDevice.isSmalleye1684())) {
            downloadAndDeleteFile(pictureRes.url);
        } else {
			mHandler.removeMessages(MSG_CODE_TAKING_PICTURE_WORKAROUND);
			mHandler.removeMessages(MSG_CODE_TAKE_PICTURE_END_WORKAROUND);
			mHandler.sendEmptyMessage(MSG_CODE_TAKE_PICTURE_END_WORKAROUND);
		}
	}
	
	@Override
	public void onTakingPicture(int ret) {
		// Camera began the exposure: shutter sound, progress popup near the gallery tab, 10 s
		// safety timeout and the fake progress loop.
		if (ret == 0) {
			SoundPoolUtil.playSound4Takepicture();
			mHasTakingPicktureCmd = true;
			if(mActivate) {
				if(mDownloadProgressView.getVisibility() != View.VISIBLE) {
					int[] xy = new int[2];
					mMainView.getGalleryLocationOnScreen(xy);
					mDownloadProgressView.initStranslateAnimation(xy[0], xy[1]);

					mDownloadProgressView.showPopupWindow(null);
				}
			}
			mHandler.removeMessages(MSG_CODE_TAKEPIC_TIMEOUT);
			mHandler.sendEmptyMessageDelayed(MSG_CODE_TAKEPIC_TIMEOUT, 10*1000);
			mHandler.sendEmptyMessage(MSG_CODE_TAKING_PICTURE_WORKAROUND);
		} else {
			Log.d(TAG, "onTakingPicture ret: " + ret);
		}
	}
	
	@Override
	public void onToastCommand(int event) {
		// Only event -1 shows a toast.
		switch (event) {
		case -1:
			VPaiApplication.showToast(R.string.device_toast);
			break;
		default:
			break;
		}
	}

	//control port callback
	@Override
	public void onDeviceConnectionChanged(VPaiDevice device, DeviceInfo deviceinfo) {
	    // Applies when the event is for the current device, or when the current device's control
	    // status is 0. A null info means the device went away: a disconnect notice is queued,
	    // callbacks are unregistered, the device is cleared and orientation unlocked.
	    Log.e(TAG, "## onCtrlPortConnection, deviceinfo:" + deviceinfo);
	    if (mCurVPaiDevice != null && mCurVPaiDevice == device || 
        (mCurVPaiDevice != null && mCurVPaiDevice.ctrlStatus == 0)) {
	        if (deviceinfo == null) {
	    		// remove device
	            if (!mHandler.hasMessages(MSG_DISCONNECTED)) {
	                mHandler.sendEmptyMessage(MSG_DISCONNECTED);
	            }
                mCurVPaiDevice.unregisterConnCallback(this);
	    		mCurVPaiDevice = null;
	    		Config.getInstance().lockOrientation(mMainActivity, false);
	        } else {
	            Util.getBatteryLevel(getContext());
	        }
	    } else {
            Log.i(TAG, "onCtrlPortConnection ignore:" + mCurVPaiDevice);
	    }
	}

	@Override
	public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
		// Re-posts the current control state and refreshes the battery icon.
		Log.d(TAG, "## onDeviceInfoChanged, deviceinfo:" + deviceInfo);
        toggleControlView(!mControlSimpled);
        refreshBattery();
	}

	@Override
	public void onMessageResult(String json) {
        // Only successful "filelist" replies are used; their JSON list is parsed and passed to the
        // scanner made in onMediaPortConnectted. Parse errors are printed.
        DeviceMessage.DeviceMessageResult result = DeviceMessage.parse(json);
        if (result == null) {
            return;
        }
        if (result.action.equals("filelist")) {
            if (result.ret != 0) {
                return;
            }
            Log.d(TAG, "onFileListMessage():" + json);
				try {
					JSONObject reply = new JSONObject(json);
                    JSONArray array = reply.getJSONArray("list");
                    ArrayList<FileInfo> list = FileScanner.readJSONArray(array, false);
                    mFileScanner.generateHeaderId(list);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        } else if (result.action.equals("deletefiles")) {
		}
	}

	@Override
	public void onVideoDataCallback(ByteBuffer data, boolean audio, int len, int relative_presentation_time_us) {
		// Copies the buffer once and gives the same bytes to the broadcast streamer while living,
		// to the local recorder, and to the player only while active.
		byte[] video = new byte[data.remaining()];
		data.get(video);
		
		if (mLiveStreamBroadcastLiving && mStreamer != null) {
            mStreamer.feedPesData(video, video.length, true, relative_presentation_time_us);
		}
		if (mRecorder != null) {
		    mRecorder.feedPesData(video, video.length, true, relative_presentation_time_us);
		}
		if (mActivate) {
		    mCameraView.getPlayer().writeRawData(video, 0, video.length, relative_presentation_time_us);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d(TAG, "onVideoError: " + what);
		// A player error of type 1 at 2048x1024 stores 1920x960 and rebuilds the preview with it.
		// Once stored, the resolution no longer matches, so this happens only once. True tells the
		// player the error was handled.
		if (1 == what && "2048x1024".equals(getCurResolution())) {
			Log.d(TAG, "change to 1920X960");
			mHandler.sendEmptyMessage(MSG_CHANGE_CAMERA_RESOLUTION);
			putCurResolution("1920x960");
			mMainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//rebuild player
					mOldResolution = "";
					stopPreview();
					startPreview();
				}
			});
		}
	    return true;
	}

	//livestream callback
	@Override
    public void onLivestreamStatusCallback(String streamInfo, int status) {
        // Passes the status on when a callback is registered, then restarts the preview, collapses
        // the controls and starts the live timer.
        Log.d(TAG, "received livestream status: " + status + " connected with wifi camera");
        if(mOnLiveStreamStatusCallback != null) {
            mOnLiveStreamStatusCallback.onLiveStreamStatusChanged(status);
            if(mCurVPaiDevice.isMediaConnect()){
                mCurVPaiDevice.startPreview(new DeviceMessage.DeviceMessageCallback() {
                    @Override
                    public void onMessageResult(String json) {
                    }
                });
                
                // Start timer when preview
                toggleControlView(false);
                startLiveTimer();
            }
        }
	}

    public void setOnLiveStreamStatusCallback(OnLiveStreamStatusCallback callback) {
		this.mOnLiveStreamStatusCallback = callback;
	}

	private boolean hasAudioRecordPermission() {
		// Checks the microphone by starting and stopping a real AudioRecord; an
		// IllegalStateException means no access. The device is released in both cases.
		boolean hasit = true;
		int bufferSize = AudioRecord.getMinBufferSize(AUDIO_SAMPLERATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord audiodev = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_SAMPLERATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT,
				bufferSize);
		try {
			audiodev.startRecording();
			audiodev.stop();
		} catch (IllegalStateException e) {
			hasit = false;
		}
		audiodev.release();
        Log.d(TAG, "hasAudioRecordPermission:" + hasit);
		return hasit;
	}

    /**
     * Lapse always records locally with timeScale 1. mLapse and the button icon follow the
     * recorder only when toggleLocalRecord returns 0. Returns -1 when the camera is not
     * media-connected.
     */
    public int toggleLapse() {
        // toggleLocalRecord returns 0 both when it starts or stops the recorder and when nothing
        // changed, so the branch reads mRecorder to tell which.
        Log.d(TAG, "toggleLapse mode:" + mCameraMode);
        int ret = 0;
        if (!isCameraConnected(false, true)) {
            ret = -1;
        } else {
            if (mCurVPaiDevice.hasSDCard()) {
                VPaiApplication.showHkToast(R.string.sdcard_video_in_gallery);
            } else {
                VPaiApplication.showHkToast(R.string.no_sdcard_video_gallery);
            }
            if (toggleLocalRecord(1) == 0) {
                if (mRecorder != null) {
                    mLapse = 1;
                    mButtonRecord.setImageResource(R.drawable.btn_lapse_stop);
                    toggleControlView(false);
                } else {
                    mLapse = 0;
                    mButtonRecord.setImageResource(R.drawable.btn_mode_lapse);
                    toggleControlView(true);
                }
            }
        }
        
        return ret;
    }

	public void toggleControlView(boolean showControlView) {
        // Debounces: each call drops the pending refresh and posts a new one after 20 ms, so only
        // the last call in quick succession is applied.
        mHandler.removeMessages(MSG_REFRESH_CONTROL_VIEW);
        Message msg = mHandler.obtainMessage(MSG_REFRESH_CONTROL_VIEW, showControlView ? 1 : 0, 0);
        mHandler.sendMessageDelayed(msg, 20);
    }
	
    private boolean canLocalRecord() {
        // True for USB cameras and for cameras without a card, where frames are recorded on the
        // phone.
        return mCurVPaiDevice != null && (mCurVPaiDevice.isUSBDevice() || !mCurVPaiDevice.hasSDCard());
    }

    public int toggleRecord() {
    	// Returns -1 when not connected and -2 when the camera runs on battery under 10. USB, no
    	// card or a running local recorder go to the local recorder; otherwise the camera toggles
    	// its own recording and the button is disabled for 1 s against double taps.
    	int ret = 0;
    	if (!checkCameraConnected(true, true)) {
    		VPaiApplication.showToast(R.string.error_not_connect_camera);
    		ret = -1;
    	} else if (mCurVPaiDevice.isUSBDevice() || !mCurVPaiDevice.hasSDCard() || mRecorder != null) {
            VPaiApplication.showHkToast(R.string.no_sd_card_inserted);
    		toggleLocalRecord(0);
    	} else {
    		 if ((mCurVPaiDevice.mDeviceInfo.externalpower == 0)
    	                && mCurVPaiDevice.mDeviceInfo.remainbattery < 10) {
    	            VPaiApplication.showToast(R.string.device_battery_recorder);
    	            ret = -2;
    	        } else {
    	        	mCurVPaiDevice.toggleRecord(null, null);
    	        	mButtonRecord.setEnabled(false);
    	        	mHandler.postDelayed(new Runnable() {
    	        		@Override
    	        		public void run() {
    	        			mButtonRecord.setEnabled(true);
    	        		}
    	        	}, 1000);
    	        }
    	}
    	
    	return ret;
    }
    
    public boolean checkHasSDCard() {
        // True only for a non-USB device with a card.
        if (mCurVPaiDevice == null) {
            return false;
        }
        return !mCurVPaiDevice.isUSBDevice() && mCurVPaiDevice.hasSDCard();
    }

    /* Local Recorder */
    private int toggleLocalRecord(final int timeScale) {
    	// timeScale 1 comes from the lapse path and 0 from the record path; audio is configured
    	// only when it is not 1. Returns -1 when the battery or the space check fails, otherwise
    	// 0, whether it started or stopped.
    	int ret = 0;
        if (mRecorder == null) {
            String filename = null;
        	RecorderStatusListener statusListener = null;
            
            if (((VPaiApplication) mMainActivity.getApplication()).isCurrentBelowLimit()) {
                mRecordStatus = RECORD_STATUS_NOT_START;
                ret = -1;
                VPaiApplication.showToast(R.string.battery_low_cannot_recorder);
            } else if (Util.getAvailableSpace(CAMERA_PATH) < 300000000) {
                mRecordStatus = RECORD_STATUS_NOT_START;
                ret = -1;
                VPaiApplication.showToast(R.string.recorder_low_storage);
            } else {
            	mRecorder = new FlexibleRecorder();
                toggleControlView(false);
                Date date = new Date();
        		SimpleDateFormat sf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        		// Named "V" + date pattern yyyy_MM_dd_HH_mm_ss + ".mp4", or "_V3D.mp4" with VR180
        		// on; the size checks watch the same name plus ".tmp".
        		filename = CAMERA_PATH + "/V" + sf.format(date) + ".mp4";
        		if (mIs180VrOn) {
        			filename = filename.substring(0, filename.length() - 4) + "_V3D.mp4";
        		}
        		mRecorder.setOutput(filename, 1);
        		mRecorder.setTimeScale(timeScale);
        		mRecordingFile = new File(filename + ".tmp");
        		
                String res = getCurResolution();
                String[] size = res.split("x");
                // The stored resolution sets the encoder size; VTP devices always record at
                // 3840x1920.
                int curw = Integer.parseInt(size[0]);
                int curh = Integer.parseInt(size[1]);
                if (mCurVPaiDevice.isVTPDevice()) {
                    curw = 3840;
                    curh = 1920;
                }
                
        		mRecorder.configureVideo(curw, curh, VIDEO_FPS_CONSTANT, VIDEO_BITRATE_CONSTANT, VIDEO_MIME, true);
                Log.d(TAG, "recording width:" + curw + ",height:" + curh);
        		if (timeScale != 1) {
        			if (hasAudioRecordPermission()) {
        				mRecorder.configureAudio(AUDIO_CHANNELS, AUDIO_SAMPLERATE, 
        						AUDIO_BITRATE, 1, AUDIO_MIME, false);
        			} else {
        				VPaiApplication.showToast(R.string.audio_record_disable);
        			}
        		}
        		statusListener = new LocalRecorderStatusListener(filename);
				mRecorder.startRecording(statusListener);
            }
        } else {
            stopLocalRecord();
        }
    	
    	return ret;
    }

    /**
     * Does nothing without a recorder and returns 0 either way. Clearing mRecordingFile turns off
     * the per-minute size checks; a lapse ends too.
     */
    private int stopLocalRecord() {
        // Stops the recorder, clears every local recording field and shows the full controls
        // again.
        if (mRecorder != null) {
            mRecorder.stopRecording();
            mRecordStatus = RECORD_STATUS_NOT_START;
            mLapse = 0;
	        mRecorder = null;
	        mRecordingFile = null;
	        toggleControlView(true);
        }
    	
    	return 0;
    }
    
	/* For remote control recorder */
    public int stopRecord() {
    	int ret = 0;

        // Remote recordings are stopped through the media port; the method always returns 0.
        if (checkCameraConnected(false, true) && mCurVPaiDevice.isMediaConnect()) {
            mCurVPaiDevice.mediaPortConn.stopRecord(new DeviceMessage.DeviceMessageCallback() {
						@Override
						public void onMessageResult(String json) {
						}
					});
		}

    	return ret;
    }
	
	public int startPreview() {
    	// Starts the camera's preview. It returns -1 without a device or a media connection, and
    	// then only asks the device to connect.
    	int ret = 0;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        String curres = getCurResolution();
        
		if (mCurVPaiDevice == null) {
			Log.d(TAG, "startPreview no device.");
			ret = -1;
		} else {
            mCurVPaiDevice.connectDevice(null, this, false);
			if (!checkCameraConnected(false, true)) {
				Log.d(TAG, "startPreview wait mediaport connected.");
				ret = -1;
			} else if (!mCurVPaiDevice.isMediaConnect()){
			    ret = -1;
			} else {
				// The resolution is sent only when it differs from the last one sent; clearing
				// mOldResolution forces it.
				if (!mOldResolution.equals(curres)) {
					mOldResolution = curres;
					try {
						String[] size = curres.split("x");
						int w = Integer.parseInt(size[0]);
						int h = Integer.parseInt(size[1]);
						mCurVPaiDevice.setResolution(w, h, new DeviceMessage.DeviceMessageCallback() {
								@Override
								public void onMessageResult(String json) {
								}
							});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
		        boolean audioOn = false;
		        // Audio is always off for USB cameras; otherwise it follows the stored preference.
		        if (mCurVPaiDevice.isUSBDevice()) {
		            audioOn = false;
		        } else {
		            audioOn = pref.getBoolean("CAMERA_AUDIO_FLAG", false);
		        }
		        mCurVPaiDevice.setAudioOn(audioOn ? 1 : 0, null);
		        mCurVPaiDevice.startPreview(new DeviceMessage.DeviceMessageCallback() {
						@Override
						public void onMessageResult(String json) {
							// A successful reply schedules MSG_CODE_PREVIEW_STARTED after 1 s; any
							// reply shows the view and cancels the discovery timeout.
							DeviceMessage.DeviceMessageResult result = DeviceMessage.parse(json);
							mHandler.removeMessages(MSG_CODE_PREVIEW_STARTED);
							if (result != null && result.ret == 0) {
		    					mHandler.sendEmptyMessageDelayed(MSG_CODE_PREVIEW_STARTED, 1000);
		    				}
		    			    mCameraView.setVisibility(View.VISIBLE);
	                        mCameraView.mProgressBar.setVisibility(View.GONE);
		                	mHandler.removeMessages(MSG_CODE_TIMEOUT);
						}
    			});
			    // The error listener must be set after startVideo, which provides the player used
			    // here.
			    mCameraView.startVideo(null, mCurVPaiDevice);
			    mCameraView.getPlayer().setOnErrorListener(this);
			    showPreviewContent();
			    Log.d(TAG, "startPreview started.");
			}
		}

    	return ret;
	}
	
    public int stopPreview() {
    	int ret = 0;

        // During a broadcast the surface is kept. Otherwise the player is destroyed and panels
        // closed; the stop is sent only while media-connected, and -1 is returned without a media
        // link.
        if(mLiveStreamBroadcastLiving){
            showLiveStreamContent();
        }
        else{
            mCameraView.onDestroy();
            mCameraView.setVisibility(View.INVISIBLE);
            mCameraView.mProgressBar.setVisibility(View.INVISIBLE);
            dismissControlTopView();
        }
        stopCountdown();
        
        if (!checkCameraConnected(false, true)) {
            ret = -1;
        } else if(mCurVPaiDevice.isMediaConnect()){
            mCurVPaiDevice.stopPreview(null);
        }
                    
    	return ret;
	}

	public int takePicture() {
    	int ret = 0;
		// Returns -1 when not connected. A missing card only warns. The shutter is disabled with a
		// 6 s timeout as a safety release until the reply finishes the capture.
		if (!isCameraConnected(false, true)) {
			ret = -1;
		} else {
			if (!mCurVPaiDevice.hasSDCard()) {
	    		VPaiApplication.showHkToast(R.string.no_sd_card_inserted);
			}
            mButtonRecord.setEnabled(false);
            mHandler.sendEmptyMessageDelayed(MSG_CODE_TAKEPIC_TIMEOUT, 6000);
            mCurVPaiDevice.takePicture(new DeviceMessage.DeviceMessageCallback() {
                    @Override
                    public void onMessageResult(String json) {
                        DeviceMessage.TakePictureResult pictureRes = DeviceMessage.parseTakePictureResult(json);
                        // No parseable reply: progress, loops and timeout are cancelled and the
                        // shutter is re-enabled.
                        if (pictureRes == null) {
                            Log.e(TAG, "not receive takepic response");
                            mDownloadProgressView.setUnVisibility();
                            mHandler.removeMessages(MSG_CODE_TAKING_PICTURE_WORKAROUND);
                            mHandler.removeMessages(MSG_CODE_TAKEPIC_TIMEOUT);
                            mButtonRecord.setEnabled(true);
                        } else if (pictureRes.ret == 0) {
                            // If onTakingPicture did not already show progress, this reply shows
                            // it and starts the fake progress loop.
                            if (!mHasTakingPicktureCmd) {
								if (mActivate) {
									if (mDownloadProgressView.getVisibility() != View.VISIBLE) {
										int[] xy = new int[2];
										mMainView.getGalleryLocationOnScreen(xy);
										mDownloadProgressView.initStranslateAnimation(
												xy[0], xy[1]);
										mDownloadProgressView.showPopupWindow(null);
									}
									SoundPoolUtil.playSound4Takepicture();
								}
								mHandler.removeMessages(MSG_CODE_TAKEPIC_TIMEOUT);
								mHandler.sendEmptyMessageDelayed(MSG_CODE_TAKEPIC_TIMEOUT, 6*1000);
								mHandler.sendEmptyMessage(MSG_CODE_TAKING_PICTURE_WORKAROUND);
							}
							mHasTakingPicktureCmd = false;
							
							// Photos kept on the camera finish the progress at once. VTP devices
							// finish after 2 s and may scan the returned path. All other cases
							// download the photo.
							if (pictureRes.flag != 1 && !mCurVPaiDevice.isSmalleye1684()) {
                                mHandler.removeMessages(MSG_CODE_TAKING_PICTURE_WORKAROUND);
                                mHandler.removeMessages(MSG_CODE_TAKE_PICTURE_END_WORKAROUND);
                                mHandler.sendEmptyMessage(MSG_CODE_TAKE_PICTURE_END_WORKAROUND);
                            } else if (mCurVPaiDevice.isVTPDevice()) {
                            	mHandler.removeMessages(MSG_CODE_TAKE_PICTURE_END_WORKAROUND);
                            	mHandler.sendEmptyMessageDelayed(MSG_CODE_TAKE_PICTURE_END_WORKAROUND, 2*1000);
            					if (!TextUtils.isEmpty(pictureRes.url) && AppFlags.scanMediaEnabled) {
	                				Uri uri = Uri.fromFile(new File(pictureRes.url));
	                				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
	                				mMainActivity.sendBroadcast(mediaScanIntent);
            					} else if (TextUtils.isEmpty(pictureRes.url)) {
            						mMainActivity.runOnUiThread(new Runnable() {
            							@Override
            							public void run() {
            								mButtonRecord.setEnabled(true);
            							}
            						});
            					}
                            } else {
                                //if 1684, always copy
                                downloadAndDeleteFile(pictureRes.url);
                            }
                        } else {
                        	printError(pictureRes.ret, null);
                        }
                    }
                });
		}
    	return ret;
	}

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        Log.d(TAG, "got sd thumb: onBitmapLoaded" + bitmap);
        requestSDFile();
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        Log.d(TAG, "got sd thumb: onBitmapFailed");
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    public int startLiveStream(String url, String streamKey, int width, int height, String title, long publishTime, DeviceMessage.DeviceMessageCallback cb) {
        // Returns -1 without a device and 0 with nothing started when media is not connected. USB
        // devices stream from the phone once; other devices are asked to stream themselves.
        Log.d(TAG, "startLiveStream: " + url + "______" + streamKey);
        if (mCurVPaiDevice == null) {
            return -1; 
        } else if (!mCurVPaiDevice.isMediaConnect()) {
            return 0;
        }

        if (mCurVPaiDevice.isUSBDevice()) {
            if (mStreamer == null) {

                mStreamer = new LiveStreamer();
                mStreamer.setStreamerStatusCb(mMyLiveCb);
                mStreamer.setLiveStreamingInfo(streamKey, title, Long.toString(publishTime));
                mStreamer.setOutput(url, 2);

                String res = getCurResolution();
                String[] size = res.split("x");
                int curw = Integer.parseInt(size[0]);
                int curh = Integer.parseInt(size[1]);
    			// The camera is asked for the requested resolution when it differs from the stored
    			// one; the stored value itself is not changed.
    			if (curw != width || curh != height) {
    				setResolution(width, height);
    			}
                
                mStreamer.configureVideo(width, height, 
                		VIDEO_FPS_CONSTANT, VIDEO_BITRATE_CONSTANT, VIDEO_MIME, true);
                Log.d(TAG, "live streaming width:" + width + ",height:" + height);
                if (hasAudioRecordPermission()) {
	                mStreamer.configureAudio(AUDIO_CHANNELS, AUDIO_SAMPLERATE, 
	                		AUDIO_BITRATE, 1, AUDIO_MIME, false);
                } else {
                	VPaiApplication.showToast(R.string.audio_record_disable);
                }
                mStreamer.startStreaming(cb);
                
                Log.d(TAG, "will start preview for live stream:" + mCurVPaiDevice);
                // Set before preview restarts so frames reach mStreamer right away.
                mLiveStreamBroadcastLiving = true;
                mCurVPaiDevice.startPreview(new DeviceMessage.DeviceMessageCallback() {
                                @Override
                                public void onMessageResult(String json) {
                                }
                            });
                            
                // Start timer when preview
                toggleControlView(false);
                startLiveTimer();
            }
        } else {
            mCurVPaiDevice.startLiveStream(url, streamKey, width, height, title, publishTime, cb);
        }
        return 0;
    }
    
    public int stopLiveStream(String broadcastID, final DeviceMessage.DeviceMessageCallback cb) {
        // Returns -1 without a device. The live timer stops first; USB stops and drops the
        // streamer and the preview, Wi-Fi asks the camera. Device status is set to 1 in both
        // cases.
        if (mCurVPaiDevice == null) {
            return -1;
        }
        stopLiveTimer();
        if (mCurVPaiDevice.isUSBDevice()) {
            if (mStreamer != null) {
                mStreamer.stopStreaming(cb);
                mStreamer = null;
                stopPreview();
            }
        } else if (mCurVPaiDevice.isMediaConnect()) {
            mCurVPaiDevice.stopLiveStream(broadcastID, new DeviceMessage.DeviceMessageCallback() {

                    @Override
                    public void onMessageResult(String json) {
                        if (cb != null) {
                            cb.onMessageResult(json);
                        }
				    }
			});
        }
        if (mCurVPaiDevice != null) {
            mCurVPaiDevice.updateDeviceStatus(1);
        }
        return 0;
    }

    public int setResolution(int width, int height) {
        if (mCurVPaiDevice == null) {
            return -1;
        }
        if (mCurVPaiDevice.isMediaConnect()) {
            mCurVPaiDevice.setResolution(width, height, new DeviceMessage.DeviceMessageCallback() {
                @Override
                public void onMessageResult(String json) {
                }
            });
        }
        return 0;
    }

    /**
     * A USB device without a streamer is treated as not living, and preview is restarted on the
     * handler thread. For Wi-Fi devices the camera's reply goes to cb.
     */
    public int getLivestreamStatus(final DeviceMessage.DeviceMessageCallback cb) {
        // Returns -1 without a device and 0 otherwise.
        if (mCurVPaiDevice == null) {
            Log.w(TAG, "no device connected");
            return -1;
        } else if (mCurVPaiDevice.isUSBDevice()) {
        	if (mStreamer != null) {
                mStreamer.getLivestreamStatus(cb);
        	} else {
        		Log.d(TAG, "preview mode");
    			mLiveStreamBroadcastLiving = false;
    	        mHandler.post(new Runnable() {
    	            @Override
    	            public void run() {
    	            	showPreviewContent();
    	        		startPreview();
    	            }
    	        });
        	}
        } else if (mCurVPaiDevice.isMediaConnect()) {
            mCurVPaiDevice.getLiveStreamStatus(new DeviceMessage.DeviceMessageCallback() {
						@Override
						public void onMessageResult(String json) {
							if (cb != null) {
								cb.onMessageResult(json);
							}
						}
					});
        }
        return 0;
    }

    @Override
    public void onProjectModeChange(int mode) {
    	// Updates the projection icons and switcher to the new mode and closes the switcher popup.
    	changeProjectionModeViews(mode);
    	if (mDisplayModeSwitcher != null) {
    		mDisplayModeSwitcher.closePopup();
    	}
    }

	@Override
	public void onClick(MotionEvent event) {
		// A tap on the preview closes the switcher and, unless controls are collapsed, toggles the
		// player-mode panel.
		if (!checkCameraConnected(false, true)) {
            return;
        }
        if (mDisplayModeSwitcher != null) {
        	mDisplayModeSwitcher.closePopup();
        }
        
        if (!mControlSimpled) {
        	toggleControlTopView(mPlayerModeView);
        }
	}

    private void dismissControlTopView() {
		// Hides both top panels at once, cancelling their animations.
		mPlayerModeView.clearAnimation();
		mPlayerModeView.setVisibility(View.GONE);
		mPickerBack.clearAnimation();
		mPickerBack.setVisibility(View.GONE);
	}
    
    private void toggleControlTopView(View view) {
    	// Only one of the two panels is shown at a time. Opening the picker over the player panel
    	// fades that panel out first and opens the picker from the fade-out end listener.
    	if (view == mPlayerModeView) {
    		if (mPlayerModeView.getVisibility() == View.VISIBLE) {
    			showPlayerModeView(View.GONE);
    		} else {
    			if (mPickerBack.getVisibility() == View.VISIBLE) {
    				mFadeOutAnimation.start(mPickerBack);
    			} else {
    				showPlayerModeView(View.VISIBLE);
    			}
    		}
    	} else if (view == mPickerBack) {
    		if (mPickerBack.getVisibility() == View.VISIBLE) {
    			mFadeOutAnimation.start(mPickerBack);
    		} else {
	    		if (mPlayerModeView.getVisibility() == View.VISIBLE) {
	    			showPlayerModeView(View.GONE);
	    			mFadeOutAnimation.setAnimationEndListener(new FadeAnimation.onAnimationEnd(){
	                        @Override
	                        public void onAnimationEnd() {
	                            toggleControlTopView(mPickerBack);
	                        }
	                    });
	    		} else {
	    			mFadeInAnimation.start(mPickerBack);
	    		}
    		}
        }
    }

    public void exitFullScreen() {
        // Restores portrait layout: orientation lock, status-bar offsets, action bar, navigation
        // bar, controls and render offset. VR display modes drop back to 101 with their icons
        // reset.
        mIsFullScreen = false;
        Config.getInstance().lockOrientation(mMainActivity, isUsbCamera());
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setY(VPaiApplication.statusBarHeight);
            if (mCameraTopView != null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCameraTopView.getLayoutParams();
                params.topMargin = (int) getResources().getDimension(R.dimen.actionbar_height);
                mCameraTopView.setLayoutParams(params);
            }
        }
        
		ActionBar actionBar = mMainActivity.getActionBar();
		if (actionBar != null ) {
            actionBar.show();
        }

        UIUtils.exitFullScreen(mMainActivity);
        mMainView.setNaviBarVisibility(View.VISIBLE);

        mControlview.setVisibility(View.VISIBLE);
        mCameraView.setRenderOffset(0, mControlViewHeight);
        if (checkCameraConnected(false, true)) {
        	showPlayerModeView(mControlSimpled ? View.INVISIBLE : View.VISIBLE);
        }
        if (mDisplayModeViews[1].isSelected() || mCameraView.getDisplayMode() == 102) {
        	mCameraView.setDisplayMode(101);
        	mDisplayModeViews[1].setSelect(false);
        }
        if (mDisplayModeViews[2].isSelected() || mCameraView.getDisplayMode() == 103) {
            mCameraView.setDisplayMode(101);
            mDisplayModeViews[2].setSelect(false);
            mVR180Switch.setImageResource(R.drawable.vr180_off);
        }
        mFullScreenView.setImageResource(R.drawable.fullscreen);
    	if (isUsbCamera()) {
			mFullScreenView.setVisibility(View.INVISIBLE);
		} else {
			mFullScreenView.setVisibility(View.VISIBLE);
		}
    	if (checkCameraConnected(false, true) && mCurVPaiDevice != null && !mCurVPaiDevice.isUSBDevice()) {
			mBatteryView.setVisibility(View.VISIBLE);
		}
    }
    
    private void fullScreen() {
        // Forces sensor landscape, hides the action bar, navigation bar and controls and renders
        // without offset. In display mode 102 the battery and fullscreen buttons are hidden too.
        mIsFullScreen = true;
        mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        ActionBar actionBar = mMainActivity.getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setY(0);
            if (mCameraTopView != null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCameraTopView.getLayoutParams();
                params.topMargin = 0;
                mCameraTopView.setLayoutParams(params);
            }
        }

        UIUtils.fullScreen(mMainActivity);
        mMainView.setNaviBarVisibility(View.GONE);

        dismissControlTopView();

        mControlview.setVisibility(View.GONE);
        mCameraView.setRenderOffset(0, 0);
        mDisplayModeSwitcher.closePopup();
        if (mCameraView.getDisplayMode() == 102) {
			mBatteryView.setVisibility(View.INVISIBLE);
			mFullScreenView.setVisibility(View.INVISIBLE);
		}
		mFullScreenView.setImageResource(R.drawable.small_screen_black);
    }
	
	private void updateInteractiveMode(boolean isTouchOn, boolean isMotionOn) {
		// Stores 3 for both, 2 for touch and 1 for motion. With both off nothing changes and the
		// old value is saved again; the click handlers never allow that state.
		if (isTouchOn && isMotionOn) {
			Config.getInstance().setDisplayMode(3);
			mCameraView.setInteractiveMode(3);
		} else if (isTouchOn) {
			Config.getInstance().setDisplayMode(2);
			mCameraView.setInteractiveMode(2);
		} else if (isMotionOn) {
			Config.getInstance().setDisplayMode(1);
			mCameraView.setInteractiveMode(1);
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putInt(PLAYER_INTERACTIVE_MODE, Config.getInstance().getDisplayMode());
		editor.apply();
	}

	private int printError(int returnCode, String info) {
		// Maps a code to a message; unknown codes get the storage message. The message is shown
		// through MSG_CODE_ERROR, and the method returns 0.
		if (returnCode == 0) {
			return 0;
		}
		
        String errorString = "";
        switch (returnCode) {
        case -100:
            errorString = getResources().getString(
                    R.string.err_download_photo_from_camera);
            break;
        case -40:
            errorString = getResources().getString(
        	        R.string.device_battery_recorder);
            break;
        case -5:
            errorString = getResources().getString(
        	        R.string.record_too_short);
            break;
        case -4:
            errorString = getResources().getString(
        	        R.string.err_mediarecorder_storage_not_enough);
            break;
        case -3:
            errorString = getResources().getString(
			        R.string.err_mediarecorder_storage);
			break;
        default:
            errorString = getResources().getString(
		        R.string.err_mediarecorder_storage);
            break;
        }
		Log.e(TAG, "errorString : " + errorString);
		Message message = Message.obtain();
		message.what = MSG_CODE_ERROR;
		message.obj = errorString;
		mHandler.sendMessage(message);
		return 0;
	}
    
    private void stopLocalLiveStream() {
    	// Does nothing unless a broadcast runs. Type 1 stops the platform broadcast first, then
    	// the camera stream. The other types stop the camera stream first, then type 0 ends the
    	// event in an AsyncTask, 2 finishes at once and 4 calls the platform stop.
    	if(mLiveStreamBroadcastLiving) {
        	if (mLiveStreamType == 1) {
        		mProgressDialog.setMessage(getResources().getString(R.string.livestream_stopping_youtube));
	            if (!mProgressDialog.isShowing()) {
	            	mProgressDialog.show();
	            }
	            com.privaria.facebook.LiveStopApi.stopLive(mLiveStreamBroadcastId, new com.privaria.facebook.LiveStopApi.StopLiveCallback() {
					public void onNotLogin() {
					}

					public void onNoLivePermission() {
					}

	                @Override
	                public void onStopLiveResult(boolean isOK) {
	                    // stop camera streaming anyway...
	                    stopLiveStream(mLiveStreamBroadcastId, new DeviceMessage.DeviceMessageCallback() {
	                        @Override
	                        public void onMessageResult(String json) {
	                            Log.d(TAG, "stopLive facebook resp: " + json);
	                            DeviceMessage.DeviceMessageResult result = DeviceMessage.parse(json);
	                            if (result == null || result.ret != 0) {
	                                // A missing reply is reported with code 404, otherwise with
	                                // the reply's ret.
	                                int errcode = (result == null ? 404 : result.ret);
	                                VPaiApplication.toast.show(getResources().getString(R.string.livestream_stopped_err, "" + errcode));
	                            }
	    						mHandler.post(new Runnable() {
	                                @Override
	                                public void run() {
	                                    if (mProgressDialog.isShowing()) {
	                                    	mProgressDialog.dismiss();
	                                    }
	    							    onLivingStreamStopped();
	                                }
	                            });
	                        }
	                    });
	                }
	            });
        	} else {
           	 	stopLiveStream(mLiveStreamBroadcastId, new DeviceMessage.DeviceMessageCallback() {
                   @Override
                   public void onMessageResult(String json) {
                       Log.d(TAG, "stopLive resp: " + json);
                       DeviceMessage.DeviceMessageResult result = DeviceMessage.parse(json);
                       if (result == null || result.ret != 0) {
                           int errcode = (result == null ? 404 : result.ret);
                           VPaiApplication.toast.show(getResources().getString(R.string.livestream_stopped_err, "" + errcode));
                       }
                       if (mMainActivity != null) {
                           mMainActivity.runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                   if (mProgressDialog.isShowing()) {
                                       mProgressDialog.dismiss();
                                   }
                                   // Types other than 0, 2 and 4 only dismiss the dialog here;
                                   // onLivingStreamStopped is not called for them.
                                   switch (mLiveStreamType) {
                                       case 0:
                                           new StopLiveStreamEventAsyncTask().execute(new String[] {
                                               mLiveStreamBroadcastId
                                           });
                                           break;
                                           
                                       case 2:
                                           onLivingStreamStopped();
                                           break;
                                           
                                       case 4:
                                           mProgressDialog.setMessage(getResources().getString(R.string.livestream_stopping_youtube));
                                           if (!mProgressDialog.isShowing()) {
                                               mProgressDialog.show();
                                           }
                                           com.privaria.weibo.LiveStopApi.stopLive(mLiveStreamBroadcastId, mMainActivity.getApplicationContext(), new com.privaria.weibo.LiveStopApi.StopLiveCallback() {
                                               public void onNotLogin() {
                                               }

                                               public void onNoLivePermission() {
                                               }

                                               @Override
                                               public void onStopLiveResult() {
                                                   mHandler.post(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           if (mProgressDialog.isShowing()) {
                                                               mProgressDialog.dismiss();
                                                           }
                                                           onLivingStreamStopped();
                                                       }
                                                   });
                                               }
                                           });
										   break;
                                       default:
                                           break;
                                   }
                               }
                           });
                       }
                   }
               });
        	}
    	}
    }
    
    private void showStopLiveDialog() {
    	// Shows at most one confirmation dialog at a time.
    	if (mShowliveDlg == null || !mShowliveDlg.isShowing()) {
            VPaiDialog.Builder builder = new VPaiDialog.Builder(getContext());
            builder.setTitle(getResources().getString(R.string.tips));
            builder.setMessage(getResources().getString(R.string.livestream_stop_confirm));
            builder.setPositiveButton(R.string.stop_live, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                	// Type 2 stops without the progress dialog.
                	if (mLiveStreamType != 2) {
                		mProgressDialog.setMessage(getResources().getString(R.string.livestream_stopping_camera));
        	            if (!mProgressDialog.isShowing()) {
        	            	mProgressDialog.show();
        	            }
                	}
                    stopLocalLiveStream();
                    mShowliveDlg.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                	mShowliveDlg.dismiss();          
                }
            });
            mShowliveDlg = builder.create();
            mShowliveDlg.show();
		}
    }

    private void onLivingStreamStopped() {
		// Resets live state, shows the controls and preview, and clears mOldResolution so the
		// restarted preview sends its resolution again.
		VPaiApplication.showToast(R.string.livestream_stopped);
		mLiveStreamBroadcastLiving = false;
		toggleControlView(true);
		showPreviewContent();
		mOldResolution = "";
		startPreview();
    }
    
    private void showLiveHistory() {
        // Opens the live events page only when Google services are present.
        if(YouTubeApi.hasGoogleService(getContext())) {
        	Uri uri = Uri.parse("https://www.youtube.com/my_live_events");
        	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	((Activity)getContext()).startActivity(intent);
        } else {
        	VPaiApplication.showToast(R.string.err_not_install_google_service);
        }
    }
    
    public void showPlayerModeView(int visible) {
    	// Showing the panel also schedules its automatic hide 6 s later; hiding closes the
    	// switcher popup as well.
    	if (visible == View.VISIBLE) {
    		mFadeInAnimation.start(mPlayerModeView);
    	} else {
        	mDisplayModeSwitcher.closePopup();
    		mFadeOutAnimation.start(mPlayerModeView);
        }
    	
    	if (visible == View.VISIBLE) {
            mHandler.removeMessages(MSG_HIDE_PLAYERMODE_VIEW);

            Message message = Message.obtain();
            message.what = MSG_HIDE_PLAYERMODE_VIEW;
            message.arg1 = visible;
            mHandler.sendMessageDelayed(message, 6*1000);
        }
    }

    public void refreshBattery() {
    	// Starts or restarts the battery polling loop.
    	mHandler.sendEmptyMessage(CameraControlView.MSG_REFRESH_BATTERY);
    }

    public boolean isRecording() {
        // USB recordings live on the phone, so the recorder decides; for other devices the status
        // field does.
        if (mCurVPaiDevice != null && mCurVPaiDevice.isUSBDevice()) {
            return mRecorder != null;
        } else {
            return mRecordStatus == RECORD_STATUS_STARTED;
        }
    }

    public void onScreenEvent(boolean screenOn) {
    	// Screen off stops a local recording; remote recordings are not touched.
    	Log.e(TAG, "onScreenEvent screenOn : " + screenOn);
    	if (!screenOn && (mRecorder != null)) {
    		stopLocalRecord();
    		Log.d(TAG, "screen off to stopRecording()");
    	} 
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown() keyCode=" + keyCode);
        boolean handled = true;
        if ((keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) || !mActivate) {
            handled = false;
        } else if (System.currentTimeMillis() - mKeyDownTime > 200 && checkCameraConnected(false, true)
                && !mIsVolumeKeyDown && mButtonRecord.isEnabled()) {
            mKeyDownTime = System.currentTimeMillis();
            mIsVolumeKeyDown = true;
            switch (mCameraMode) {
            case CAMERA_MODE_LAPSE:
            	onClickTogglelapse();
                break;
            case CAMERA_MODE_PHOTO:
            	if (OTGSupportPhoneManager.instance().isStopPrevView() && mCurVPaiDevice.isUSBDevice()
            			&& mRecorder != null) {
            		VPaiApplication.showToast(R.string.can_not_takepicture);
            		break;
            	}
            	onClickTakePicture();
                break;
            case CAMERA_MODE_VIDEO:
            	onClickToggleRecord();
                break;
            default:
                break;
            }
        }
        return handled;
    }

	private void onClickTogglelapse() {
        // Same start or cancel logic as onClickToggleRecord, with a running lapse stopping at
        // once.
        int prev = mCountdownNum;
        //单击暂停定时
        stopCountdown();
        if (mCountdownDelay == 0 || mLapse == 1) {
            toggleLapse();
        } else if (mCountdownDelay > 0 && prev == 0) { // 开始倒计时
            mButtonRecord.setImageResource(R.drawable.btn_lapse_stop);
            mCountdownNum = mCountdownDelay;
            showCDAnimation(mCountdownDelay);
        }
	}
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing a volume key re-arms the shutter for the next press.
        boolean handled = false;
        Log.d(TAG, "onKeyUp() keyCode=" + keyCode);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            mIsVolumeKeyDown = false;
            handled = true;
        } 
        return handled;
    } 

    private void initLiveStreamPlatformPopupWindow() {
        // Inflates the platform selector once; Weibo and RTMP entries are hidden unless their
        // flags are on.
        mLiveStreamPlatformPopupWindowParentView = ((LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.livestream_platform_selector,
                        null);

        View liveStreamPlatformFacebook = mLiveStreamPlatformPopupWindowParentView
                .findViewById(R.id.livestream_platform_facebook);
        View liveStreamPlatformYoutube = mLiveStreamPlatformPopupWindowParentView
                .findViewById(R.id.livestream_platform_youtube);
        View liveStreamPlatformRTMP = mLiveStreamPlatformPopupWindowParentView
                .findViewById(R.id.livestream_platform_rtmp);
        View liveStreamPlatformWeibo = mLiveStreamPlatformPopupWindowParentView
                .findViewById(R.id.livestream_platform_weibo);
        if(!AppFlags.weiboEnabled) {
        	liveStreamPlatformWeibo.setVisibility(View.GONE);
        } 
        if(!AppFlags.rtmpEnabled) {
        	liveStreamPlatformRTMP.setVisibility(View.GONE);
        }
        
        liveStreamPlatformFacebook.setOnClickListener(this);
        liveStreamPlatformYoutube.setOnClickListener(this);
        liveStreamPlatformRTMP.setOnClickListener(this);
        liveStreamPlatformWeibo.setOnClickListener(this);
    }

    private void showLiveStreamPlatformPopupWindow(View parent) {
    	// A new popup is built each time around the shared layout, placed above the control bar
    	// and tab bar, less the status bar height.
    	dismissControlTopView();
    	mLiveStreamPlatformPopupWindowParentView.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.AT_MOST),
    			View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int popupHeight = mLiveStreamPlatformPopupWindowParentView.getMeasuredHeight();
    	mLiveStreamPlatformPopupWindow = new PopupWindow(mLiveStreamPlatformPopupWindowParentView,
    			ViewGroup.LayoutParams.MATCH_PARENT, popupHeight);
    	mLiveStreamPlatformPopupWindow.setFocusable(true);
    	mLiveStreamPlatformPopupWindow.setTouchable(true);
    	mLiveStreamPlatformPopupWindow.setOutsideTouchable(true);
    	mLiveStreamPlatformPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
    	mLiveStreamPlatformPopupWindow.setAnimationStyle(R.style.PopupAnimation_up);
    	mLiveStreamPlatformPopupWindow.update();
    	final float x = getResources().getDimension(R.dimen.control_bar_height)
                + getResources().getDimension(R.dimen.tab_heigh);

    	mLiveStreamPlatformPopupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, (int) (x - VPaiApplication.statusBarHeight));
    }

    public void setCameraMode(int mode) {
        // An unknown mode returns after resetting the icons without changing mCameraMode.
        mCountdownIcon.setVisibility(View.VISIBLE);
        mCountdownText.setVisibility(View.VISIBLE);
        stopCountdown();

        switch (mode) {
        case CAMERA_MODE_LAPSE:
            mButtonRecord.setImageResource(R.drawable.btn_mode_lapse);
            break;
        case CAMERA_MODE_PHOTO:
            mButtonRecord.setImageResource(R.drawable.btn_shutter);
            break;
        case CAMERA_MODE_VIDEO:
            mButtonRecord.setImageResource(R.drawable.btn_start_record);
            break;
        default:
        	return;
        }
        mCameraMode = mode;
    }

    public void setFilterMode(int type, int value) {
        // Forwards the filter type and value to the camera view.
        mCameraView.setFilterMode(type, value);
    }
    
    private void updateLiveTime(final boolean wantLive, final int interval) {
        // The live label is shown only while a broadcast runs and live is wanted. For example,
        // interval 75 shows the time for 75 seconds.
        final boolean live = mLiveStreamBroadcastLiving && wantLive;
    	mHandler.post(new Runnable() {
            @Override
            public void run() {
            	toggleControlView(!live);
                if(live) {
                    mRecordStatusText.setVisibility(View.VISIBLE);
                    mRecordStatusText.setText(Html.fromHtml("<font color=#ffffff size=24px>LIVE </font>&ensp;" 
                            + Util.secToTime(interval)));                	
                }
            }
        });
    }
    
	private void startLiveTimer() {
		// The first tick runs at once, so the label starts at 0 and then counts each second.
		if(mLiveTimer != null) {
            mLiveTimer.cancel();                    
        }
        mCancelLiveTimer = false;
        mLiveTimer = new Timer();
        mLiveTimer.scheduleAtFixedRate(new LiveTimerTask(), 0, LIVE_TIMER_INTERVAL);
	}
    
    private void stopLiveTimer() {
        // The flag also stops a tick already queued; the controls are restored afterwards.
        if(mLiveTimer != null) {
            mLiveTimer.cancel();                    
            mCancelLiveTimer = true;
        }
        updateLiveTime(false, 0);
    }

	private boolean isUsbCamera() {
	 	// False when no device is connected.
	 	if (mCurVPaiDevice != null) {
	 		return mCurVPaiDevice.isUSBDevice();
	 	}
	 	return false;
	}

    private class LiveTimerTask extends TimerTask {
        /**
         * Counts elapsed seconds; it runs on the Timer thread and updates views only through
         * updateLiveTime's handler post.
         */
        private int interval = 0;
        @Override
        public void run() {
            if (!mCancelLiveTimer) {
                updateLiveTime(true, interval++);
            }
        }
    }

    private class StopLiveStreamEventAsyncTask extends AsyncTask<String, Void, Void> {
        /**
         * errCode starts at -1 and only a non-Google exception sets -2, so onPostExecute treats
         * every case but -2 as stopped, including a Google error without "redundantTransition".
         */
        String broadcastId = null;
        boolean isOk = false;
        int errCode = -1;

        @Override
        protected void onPreExecute() {
        	mProgressDialog.setMessage(getResources().getString(R.string.livestream_stopping_youtube));
            if (!mProgressDialog.isShowing()) {
            	mProgressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            broadcastId = params[0];
            try {
                YouTubeApi.endEvent(broadcastId);
                isOk = true;
            } catch (GoogleJsonResponseException ex) {
                if(ex != null) {
                    String errstring = ex.getMessage();
                    Log.d(TAG, "GoogleJsonResponseException:" + errstring);
                    if(errstring != null) {
                        if(errstring.contains("redundantTransition")) {
                            errCode = -1;                        
                        }
                    }
                }
            } catch (Exception ex) {
                errCode = -2;
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            if (mProgressDialog.isShowing()) {
            	mProgressDialog.dismiss();
            }
            if (isOk || errCode == -1) {
                onLivingStreamStopped();
            } else {
                VPaiApplication.toast.show(getResources().getString(R.string.livestream_stopped_err, "" + errCode));
            }
        }
    }

    public interface OnLiveStreamStatusCallback {
        /**
         * Receives the status codes forwarded from the streamer and the camera.
         */
        public void onLiveStreamStatusChanged(int status);
    }
    
    private class LocalRecorderStatusListener implements RecorderStatusListener {
        /**
         * Output name used to scan the finished file into the media store.
         */
        String mFilename;

        public LocalRecorderStatusListener(String filename) {
            mFilename = filename;
        }

        @Override
        public void onStart(int status, boolean lapse) {
            Log.d(TAG, "Recorder onStart status = " + status);
            // Status 0: records mode, tells the camera recording started, marks STARTED, sets the
            // storage check to -1 and shows the timer at 0 s. Other statuses restore controls and
            // report the error.
            if (status == 0) {
            	int cameraMode = CAMERA_MODE_VIDEO;
            	if (lapse) {
            		cameraMode = CAMERA_MODE_LAPSE;
            	}
            	if (mCameraMode != cameraMode) {
            		final int mode = cameraMode;
            		mHandler.post(new Runnable() { 
                		@Override
                		public void run() {
                			mCameraModeAdapter.setSelected(null, mode);
                		}
                	});
            	}
            	mCameraMode = cameraMode;
            	toggleControlView(false);
                mCurVPaiDevice.startRecord(new DeviceMessage.DeviceMessageCallback() {
                        @Override
                        public void onMessageResult(String result) {
                        }
                    });
            	if (mRecordStatus != RECORD_STATUS_STARTED) {
					SoundPoolUtil.playSound4Record();
					mRecordStatus = RECORD_STATUS_STARTED;
				}
            	mCheckStorageTime = -1;
                Message message = Message.obtain();
                message.what = MSG_CODE_START_RECORD;
                message.arg1 = 0;
                mHandler.sendMessage(message);
                if (mCurVPaiDevice != null) {
            		mCurVPaiDevice.updateDeviceStatus(2);
            	}
            } else {
            	toggleControlView(true);
                printError(status, null);
                if (mCurVPaiDevice != null) {
            		mCurVPaiDevice.updateDeviceStatus(1);
            	}
            }
        }
        
        @Override
        public void onStop(int status, boolean lapse) {
            Log.d(TAG, "Recorder onStop status = " + status);
            // The end is handled only while the control port is connected; the camera is told to
            // stop, and on success the file is scanned and the result toast shown.
            if (mCurVPaiDevice != null && mCurVPaiDevice.isCtrlConnect()) {
            	mCurVPaiDevice.stopRecord(new DeviceMessage.DeviceMessageCallback() {
						@Override
						public void onMessageResult(String json) {
						}
					});
				if (status == 0) {
					mRecordStatus = RECORD_STATUS_NOT_START;
					SoundPoolUtil.playSound4StopRecord();

					int cameraMode = CAMERA_MODE_VIDEO;
					if (lapse) {
						cameraMode = CAMERA_MODE_LAPSE;
					}
					if (AppFlags.scanMediaEnabled) {
	                    if (mFilename != null) {
	                        try {
	                            Uri uri = Uri.fromFile(new File(mFilename));
	                            Intent mediaScanIntent = new Intent(
	                                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
	                            mMainActivity.sendBroadcast(mediaScanIntent);
	                        } catch (Exception e) {
	                        	e.printStackTrace();
	    				    }
	                    }
		            }
					
					final int mode = cameraMode;
					mHandler.post(new Runnable() {
					    @Override
					    public void run() {
							if (VPaiApplication.isAppInForeground()) {
								VPaiApplication.showToast(R.string.record_ok);
								mHasClicked = true;
							} else {
								VPaiApplication.showToast(R.string.record_stopped);
							}
							mCameraModeAdapter.setSelected(null, mode);
							toggleControlView(true);
							if (AppFlags.sdCardCheck && checkHasSDCard()) {
							}
					    }
					});
				} else {
					printError(status, null);
					toggleControlView(true);
				}
				mCheckStorageTime = -1;
				if (mCurVPaiDevice != null) {
                	mCurVPaiDevice.updateDeviceStatus(1);
            	}
        	}
        }

        @Override
        public void onError(String info, boolean lapse) {
        }

        @Override
        public void onInfo(String info, boolean lapse) {
        }

        @Override
        public void onRecordingTime(long time, boolean lapse) {
        	int cameraMode = CAMERA_MODE_VIDEO;
            Log.d(TAG, "onRecordingTime times = " + time / 1000);
            // Converts milliseconds to whole seconds for the timer and keeps the mode list and
            // collapsed controls in line with the running recording.
            if (mRecordStatus == RECORD_STATUS_STARTED) {
            	Message message = Message.obtain();
            	message.what = MSG_CODE_START_RECORD;
                message.arg1 = (int) (time / 1000);
                mHandler.sendMessage(message);
                if (lapse) {
            		cameraMode = CAMERA_MODE_LAPSE;
            	}
                if (mCameraMode != cameraMode) {
                	final int mode = cameraMode;
                	mHandler.post(new Runnable() { 
                		@Override
                		public void run() {
                			mCameraModeAdapter.setSelected(null, mode);
                		}
                	});
                }
                mCameraMode = cameraMode;
                toggleControlView(false);
            }
        }
    }
}
