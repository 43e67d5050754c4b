/*
 * Runs the grid of GalleryView over the camera's files, which arrive as asynchronous camera
 * replies rather than from disk. refresh and delete only send requests through the RemoteFileList
 * retriever. The replies come back in onMessageResult: a list reply goes to showFiles, and a
 * delete reply triggers a new list request. Opening and thumbnails use the files' camera URLs
 * instead of local paths.
 */
package com.privaria.gallery;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jwd.renkforce.R;
import com.privaria.common.util.FileMediaType;
import com.privaria.device.DeviceMessage;
import com.privaria.util.VPaiPicasso;

import java.util.List;

import org.json.JSONObject;

/**
 * The camera's SD card: the files of its "filelist" reply, with thumbnails from the camera. Delete
 * asks the camera and the list follows its reply.
 */
public class RemoteGalleryView extends GalleryView implements DeviceMessage.DeviceMessageCallback {

    /**
     * Sends requests to the camera; the results come back through a DeviceMessageCallback.
     */
    public interface RemoteFileList {
        boolean requestRemoteFileList(boolean refresh);

        boolean deleteFile(List<FileInfo> fileList, DeviceMessage.DeviceMessageCallback callBack);
    }

    private RemoteFileList mRetriever;
    private boolean mShareMode;
    private boolean mCloudGallery;

    public RemoteGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFileListRetriever(RemoteFileList retriever) {
        mRetriever = retriever;
    }

    public void setBottomBarShareMode(boolean shareMode) {
        mShareMode = shareMode;
    }

    public void setCloudGallery(boolean cloud) {
        mCloudGallery = cloud;
    }

    /**
     * With no retriever set nothing is requested, and the grid keeps its files.
     */
    public void getFileList(boolean refresh) {
        if (mRetriever != null) {
            mRetriever.requestRemoteFileList(refresh);
        }
    }

    @Override
    public void refresh() {
        getFileList(true);
    }

    /**
     * Left empty so that resuming the activity sends no request to the camera.
     */
    @Override
    public void onAcitvityResume() {
    }

    /** Asks the camera for its list again while this gallery is the one shown. */
    @Override
    public void onActivate() {
        // Checks visibility so a gallery that is hidden sends no request.
        if (getVisibility() == VISIBLE) {
            refresh();
        }
    }

    /** The camera's replies: a "filelist" shows its files, "deletefiles" asks for the list again. */
    @Override
    public void onMessageResult(String json) {
        DeviceMessage.DeviceMessageResult result = DeviceMessage.parse(json);
        // Replies that fail to parse or report a non-zero ret change nothing.
        if (result == null || result.ret != 0) {
            return;
        }
        try {
            if ("filelist".equals(result.action)) {
                // Passing false keeps each entry's camera URL, which open uses.
                showFiles(FileScanner.readJSONArray(new JSONObject(json).getJSONArray("list"), false));
            } else if ("deletefiles".equals(result.action)) {
                getFileList(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void delete(List<FileInfo> files) {
        if (mRetriever != null) {
            // This view is the callback, so the camera's "deletefiles" reply leads to a new list
            // request.
            mRetriever.deleteFile(files, this);
        }
    }

    @Override
    protected void open(FileInfo f) {
        String url = f.url;
        Intent intent = new Intent(getContext(), f.fileType == FileInfo.TYPE_PHOTO ? PhotoActivity.class : VideoActivity.class);
        // The camera URL is the intent's data, which PhotoActivity and VideoActivity load
        // directly.
        intent.setDataAndType(Uri.parse(url), FileMediaType.getOpenMIMEType(f.fileType));
        intent.putExtra("key_remote", true);
        intent.putExtra("key_url_string", url);
        intent.putExtra("key_photo_current", f.name);
        intent.putExtra("key_file_name", f.name);
        intent.putExtra("key_file_size", f.lsize);
        intent.putExtra("key_file_time", f.modifytime);
        intent.putExtra("key_is_stereo", f.is3DVideo());
        intent.putExtra("fileinfo", f);
        getContext().startActivity(intent);
    }

    @Override
    protected void bindThumb(ImageView view, FileInfo f) {
        String thumb = GalleryContainer.getThumbName(f.name);
        // Without a thumbnail name or a connected device, the generic file icon is shown.
        if (thumb == null || mParentView == null || mParentView.mCurVPaiDevice == null) {
            view.setImageResource(R.drawable.remotefile);
            return;
        }
        // The thumbnail is fetched from the camera in the same folder as the file, with the icon
        // shown while loading and on error.
        VPaiPicasso.networkPicasso(getContext())
                .load(mParentView.mCurVPaiDevice.getDownloadUrl(f.path + "/" + thumb))
                .placeholder(R.drawable.remotefile)
                .error(R.drawable.remotefile)
                .into(view);
    }
}
