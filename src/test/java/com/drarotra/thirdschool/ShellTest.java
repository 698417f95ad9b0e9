/*
 * Exercises the home screen's web shell through the X5 web view's clients and the underlying
 * Robolectric web view. It covers page loading and settings, progress, alerts, link routing,
 * downloads, SSL errors, back handling, the file chooser and the single bridge calls made with
 * page(). Outcomes are read from what the shell did: the last loaded URL, the last started intent,
 * the latest toast, and whether the home activity is finishing.
 */
package com.drarotra.thirdschool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.drarotra.thirdschool.modules.ui.OutWebActivity;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.ValueCallback;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

/** Jobs 1-13: the web shell and its small bridge jobs. */
public class ShellTest extends AppTest {

    @Test
    public void launchShowsTheWebAppWithItsSettings() {
        // Launch loads the web app's base URL with JavaScript and DOM storage on and the upload
        // bar hidden.
        assertEquals("http://webapp.example/app/", loaded());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertEquals(View.GONE, home.findViewById(R.id.upload_progress).getVisibility());
    }

    @Test
    public void progressBarFollowsThePageAndHidesAtItsMax() {
        ProgressBar bar = home.findViewById(R.id.web_progress_bar);
        // A partial value shows the bar and mirrors the percentage; once 100 has been reported the
        // bar is hidden.
        x5.getWebChromeClient().onProgressChanged(x5, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        x5.getWebChromeClient().onProgressChanged(x5, 100);
        x5.getWebChromeClient().onProgressChanged(x5, 100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void pageAlertIsToastedAndConfirmed() {
        boolean[] confirmed = {false};
        // Returning true means the shell handles the alert itself. The confirm runs from posted
        // work, hence idle() before checking it.
        assertTrue(x5.getWebChromeClient().onJsAlert(x5, loaded(), "作业已提交", new JsResult() {
            public void confirm() {
                confirmed[0] = true;
            }

            public void cancel() {
            }
        }));
        idle();
        assertTrue(confirmed[0]);
        assertEquals("作业已提交", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksDialStayOrLeave() {
        // tel: links are handed to a view intent so the dialer opens, and the web view does not
        // load them.
        assertTrue(x5.getWebViewClient().shouldOverrideUrlLoading(x5, "tel:10086"));
        Intent dial = started();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        // A link on the web app's own host stays in the web view and starts nothing, even over
        // https.
        assertTrue(x5.getWebViewClient().shouldOverrideUrlLoading(x5, "https://webapp.example/app/news"));
        assertEquals("https://webapp.example/app/news", loaded());
        assertNull(started());
        // Another host, or a non-web scheme like weixin:, leaves for an outside app through a view
        // intent.
        assertTrue(x5.getWebViewClient().shouldOverrideUrlLoading(x5, "http://news.example/a"));
        assertEquals("http://news.example/a", started().getDataString());
        assertTrue(x5.getWebViewClient().shouldOverrideUrlLoading(x5, "weixin://dl/chat"));
        assertEquals("weixin://dl/chat", started().getDataString());
    }

    @Test
    public void downloadsOpenTheBrowserAndSslErrorsCancel() {
        // A download is not fetched in the shell; its URL is opened in a browser through a
        // browsable view intent.
        shadowOf(web).getDownloadListener().onDownloadStart("http://webapp.example/f.pdf", "ua", "", "application/pdf", 9);
        Intent browser = started();
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("http://webapp.example/f.pdf", browser.getDataString());
        boolean[] cancelled = {false};
        // The shell cancels the request on an SSL error, even when the error object is null.
        x5.getWebViewClient().onReceivedSslError(x5, new SslErrorHandler() {
            public void proceed() {
            }

            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void backGoesThroughHistoryThenTwoPressesExit() throws Throwable {
        // With history available, back goes one page back and the key is reported as handled.
        shadowOf(web).setCanGoBack(true);
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // Without history, the first back press only toasts and the second finishes the activity.
        home.onBackPressed();
        assertFalse(home.isFinishing());
        assertEquals("再点一次退出", ShadowToast.getTextOfLatestToast());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void pageQuitClosesTheApp() throws Throwable {
        page("Quit");
        assertTrue(home.isFinishing());
    }

    @Test
    public void fileInputGetsThePickedPhotoOrNullOnCancel() throws Exception {
        // A one-slot array lets the lambda store each value the chooser delivers, including null.
        Uri[][] received = {null};
        ValueCallback<Uri[]> callback = value -> received[0] = value;
        x5.getWebChromeClient().onShowFileChooser(x5, callback, null);
        // Option 1 of the source dialog opens the gallery with ACTION_GET_CONTENT.
        choose(1);
        Intent gallery = started();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        Uri photo = Uri.fromFile(file("DCIM/a.jpg", "a"));
        answer(gallery, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, received[0]);
        x5.getWebChromeClient().onShowFileChooser(x5, callback, null);
        // Cancelling the source dialog answers the callback with null once posted work has run.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertNull(received[0]);

        x5.getWebChromeClient().onShowFileChooser(x5, callback, null);
        // Option 0 is the camera. Its result carries no data, so the shell reports the Uri of its
        // own crop file, mCropFile.
        choose(0);
        answer(started(), Activity.RESULT_OK, null);
        assertEquals(Uri.fromFile((java.io.File) field(home, "mCropFile")), received[0][0]);

        x5.getWebChromeClient().onShowFileChooser(x5, callback, null);
        choose(1);
        // A cancelled pick also answers null, replacing the crop Uri left from the previous round.
        answer(started(), Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    @Test
    public void permissionRefusedForGoodOpensTheAppSettingsDialog() throws Throwable {
        // With CALL_PHONE denied, a denial result for the request code passed here sends the user
        // to the EasyPermissions app settings dialog.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        page("CallPhone", "10086");
        home.onRequestPermissionsResult(1006, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void uploadUserNameCallsDemoInit() throws Throwable {
        page("uploadUserName");
        // The call answers with demoInit and the fixed user name admin.
        assertEquals("javascript:demoInit('admin')", loaded());
    }

    @Test
    public void jumpOutWebShowsTheUrlInItsOwnScreenAndIgnoresAnEmptyOne() throws Throwable {
        // An empty URL starts nothing. A real one opens OutWebActivity, which loads it in a
        // platform WebView found in its view tree.
        page("jumpOutWeb", "");
        assertNull(started());
        page("jumpOutWeb", "http://news.example/a");
        OutWebActivity out = open(OutWebActivity.class, started());
        android.webkit.WebView view = find(out.getWindow().getDecorView(), android.webkit.WebView.class);
        assertEquals("http://news.example/a", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void shareOpensTheShareSheet() throws Throwable {
        page("share", "运动会", "报名开始", "http://webapp.example/app/n/1");
        Intent chooser = started();
        // The share sheet wraps the send intent: the subject is the title, and the text is the
        // description and URL joined by a newline.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("运动会", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("报名开始\nhttp://webapp.example/app/n/1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void callPhoneCallsTheNumber() throws Throwable {
        page("CallPhone", "10086");
        Intent call = started();
        // CallPhone places the call directly with ACTION_CALL, unlike tel: links, which only open
        // the dialer.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
    }

    @Test
    public void showAlertToastsTheMessage() throws Throwable {
        page("ShowAlert", "明天停课");
        assertEquals("明天停课", ShadowToast.getTextOfLatestToast());
    }
}
