/*
 * Lists the folders that hold media files reported by MediaDirScanner, showing each folder's file
 * count, and opens JpgAndMp4FileScannerActivity with that folder's file paths when a row is
 * tapped. Scanner callbacks only post messages to mHandler, which updates the two lists and the
 * adapter on the thread that built the activity. mFileList holds every reported file, and
 * mFileDirList holds each distinct parent folder. The adapter draws one row per folder and counts
 * files by scanning mFileList. A RESULT_OK from the file screen empties both lists and starts a
 * new scan; onDestroy unregisters the callback and shuts the scanner down.
 */
package com.privaria.gallery;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jwd.renkforce.R;
import com.via.vpailib.vpaiinterface.MediaDirScanner;
import com.privaria.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class JpgAndMp4DirScannerActivity extends Activity {
    private final static String TAG = "JpgAndMp4DirScannerActivity";

    /**
     * Message codes handled by mHandler.
     */
    private static final int MSG_ADD_NEW_PATH = 1;
    private static final int MSG_START_LOADING = 2;
    private static final int MSG_STOP_LOADING = 3;

    /**
     * Every reported file, in the order the scanner sent them.
     */
    private ArrayList<File> mFileList = new ArrayList<File>();
    /**
     * Parent folders in order of first appearance; this order is the row order.
     */
    private ArrayList<File> mFileDirList = new ArrayList<File>();

    private ListView mListView;
    private JpgAndMp4DirItemAdapter mJpgAndMp4DirItemAdapter;

    /**
     * Null until onCreateOptionsMenu runs. mLoading keeps the last state, so a scan that started
     * before the menu existed still shows progress once it appears.
     */
    private MenuItem mProgressMenu = null;
    private boolean mLoading = false;

    /**
     * A Handler built with no Looper binds to the creating thread's looper. That puts list changes
     * from scanner callbacks on the activity's thread.
     */
    private Handler mHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ADD_NEW_PATH:
                    // The path comes from onNewMediaFile through msg.obj.
                    String path = (String) msg.obj;
                    mFileList.add(new File(path));
                    File dir = new File(path).getParentFile();
                    // Two folders count as the same when their full paths match, so "/a/x/y" and
                    // "/b/x/y" get a row each.
                    boolean isSameDir = false;
                    for(File theFile : mFileDirList){
                        if(dir.getAbsolutePath().equals(theFile.getAbsolutePath())){
                            isSameDir = true;
                            break;
                        }
                    }
                    if(!isSameDir){
                        mFileDirList.add(dir);
                    }
                    // Every file changes a row's count, so the list refreshes each time.
                    mJpgAndMp4DirItemAdapter.notifyDataSetChanged();
                    break;
                case MSG_START_LOADING:
                    mLoading = true;
                    setLoadingState(mLoading);
                    break;

                case MSG_STOP_LOADING:
                    mLoading = false;
                    setLoadingState(mLoading);
                    break;

                default:
                    break;
            }
        }
    };

    private MediaDirScanner.Callback mMediaScannerCallback = new MediaDirScanner.Callback() {

        @Override
        public void onNewMediaFolder() {
            Log.i(TAG, "onNewMediaFolder");
        }

        @Override
        public void onNewMediaFile(String path, int mediaType) {
            Log.i(TAG, "onNewMediaFile:str = " + path + " ,id = " + mediaType);
            // The path is posted to the handler instead of being added to the lists here.
            Message msg = mHandler.obtainMessage(MSG_ADD_NEW_PATH, path);
            mHandler.sendMessage(msg);
        }

        @Override
        public void onScanFinished() {
            Log.i(TAG, "onScanFinished");
            mHandler.sendEmptyMessage(MSG_STOP_LOADING);
        }

        @Override
        public void onScanStart() {
            Log.i(TAG, "onScanStart");
            mHandler.sendEmptyMessage(MSG_START_LOADING);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jpg_mp4_scanner);
        Config.getInstance().applyOrientation(this);

        ActionBar actionbar = getActionBar();
        if (actionbar != null) {
            actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
            setActionBarMidtitleAndUpIndicator(getString(R.string.jpg_mp4_scaner),R.drawable.btn_back);
        }

        mListView = (ListView)findViewById(R.id.jpg_mp4_scan_listview);
        mJpgAndMp4DirItemAdapter = new JpgAndMp4DirItemAdapter();
        mListView.setAdapter(mJpgAndMp4DirItemAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Collects only files whose parent equals the tapped folder exactly. Files in its
                // subfolders belong to their own rows.
                File item = (File)mJpgAndMp4DirItemAdapter.getItem(position);
                ArrayList<String> paths = new ArrayList<String>();
                for(File file : mFileList){
                    if(file.getParentFile().getAbsolutePath().equals(item.getAbsolutePath())){
                        paths.add(file.getAbsolutePath());
                    }
                }
                Intent intent = new Intent(JpgAndMp4DirScannerActivity.this, JpgAndMp4FileScannerActivity.class);
                intent.putStringArrayListExtra("fileList",paths);
                // Request code 0 is the one onActivityResult checks for.
                startActivityForResult(intent, 0);
            }
        });

        MediaDirScanner.startMediaDirScanReq(mMediaScannerCallback, 5);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The lists and rows are emptied before rescanning, so the new scan's callbacks don't
        // append to the old entries.
        if(requestCode == 0 && resultCode == RESULT_OK){
            mFileList.clear();
            mFileDirList.clear();
            mJpgAndMp4DirItemAdapter.notifyDataSetChanged();
            MediaDirScanner.startMediaDirScanReq(mMediaScannerCallback, 5);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The callback is unregistered before the scanner is shut down.
        MediaDirScanner.unregisterCallback(mMediaScannerCallback);
        MediaDirScanner.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.music_scan, menu);
        // The refresh_loading item serves as the progress indicator that setLoadingState toggles.
        mProgressMenu = menu.findItem(R.id.refresh_loading);
        setLoadingState(mLoading);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home acts as back; every item is reported as handled.
            this.onBackPressed();
        }
        return true;
    }

    /**
     * Does nothing until the menu exists. Loading attaches a progress action view, and the stopped
     * state hides the item and removes that view.
     */
    private void setLoadingState(boolean isLoading) {
        if (mProgressMenu != null) {
            if (isLoading) {
                mProgressMenu.setActionView(R.layout.actionbar_indeterminate_progress);
                mProgressMenu.setVisible(true);
            } else {
                mProgressMenu.setVisible(false);
                mProgressMenu.setActionView(null);
            }
        }
    }

    /**
     * Replaces the standard title with a centred white TextView. A custom up icon is set only on
     * API 18 and later; earlier versions keep the default icon.
     */
    private void setActionBarMidtitleAndUpIndicator(String title, int upRes) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                actionBar.setHomeAsUpIndicator(upRes);
            }
            actionBar.setTitle(null);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);

            TextView textTitle = new TextView(this);
            textTitle.setText(title);
            textTitle.setTextColor(Color.WHITE);
            textTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                    .getDimension(R.dimen.title_size));
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL
                    | Gravity.CENTER_VERTICAL);
            actionBar.setCustomView(textTitle, params);
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    /**
     * One row per entry in mFileDirList.
     */
    class JpgAndMp4DirItemAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return mFileDirList.size();
        }

        @Override
        public Object getItem(int position) {
            return mFileDirList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if(convertView == null){
                holder = new ViewHolder();
                convertView = View.inflate(JpgAndMp4DirScannerActivity.this,R.layout.jpg_mp4_dir_item,null);
                holder.dirNameView = (TextView) convertView.findViewById(R.id.dir_item_name);
                holder.dirIncludeFilesNumView = (TextView) convertView.findViewById(R.id.dir_item_num);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            // Guards against a position beyond the current folder list.
            if(position < mFileDirList.size()){
                File curDirFile = mFileDirList.get(position);
                String curDirName = curDirFile.getName();
                // The label shows the folder and its parent, so "/sdcard/DCIM/Camera" shows as
                // "/DCIM/Camera".
                String curDirParentName = curDirFile.getParentFile().getName();
                holder.dirNameView.setText("/"+curDirParentName +"/"+curDirName);

                // Each bind recounts by scanning all of mFileList. For example, three files under
                // one folder and two under another give counts of 3 and 2.
                int num = 0;
                for (File file : mFileList){
                    if(file.getParentFile().getAbsolutePath().equals(curDirFile.getAbsolutePath())){
                        num++;
                    }
                }

                holder.dirIncludeFilesNumView.setText(num+"");
            }

            return convertView;
        }
    }

    /**
     * Kept in the row's tag so a recycled row skips its findViewById lookups.
     */
    private class ViewHolder{
        TextView dirNameView;
        TextView dirIncludeFilesNumView;

    }
}
