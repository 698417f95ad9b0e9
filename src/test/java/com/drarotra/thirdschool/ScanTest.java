/*
 * Drives the QR scan and sign-in flows end to end. scan() renders a real barcode into a camera
 * preview frame that CaptureActivity decodes, and signIn() opens the sign-in result screen
 * straight from intent extras. result() polls that screen's text, since it is filled only once the
 * school server has replied. The tests seed server state (activities, logins, a custom HTTP
 * context) and then read the records it keeps, such as signIns and thirdSignIns keyed by "batch or
 * activity/user".
 */
package com.drarotra.thirdschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarotra.thirdschool.modules.ui.scan.CaptureActivity;
import com.drarotra.thirdschool.modules.ui.scan.CaptureResultRequestActivity;
import com.drarotra.thirdschool.modules.ui.scan.ScanSuccessActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.sun.net.httpserver.HttpServer;
import com.tencent.smtt.sdk.CookieManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 22-24 and 28-31: scanning, the school and the third-party sign-in, the success screen. */
public class ScanTest extends AppTest {

    /**
     * School code: content.url names the sign-in endpoint, and qrCodeTime is what the server later
     * stores for the sign-in.
     */
    static final String SCHOOL_QR = "{\"content\":{\"url\":\"sign/qrSignIn\",\"activeId\":\"A7\",\"qrCodeTime\":1797500000000}}";
    /**
     * Third-party code: pc is the batch that the page later receives through setJf.
     */
    static final String THIRD_QR = "{\"url\":\"http://school.example/app/thirdScan\",\"pc\":\"P42\"}";

    /** The camera sees the code: CaptureActivity decodes the preview frame and hands the text back. */
    void scan(String text, BarcodeFormat format) throws Exception {
        // The page's request to start the capture screen; its result is answered back at the end.
        Intent request = started();
        CaptureActivity capture = open(CaptureActivity.class, request);
        Camera camera = (Camera) field(capture, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new MultiFormatWriter().encode(text, format, size.width, size.height);
        // Preview frames are NV21: a width×height luminance plane followed by half as many chroma
        // bytes, so a 640×480 preview needs 460800 bytes. Only the luminance plane is drawn, with
        // dark modules as 0 and light ones as 255; chroma stays zero.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
        }
        // An all-zero frame of the same size holds no code, so capture must stay open; only the
        // drawn frame then finishes it.
        shadowOf(camera).invokePreviewCallback(new byte[frame.length]);
        assertTrue(!capture.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(capture.isFinishing());
        // Passes CaptureActivity's result back to the activity that started it, which then acts on
        // the decoded text.
        answer(request, capture);
    }

    /** The sign-in screen's answer once the server has answered. */
    static String result(CaptureResultRequestActivity screen) throws InterruptedException {
        TextView text = screen.findViewById(R.id.tv_show_success);
        // The text starts empty and is filled only after the server replies, so this polls until
        // it is non-empty.
        await(() -> text.getText().length() > 0);
        return text.getText().toString();
    }

    static CaptureResultRequestActivity signIn(String barCode, String cookie, boolean third) {
        // Builds the sign-in intent by hand, skipping the scan. A null cookie is passed through as
        // is, and one failure case relies on that.
        Intent intent = new Intent().putExtra("barCode", barCode).putExtra("cookie", cookie).putExtra("third", third)
                .putExtra("yhm", "u9");
        return open(CaptureResultRequestActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), CaptureResultRequestActivity.class));
    }

    @Test
    public void scanQrCodeHandsTheCodeToThePage() throws Throwable {
        page("ScanQRCode");
        scan("ROOM-204", BarcodeFormat.QR_CODE);
        assertEquals("javascript:app2web('ROOM-204')", loaded());
    }

    @Test
    public void captureReadsOneDimensionalCodes() throws Throwable {
        page("ScanQRCode");
        scan("6901234567892", BarcodeFormat.EAN_13);
        assertEquals("javascript:app2web('6901234567892')", loaded());
    }

    @Test
    public void startScanSignsInOnceWithThePagesCookie() throws Throwable {
        // Registers activity A7 and a logged-in session, puts that session's cookie on the app URL
        // and reports the page as finished. The later sign-in therefore carries stu1's cookie, as
        // the A7/stu1 record shows.
        server.addActivity("A7", "升旗仪式");
        CookieManager.getInstance().setCookie("http://webapp.example/app/", server.login("stu1"));
        x5.getWebViewClient().onPageFinished(x5, "http://webapp.example/app/");
        page("startScan");
        scan(SCHOOL_QR, BarcodeFormat.QR_CODE);
        Intent signIn = started();
        CaptureResultRequestActivity screen = open(CaptureResultRequestActivity.class, signIn);
        assertEquals("签到成功", result(screen));
        // The server stores the code's qrCodeTime as the sign-in value.
        assertEquals("1797500000000", server.signIns.get("A7/stu1"));
        // Reopening the same intent signs in again. The server refuses the duplicate, and the
        // screen swaps in the wrong-code icon, which is compared by the resource id each drawable
        // was created from.
        CaptureResultRequestActivity again = open(CaptureResultRequestActivity.class, signIn);
        assertEquals("已签到，请勿重复签到", result(again));
        assertEquals(shadowOf(again.getResources().getDrawable(R.mipmap.ico_qrcode_wrong, null)).getCreatedFromResId(),
                shadowOf(((ImageView) again.findViewById(R.id.iv_qrcode_right)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void thirdScanSignsInAndBackGivesThePageTheBatch() throws Throwable {
        page("thirdScan", "u9");
        scan(THIRD_QR, BarcodeFormat.QR_CODE);
        Intent signIn = started();
        CaptureResultRequestActivity screen = open(CaptureResultRequestActivity.class, signIn);
        assertEquals("签到成功", result(screen));
        assertTrue(server.thirdSignIns.containsKey("P42/u9"));
        // Back from the success screen returns the batch, P42, to the page.
        screen.onBackPressed();
        answer(signIn, screen);
        assertEquals("javascript:setJf('P42')", loaded());
    }

    @Test
    public void schoolSignInFailuresShowTheirReason() throws Exception {
        assertEquals("二维码解析异常", result(signIn("not json", "SESSION=x", false)));
        // Valid JSON without a content object fails the same way as unparsable text.
        assertEquals("二维码解析异常", result(signIn("{}", "SESSION=x", false)));
        ((HttpServer) field(server, "mServer")).createContext("/app//empty", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        assertEquals("返回值解析失败", result(signIn("{\"content\":{\"url\":\"empty\"}}", "SESSION=x", false)));
        // No cookie at all gives its own message, distinct from the expired session below.
        assertEquals("网络缓存异常", result(signIn(SCHOOL_QR, null, false)));
        assertEquals("登录已过期，请重新登录", result(signIn(SCHOOL_QR, "SESSION=unknown", false)));
        String port = System.getProperty("http.proxyPort");
        // The server is reached as the JVM's HTTP proxy, so pointing the proxy at port 1 makes the
        // connection fail. Pooled connections are evicted first so the request cannot reuse one to
        // the working proxy. The finally block restores the port for later tests.
        System.setProperty("http.proxyPort", "1");
        com.lzy.okgo.OkGo.getInstance().getOkHttpClient().connectionPool().evictAll();
        try {
            assertEquals("Failed to connect to /127.0.0.1:1", result(signIn(SCHOOL_QR, "SESSION=x", false)));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void thirdSignInFailuresShowTheirReasonAndBackReturnsNothing() throws Exception {
        String cookie = server.login("stu2");
        assertEquals("签到成功", result(signIn("{\"url\":\"http://school.example/app/thirdScan\",\"pc\":\"P1\"}", cookie, true)));
        // A third-party sign-in is stored under batch/user with an empty value.
        assertEquals("", server.thirdSignIns.get("P1/u9"));
        CaptureResultRequestActivity again = signIn("{\"url\":\"http://school.example/app/thirdScan\",\"pc\":\"P1\"}", cookie, true);
        assertEquals("已签到，请勿重复签到", result(again));
        again.onBackPressed();
        // Back after a refused duplicate returns no result to the caller.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        // A url with no matching endpoint ends in the same parse-failure message.
        assertEquals("返回值解析失败", result(signIn("{\"url\":\"http://server.example/app//x\",\"pc\":\"P1\"}", cookie, true)));
    }

    @Test
    public void successScreenClosesFromEitherBackControl() {
        ScanSuccessActivity screen = open(ScanSuccessActivity.class, new Intent());
        // The top back button and the bottom one each finish the screen; a fresh screen is opened
        // for the second.
        screen.findViewById(R.id.qrcode_success_back).performClick();
        assertTrue(screen.isFinishing());
        screen = open(ScanSuccessActivity.class, new Intent());
        screen.findViewById(R.id.tv_bottm_back).performClick();
        assertTrue(screen.isFinishing());
    }
}
