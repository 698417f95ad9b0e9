/*
 * Plays one video described by intent extras, resumes it from a stored percentage, and reports
 * progress to a server once per minute of playback. A 60-second CountdownView runs only while the
 * player is in the playing state. Each time it ends it restarts and posts a JSON progress record
 * to one of three endpoints chosen by the type extra. The record id returned by the server is kept
 * in spbfscbId so the next post refers to the same record. Play-state callbacks add up watched
 * wall-clock time in mTotalTime, and on exit a logged-in session with a page id hands the page id,
 * percent, total and whole minutes watched back to the caller. Without login, CloseHandler
 * finishes the screen three seconds after playback first starts.
 */
package com.drarotra.thirdschool.modules.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.iwgang.countdownview.CountdownView;

import com.dueeeke.videocontroller.StandardVideoController;
import com.dueeeke.videoplayer.listener.OnVideoViewStateChangeListener;
import com.dueeeke.videoplayer.player.VideoView;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;
import com.drarotra.thirdschool.R;
import com.drarotra.thirdschool.entity.VideoEntity;
import com.drarotra.thirdschool.modules.ui.JsonCallback;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayActivity extends AppCompatActivity {


    /**
     * Message code that CloseHandler reacts to; it ignores any other code.
     */
    private static final int EXIT = 1;
    private VideoView mVideoView;
    private RelativeLayout mRlContainer;
    private ImageView mIvBack;
    private TextView mTvTitle;
    /**
     * Stays true until the first move into the playing state, so the one-time work there
     * (scheduling the guest close and capturing mTotal) runs once.
     */
    private boolean isFirst = true;
    private int yhbId;
    /**
     * Wall-clock start of the current playing stretch; it is set back to 0 once the stretch has
     * been added to mTotalTime.
     */
    private long preTime;
    private long nextTime;
    /**
     * Server record id sent with each upload. It is empty until a reply carries a non-zero id, and
     * a reply with id 0 makes it empty again.
     */
    private String spbfscbId = "";
    private CountdownView mCountdownView;
    /**
     * Selects the upload endpoint: 2 and 3 each have their own, and any other value uses the
     * default one.
     */
    private int mPlayType = 1;
    private String mPageId;
    private String mCurrentPercent;
    /**
     * Duration in milliseconds as text, captured at first play. On exit it stands in for the total
     * when the player reports a duration of 0.
     */
    private String mTotal;
    private int mKcid;
    private boolean mIsLogin;
    private CloseHandler mCloseHandler;
    /**
     * Milliseconds spent playing, summed over every play-to-pause or play-to-completion stretch.
     */
    private long mTotalTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        mVideoView = findViewById(R.id.player);
        mRlContainer = findViewById(R.id.rl_video_container);

        mIvBack = findViewById(R.id.iv_video_back);
        mTvTitle = findViewById(R.id.tv_video_title);
        mCountdownView = findViewById(R.id.countdownview);


        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        String title = intent.getStringExtra("title");
        // A null or empty page id turns off returning a result on exit.
        mPageId = intent.getStringExtra("pageId");

        // The percent arrives as text, for example "25.5", and is combined with the total extra
        // below to pick the start position.
        mCurrentPercent = intent.getStringExtra("percent");
        yhbId = intent.getIntExtra("yhbid", 0);
        String totaltime = intent.getStringExtra("total");

        mPlayType = intent.getIntExtra("type", 1);
        // The kcid extra is read only for type 3, because only uploadTeacherData sends it.
        if (mPlayType == 3) {
            mKcid = intent.getIntExtra("kcid", 0);
        }

        // Defaults to true. When it is false, a handler is created that later closes the screen on
        // its own.
        mIsLogin = intent.getBooleanExtra("isLogin", true);
        if (!mIsLogin) {
            mCloseHandler = new CloseHandler(this);
        }
        mTvTitle.setText(title);
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same exit logic as onBackPressed, so the two must be changed together.
                if (mPageId != null && !mPageId.isEmpty() && mIsLogin) {
                    String percent = getCurrentPercent();
                    String total = getTotal();
                    // Both values are "0" when the player reports no duration. In that case full
                    // completion is reported, along with the duration captured at first play.
                    if (percent.equals("0") && total.equals("0")) {
                        percent = "100";
                        total = mTotal;
                    }

                    Intent i = new Intent();
                    i.putExtra("pageId", mPageId);
                    i.putExtra("percent", percent);
                    i.putExtra("total", total);

                    mVideoView.pause();

                    // Integer division truncates, so 119000 ms gives 1 and 59000 ms gives 0. With
                    // 0 no result is set, and the caller gets the default cancelled result.
                    int minutes = (int) (mTotalTime / 1000 / 60);
                    if (minutes > 0) {
                        i.putExtra("playtime", String.valueOf(minutes));
                        setResult(RESULT_OK, i);
                        finish();
                    } else {
                        finish();
                    }


                } else {
                    finish();
                }

            }
        });
        mVideoView.setUrl(url);
        StandardVideoController controller = new StandardVideoController(this);
        controller.setEnableOrientation(true);


        controller.setTitle(title);
        mVideoView.setVideoController(controller);

        mVideoView.addOnVideoViewStateChangeListener(new OnVideoViewStateChangeListener() {
            @Override
            public void onPlayStateChanged(int playState) {

                Log.d("----", "onPlayStateChanged: 播放状态改变=" + playState);
                // Runs only on the first move into playing, when the duration is known.
                if (playState == VideoView.STATE_PLAYING && isFirst) {

                    if (!mIsLogin && mCloseHandler != null) {
                        // Guests get three seconds of playback before CloseHandler finishes the
                        // activity.
                        mCloseHandler.sendEmptyMessageDelayed(EXIT, 3000);
                    }

                    mTotal = getTotal();
                    isFirst = false;
                }

                if (playState == VideoView.STATE_PLAYING) {
                    preTime = System.currentTimeMillis();
                    // A fresh 60000 ms countdown starts when getSecond returns 0 or 60000.
                    // Otherwise the paused countdown resumes from where it stopped.
                    int second = mCountdownView.getSecond();
                    if (second == 0 || second == 60 * 1000) {
                        mCountdownView.start(60 * 1000);
                    } else {
                        mCountdownView.restart();
                    }

                }
                // Completion ends a stretch just like a pause, so the countdown stops and the
                // watched time is counted.
                if (playState == VideoView.STATE_PAUSED || playState == VideoView.STATE_PLAYBACK_COMPLETED) {
                    nextTime = System.currentTimeMillis();
                    mCountdownView.pause();
                    if (nextTime > preTime) {
                        // For example, playing at 10000 and pausing at 70000 adds 60000 ms; both
                        // marks are then reset to 0.
                        mTotalTime = mTotalTime+(nextTime - preTime);
                        preTime = 0;
                        nextTime = 0;
                    }
                }

            }

            @Override
            public void onPlayerStateChanged(int playerState) {

            }
        });


        //初始化播放进度
        if (mCurrentPercent != null && !mCurrentPercent.equals("0") && !mCurrentPercent.isEmpty()) {
            // Start position in ms is total × percent / 100, so a total of "200000" with a percent
            // of "25.5" gives 51000. Whenever a non-zero percent is passed, the total extra must
            // be numeric text, because Long.valueOf rejects null or non-numeric input.
            int position = (int) Math.abs(Long.valueOf(totaltime) * Double.valueOf(mCurrentPercent) / 100);
            mVideoView.seekTo(position);
            mVideoView.skipPositionWhenPlay(position);
        }

        //若不是wifi，则提示用户
        if (!isWifi()) {
            // Away from Wi-Fi, playback waits for the user to confirm in the dialog.
            createDialog();
        } else {
            mVideoView.start();
        }


        mCountdownView.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
            @Override
            public void onEnd(CountdownView cv) {

                // The countdown restarts before the upload is built, so the next minute is timed
                // even if building the JSON throws.
                mCountdownView.start(60 * 1000);
                try {
                    // Type 2 and type 3 have their own payloads; any other type uses uploadData.
                    if (mPlayType == 2) {
                        uploadPointData("http://school.example/api/dbgl/saveOrUpdateDbspjl");
                    } else if (mPlayType == 3) {
                        uploadTeacherData("http://school.example/app/studentSpace/saveOrUpdateKcspbfjd");
                    } else {
                        uploadData("http://school.example/app/zxyd/saveOrUpdateSpbfxxjd");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Posts a type 3 progress record with the current percent, a completion flag, the duration in
     * whole seconds, the page id as kcfjbId and the course id as kcId. The reply's spbfscbId
     * replaces the stored id.
     */
    private void uploadTeacherData(String url) throws JSONException {

        String currentPercent = getCurrentPercent();
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("spbfscbId", spbfscbId);
        jsonObject.put("yhbId", yhbId);

        jsonObject.put("bfsc", currentPercent);
        // The flag is "1" only when the formatted percent is exactly "100.00", meaning the
        // position rounds to the full duration.
        jsonObject.put("sfbfwb", currentPercent.equals("100.00") ? "1" : "0");

        jsonObject.put("kcfjbId", mPageId);
        jsonObject.put("spzsc", getTotalSeconds());

        jsonObject.put("bfjd", 1);
        jsonObject.put("bfsjd", "");

        jsonObject.put("kcId", mKcid);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), String.valueOf(jsonObject));


        OkGo.<VideoEntity>post(url)
                .tag(this)
                .upRequestBody(body)
                .execute(new JsonCallback<VideoEntity>(){
            @Override
            public void onStart(Request<VideoEntity, ? extends Request> request) {
                super.onStart(request);

            }

            @Override
            public void onSuccess(Response<VideoEntity> response) {
                VideoEntity body = response.body();
                if (body == null || body.getData() == null) {

                    return;
                }
                String zt = body.getData().getZt();

                // A reply id of 0 clears the stored id, so the next upload goes out with an empty
                // one.
                if (body.getData().getSpbfscbId() == 0) {
                    spbfscbId = "";
                } else {
                    spbfscbId = String.valueOf(body.getData().getSpbfscbId());
                }


                if ("1".equals(zt)) {
                    Log.d("----", "onSuccess: 成功");
                } else {
                    Log.d("----", "onSuccess: 失败");
                }
            }

            @Override
            public void onError(Response<VideoEntity> response) {
                super.onError(response);

                Log.d("----", "onError: 请求失败");
            }

        });
    }

    /**
     * Type 2 variant. The shared spbfscbId field carries this endpoint's dbspjlbId, both in the
     * payload and when the reply is stored.
     */
    private void uploadPointData(String url) throws JSONException {
        String currentPercent = getCurrentPercent();

        JSONObject jsonObject = new JSONObject();
        // The stored id goes out under this endpoint's key, dbspjlbId.
        jsonObject.put("dbspjlbId", spbfscbId);
        jsonObject.put("yhbId", yhbId);

        jsonObject.put("bfsjd", "");
        jsonObject.put("bfsc", currentPercent);
        jsonObject.put("sfbfwb", currentPercent.equals("100.00") ? "1" : "0");

        jsonObject.put("dbspId", mPageId);
        jsonObject.put("spzsc", getTotalSeconds());

        jsonObject.put("xxsc", 1);


        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), String.valueOf(jsonObject));


        OkGo.<VideoEntity>post(url)
                .tag(this)
                .upRequestBody(body)
                .execute(new JsonCallback<VideoEntity>(){
            @Override
            public void onStart(Request<VideoEntity, ? extends Request> request) {
                super.onStart(request);

            }

            @Override
            public void onSuccess(Response<VideoEntity> response) {
                VideoEntity body = response.body();
                if (body == null || body.getData() == null) {

                    return;
                }
                String zt = body.getData().getZt();

                // The reply's dbspjlbId, not spbfscbId, decides the stored id for this endpoint.
                if (body.getData().getDbspjlbId() == 0) {
                    spbfscbId = "";
                } else {
                    spbfscbId = String.valueOf(body.getData().getDbspjlbId());
                }


                if ("1".equals(zt)) {
                    Log.d("----", "onSuccess: 成功");
                } else {
                    Log.d("----", "onSuccess: 失败");
                }
            }

            @Override
            public void onError(Response<VideoEntity> response) {
                super.onError(response);

                Log.d("----", "onError: 请求失败");
            }


        });


    }

    /**
     * Default variant for any type other than 2 or 3. It sends the page id as spzyId and stores
     * the reply's spbfscbId.
     */
    private void uploadData(String url) throws JSONException {
        String currentPercent = getCurrentPercent();
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("spbfscbId", spbfscbId);
        jsonObject.put("yhbId", yhbId);

        jsonObject.put("bfsc", currentPercent);
        jsonObject.put("sfbfwb", currentPercent.equals("100.00") ? "1" : "0");

        jsonObject.put("spzyId", mPageId);
        jsonObject.put("spzsc", getTotalSeconds());

        jsonObject.put("bfjd", 1);


        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), String.valueOf(jsonObject));


        OkGo.<VideoEntity>post(url)
                .tag(this)
                .upRequestBody(body)
                .execute(new JsonCallback<VideoEntity>(){
            @Override
            public void onStart(Request<VideoEntity, ? extends Request> request) {
                super.onStart(request);

            }

            @Override
            public void onSuccess(Response<VideoEntity> response) {
                VideoEntity body = response.body();
                if (body == null || body.getData() == null) {

                    return;
                }
                String zt = body.getData().getZt();

                if (body.getData().getSpbfscbId() == 0) {
                    spbfscbId = "";
                } else {
                    spbfscbId = String.valueOf(body.getData().getSpbfscbId());
                }


                if ("1".equals(zt)) {
                    Log.d("----", "onSuccess: 成功");
                } else {
                    Log.d("----", "onSuccess: 失败");
                }
            }

            @Override
            public void onError(Response<VideoEntity> response) {
                super.onError(response);

                Log.d("----", "onError: 请求失败");
            }

        });

    }

    //创建对话框
    private void createDialog() {
        // Only the positive button starts playback; the negative button just dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("警告");
        builder.setMessage("当前不是wifi环境下播放，是否要继续?");
        builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mVideoView.start();

            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    //检测当前网络是否为wifi
    private boolean isWifi() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline, getActiveNetworkInfo can return null. That counts as not Wi-Fi, so the dialog
        // is shown.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return (info != null && (info.getType() == ConnectivityManager.TYPE_WIFI));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Calling the overridden getResources resets a non-default font scale before the
        // superclass handles the change.
        if (newConfig.fontScale != 1) {
            getResources();
        }
        super.onConfigurationChanged(newConfig);
        // Landscape hides the container, leaving the player on its own; portrait shows the
        // container again.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mRlContainer.setVisibility(View.GONE);
        } else {
            mRlContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Position / duration × 100, formatted with two decimals, so 30000 of 120000 gives "25.00". A
     * duration of 0 gives the bare "0" that the exit code checks for.
     */
    private String getCurrentPercent() {

        Double current = Double.valueOf(mVideoView.getCurrentPosition());
        Double total = Double.valueOf(mVideoView.getDuration());
        String format;
        if (total == 0) {
            format = "0";
        } else {
            // The result always has two decimals with a point, for example "7.00", in every locale.
            DecimalFormat decimalFormat = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
            format = decimalFormat.format(current / total * 100);
        }
        return format;
    }

    private String getTotalSeconds() {

        // The duration is truncated to whole seconds, so 125900 ms gives "125".
        return String.valueOf(mVideoView.getDuration() / 1000);
    }

    private String getTotal() {

        return String.valueOf(mVideoView.getDuration());
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The player follows the activity lifecycle: it pauses in onPause and resumes in onResume.
        mVideoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVideoView.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player when the activity is destroyed.
        mVideoView.release();
    }


    @Override
    public void onBackPressed() {
        // Same exit logic as the back button listener in onCreate.
        if (mPageId != null && !mPageId.isEmpty() && mIsLogin) {
            String percent = getCurrentPercent();
            String total = getTotal();
            if (percent.equals("0") && total.equals("0")) {
                percent = "100";
                total = mTotal;
            }

            Intent intent = new Intent();


            intent.putExtra("pageId", mPageId);
            intent.putExtra("percent", percent);
            intent.putExtra("total", total);

            mVideoView.pause();

            int minutes = (int) (mTotalTime / 1000 / 60);
            if (minutes > 0) {
                intent.putExtra("playtime", String.valueOf(minutes));
                setResult(RESULT_OK, intent);
                finish();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Whenever the configuration shows a non-default font scale, it is replaced with defaults, so
     * text size here ignores the system font setting.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if (res.getConfiguration().fontScale != 1) {//非默认值
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();//设置默认
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    /**
     * The handler is static and holds only a weak reference, so a pending delayed message does not
     * keep a destroyed activity alive. Once the reference is cleared, the message does nothing.
     */
    public static class CloseHandler extends Handler {
        WeakReference<Activity> mWeakReference;

        public CloseHandler(Activity activity) {
            mWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Activity activity = mWeakReference.get();
            if (activity == null) {
                return;
            }


            if (msg.what == EXIT) {
                // Finishes with RESULT_OK and no data, whatever progress was made.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }

        }
    }
}
