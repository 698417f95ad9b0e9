/*
 * Records audio with MediaRecorder into a new millisecond-named .amr file in the app's external
 * files directory, with source, encoder and format fixed by a Builder. start() first stops any
 * current recording, then configures, prepares and starts a new recorder; stop() does nothing when
 * idle, so it can be called any number of times. While recording, a main-thread task reads the
 * peak amplitude at the Builder's interval and logs it as decibels. With a positive limit from
 * setMaximum, the max-duration event calls stop().
 */
package com.drarotra.thirdschool.utils;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * 语音录制: 录到应用自己的文件, 到达最长时间后自动停止
 */
public class MediaRecorderUtils {

    private static final String TAG = "MediaRecorderUtils";

    private final Context mContext;
    private final int mAudioSource;
    private final int mAudioEncoder;
    private final int mOutputFormat;
    private final int mDecibelSpace;
    /**
     * Bound to the main looper, so the decibel task runs on the main thread whichever thread calls
     * start().
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaRecorder mMediaRecorder;
    private String mPath;
    private int mMaximum;

    // 按间隔记录音量(分贝)
    private final Runnable mDecibelTask = new Runnable() {
        @Override
        public void run() {
            // Ends the polling loop once stop() has cleared the recorder.
            if (mMediaRecorder == null) {
                return;
            }
            // Peak amplitude since the previous call.
            int amplitude = mMediaRecorder.getMaxAmplitude();
            // Only values above 1 are logged, so log10 is positive and never log10(0); e.g. 1000
            // gives 60 dB, 32767 about 90.3 dB.
            if (amplitude > 1) {
                Log.d(TAG, "decibel: " + 20 * Math.log10(amplitude));
            }
            mHandler.postDelayed(this, mDecibelSpace);
        }
    };

    private MediaRecorderUtils(Builder builder) {
        mContext = builder.mContext;
        mAudioSource = builder.mAudioSource;
        mAudioEncoder = builder.mAudioEncoder;
        mOutputFormat = builder.mOutputFormat;
        mDecibelSpace = builder.mDecibelSpace;
    }

    /**
     * 最长录制时间
     *
     * @param maximum 秒
     */
    public void setMaximum(int maximum) {
        // Read only by start(), so a change takes effect at the next recording.
        mMaximum = maximum;
    }

    public synchronized void start() {
        // Ends and releases any recorder already running, so two never hold the microphone at
        // once.
        stop();
        mPath = new File(mContext.getExternalFilesDir(null), System.currentTimeMillis() + ".amr").getAbsolutePath();
        mMediaRecorder = new MediaRecorder();
        // MediaRecorder needs this order: audio source, then output format, then encoder and
        // output file, all before prepare; otherwise it throws IllegalStateException.
        mMediaRecorder.setAudioSource(mAudioSource);
        mMediaRecorder.setOutputFormat(mOutputFormat);
        mMediaRecorder.setAudioEncoder(mAudioEncoder);
        mMediaRecorder.setOutputFile(mPath);
        if (mMaximum > 0) {
            // Seconds to milliseconds, e.g. 60 gives 60000; zero or negative leaves no limit.
            mMediaRecorder.setMaxDuration(mMaximum * 1000);
        }
        mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    stop();
                }
            }
        });
        try {
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            mHandler.post(mDecibelTask);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "start failed", e);
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    public synchronized void stop() {
        if (mMediaRecorder == null) {
            return;
        }
        // Pending decibel posts are removed first so none runs against the recorder being
        // released.
        mHandler.removeCallbacks(mDecibelTask);
        try {
            // MediaRecorder.stop throws RuntimeException when stopped too soon after start with no
            // data; it is caught so release still runs, and the file may then be unusable.
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "stop failed", e);
        }
        mMediaRecorder.release();
        mMediaRecorder = null;
    }

    public String getPath() {
        // The last start's path, kept after stop or failure; null before the first start.
        return mPath;
    }

    public void onDestroy() {
        stop();
    }

    /**
     * Defaults: microphone, AMR wideband encoder and container, decibel log every 100 ms.
     */
    public static class Builder {

        private final Context mContext;
        private int mAudioSource = MediaRecorder.AudioSource.MIC;
        private int mAudioEncoder = MediaRecorder.AudioEncoder.AMR_WB;
        private int mOutputFormat = MediaRecorder.OutputFormat.AMR_WB;
        private int mDecibelSpace = 100;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setAudioSource(int audioSource) {
            mAudioSource = audioSource;
            return this;
        }

        public Builder setAudioEncoder(int audioEncoder) {
            mAudioEncoder = audioEncoder;
            return this;
        }

        public Builder setOutputFormat(int outputFormat) {
            mOutputFormat = outputFormat;
            return this;
        }

        /**
         * 记录音量的间隔(毫秒)
         */
        public Builder setDecibelSpace(int decibelSpace) {
            mDecibelSpace = decibelSpace;
            return this;
        }

        public MediaRecorderUtils build() {
            return new MediaRecorderUtils(this);
        }
    }
}
