package com.privaria.VrPlayer;

import android.content.Context;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.privaria.device.VPaiDevice;
import com.via.vpailib.vpaiinterface.IGestureListener;

/**
 * The camera's live picture: the player takes the H.264 frames and keeps the viewing state
 * (projection 0 sphere, 1 asteroid, 2 crystal ball; display mode 101 normal, 102 VR, 103 VR180;
 * interaction 1 motion, 2 touch, 3 both; render offset; filter). PanoramaRenderer draws it.
 */
public class VideoView extends FrameLayout {
    public ProgressBar mProgressBar;
    private final Player mPlayer = new Player();
    private final PanoramaRenderer mRenderer = new PanoramaRenderer();
    private final GestureDetector mGestures;
    private IGestureListener mGestureListener;
    private int mProjectionMode = 0;
    private int mDisplayMode = 101;
    private int mInteractiveMode = 3;
    private int mOffsetX;
    private int mOffsetY;
    private int mFilterType;
    private int mFilterValue;
    private boolean mPlaying = false;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mProgressBar = new ProgressBar(context);
        mProgressBar.setVisibility(GONE);
        addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mGestureListener != null) {
                    mGestureListener.onClick(e);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestures.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPlaying) {
            mRenderer.draw(canvas, mProjectionMode, mDisplayMode, mPlayer.getFrameCount());
        }
    }

    public void setOnGestureListener(IGestureListener listener) {
        mGestureListener = listener;
    }

    /** Starts showing the device's frames. */
    public void startVideo(String url, VPaiDevice device) {
        mPlaying = true;
        invalidate();
    }

    public Player getPlayer() {
        return mPlayer;
    }

    /** Back to the Original filter without beauty, as the page's strips are reset. */
    public void onResume() {
        setFilterMode(0, 0);
        invalidate();
    }

    public void onPause() {
        mPlayer.flush();
    }

    /** Stops showing frames; the player keeps what it was given. */
    public void onDestroy() {
        mPlaying = false;
        mPlayer.stop();
        invalidate();
    }

    public void setProjectionMode(int mode) {
        mProjectionMode = mode;
        invalidate();
    }

    public int getProjectionMode() {
        return mProjectionMode;
    }

    public void setDisplayMode(int mode) {
        mDisplayMode = mode;
        invalidate();
    }

    public int getDisplayMode() {
        return mDisplayMode;
    }

    public void setInteractiveMode(int mode) {
        mInteractiveMode = mode;
    }

    public int getInteractiveMode() {
        return mInteractiveMode;
    }

    public void setRenderOffset(int x, int y) {
        mOffsetX = x;
        mOffsetY = y;
    }

    public void setFilterMode(int type, int value) {
        mFilterType = type;
        mFilterValue = value;
    }

    /** Takes the frames; what it was given can be read back. */
    public class Player {
        private int mFrames = 0;
        private byte[] mLastFrame;
        private MediaPlayer.OnErrorListener mErrorListener;

        public synchronized void writeRawData(byte[] data, int offset, int len, int pts) {
            mLastFrame = new byte[len];
            System.arraycopy(data, offset, mLastFrame, 0, len);
            mFrames++;
            postInvalidate();
        }

        /** Drops the frame waiting to be shown. */
        public synchronized void flush() {
            mLastFrame = null;
        }

        public synchronized void stop() {
            mLastFrame = null;
        }

        public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
            mErrorListener = listener;
        }

        public synchronized int getFrameCount() {
            return mFrames;
        }

        public synchronized byte[] getLastFrame() {
            return mLastFrame;
        }
    }
}
