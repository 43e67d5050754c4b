/*
 * Puts a local gallery view and a camera gallery view on one pager page, shows one of them at a
 * time, and passes lifecycle, menu, back and activity-result events to them. Showing the camera
 * side runs loadOssGallery, which reads the parent's current device and SD-card flag. If both are
 * present, it registers this container for connection changes and the remote view for device
 * responses, then asks the remote view to fetch its file list through mGetFileList. Showing the
 * local side, pausing, stopping or destroying unregisters both callbacks through disConnectDevice.
 * initView must run before any other method, because the others use the views it looks up, and
 * setParentView must run before any method that reads mParentView.
 */
package com.privaria.gallery;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.jwd.renkforce.R;
import com.privaria.VPaiApplication;
import com.privaria.VPaiMainView;
import com.privaria.device.DeviceInfo;
import com.privaria.device.DeviceMessage;
import com.privaria.device.VPaiDevice;
import com.privaria.device.VPaiDeviceConnectionListener;
import com.privaria.widget.IPagerView;

import java.util.ArrayList;
import java.util.List;

public class GalleryContainer extends IPagerView implements VPaiDeviceConnectionListener{
    public final static String TAG = "Vpai_GalleryContainer";

    public GalleryView mLocalGallery;
    public RemoteGalleryView mOssGallery;
    private VPaiMainView mParentView;
    private Handler mHandler = new Handler();

    private List<FileInfo> mOssFileList = new ArrayList<FileInfo>();
    /**
     * Shown in place of the camera gallery when there is no device or no SD card; its text is set
     * to the no_sdcard or no_camera string.
     */
    private TextView mNoFile;

    public GalleryContainer(Context context) {
        this(context, null);
    }

    public GalleryContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GalleryContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Inflates the layout into this view and looks up both galleries and the message view, then
     * sets mInitialized, which is declared in IPagerView.
     */
    public void initView() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.gallery_container, this);
        mLocalGallery = (GalleryView) findViewById(R.id.local_files_view);
        mOssGallery = (RemoteGalleryView) findViewById(R.id.oss_files_view);

        mNoFile = (TextView)findViewById(R.id.show_sd_card);
        mOssGallery.setBottomBarShareMode(false);
        mOssGallery.setCloudGallery(false);

        // The uploaded list is ignored; the callback only empties mOssFileList.
        mLocalGallery.setOnUploadCallback(new GalleryView.OnUploadData() {
            @Override
            public void onUploadData(List<FileInfo> fileInfoList) {
                mOssFileList.clear();

            }
        });
        mInitialized = true;
    }


    /**
     * Loads local data and resumes both galleries. The camera list is not requested here;
     * loadOssGallery does that.
     */
    public void initData() {
        mLocalGallery.initData();
        mLocalGallery.onAcitvityResume();
        mOssGallery.onAcitvityResume();
    }

    /**
     * Both galleries also get the parent, so they can see the same shared device state this
     * container reads.
     */
    public void setParentView(VPaiMainView parent) {
        mParentView = parent;
        mLocalGallery.setParentView(parent);
        mOssGallery.setParentView(parent);
    }

    /**
     * Leaving the camera side ends its selection mode and drops the device callbacks, so responses
     * stop reaching the hidden remote view. The null check only matters before initView has run.
     */
    public void showLocalGallery() {
        if (mLocalGallery != null) {
            mLocalGallery.setVisibility(VISIBLE);
            mOssGallery.setVisibility(GONE);
            mOssGallery.quitSelectionMode();
            mNoFile.setVisibility(GONE);
            disConnectDevice();
        }
    }

    /**
     * Camera-view visibility is not set here. loadOssGallery shows it or replaces it with the
     * no-file message.
     */
    public void showOssGallery() {
        if (mLocalGallery != null) {
            mLocalGallery.setVisibility(GONE);
            mLocalGallery.quitSelectionMode();
            loadOssGallery();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        return false;
    }

    /**
     * Anything other than a visible local gallery goes to the remote view, even when that view is
     * hidden behind the no-file message.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mLocalGallery.getVisibility() == VISIBLE) {
            return mLocalGallery.onOptionsItemSelected(item);
        }
        return mOssGallery.onOptionsItemSelected(item);
    }

    @Override
    public void onActivate() {
        Log.i(TAG, "onActivate()");
        mLocalGallery.onActivate();
        mOssGallery.onActivate();
    }

    @Override
    public void onDeactivate() {
        Log.i(TAG, "onDeactivate()");
        mLocalGallery.onDeactivate();
        mOssGallery.onDeactivate();
    }

    @Override
    public void onActivityPause() {
        Log.i(TAG, "onActivityPause()");
        mLocalGallery.onActivityPause();
        mOssGallery.onActivityPause();
        disConnectDevice();
    }

    @Override
    public void onAcitvityResume() {
        // Only a value of 1 reloads the camera list. That reload re-registers the callbacks
        // dropped in onActivityPause.
        int item = mParentView.mShowItem;
        Log.e(TAG, "onAcitvityResume() item" + item);
        mLocalGallery.onAcitvityResume();
        mOssGallery.onAcitvityResume();
        if (item == 1) {
            loadOssGallery();
        }
    }

    /**
     * Only the local gallery is forwarded the start event.
     */
    @Override
    public void onActivityStart() {
        Log.i(TAG, "onActivityStart()");
        mLocalGallery.onActivityStart();
    }

    @Override
    public void onActivityStop() {
        Log.i(TAG, "onActivityStop()");
        mLocalGallery.onActivityStop();
        mOssGallery.onActivityStop();
        disConnectDevice();
    }

    @Override
    public void onActivityDestroy() {
        Log.i(TAG, "onActivityDestroy()");
        mLocalGallery.onActivityDestroy();
        mOssGallery.onActivityDestroy();
        disConnectDevice();
    }

    @Override
    public boolean onBackPressed() {
        Log.i(TAG, "onBackPressed()");
        if (mLocalGallery.getVisibility() == VISIBLE) {
            return mLocalGallery.onBackPressed();
        } else if(mOssGallery.getVisibility() == VISIBLE) {
            return mOssGallery.onBackPressed();
        }
        return false;
    }


    /**
     * Refresh and activity results go only to the local gallery.
     */
    @Override
    public void refresh() {
        mLocalGallery.refresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLocalGallery.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Unregisters from the device, whether or not its control connection is still up. Safe to call
     * repeatedly and with no device.
     */
    private void disConnectDevice() {
        if (mParentView.mCurVPaiDevice != null) {
            mParentView.mCurVPaiDevice.unregisterConnCallback(this);
            mParentView.mCurVPaiDevice.unregisterDeviceResponseCallback(mOssGallery);
        }
    }
    /**
     * Picks one of three branches: device and card present, device without a card, or no device at
     * all. The last two each show a toast and the matching message in place of the camera view.
     */
    private void loadOssGallery() {
        if (mParentView.mCurVPaiDevice != null && mParentView.hasSDCard) {
            mNoFile.setVisibility(GONE);
            mOssGallery.setVisibility(VISIBLE);
            mParentView.mCurVPaiDevice.registerConnCallback(this);
            mParentView.mCurVPaiDevice.registerDeviceResponseCallback(mOssGallery);
            // The retriever is set before getFileList(true), so the request that follows goes out
            // through mGetFileList.
            mOssGallery.setFileListRetriever(mGetFileList);
            mOssGallery.getFileList(true);
        }else if(mParentView.mCurVPaiDevice != null && !mParentView.hasSDCard){
            VPaiApplication.showToast(R.string.camera_check_no_sd);
            mOssGallery.setVisibility(GONE);
            mNoFile.setVisibility(VISIBLE);
            mNoFile.setText(getContext().getString(R.string.no_sdcard));
        }else if(mParentView.mCurVPaiDevice == null) {
            VPaiApplication.showToast(R.string.error_not_connect_camera);
            mOssGallery.setVisibility(GONE);
            mNoFile.setVisibility(VISIBLE);
            mNoFile.setText(getContext().getString(R.string.no_camera));
        }

    }

       /**
        * Installed only from loadOssGallery when mCurVPaiDevice is non-null; both methods
        * dereference it without checking. Each returns false and sends nothing while the control
        * connection is down.
        */
       private RemoteGalleryView.RemoteFileList mGetFileList = new RemoteGalleryView.RemoteFileList() {
        @Override
        public boolean requestRemoteFileList(boolean refresh) {
            boolean requestSuccess = false;
            if (mParentView.mCurVPaiDevice.isCtrlConnect()) {
                mParentView.mCurVPaiDevice.requestGetFileList(null);
                requestSuccess = true;
            }
            return requestSuccess;
        }

        @Override
        public boolean deleteFile(List<FileInfo> fileList, DeviceMessage.DeviceMessageCallback callBack) {
            boolean requestSuccess = false;
            if (mParentView.mCurVPaiDevice.isCtrlConnect()) {
                mParentView.mCurVPaiDevice.requestDeleteRemoteFiles(fileList, callBack);
                requestSuccess = true;
            }
            return requestSuccess;
        }

    };
    /**
     * Builds a thumbnail name from the part before the first dot. For example, "clip.mp4" gives
     * "clip_thumb.jpg" and "a.b.mp4" gives "a_thumb.jpg".
     */
    public static String getThumbName(String fileName) {
        String[] parts = fileName.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            // Logs each dot-separated part at verbose level.
            Log.v(TAG, "n is " + parts[i]);
        }

        // A name with no dot splits into one part and gets null.
        if (parts.length < 2)
            return null;

        // The original extension is dropped and ".jpg" is always used.
        return parts[0] + "_thumb" + ".jpg";
    }

    /**
     * Both galleries get the same title view.
     */
    public void setControlGalleryChooseUI(TextView viewContTitle) {
        mOssGallery.setControlGalleryChooseUI(viewContTitle);
        mLocalGallery.setControlGalleryChooseUI(viewContTitle);
    }

    /**
     * Re-checks device and SD card state on every connection change. A null deviceInfo is a
     * disconnect, which hides the camera files behind the no-camera message. With a device and a
     * card present, nothing changes here.
     */
    @Override
    public void onDeviceConnectionChanged(VPaiDevice device, DeviceInfo deviceInfo) {
        // This branch is checked first. So a device without a card takes it even when deviceInfo
        // is null, and the remote view is paused instead of hidden.
        if (mParentView.mCurVPaiDevice != null && !mParentView.hasSDCard) {
            VPaiApplication.showToast(R.string.camera_check_no_sd);
            mOssGallery.onActivityPause();
            mNoFile.setVisibility(VISIBLE);
            mNoFile.setText(getContext().getString(R.string.no_sdcard));
        }else if(mParentView.mCurVPaiDevice == null || deviceInfo == null) {
            VPaiApplication.showToast(R.string.error_not_connect_camera);
            mOssGallery.quitSelectionMode();
            mOssGallery.setVisibility(GONE);
            mNoFile.setVisibility(VISIBLE);
            mNoFile.setText(getContext().getString(R.string.no_camera));
        }
    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        if (mParentView.mCurVPaiDevice != null && mParentView.hasSDCard) {
        }
    }
}
