/*
 * Plays clips in VideoPlayActivity under Robolectric's media player and a faked network, advancing
 * the main looper clock to simulate watching time. Each test opens the screen from the intent the
 * page's bridge call started and plays for some seconds. It then reads the progress the server
 * received per endpoint, and the JavaScript the page got back once the screen's result is
 * answered. The video type argument selects which endpoint the progress goes to.
 */
package com.drarotra.thirdschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSONObject;
import com.dueeeke.videocontroller.StandardVideoController;
import com.dueeeke.videoplayer.player.VideoView;
import com.drarotra.thirdschool.modules.ui.video.VideoPlayActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Map;

/** Jobs 25, 26 and 32: playback, the guest's preview and progress reporting. */
public class VideoTest extends AppTest {

    static final String LESSON = "http://school.example/video/lesson1.mp4";
    static final String PREVIEW = "http://school.example/video/preview.mp4";
    /**
     * Progress endpoint for type 1 videos.
     */
    static final String GENERAL = "/app/zxyd/saveOrUpdateSpbfxxjd";

    @Before
    public void clipsOverWifi() {
        // Wi-Fi by default, so playback starts without the mobile-data dialog that one test
        // triggers.
        network(ConnectivityManager.TYPE_WIFI);
        // Registers each clip with the shadow player as 600000 ms and 200000 ms long, so playback
        // can prepare and seek.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LESSON), new ShadowMediaPlayer.MediaInfo(600_000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PREVIEW), new ShadowMediaPlayer.MediaInfo(200_000, 0));
        // Emptied so records() waits for this test's own upload.
        server.progress.clear();
    }

    void network(int type) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    static VideoView player(Activity screen) {
        return screen.findViewById(R.id.player);
    }

    static void play(long seconds) {
        // Advancing the clock runs the player's timers as if that much time had been watched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The record the server holds for the endpoint, once the minute's upload has arrived. */
    static Map<Integer, JSONObject> records(String path) throws InterruptedException {
        // The map for a path appears once its first report arrives; it is keyed by the record id
        // the server assigned.
        await(() -> server.progress.containsKey(path));
        return server.progress.get(path);
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void playCurrentVideoResumesReportsEachMinuteAndReturnsThePercent() throws Throwable {
        // Starts a type 1 video at 50 percent of 600000 ms, so playback resumes at 300000 ms.
        page("playCurrentVideo", LESSON, "第一课", "K1", "50", "600000", true, 7, 1, 0);
        Intent request = started();
        VideoPlayActivity screen = open(VideoPlayActivity.class, request);
        assertEquals(300_000, player(screen).getCurrentPosition());
        play(61);
        Map<Integer, JSONObject> records = records(GENERAL);
        int id = records.keySet().iterator().next();
        assertEquals("K1", records.get(id).getString("spzyId"));
        // After 61 seconds, 360000 of 600000 ms have been watched, which is 60 percent. The German
        // locale checks that the figure still uses a dot.
        assertTrue(records.get(id).getString("bfsc").startsWith("60.0"));
        // The screen keeps the id the server returned, as a string, so the next report updates
        // that record.
        await(() -> String.valueOf(id).equals(field(screen, "spbfscbId")));
        play(61);
        // Another minute gives 420000 ms, 70 percent, written over the same record, hence a single
        // entry.
        await(() -> records.get(id).getString("bfsc").startsWith("70.0"));
        assertEquals(1, records.size());
        screen.onBackPressed();
        answer(request, screen);
        // Back returns the last percent to the page through uploadPercent.
        assertTrue(loaded().startsWith("javascript:uploadPercent('70."));
    }

    @Test
    public void aGuestsPreviewEndsAfterThreeSecondsAndThePageIsToldToLogIn() throws Throwable {
        // With false, the viewer is a guest. The screen is still open after 2 seconds and closed
        // after 3, and the page is sent jumpLogin.
        page("playVideo", PREVIEW, "试看", false);
        Intent request = started();
        VideoPlayActivity screen = open(VideoPlayActivity.class, request);
        play(2);
        assertFalse(screen.isFinishing());
        play(1);
        assertTrue(screen.isFinishing());
        answer(request, screen);
        assertEquals("javascript:jumpLogin()", loaded());
    }

    @Test
    public void offWifiTheDialogAsksFirstAndLandscapeHidesTheTopBar() throws Throwable {
        // On mobile data the screen waits in STATE_IDLE until the dialog's positive button is
        // pressed.
        network(ConnectivityManager.TYPE_MOBILE);
        page("playVideo", PREVIEW, "第二课");
        ActivityController<VideoPlayActivity> controller = Robolectric.buildActivity(VideoPlayActivity.class, started()).setup();
        VideoPlayActivity screen = controller.get();
        assertEquals(VideoView.STATE_IDLE, player(screen).getCurrentPlayState());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(VideoView.STATE_PLAYING, player(screen).getCurrentPlayState());
        // Pausing the activity pauses playback, and resuming restarts it.
        controller.pause();
        assertEquals(VideoView.STATE_PAUSED, player(screen).getCurrentPlayState());
        controller.resume();
        assertEquals(VideoView.STATE_PLAYING, player(screen).getCurrentPlayState());

        StandardVideoController controls = find(player(screen), StandardVideoController.class);
        // Clicking the controller's third child requests landscape.
        controls.getChildAt(2).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        // Requesting an orientation does not rotate the test device. The test sets the land
        // qualifier and delivers the configuration change itself, after which the top container is
        // gone.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(View.GONE, screen.findViewById(R.id.rl_video_container).getVisibility());
        // Tearing down the activity returns the player to STATE_IDLE.
        controller.pause().stop().destroy();
        assertEquals(VideoView.STATE_IDLE, player(screen).getCurrentPlayState());
    }

    @Test
    public void eachTypeReportsToItsOwnEndpointAndAShortWatchReturnsNothing() throws Throwable {
        // Type 2 reports to the dbgl endpoint with the given id as dbspId.
        page("playCurrentVideo", LESSON, "点播", "D3", "0", "600000", true, 7, 2, 0);
        VideoPlayActivity screen = open(VideoPlayActivity.class, started());
        play(61);
        JSONObject point = records("/api/dbgl/saveOrUpdateDbspjl").values().iterator().next();
        assertEquals("D3", point.getString("dbspId"));
        screen.finish();

        // Type 3 reports to the course endpoint with the last argument, 88, as kcId and with a
        // kcfjbId filled in.
        page("playCurrentVideo", LESSON, "课程", "C5", "0", "600000", true, 7, 3, 88);
        Intent request = started();
        screen = open(VideoPlayActivity.class, request);
        play(61);
        JSONObject course = records("/app/studentSpace/saveOrUpdateKcspbfjd").values().iterator().next();
        assertEquals(88, course.getIntValue("kcId"));
        assertNotNull(course.getString("kcfjbId"));

        page("playCurrentVideo", LESSON, "课程", "C5", "0", "600000", true, 7, 1, 0);
        request = started();
        screen = open(VideoPlayActivity.class, request);
        // 30 seconds is less than the minute the first report needed above, so the back control
        // returns RESULT_CANCELED.
        play(30);
        screen.findViewById(R.id.iv_video_back).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
