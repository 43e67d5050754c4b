/*
 * Replacement for the camera maker's library (com.via.vpailib), which no registry serves.
 * Output type 1 records the H.264 (Annex B) fed through feedPesData into file + ".tmp" and, at
 * stopRecording, muxes it into file as MP4 with org.mp4parser, each picture lasting until the
 * next one's presentation time (the picture's size is the stream's own, from its SPS).
 * With setTimeScale(1) (lapse) one frame a second is kept and played at configureVideo's rate.
 * Output type 2 stands in for RTMP publishing, which no served package does here: it takes the
 * frames and counts them. The microphone is a device: configureAudio is accepted and no audio is
 * captured.
 */
package com.via.vpailib.vpaiinterface;

import org.mp4parser.Container;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.muxer.FileDataSourceImpl;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.tracks.h264.H264TrackImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FlexibleRecorder {
    public static final int OUTPUT_FILE = 1;
    public static final int OUTPUT_RTMP = 2;
    /** onStop's status when nothing could be written. */
    public static final int ERROR_NO_DATA = -3;

    protected String mOutput;
    protected int mOutputType;
    private int mTimeScale = 0;
    private int mFps = 25;
    private OutputStream mTmp;
    private RecorderStatusListener mListener;
    private Timer mTimer;
    private long mStartTime;
    private long mLastKeptSecond = -1;
    private int mFrames = 0;
    private boolean mHeaderSeen = false;
    /** The presentation times (ms) of the pictures written. */
    private final List<Integer> mTimes = new ArrayList<Integer>();

    public void setOutput(String output, int type) {
        mOutput = output;
        mOutputType = type;
    }

    /** 1: lapse. */
    public void setTimeScale(int timeScale) {
        mTimeScale = timeScale;
    }

    public void configureVideo(int width, int height, int fps, int bitrate, String mime, boolean enable) {
        mFps = fps;
    }

    public void configureAudio(int channels, int sampleRate, int bitrate, int format, String mime, boolean enable) {
    }

    public synchronized void startRecording(RecorderStatusListener listener) {
        mListener = listener;
        final boolean lapse = mTimeScale == 1;
        try {
            if (mOutputType == OUTPUT_FILE) {
                mTmp = new FileOutputStream(mOutput + ".tmp");
            }
        } catch (IOException e) {
            listener.onStart(ERROR_NO_DATA, lapse);
            return;
        }
        mStartTime = System.currentTimeMillis();
        mTimer = new Timer("RecorderTime");
        mTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                mListener.onRecordingTime(System.currentTimeMillis() - mStartTime, lapse);
            }
        }, 1000, 1000);
        listener.onStart(0, lapse);
    }

    /**
     * One access unit (or SPS/PPS) of H.264; pts in ms. Ignored unless recording; the file starts
     * at the first SPS, since nothing before it can be decoded.
     */
    public synchronized void feedPesData(byte[] data, int len, boolean video, int pts) {
        if (mTimer == null || !video) {
            return;
        }
        mFrames++;
        boolean parameterSets = len > 4 && ((data[4] & 0x1F) == 7 || (data[3] & 0x1F) == 7);
        mHeaderSeen |= parameterSets;
        if (mTmp == null || !mHeaderSeen) {
            return;
        }
        if (mTimeScale == 1 && !parameterSets) {
            long second = (System.currentTimeMillis() - mStartTime) / 1000;
            if (second == mLastKeptSecond) {
                return;
            }
            mLastKeptSecond = second;
        }
        try {
            mTmp.write(data, 0, len);
            if (hasPicture(data, len)) {
                mTimes.add(pts);
            }
        } catch (IOException e) {
            mListener.onError(e.toString(), mTimeScale == 1);
        }
    }

    public synchronized void stopRecording() {
        if (mTimer == null) {
            return;
        }
        mTimer.cancel();
        mTimer = null;
        boolean lapse = mTimeScale == 1;
        if (mOutputType != OUTPUT_FILE) {
            mListener.onStop(mFrames > 0 ? 0 : ERROR_NO_DATA, lapse);
            return;
        }
        File tmp = new File(mOutput + ".tmp");
        int status = 0;
        try {
            mTmp.close();
            TimedTrack track = new TimedTrack(new FileDataSourceImpl(tmp), mFps * 1000L);
            if (!lapse) {
                track.follow(mTimes, mFps);
            }
            Movie movie = new Movie();
            movie.addTrack(track);
            Container mp4 = new DefaultMp4Builder().build(movie);
            FileOutputStream out = new FileOutputStream(mOutput);
            try {
                mp4.writeContainer(out.getChannel());
            } finally {
                out.close();
            }
            track.close();
        } catch (Exception e) {
            new File(mOutput).delete();
            status = ERROR_NO_DATA;
        }
        tmp.delete();
        mListener.onStop(status, lapse);
    }

    /** Whether the Annex B data holds a slice of a picture (NAL types 1 to 5). */
    private static boolean hasPicture(byte[] data, int len) {
        for (int i = 2; i + 1 < len; i++) {
            int type = data[i + 1] & 0x1F;
            if (data[i] == 1 && data[i - 1] == 0 && data[i - 2] == 0 && type >= 1 && type <= 5) {
                return true;
            }
        }
        return false;
    }

    /** The H.264 track, its sample entry with the picture's size, its durations from given times. */
    private static class TimedTrack extends H264TrackImpl {
        TimedTrack(FileDataSourceImpl source, long timescale) throws IOException {
            super(source, "eng", timescale, 1000);
            VisualSampleEntry entry = (VisualSampleEntry) getSampleEntries().get(0);
            entry.setWidth((int) getTrackMetaData().getWidth());
            entry.setHeight((int) getTrackMetaData().getHeight());
        }

        /** Each picture lasts until the next one's time (ms); the last one as long as the average. */
        void follow(List<Integer> times, int fps) {
            int n = decodingTimes.length;
            if (times.size() != n || n < 2) {
                return;
            }
            for (int i = 0; i + 1 < n; i++) {
                decodingTimes[i] = (long) (times.get(i + 1) - times.get(i)) * fps;
            }
            decodingTimes[n - 1] = (long) (times.get(n - 1) - times.get(0)) * fps / (n - 1);
        }
    }
}
