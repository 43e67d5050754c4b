/*
 * Runs each DownloadTask on a single worker thread, so downloads run one after another in the
 * order they were requested. A download streams the HTTP body into the task's file. Cancelling
 * sets a flag that the worker checks before starting and after every chunk. A failed or cancelled
 * download deletes its partial file.
 */
package com.privaria.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files off the main thread, one at a time. The listener hears of the start, of the
 * progress in percent and of the end; a cancelled download ends quietly, without onDownloadEnd.
 */
public class HttpDownloadManager {
    private static final String TAG = "HttpDownloadManager";
    private static HttpDownloadManager sInstance;

    public interface OnDownloadListener {
        void onDownloadStart(DownloadTask task);

        void onDownloadEnd(DownloadTask task, boolean succeed);

        void onDownloadProgress(DownloadTask task, int progress);
    }

    /**
     * One thread, so queued tasks never run at the same time.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public static synchronized HttpDownloadManager instance() {
        if (sInstance == null) {
            sInstance = new HttpDownloadManager();
        }
        return sInstance;
    }

    public static synchronized void destory() {
        if (sInstance != null) {
            // Interrupts the running download and drops queued ones; the next instance() call
            // builds a new manager.
            sInstance.mExecutor.shutdownNow();
            sInstance = null;
        }
    }

    public void requestDownload(DownloadTask task) {
        requestDownloadWithNoAddToList(task);
    }

    public void requestDownloadWithNoAddToList(final DownloadTask task) {
        mExecutor.execute(new Runnable() {
            public void run() {
                download(task);
            }
        });
    }

    public void cancelDownload(DownloadTask task) {
        // Only sets the flag; the worker notices it before starting or after its current chunk.
        task.cancelled = true;
    }

    private void download(DownloadTask task) {
        if (task.cancelled) {
            return;
        }
        task.listener.onDownloadStart(task);
        boolean ok = false;
        File file = new File(task.getFilePath());
        HttpURLConnection conn = null;
        try {
            file.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(task.url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Any 2xx code counts as success; other codes skip the copy and end as a failure.
            if (conn.getResponseCode() / 100 == 2) {
                // getContentLength is -1 when the size is unknown, and progress then stays at 0.
                long total = conn.getContentLength();
                long done = 0;
                int shown = -1;
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    while (!task.cancelled && (n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        done += n;
                        // Example: with 100000 bytes in total, the first 8192-byte chunk gives
                        // 8192 * 100 / 100000 = 8 percent.
                        int progress = total > 0 ? (int) (done * 100 / total) : 0;
                        // shown starts at -1, so the first value is always reported, and after
                        // that only changes are.
                        if (progress != shown) {
                            shown = progress;
                            task.listener.onDownloadProgress(task, progress);
                        }
                    }
                } finally {
                    out.close();
                }
                // A download cancelled mid-stream leaves the loop early and does not count as
                // success.
                ok = !task.cancelled;
            }
        } catch (Exception e) {
            Log.w(TAG, "download " + task.url + ": " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Removes partial files after errors, non-2xx replies and cancellation.
        if (!ok) {
            file.delete();
        }
        // A cancelled task gets no end callback.
        if (!task.cancelled) {
            task.listener.onDownloadEnd(task, ok);
        }
    }
}
