/*
 * Builds OSS object keys and public links for shared media under a media/<vsn>/ layout, and
 * fetches objects from one fixed bucket through an OSS client. The client gets each request signed
 * by passing the text to sign to getSignature, which asks a remote signing endpoint over HTTP.
 * downloadFile runs the fetch asynchronously and re-posts the outcome onto the handler given to
 * the constructor, so the caller's callback runs on that handler's thread. The static helpers only
 * build strings and share no state.
 */
package com.privaria.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsResult;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class OSSManager {

    private static final String TAG = "OSSManager";
    /**
     * Overridable through the vpai.oss.down system property; SHARE_URL is derived from it, so the
     * two always share the same prefix.
     */
    public static final String DOWN_URL = System.getProperty("vpai.oss.down", "http://share.media.example");
    public static final String SHARE_URL = DOWN_URL+"/share.html?url=";
    private static final String ENDPOINT = System.getProperty("vpai.oss.endpoint", "http://share.media.example");
    private static final String BUCKET_NAME = "share-vpai360-com";
    private static final String SHARE_DIR = "media";
    /**
     * Both timeouts are in milliseconds, 30 seconds each, and are applied to the client
     * configuration in the constructor.
     */
    private static final int SOCKET_TIMEOUT = 30 * 1000;
    private static final int CONNECTION_TIMEOUT = 30 * 1000;
    private static final String SIGN_URL = System.getProperty("vpai.oss.sign", "https://api.media.example/upgrade/sign?content=");
    private OSS mOss;
    private Handler mUIHandler;
    private OSSCustomSignerCredentialProvider mProvider;

    /**
     * Keys carry no leading slash: vsn "abc" gives "media/abc/", and with name "x.mp4" the path
     * below gives "media/abc/x.mp4".
     */
    public static String getServerShareDir(String vsn){
        return SHARE_DIR + "/" + vsn + "/";
    }
    public static String getServerSharePath(String vsn, String name){
        return SHARE_DIR + "/" + vsn + "/" + name;
    }
    /**
     * Same key as getServerSharePath with DOWN_URL and a slash in front, which makes it a direct
     * download link.
     */
    public static String getDownloadUrl(String vsn, String name){
        return DOWN_URL+"/" + SHARE_DIR + "/" + vsn + "/" + name;
    }
    public static String getSharedUrl(String vsn, String name){
        return SHARE_URL + "/" + SHARE_DIR + "/" + vsn + "/" + name;
    }
    public static String getSharedUrl(String fileUrl){
        return SHARE_URL + fileUrl;
    }
    /**
     * Swaps the DOWN_URL prefix for SHARE_URL, e.g. DOWN_URL + "/media/abc/x.mp4" becomes DOWN_URL
     * + "/share.html?url=/media/abc/x.mp4"; a URL that does not contain DOWN_URL comes back
     * unchanged.
     */
    public static String urlToShareUrl(String url){
        String sUrl = url.replace(DOWN_URL, SHARE_URL);
        Log.v(TAG, "replace '"+url+"' to "+sUrl);
        return sUrl;
    }
    /**
     * Long.toOctalString treats the random value as unsigned, so the suffix never contains '-' and
     * stripNameRootRand can cut at the last dash to get the root back.
     */
    public static String newRandNameRoot(String nameRoot){
        long rand = new Random().nextLong();
        return nameRoot + '-' + Long.toOctalString(rand);
    }
    /**
     * Example: "clip-1777" gives "clip"; a name with no dash, or whose only dash is at index 0, is
     * returned as is.
     */
    public static String stripNameRootRand(String nameRoot){
        int pos = nameRoot.lastIndexOf('-');
        return pos > 0 ? nameRoot.substring(0, pos) : nameRoot;
    }

    /**
     * The anonymous provider sends each signing request from the SDK to getSignature, and the
     * handler is kept so that results of asynchronous calls can be delivered on its thread.
     */
    public OSSManager(Context context, Handler uiHandler){
        ClientConfiguration conf = ClientConfiguration.getDefaultConf();
        conf.setSocketTimeout(SOCKET_TIMEOUT);
        conf.setConnectionTimeout(CONNECTION_TIMEOUT);
        mOss = new OSSClient(context, ENDPOINT,
                new OSSCustomSignerCredentialProvider() {
                    @Override
                    public String signContent(String content) {
                        return getSignature(content);
                    }
                }, conf);
        mUIHandler = uiHandler;
    }

    /**
     * fullPath is an object key inside BUCKET_NAME, such as one from getServerSharePath; success
     * and failure are both posted to mUIHandler before cb is called.
     */
    public void downloadFile(String fullPath, final DownloadFileCallback cb){
        GetObjectRequest get = new GetObjectRequest(BUCKET_NAME, fullPath);
        mOss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                final InputStream inputStream = result.getObjectContent();
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onSuccess(inputStream);
                    }
                });
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                if (clientException != null) {
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常
                    Log.e(TAG, "ErrorCode: " + serviceException.getErrorCode());
                    Log.e(TAG, "RequestId:" + serviceException.getRequestId());
                    Log.e(TAG, "HostId" + serviceException.getHostId());
                    Log.e(TAG, "RawMessage" + serviceException.getRawMessage());
                }
                // The failure callback gets no exception details; they are only logged above.
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onFailure();
                    }
                });
            }
        });
    }

    public interface DownloadFileCallback{
        void onSuccess(InputStream content);
        void onFailure();
    }


    /**
     * Sends the content URL-encoded as UTF-8 in an HTTP GET and waits for the reply. It expects
     * JSON whose "ret" is "0" and returns its "signature". A non-zero ret, malformed JSON or any
     * other exception gives null.
     */
    private String getSignature(String content){
        String sig = null;
        try {
            String reply = HttpRequestManager.httpGet(SIGN_URL + URLEncoder.encode(content, "utf-8"));
            JSONObject json = new JSONObject(reply);
            String ret = json.getString("ret");
            if("0".equals(ret)){
                sig = json.getString("signature");
            }else{
                Log.e(TAG, "check vpai server return " + ret);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return sig;
    }

    public interface ListFilesCallback{
        void onSuccess(ListObjectsRequest request, ListObjectsResult result);
        void onFailure(ListObjectsRequest request, ClientException clientException, ServiceException serviceException);
    }

    public interface DeleteFileCallback{
        void onSuccess();
        void onFailure();
    }
}
