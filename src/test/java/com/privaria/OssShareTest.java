/*
 * Exercises OSSManager's signed download and its URL helpers against a local object server created
 * for each test. download builds a manager with a main-looper Handler and records the outcome in
 * the shared result as ok:content:on-main-thread, failure, or read failed. It then waits until
 * result is set. Because that wait ends as soon as result is non-null, tests that download more
 * than once clear it between calls.
 */
package com.privaria;

import android.os.Handler;
import android.os.Looper;

import com.peltanex.tunnel.Links;
import com.privaria.util.OSSManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import standin.server.OssServer;
import standin.server.ShadowInetAddresses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Signed downloads of shared files, against the OSS stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInetAddresses.class)
public class OssShareTest {
    private OssServer server;
    /**
     * Set by whichever callback fires; folding the outcome into one string lets each test compare
     * a single value.
     */
    private final AtomicReference<String> result = new AtomicReference<String>();

    @Before
    public void setUp() throws Exception {
        server = new OssServer();
        // The first test passes only if getServerSharePath("SN1", "pano.jpg") resolves to this
        // key.
        server.objects.put("media/SN1/pano.jpg", "panorama bytes".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String download(String path) {
        new OSSManager(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()))
                .downloadFile(path, new OSSManager.DownloadFileCallback() {
                    public void onSuccess(InputStream content) {
                        try {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            content.transferTo(out);
                            // The boolean tells whether the callback ran on the main looper; the
                            // first test expects true, since the manager was given a main-looper
                            // Handler.
                            result.set("ok:" + out.toString("UTF-8") + ":" + (Looper.myLooper() == Looper.getMainLooper()));
                        } catch (Exception e) {
                            result.set("read failed");
                        }
                    }

                    public void onFailure() {
                        result.set("failure");
                    }
                });
        Links.await("download", () -> result.get() != null);
        System.out.println("OSS download " + path + ": " + result.get());
        return result.get();
    }

    @Test
    public void storedObjectArrivesOnTheUiHandler() {
        assertEquals("ok:panorama bytes:true", download(OSSManager.getServerSharePath("SN1", "pano.jpg")));
    }

    @Test
    public void refusedOrWrongSignatureAndMissingObjectFail() {
        // Three failure causes in turn: the server refusing, the server checking signatures with a
        // key other than the bucket key, and an absent object. The last one restores the matching
        // key so only the missing path fails.
        server.refuse = true;
        assertEquals("failure", download("media/SN1/pano.jpg"));
        result.set(null);
        server.refuse = false;
        server.signingKey = "another-key";
        assertEquals("failure", download("media/SN1/pano.jpg"));
        result.set(null);
        server.signingKey = server.bucketKey;
        assertEquals("failure", download("media/SN1/missing.jpg"));
    }

    @Test
    public void urlHelpers() {
        // Expected URLs are built from the vpai.oss.down system property, so the helpers must
        // prefix the same base.
        String down = System.getProperty("vpai.oss.down");
        assertEquals(down + "/media/SN1/a.jpg", OSSManager.getDownloadUrl("SN1", "a.jpg"));
        assertEquals(down + "/share.html?url=/media/SN1/a.jpg", OSSManager.getSharedUrl("SN1", "a.jpg"));
        assertEquals(down + "/share.html?url=x", OSSManager.getSharedUrl("x"));
        assertEquals(down + "/share.html?url=/media/a.jpg", OSSManager.urlToShareUrl(down + "/media/a.jpg"));
        String rand = OSSManager.newRandNameRoot("pano");
        assertTrue(rand.startsWith("pano-"));
        // stripNameRootRand drops the last dash-suffix, as newRandNameRoot adds one: my-pano-123
        // gives my-pano, while -x, whose only dash is at index 0, comes back unchanged.
        assertEquals("pano", OSSManager.stripNameRootRand(rand));
        assertEquals("my-pano", OSSManager.stripNameRootRand("my-pano-123"));
        assertEquals("-x", OSSManager.stripNameRootRand("-x"));
    }
}
