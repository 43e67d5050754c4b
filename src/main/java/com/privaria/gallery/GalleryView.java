/*
 * Shows a three-column grid of media files with a Delete button underneath, fed by showFiles,
 * which sorts the files and replaces mFiles. Taps either open a file or, in selection mode, toggle
 * it in mSelected, and the adapter draws selected cells with another background. refresh, delete,
 * open and bindThumb are the hooks a subclass replaces to list, remove, open and draw files from
 * another source. All state lives on this view and is touched from its event callbacks.
 */
package com.privaria.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jwd.renkforce.R;
import com.privaria.Config;
import com.privaria.VPaiMainView;
import com.privaria.common.util.FileMediaType;
import com.privaria.widget.IPagerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The local gallery: the photos and videos in Config.cameraDir, newest first. A long press or
 * select-all starts selection mode, where Delete removes the selected files. RemoteGalleryView
 * shows the camera's files the same way.
 */
public class GalleryView extends IPagerView {

    /**
     * Receives the full sorted list after every showFiles.
     */
    public interface OnUploadData {
        void onUploadData(List<FileInfo> fileInfoList);
    }

    /**
     * The shown files in display order; grid positions index into it.
     */
    protected final List<FileInfo> mFiles = new ArrayList<FileInfo>();
    /**
     * Selected files, matched by object identity since FileInfo defines no equals.
     */
    protected final Set<FileInfo> mSelected = new HashSet<FileInfo>();
    protected boolean mSelectionMode = false;
    protected VPaiMainView mParentView;
    /**
     * The Select / Unselect label outside this view, updated when selection mode changes; it may
     * stay null.
     */
    private TextView mChooseView;
    private OnUploadData mUploadCallback;
    private final FileAdapter mAdapter = new FileAdapter();
    private final Button mDeleteButton;

    public GalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        GridView grid = new GridView(context);
        grid.setNumColumns(3);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileInfo f = mFiles.get(position);
                if (mSelectionMode) {
                    // remove returns false when the file was not selected, so one tap toggles it
                    // either way.
                    if (!mSelected.remove(f)) {
                        mSelected.add(f);
                    }
                    mAdapter.notifyDataSetChanged();
                } else {
                    open(f);
                }
            }
        });
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // Returning true consumes the long press, so no item click follows it.
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                mSelected.add(mFiles.get(position));
                setSelectionMode(true);
                return true;
            }
        });
        // Height 0 with weight 1 lets the grid take all space the Delete button leaves.
        column.addView(grid, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        mDeleteButton = new Button(context);
        mDeleteButton.setText(R.string.delete);
        mDeleteButton.setVisibility(GONE);
        mDeleteButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // A copy is passed because quitSelectionMode clears mSelected right after, and a
                // subclass may hand the list on to be used later.
                delete(new ArrayList<FileInfo>(mSelected));
                quitSelectionMode();
            }
        });
        column.addView(mDeleteButton);
        addView(column);
        mInitialized = true;
    }

    public void initData() {
        refresh();
    }

    public void setParentView(VPaiMainView parent) {
        mParentView = parent;
    }

    public void setOnUploadCallback(OnUploadData callback) {
        mUploadCallback = callback;
    }

    public void setControlGalleryChooseUI(TextView view) {
        mChooseView = view;
    }

    /** With no item (the Select label): select-all on or off; returns the new state. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null) {
            return false;
        }
        // Select-all is switched off only when selection mode is on and every file of a non-empty
        // list is selected. Example: 3 files with 3 selected clears the selection and leaves the
        // mode; with 2 of 3 selected, all 3 become selected.
        boolean all = !(mSelectionMode && mSelected.size() == mFiles.size() && !mFiles.isEmpty());
        mSelected.clear();
        if (all) {
            mSelected.addAll(mFiles);
        }
        setSelectionMode(all);
        return all;
    }

    public void quitSelectionMode() {
        mSelected.clear();
        setSelectionMode(false);
    }

    private void setSelectionMode(boolean on) {
        mSelectionMode = on;
        mDeleteButton.setVisibility(on ? VISIBLE : GONE);
        if (mChooseView != null) {
            // The label offers Unselect only while every file is selected.
            mChooseView.setText(on && mSelected.size() == mFiles.size() ? R.string.menu_unselect : R.string.menu_select);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onBackPressed() {
        // Back first leaves selection mode; returning false lets the caller handle back otherwise.
        if (mSelectionMode) {
            quitSelectionMode();
            return true;
        }
        return false;
    }

    @Override
    public void onAcitvityResume() {
        refresh();
    }

    @Override
    public void onActivate() {
        refresh();
    }

    /** Reads the files again. */
    @Override
    public void refresh() {
        showFiles(localFiles());
    }

    /** The photos and videos of the camera folder. */
    public static List<FileInfo> localFiles() {
        List<FileInfo> files = new ArrayList<FileInfo>();
        // listFiles gives null when the folder is missing or unreadable, which leaves the list
        // empty.
        File[] list = new File(Config.cameraDir).listFiles();
        if (list != null) {
            for (File f : list) {
                int type = FileMediaType.getMediaType(f.getName());
                // Only regular files whose name gives a non-zero media type are kept.
                if (type != 0 && f.isFile()) {
                    FileInfo info = new FileInfo();
                    info.name = f.getName();
                    info.path = f.getParent();
                    info.lsize = f.length();
                    info.modifytime = f.lastModified();
                    info.fileType = type;
                    files.add(info);
                }
            }
        }
        return files;
    }

    /** Shows files, newest first. */
    protected void showFiles(List<FileInfo> files) {
        // Only onResultList is needed here; the per-day groups are ignored.
        new FileScanner() {
            public void onResult(int id, String size, ArrayList<FileInfo> filelist) {
            }

            public void onResultList(List<FileInfo> list) {
                mFiles.clear();
                mFiles.addAll(list);
            }
        }.generateHeaderId(files);
        // Drops selected entries that are no longer shown; objects rebuilt by a new read count as
        // new, so they drop out too.
        mSelected.retainAll(mFiles);
        if (mUploadCallback != null) {
            mUploadCallback.onUploadData(mFiles);
        }
        mAdapter.notifyDataSetChanged();
    }

    protected void delete(List<FileInfo> files) {
        for (FileInfo f : files) {
            // The delete results are not checked; the refresh shows whatever remains on disk.
            new File(f.getFullPath()).delete();
        }
        refresh();
    }

    protected void open(FileInfo f) {
        // A photo opens PhotoActivity; every other file type opens VideoActivity.
        Intent intent = new Intent(getContext(), f.fileType == FileInfo.TYPE_PHOTO ? PhotoActivity.class : VideoActivity.class);
        intent.setDataAndType(Uri.fromFile(new File(f.getFullPath())), FileMediaType.getOpenMIMEType(f.fileType));
        intent.putExtra("key_photo_path", f.path);
        intent.putExtra("key_photo_current", f.name);
        intent.putExtra("key_file_size", f.lsize);
        intent.putExtra("key_is_stereo", f.is3DVideo());
        intent.putExtra("fileinfo", f);
        getContext().startActivity(intent);
    }

    protected void bindThumb(ImageView view, FileInfo f) {
        if (f.fileType == FileInfo.TYPE_PHOTO) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at one eighth of the width and height, so 1/64 of the pixels, enough for a
            // grid cell.
            options.inSampleSize = 8;
            view.setImageBitmap(BitmapFactory.decodeFile(f.getFullPath(), options));
        } else {
            view.setImageResource(R.drawable.remotefile);
        }
    }

    private class FileAdapter extends BaseAdapter {
        public int getCount() {
            return mFiles.size();
        }

        public Object getItem(int position) {
            return mFiles.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell already holds the image at child 0 and the name at child 1, so it is
            // only rebound.
            LinearLayout item = (LinearLayout) convertView;
            if (item == null) {
                item = new LinearLayout(getContext());
                item.setOrientation(LinearLayout.VERTICAL);
                ImageView thumb = new ImageView(getContext());
                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The thumbnail is 200 pixels high and fills the cell's width.
                item.addView(thumb, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 200));
                item.addView(new TextView(getContext()));
            }
            FileInfo f = mFiles.get(position);
            bindThumb((ImageView) item.getChildAt(0), f);
            ((TextView) item.getChildAt(1)).setText(f.name);
            // Both the activated state and the background follow the selection, so recycled cells
            // never keep an old mark.
            item.setActivated(mSelected.contains(f));
            item.setBackgroundResource(mSelected.contains(f) ? R.color.backcolor : R.color.bg_transparent);
            return item;
        }
    }
}
