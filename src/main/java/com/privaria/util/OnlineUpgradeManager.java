/*
 * Checks a remote endpoint for a newer build of the app, prompts the user, downloads the APK and
 * hands it to the system installer. One instance is kept in sIns: create makes it and destory
 * shuts it down. checkVersion answers either from a cache in default SharedPreferences that is
 * valid for a day, or from a fresh request on a worker thread. It then calls upgradeAPK, which
 * offers to install an APK already saved or to download it. Download events come in through the
 * HttpDownloadManager listener methods, which post their dialog work to mHandler, and
 * mDownloading, mUpgradeTask and mUpgradeInfo carry state from one step to the next.
 */
package com.privaria.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.jwd.renkforce.R;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.widget.VPaiDialog;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineUpgradeManager implements HttpDownloadManager.OnDownloadListener{
    private static final String TAG = "VPAI_OnlineUpgradeManager";
    private static final String UPGRADE_INFO_URL = System.getProperty("vpai.upgrade.url", "https://api.upgrade.example/upgrade/appcheck?");


    private static final String UPGRADE_APK_NAME = "RenkforceCam.apk";
    /**
     * Static, so the cache directory chosen by the constructor replaces this default for all later
     * uses, the install button included.
     */
    private static String UPGRADE_APK_SAVE_PATH = Config.workDir;

    private static OnlineUpgradeManager sIns = null;

    /**
     * Replaces any earlier instance without destroying it; instance() returns null until this has
     * run.
     */
    public static void create(Context context) {
        sIns = new OnlineUpgradeManager(context);
    }

    /**
     * Sets the flag and cancels a running download, but sIns stays set, so instance() still
     * returns the stopped object.
     */
    public static void destory() {
        if(sIns != null) {
            sIns.mDestroyed = true;
            if(sIns.mUpgradeTask != null) {
                HttpDownloadManager.instance().cancelDownload(sIns.mUpgradeTask);
            }
        }
    }

    public static OnlineUpgradeManager instance() {
        return sIns;
    }

    private Context mContext;
    private Dialog mInstallDialog;
    private VPaiDialog.Builder mInstallBuilder;
    private Dialog mTipDialog;
    private VPaiDialog.Builder mDownloadBuilder;
    private Dialog mDownloadDialog;
    private ProgressDialog mProgressDialog;
    /**
     * Bound to the Looper of the thread that builds the manager, so that thread must have one; all
     * dialog updates below are posted through it.
     */
    private Handler mHandler = new Handler();
    private DownloadTask mUpgradeTask = null;
    private boolean mDownloading = false;
    private boolean mDestroyed = false;

    private int mVersionCode = 0;
    private String mCurLanguage = "";
    private UpgradeInfo mUpgradeInfo;

    private OnlineUpgradeManager(Context context) {
        mContext = context;

        // Prefers external cache, then internal cache; if both are null the save path stays
        // Config.workDir.
        File dir = mContext.getExternalCacheDir();
        if(dir == null) {
            dir = mContext.getCacheDir();
        }
        if(dir != null) {
            UPGRADE_APK_SAVE_PATH = dir.getAbsolutePath();
        }

        // Computed once; checkVersion sends both in its query and compares offered version codes
        // against mVersionCode.
        mVersionCode = getVersionCode();
        mCurLanguage = getCurLanguage();

        mInstallBuilder = new VPaiDialog.Builder(mContext);
        mInstallBuilder.setTitle(R.string.upgrade);
        mInstallBuilder.setMessage(R.string.install_message);
        mInstallBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String filename = UPGRADE_APK_SAVE_PATH
                        + "/" + UPGRADE_APK_NAME;
                intent.setDataAndType(Uri.parse("file://" + filename),
                        "application/vnd.android.package-archive");
                try {
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mInstallBuilder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        mInstallDialog = mInstallBuilder.create();

        VPaiDialog.Builder builder = new VPaiDialog.Builder(mContext);
        builder.setTitle(R.string.upgrade);
        builder.setMessage(R.string.lastest_version);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        mTipDialog = builder.create();


        mDownloadBuilder = new VPaiDialog.Builder(mContext);
        mDownloadBuilder.setTitle(mContext.getString(R.string.tip_newversion_title));
        mDownloadBuilder.setMessage(mContext.getString(R.string.tip_newversion_message));

        // Cancels any running task, then starts a new download of mUpgradeInfo.url into the save
        // path. This dialog is shown only from upgradeAPK, and checkVersion sets mUpgradeInfo
        // before it calls upgradeAPK.
        mDownloadBuilder.setPositiveButton(mContext.getString(R.string.download_file), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if(mUpgradeTask != null) {
                    HttpDownloadManager.instance().cancelDownload(mUpgradeTask);
                }

                String url = mUpgradeInfo.url;
                Log.i(TAG, "url = " + url);
                mUpgradeTask = new DownloadTask(UPGRADE_APK_NAME, url, OnlineUpgradeManager.this, UPGRADE_APK_SAVE_PATH);
                HttpDownloadManager.instance().requestDownloadWithNoAddToList(mUpgradeTask);
            }
        });

        mDownloadBuilder.setNegativeButton(mContext.getString(R.string.cancle_file), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mDownloadDialog = mDownloadBuilder.create();


        mProgressDialog = new ProgressDialog(mContext, AlertDialog.THEME_HOLO_DARK);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Progress values from onDownloadProgress are set directly against this maximum of 100.
        mProgressDialog.setMax(100);
        mProgressDialog.setTitle(mContext.getString(R.string.tip_newversion_downloading));
        mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.cancel_download), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if(mUpgradeTask != null) {
                    HttpDownloadManager.instance().cancelDownload(mUpgradeTask);
                }
            }
        });
        // Only hides the dialog: the download keeps running, and checkVersion shows the dialog
        // again while mDownloading is true.
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.tip_newversion_download_quiet), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * This method and the two listener methods after it return at once after destory, and they
     * post UI changes to mHandler rather than touching the dialogs on the calling thread.
     */
    @Override
    public void onDownloadStart(DownloadTask task) {
        Log.i(TAG, "onDownloadStart");
        if(mDestroyed) {
            return;
        }

        mDownloading = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.setProgress(0);
                mProgressDialog.show();
            }
        });
    }

    @Override
    public void onDownloadEnd(DownloadTask task, final boolean succeed) {
        Log.i(TAG, "onDownloadEnd:succeed = " + succeed);
        if(mDestroyed) {
            return;
        }

        // With mUpgradeTask cleared, destory and the download button have nothing left to cancel;
        // with mDownloading false, checkVersion runs a real check again.
        mDownloading = false;
        mUpgradeTask = null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();
            }
        });
        // Success goes straight to the install prompt; failure shows a toast instead of a dialog.
        if(succeed) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mInstallDialog.show();
                }
            });
        } else {
            VPaiApplication.showToast(R.string.tip_newversion_download_fail);
        }
    }

    @Override
    public void onDownloadProgress(DownloadTask task, final int progress) {
        Log.i(TAG, "onDownloadProgress:progress = " + progress);
        if(mDestroyed) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.setProgress(progress);
            }
        });
    }

    /**
     * 24 hours in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
     */
    private static final long CHECK_INTERVAL = 1000 * 60 * 60 * 24;

    /**
     * Preference keys for the time of the last network check and the upgrade info it returned.
     */
    private static final String LAST_CHECK_TIME = "last_check_time";
    private static final String LAST_VERSION_NAME = "last_version_name";
    private static final String LAST_VERSION_CODE = "last_version_code";
    private static final String LAST_URL = "last_url";
    private static final String LAST_CHANGELOG = "last_changelog";

    /**
     * showIfLatest shows the latest-version tip when no upgrade is found, and force skips the
     * cache. While a download is running, the progress dialog is shown again and nothing else
     * happens.
     */
    public void checkVersion(boolean showIfLatest, boolean force) {
        if(mDownloading) {
            mProgressDialog.show();
            return;
        }

        long currTime = new Date().getTime();

        if(!force) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            long lastTime = sp.getLong(LAST_CHECK_TIME, 0);
            // Example: with a last check at 1,000,000, cached answers are used until currTime
            // reaches 87,400,000. A missing key reads as 0, so a first check goes to the network
            // for any current clock.
            if(currTime < lastTime + CHECK_INTERVAL) {

                UpgradeInfo info = new UpgradeInfo();
                info.versionName = sp.getString(LAST_VERSION_NAME, "");
                info.versionCode = sp.getInt(LAST_VERSION_CODE, 0);
                info.url = sp.getString(LAST_URL, "");
                info.log = sp.getString(LAST_CHANGELOG, "");

                // Any empty or zero cached field counts as no upgrade. This also covers a server
                // reply that lacked a field, since parseUpgradeInfo stores missing values as "" or
                // 0.
                if(info.versionName.equals("")
                        || info.versionCode == 0
                        || info.url.equals("")
                        || info.log.equals("")) {
                    if(showIfLatest) {
                        showLastestVersion();
                    }
                    return;
                }
                if(info.versionCode > mVersionCode) {
                    mUpgradeInfo = info;
                    upgradeAPK(info);
                    return;
                } else {
                    if(showIfLatest) {
                        showLastestVersion();
                    }
                    return;
                }
            }
        }
        // The request runs off the calling thread; currTime was taken before the thread started
        // and becomes the stored check time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                UpgradeInfo info;
                try {
                    // The query carries the installed version code and the language code, e.g.
                    // versioncode=42&language=en.
                    info = UpgradeInfo.parseUpgradeInfo(HttpRequestManager.httpGet(UPGRADE_INFO_URL
                            + "versioncode=" + mVersionCode + "&language=" + mCurLanguage));
                } catch (Exception e) {
                    Log.w(TAG, "upgrade check failed: " + e);
                    return;
                }
                // A throwing request or unparseable JSON caches nothing, so the next call tries
                // the network again.
                if (info == null || mDestroyed) {
                    return;
                }
                // Stored even when no upgrade is offered, so the next non-forced call within 24
                // hours answers from the cache.
                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putLong(LAST_CHECK_TIME, currTime)
                        .putString(LAST_VERSION_NAME, info.versionName).putInt(LAST_VERSION_CODE, info.versionCode)
                        .putString(LAST_URL, info.url).putString(LAST_CHANGELOG, info.log).apply();
                // upgradeAPK and showLastestVersion post their UI work to mHandler, so it runs on
                // the handler's thread even when called from here.
                if (info.versionCode > mVersionCode) {
                    mUpgradeInfo = info;
                    upgradeAPK(info);
                } else if (showIfLatest) {
                    showLastestVersion();
                }
            }
        }).start();
    }

    /**
     * Example: for offered code 25, a saved APK reporting 25 or more leads to the install prompt,
     * while a saved APK reporting 24, or no file, leads to the download prompt. Both prompts get
     * the version name and changelog added to their message.
     */
    private void upgradeAPK(final UpgradeInfo info) {
        Log.i(TAG, "upgradeAPK");


        int fileVersionCode = 0;
        String filename = UPGRADE_APK_SAVE_PATH + "/" + UPGRADE_APK_NAME;
        File file = new File(filename);
        if(file.exists()) {
            fileVersionCode = Util.getApkVersion(mContext, filename);
        }

        if(file.exists() && fileVersionCode >= info.versionCode) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    //安裝套件
                    mInstallBuilder.setMessage(mContext.getString(R.string.install_message) + "\n\n"
                            + info.versionName + mContext.getString(R.string.msg_upgrade_loginfo) + "\n" + info.log + "\n");
                    // A new dialog is built only when the old one is hidden, so a prompt already
                    // on screen keeps its earlier message.
                    if(!mInstallDialog.isShowing()) {
                        mInstallDialog = mInstallBuilder.create();
                        mInstallDialog.show();
                    }
                }
            });
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    //提示是否下載檔案
                    mDownloadBuilder.setMessage(mContext.getString(R.string.tip_newversion_message)
                            + "\n\n" + info.versionName + mContext.getString(R.string.msg_upgrade_loginfo)+ "\n" + info.log + "\n");
                    if(!mDownloadDialog.isShowing()) {
                        mDownloadDialog = mDownloadBuilder.create();
                        mDownloadDialog.show();
                    }
                }
            });
        }
    }

    /**
     * Returns 0 if the package lookup fails.
     */
    private int getVersionCode() {
        int versionCode = 0;
        PackageManager pm = mContext.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(mContext.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Returns "sc" only when the language contains ZH and the country contains CN; every other
     * locale, zh_TW and zh_HK included, gives "en".
     */
    private String getCurLanguage() {
        String language = "";
        String country = "";
        Locale locale = mContext.getResources().getConfiguration().locale;
        language = locale.getLanguage();
        country = locale.getCountry();
        Log.d(TAG, "language: "+ language+", country:" + country);
        String curLanguage = "en";
        if ((language != null) && (country != null)) {
            if (language.toUpperCase().contains("ZH")) {
                if (country.toUpperCase().contains("CN")) {
                    curLanguage = "sc";
                } else if (country.toUpperCase().contains("TW")) {
                    // Traditional Chinese keeps the default
                } else if (country.toUpperCase().contains("HK")) {
                    // Traditional Chinese keeps the default
                }
            } else {
                curLanguage = "en";
            }
        }
        return curLanguage;
    }

    /**
     * Posted so that the worker thread in checkVersion can call it.
     */
    private void showLastestVersion() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mTipDialog.show();
            }
        });
    }

    /**
     * Holds one upgrade offer, either from the server reply or from the cache; only
     * parseUpgradeInfo sets name, and toString leaves it out.
     */
    static class UpgradeInfo{
        String name;
        String versionName;
        String url;
        int versionCode;
        String log;

        /**
         * optString and optInt turn missing keys into "" and 0 instead of failing, so only JSON
         * that cannot be parsed returns null.
         */
        static UpgradeInfo parseUpgradeInfo(String str) {
            UpgradeInfo info = new UpgradeInfo();
            try {
                JSONObject jsonObject = new JSONObject(str);
                Log.d(TAG, "apk update JSON: "+str );
                info.name = UPGRADE_APK_NAME;
                info.versionName = jsonObject.optString("latestversion");
                info.versionCode = jsonObject.optInt("latestversioncode");
                info.url = jsonObject.optString("url");
                info.log = jsonObject.optString("changelog");
            } catch (JSONException e) {
                e.printStackTrace();
                info = null;
            }
            return info;
        }

        @Override
        public String toString() {
            String res  = "[";
            res += "versionName = " + versionName + ", ";
            res += "versionCode = " + versionCode + ", ";
            res += "url = " + url + ", ";
            res += "log = " + log + "]";
            return res;
        }
    };
    /**
     * Play services count as present when they are available or only need an update; any other
     * status gives false.
     */
    private boolean hasGoogleService() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int available = googleApiAvailability.isGooglePlayServicesAvailable(mContext);
        Log.d(TAG, "hasGoogleService available=" + available);
        return available == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || available == ConnectionResult.SUCCESS;
    }

    private void gotoGooglePlay() {
        String pckName = mContext.getPackageName();
        Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                + pckName));
        boolean marketFound = false;
        final List<ResolveInfo> otherApps = mContext.getPackageManager()
                .queryIntentActivities(googlePlayIntent, 0);
        for (ResolveInfo otherApp : otherApps) {
            if (otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                final ActivityInfo otherAppActivity = otherApp.activityInfo;
                final ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName, otherAppActivity.name);
                googlePlayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                googlePlayIntent.setComponent(componentName);
                mContext.startActivity(googlePlayIntent);
                marketFound = true;
                break;
            }
        }
        if (!marketFound) {
            final Intent webIntent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pckName));
            mContext.startActivity(webIntent);
        }
    }
}
