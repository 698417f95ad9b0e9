/*
 * Hosts a full-screen X5 WebView that loads HOME_URL and gives the page a JavaScript object,
 * MobileJavaApi, through which it asks the native side to pick, shoot, crop and upload files,
 * record audio, scan codes, play video, share, place calls and register push alias and tags. A
 * bridge call first stores what the later steps need in fields such as mUploadUrl, mTypeImage,
 * _uri, mPhoneNum and mYhm. It then opens a picker, or asks for a permission through
 * EasyPermissions, whose onPermissionsGranted resumes the same action by request code.
 * onActivityResult either answers the page's pending file-chooser callback or uploads the chosen
 * file with OkGo. Answers go back to the page as javascript: URLs, with each inserted value
 * escaped by jsString.
 */
package com.drarotra.thirdschool.modules.ui;

import android.content.ClipData;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alibaba.fastjson.JSON;
import com.ess.filepicker.FilePicker;
import com.ess.filepicker.model.EssFile;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;
import com.pedaily.yc.ycdialoglib.dialog.select.CustomSelectDialog;
import com.pedaily.yc.ycdialoglib.toast.ToastUtils;
import com.tencent.bugly.Bugly;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.drarotra.thirdschool.R;
import com.drarotra.thirdschool.entity.AliasEntity;
import com.drarotra.thirdschool.modules.photopicker.PhotoPicker;
import com.drarotra.thirdschool.modules.ui.scan.CaptureActivity;
import com.drarotra.thirdschool.modules.ui.scan.CaptureResultRequestActivity;
import com.drarotra.thirdschool.modules.ui.video.VideoPlayActivity;
import com.drarotra.thirdschool.utils.MediaRecorderUtils;
import com.drarotra.thirdschool.utils.X5WebView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 主页面
 */
public class HomeActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Permission request code used by webviewFileUpload when read access is missing;
     * onPermissionsGranted maps it to choosePicture.
     */
    public final static int FILE_READ_CODE = 1100;
    /**
     * Activity result code of the one-dimensional scan started for permission code 1004; its bar
     * code is forwarded to CaptureResultRequestActivity together with the page cookie.
     */
    private static final int REQUEST_CODE_SCAN = 250;   // 一维码扫描
    /**
     * TAKE_PIC, CHOOSE_PIC, CHOOSE_FILE, SELECT_VIDEO, SELECT_AUDIO, SELECT_MULTIPLE_PIC and
     * FILE_READ_CODE are permission request codes, not activity result codes; onPermissionsGranted
     * turns each one back into the action that was waiting for the permission.
     */
    private final static int TAKE_PIC = 10086;
    private static final int REQUEST_CODE_CROP_IMAGE = 5;
    private static final int REQUEST_PLAY_VIDEO = 99;
    /**
     * Serves both as the first page loaded and as the reference host in shouldOverrideUrlLoading:
     * only links on this host stay inside the WebView that carries the bridge.
     */
    private static final String HOME_URL = "http://webapp.example/app/";
    /**
     * Gallery result code; onActivityResultAboveL accepts only this code, so camera and
     * file-picker results are relabelled with it before they reach the page's callback.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 128;
    /**
     * Result code of the FilePicker document chooser; the selection arrives as an EssFile list
     * under the extra "extra_result_selection".
     */
    private static final int FILE_CHOOSE_RESULT_CODE = 120;
    /**
     * Result code of the system camera, which writes into mCropFile.
     */
    private static final int FILE_CAMERA_RESULT_CODE = 129;
    private static final int REQUEST_SELECT_VIDEO = 101;
    private static final int SELECT_VIDEO = 103;
    private static final int REQUEST_SELECT_AUDIO = 102;
    private static final int SELECT_AUDIO = 104;
    private static final int SELECT_FILE = 105;
    private static final int SELECT_MULTIPLE_PIC = 106;
    /**
     * Result of CaptureResultRequestActivity in the third-party scan flow; its "pc" extra is
     * passed to the page's setJf.
     */
    private static final int REQUEST_SCAN_RESULT = 333;
    private static final int CHOOSE_PIC = 10087;
    private static final int CHOOSE_FILE = 10088;
    /**
     * Used when a video is opened with the login flag false; an OK result makes the page run
     * jumpLogin().
     */
    private static final int REQUEST_JUMP_LOGIN = 999;
    private final String TAG = "JPUSH";

    private static final int MSG_SET_ALIAS = 1001;  // JPush Alias/Tag
    /**
     * The only message kind jpushhandler handles: the Bundle holds an AliasEntity under "info".
     */
    private static final int MSG_SET_TAGS = 1002;

    // 二维码
    private static final int REQUEST_CODE_GET_CARD_NUMBER = 251;
    /**
     * Result code of the scan started for permission code 10001; its result opens
     * CaptureResultRequestActivity with the third flag, the cookie and mYhm.
     */
    private static final int REQUEST_CODE_THIRD_CARD_NUMBER = 252;

    // 返回双击退出
    private boolean isBackFirstClick = true;

    /**
     * Time of the press that opened the current exit window in onBackPressed; a second press
     * within 1000 ms of it finishes the activity.
     */
    private long firstClickTime;

    // WEBVIEW 载入进度
    private ProgressBar mProgressBar;
    // WEBVIEW
    private X5WebView mWebView;
    // SDK COOKIE(临时)
    private String mCookieStr;
    // 网页文件选择回调
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Callback the page is waiting on after onShowFileChooser; non-null means a chooser is open.
     * onActivityResultAboveL answers it once and then clears it, whether a result arrives, the
     * dialog is cancelled or a permission is denied.
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    /**
     * Timestamped .jpg target replaced by each checkFileIsCreateSuccess call; it is the camera
     * output, the crop output and the file uploaded after cropping.
     */
    private File mCropFile;
    private String cameraFilePath;
    private MediaRecorderUtils mMediaRecorderUtils;
    /**
     * Each upload bridge call overwrites this before its picker opens, and the upload methods read
     * it only when the result arrives, so the most recent bridge call decides the destination.
     */
    private String mUploadUrl;  // 上传图片的地址
    /**
     * Drives the routing after a picture is picked: 0 crops and then calls uploadAvatar, 1 uploads
     * the original with uploadImage and adds a document option to the chooser, and any other value
     * (2) uses uploadCircle.
     */
    private int mTypeImage = 0; // 上传图片的类型:圈子,头像/个人图片


    // 上传进度
    private ProgressBar mUploadProgressBar;

    /**
     * Kept so that the count from uploadMultiplePic is still known when the read permission is
     * granted later under SELECT_MULTIPLE_PIC.
     */
    private int mMultiplePicCount = 9;


    /**
     * Latest entity parsed by xgJpushInit; the retry path in mTagAliasCallback re-sends this field
     * rather than the entity of the failed call.
     */
    private AliasEntity mAliasEntity;


    /**
     * initView must run before initProgressBar and initWebview, because both use the mProgressBar
     * and mWebView it looks up; the page load at the end of initWebview starts after all clients
     * are set.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 取消全屏
        cancelFullScreen();
        setContentView(R.layout.activity_main);
        // Bugly
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        // Toast插件
        ToastUtils.init(getApplication());
        // 初始化View
        initView();
        // 初始化进度条
        initProgressBar();
        // 初始化web
        initWebview();
    }

    /**
     * 取消全屏
     */
    private void cancelFullScreen() {
        // Clears FLAG_FULLSCREEN so the status bar stays visible above the page.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * JPush 设置别名和标签
     */
    private final Handler jpushhandler = new Handler(){
        // The Handler is created with the activity on the main thread, so setAliasAndTags runs
        // there even when the request comes from the JavaScript bridge thread.
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SET_TAGS:
                    AliasEntity aliasEntity = (AliasEntity) msg.getData().getSerializable("info");
                    if(aliasEntity != null) {
                        String id = aliasEntity.getId();
                        String all = aliasEntity.getAll();
                        String xydm = aliasEntity.getXydm();
                        String some_xy = aliasEntity.getSome_xy();
                        String some_zy = aliasEntity.getSome_zy();
                        String some_bj = aliasEntity.getSome_bj();
                        // all, xydm and some_xy go in as they are, while some_zy and some_bj are
                        // added only when non-empty; the HashSet merges equal values, so the set
                        // has at most five entries.
                        Set<String> set = new HashSet<>();
                        set.add(all);
                        set.add(xydm);
                        set.add(some_xy);
                        if(!TextUtils.isEmpty(some_zy)){
                            set.add(some_zy);
                        }
                        if(!TextUtils.isEmpty(some_bj)){
                            set.add(some_bj);
                        }
                        // id becomes the push alias; the outcome is reported to mTagAliasCallback,
                        // which may schedule a retry.
                        JPushInterface.setAliasAndTags(getApplicationContext(), id, set, mTagAliasCallback);
                    }
                    break;
            }
        }
    };

    private String tag;
    /**
     * Code 0 only logs; codes 6002 and 6014 re-post MSG_SET_TAGS after one minute; any other code
     * is dropped with no retry.
     */
    private TagAliasCallback mTagAliasCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            switch (code) {
                case 0:
                    Log.i(TAG, "Set  alias success");
                    break;
                case 6002:
                case 6014:
                    // Leaves the last tag returned by the iterator in the field tag; the retry
                    // does not read it.
                    Iterator<String> iterator = tags.iterator();
                    while (iterator.hasNext()) {
                        tag = iterator.next();
                    }
                    Message message = jpushhandler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("info", mAliasEntity);
                    message.what = MSG_SET_TAGS;
                    message.setData(bundle);
                    // 1000 * 60 = 60000 ms. Each retry reports back to this same callback, so
                    // while the result keeps being 6002 or 6014 a new attempt follows every
                    // minute.
                    jpushhandler.sendMessageDelayed(message, 1000 * 60);
                    break;
            }
        }
    };

    /**
     * 分享功能
     */
    private void showShare(String title,String text,String url) {
        // The same url is used as the title link and as the shared link, and the image is decoded
        // from the app icon resource on each call.
        OnekeyShare oks = new OnekeyShare();
        // title标题
        oks.setTitle(title);
        // titleUrl 跳转的链接
        oks.setTitleUrl(url);
        // text是分享文本
        oks.setText(text);
        // Decoded on every share; nothing caches the Bitmap.
        oks.setImageData(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.icon));
        oks.setUrl(url);

        // 启动分享GUI
        oks.show(this);
    }


    /**
     * A maximum of 100 matches the WebView progress scale, which is why onProgressChanged can
     * compare newProgress with getMax().
     */
    private void initProgressBar() {
        // 加载条形的最大数
        mProgressBar.setMax(100);
    }

    private void initWebview() {

        // 设置WebChromeClient
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // The alert text becomes a toast, and confirm() lets the page script continue;
                // returning true stops the default alert dialog.
                ToastUtils.showToast(message);
                result.confirm();
                return true;
            }

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
                Log.d("----", "onProgressChanged: " + newProgress);
                // At 100 the bar is hidden; any lower value shows it and updates its position, so
                // a new navigation makes it visible again.
                if (newProgress == mProgressBar.getMax()) {
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(newProgress);
                }

            }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
            }

            // The openFileChooser variants keep the single-Uri callback in mUploadMessage and open
            // the same picture chooser as onShowFileChooser.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning true promises that filePathCallback will be called; this happens in
                // onActivityResultAboveL after a result, a cancelled dialog or a denied
                // permission.
                mUploadCallbackAboveL = filePathCallback;
                openImageChooserActivity();
                return true;
            }
        });
        // "MobileJavaApi" is the global name the page scripts use; only methods of mMobileJavaApi
        // marked @JavascriptInterface can be called from it.
        mWebView.addJavascriptInterface(mMobileJavaApi, "MobileJavaApi");

        // Downloads are not handled in the app: the URL goes to an external browser through
        // ACTION_VIEW with CATEGORY_BROWSABLE.
        mWebView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                /*
                 * 调用外部浏览器下载
                 */
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });


        mWebView.setWebViewClient(new WebViewClient() {

            /**
             * tel 拨号
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // tel: links open the dialer with ACTION_VIEW; nothing is dialled without the
                // user, unlike permission code 1006, which uses ACTION_CALL.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                try {
                    // 只有本站链接留在带 MobileJavaApi 的网页里, 其他网站交给外部浏览器
                    if ((url.startsWith("http:") || url.startsWith("https:")) && Uri.parse(HOME_URL).getHost().equals(Uri.parse(url).getHost())) {
                        webView.loadUrl(url);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);

                    }
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Any certificate error cancels the load, so such a page does not show.
                sslErrorHandler.cancel();
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                // Refreshed after every finished page, so mCookieStr holds the cookies of the last
                // URL loaded; the scan flows pass this value to CaptureResultRequestActivity.
                mCookieStr = cookieManager.getCookie(url);
                Log.i("Cookies", "Cookies = " + mCookieStr);
                super.onPageFinished(webView, url);
            }
        });

        // Draws the WebView in a hardware layer.
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        mWebView.loadUrl(HOME_URL);
    }


    /**
     * 打开文件选择
     */
    private void openFile() {
        // Reads the storage permission first; if it is missing, the request goes out under
        // SELECT_FILE.
        if (EasyPermissions.hasPermissions(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            selectedFile();
        } else {
            EasyPermissions.requestPermissions(this, getResources().getString(R.string.request_permission_read),
                    SELECT_FILE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * 上传文件,查看文件
     */
    private void selectedFile() {
        // Allows one file from the listed types, and the result returns under
        // FILE_CHOOSE_RESULT_CODE.
        FilePicker.from(this)
                .chooseForMimeType()
                .setMaxCount(1)
                .setFileTypes("doc", ".docx", ".pdf", "txt")
                .setTheme(R.style.FilePicker_Dracula)
                .requestCode(FILE_CHOOSE_RESULT_CODE)
                .start();
    }

    /**
     * 相册获取图片
     */
    private void takePhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        startActivityForResult(intent, FILE_CHOOSER_RESULT_CODE);
    }

    /**
     * 图片拍照
     */
    private void takeCamera() {
        // Replaces mCropFile first, so the camera writes to a new timestamped file that
        // onActivityResult later reads.
        if (!checkFileIsCreateSuccess()) return;
        // 调用系统相机拍照
        Intent cameraIntent = new Intent();
        cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE); //"android.media.action.IMAGE_CAPTURE"
        Uri pictureUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            pictureUri = getImageContentUri(mCropFile.getAbsolutePath());
            List<ResolveInfo> resInfoList =  getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, pictureUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        } else {
            pictureUri = Uri.fromFile(mCropFile);
        }
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
        startActivityForResult(cameraIntent, FILE_CAMERA_RESULT_CODE);
    }

    /**
     * 返回操作问题
     */
    @Override
    public void onBackPressed() {
        // Example: a press at 0 ms shows the toast; a press at 800 ms destroys the WebView and
        // finishes; a press at 1500 ms instead starts a new window from that moment and shows the
        // toast again.
        long secondClickTime = System.currentTimeMillis();
        if (isBackFirstClick) {
            firstClickTime = System.currentTimeMillis();
            isBackFirstClick = false;
            Toast.makeText(HomeActivity.this, "再点一次退出", Toast.LENGTH_SHORT).show();
        } else {
            if (secondClickTime - firstClickTime <= 1000) {
                mWebView.destroy();
                finish();
            } else {
                firstClickTime = secondClickTime;
                Toast.makeText(HomeActivity.this, "再点一次退出", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 退出页面
    private void QuitActivity() {
        // Destroys the WebView before finish(); the bridge method Quit and gotoBack both end up
        // here.
        mWebView.destroy();
        finish();
    }

    /**
     * 控件初始化
     */
    private void initView() {
        // initSetting reads mWebView, so it must run after the view lookup.
        mProgressBar = findViewById(R.id.web_progress_bar);
        mWebView = findViewById(R.id.webview);
        initSetting();
        mUploadProgressBar = findViewById(R.id.upload_progress);
    }


    private void initSetting() {
        // JavaScript must be on for the page and for the MobileJavaApi bridge; LOAD_NO_CACHE loads
        // each page from the network, while DOM storage and database keep the page's local data.
        WebSettings webSettings = mWebView.getSettings();
        // 1.JS
        webSettings.setJavaScriptEnabled(true);
        // 2.允许其他 插件
        webSettings.setPluginsEnabled(true);
        //允许js弹出窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);       //将图片调整到适合webView的大小
        webSettings.setLoadWithOverviewMode(true);

        // 5.设置出现缩放工具
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // 6.自适应屏幕
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        //支持多窗口
        webSettings.supportMultipleWindows();

        webSettings.setAllowFileAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //启用数据库
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
    }

    /**
     * 打开Dialog
     */
    private CustomSelectDialog showDialog(CustomSelectDialog.SelectDialogListener listener, List<String> names) {
        // The dialog is shown only while the activity is not finishing, yet it is returned in both
        // cases so the caller can attach its cancel listener.
        CustomSelectDialog dialog = new CustomSelectDialog(this, R.style.Theme_AppCompat_Dialog_Alert, listener, names);
        dialog.setItemColor(R.color.colorAccent, R.color.colorPrimary);
        if (!isFinishing()) {
            dialog.show();
        }
        return dialog;

    }


    /**
     * 提供给网页调用的 JS 接口
     */
    public interface MobileJavaApi {
    }

    /**
     * 多张图片选择
     *
     * @param photoCount 张数
     */
    private void selectMultiplePictures(int photoCount) {
        // The result comes back under PhotoPicker.REQUEST_CODE; onActivityResult sends each photo
        // to doUpload or uploadCircle depending on _uri.
        PhotoPicker.builder()
                .setPhotoCount(photoCount)
                .setShowCamera(true)
                .setShowGif(false)
                .setPreviewEnabled(false)
                .start(this);
    }

    /**
     * 多张图片选择
     *
     * @param photoCount 张数
     */
    private void selectMultiplePicture(int photoCount) {
        // Without the read permission the request goes out as SELECT_MULTIPLE_PIC, and
        // onPermissionsGranted then uses the stored mMultiplePicCount.
        if (EasyPermissions.hasPermissions(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            selectMultiplePictures(photoCount);
        } else {
            EasyPermissions.requestPermissions(this, getResources().getString(R.string.request_permission_read),
                    SELECT_MULTIPLE_PIC, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * 选择视频文件
     */
    private void selectVideo() {
        // Checks the read permission or requests it as SELECT_VIDEO, which onPermissionsGranted
        // maps to openVideo.
        if (EasyPermissions.hasPermissions(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            openVideo();
        } else {
            EasyPermissions.requestPermissions(this, getResources().getString(R.string.request_permission_read),
                    SELECT_VIDEO, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    // 打开视频文件
    private void openVideo() {
        // Gallery limited to video and one item; the result under REQUEST_SELECT_VIDEO uploads the
        // first path.
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofVideo())
                .maxSelectNum(1)
                .forResult(REQUEST_SELECT_VIDEO);
    }

    /**
     * 选择音频文件
     */
    private void selectAudio() {
        // Same permission pattern as selectVideo, with SELECT_AUDIO leading to openAudio.
        if (EasyPermissions.hasPermissions(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            openAudio();
        } else {
            EasyPermissions.requestPermissions(this, getResources().getString(R.string.request_permission_read),
                    SELECT_AUDIO, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    // 打开音频文件
    private void openAudio() {
        // Audio gallery with a single choice; the result under REQUEST_SELECT_AUDIO goes to
        // uploadAudio.
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofAudio())
                .maxSelectNum(1)
                .forResult(REQUEST_SELECT_AUDIO);
    }


    // 网页的 JavaBridge 线程没有 Looper: 选择框在主线程打开
    private final Runnable mOpenImageChooser = new Runnable() {
        @Override
        public void run() {
            openImageChooserActivity();
        }
    };

    // 打开选择拍照或图片文件
    private void openImageChooserActivity() {
        // The items are matched by position: 0 camera, 1 gallery, 2 documents. The third item
        // exists only when mTypeImage is 1.
        List<String> list = new ArrayList<>();
        if (mTypeImage == 1) {
            list.add("拍照");
            list.add("相册");
            list.add("文档");
        } else {
            list.add("拍照");
            list.add("相册");
        }
        showDialog(new CustomSelectDialog.SelectDialogListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Each branch either acts at once or asks for permission with a code (TAKE_PIC,
                // CHOOSE_PIC, CHOOSE_FILE) that onPermissionsGranted maps back to the same action.
                if (position == 0) {
                    // 如果拍照
                    if (EasyPermissions.hasPermissions(HomeActivity.this,
                            android.Manifest.permission.CAMERA,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        takeCamera();
                    } else {
                        EasyPermissions.requestPermissions(HomeActivity.this, getResources().getString(R.string.request_permission_store),
                                TAKE_PIC, android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                } else if (position == 1) {
                    // 如果选择图片
                    if (EasyPermissions.hasPermissions(HomeActivity.this,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        takePhoto();
                    } else {
                        EasyPermissions.requestPermissions(HomeActivity.this, getResources().getString(R.string.request_read_storage),
                                CHOOSE_PIC, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                } else if (position == 2) {
                    // 打开文件
                    if (EasyPermissions.hasPermissions(HomeActivity.this,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // openFile checks the read permission again before the FilePicker opens.
                        openFile();
                    } else {
                        EasyPermissions.requestPermissions(HomeActivity.this, getResources().getString(R.string.request_read_storage),
                                CHOOSE_FILE, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                }
            }
        }, list).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // 关闭选择框: 网页的文件选择收到空值
                onActivityResultAboveL(FILE_CHOOSER_RESULT_CODE, RESULT_CANCELED, null);
            }
        });
    }


    /**
     * 返回键: 网页可后退则后退, 否则两次点击退出
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the page history. Only with no history does isFastClick decide:
        // two presses within 2000 ms finish and end the process, and a single press only shows a
        // toast. The key is consumed in every case.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();
            } else if (isFastClick(2000)) {
                finish();
                System.exit(0);
            } else {
                Toast.makeText(this, "再次点击退出APP", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 判断是否在指定时间内再次点击
     */
    private static long lastClickTime;

    /**
     * lastClickTime is static, so the window is shared by all instances. Example with time 2000:
     * the first press records T and returns false; a press at T+1500 returns true; a press at
     * T+2500 returns false and records a new T. An interval of 0 also counts as a new first press.
     */
    public static boolean isFastClick(int time) {
        long now = System.currentTimeMillis();
        long interval = now - lastClickTime;
        if (0L < interval && interval < time) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /**
     * True only when the WebView exists and has history.
     */
    public boolean canGoBack() {
        return (mWebView != null && mWebView.canGoBack());
    }


    /**
     * Steps back in the page history if it can; otherwise it closes the activity through
     * QuitActivity.
     */
    public void gotoBack() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            // 如果当前页面已经是首页了, 就退出页面
            QuitActivity();
        }
    }

    /**
     * 设置Tag或是Alias
     */
    private void setTagAndAlias(AliasEntity aliasEntity) {
        // Sent without delay to jpushhandler, so the push registration leaves the JavaScript
        // bridge thread and runs on the main thread.
        Message message = jpushhandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putSerializable("info", aliasEntity);
        message.what = MSG_SET_TAGS;
        message.setData(bundle);
        jpushhandler.sendMessage(message);
    }

    /**
     * 申请扫描权限
     *
     * @param resultCode 一维码/二维码
     */
    private void requestPermissions(int resultCode) {
        // Camera permission under the given code; the scan for 1004, 1005 or 10001 then starts in
        // onPermissionsGranted.
        EasyPermissions.requestPermissions(this, getResources().getString(R.string.request_permission_by_scan_qr_code),
                resultCode, android.Manifest.permission.CAMERA);
    }

    /**
     * 申请保存权限和拍照权限
     */
    private void requestPicPermissions(int resultCode) {
        EasyPermissions.requestPermissions(this, getResources().getString(R.string.request_permission_store),
                resultCode, android.Manifest.permission.CAMERA);
    }


    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Resumes the action that was waiting for permission, using the request code as the key.
        // Codes that have no case here do nothing.
        switch (requestCode) {
            case FILE_READ_CODE: {
                // 打开选择图片
                choosePicture();
                break;
            }
            case 1004:
                // 一维码扫描
                startActivityForResult(new Intent(HomeActivity.this, CaptureActivity.class), REQUEST_CODE_SCAN);
                break;
            case 1005:
                // 二维码扫描
                startActivityForResult(new Intent(HomeActivity.this, CaptureActivity.class), REQUEST_CODE_GET_CARD_NUMBER);

                break;
            case 1006:
                // 拨打电话
                Uri data = Uri.parse("tel:" + mPhoneNum);
                Intent intent = new Intent(Intent.ACTION_CALL, data);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case SELECT_VIDEO:
                openVideo();
                break;
            case SELECT_AUDIO:
                openAudio();
                break;
            case SELECT_MULTIPLE_PIC:
                selectMultiplePictures(mMultiplePicCount);
                break;
            case TAKE_PIC:
                // 相册+拍照申请权限
                takeCamera();
                break;
            case CHOOSE_PIC:
                // 打开相册
                takePhoto();
                break;
            case CHOOSE_FILE:
                // 打开文件
                selectedFile();
                break;
            case 10001:
                // 其他应用扫描二维码
                startActivityForResult(new Intent(HomeActivity.this, CaptureActivity.class), REQUEST_CODE_THIRD_CARD_NUMBER);
                break;
        }
    }

    /**
     * 二维码扫描
     *
     * @param requestCode 请求code
     * @param resultCode  返回code
     * @param data        带的数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // While the page's chooser is waiting, camera, gallery and file results are all turned
        // into one Uri Intent and passed on under FILE_CHOOSER_RESULT_CODE; the return keeps the
        // upload paths below from also running.
        if (mUploadCallbackAboveL != null && (requestCode == FILE_CHOOSER_RESULT_CODE
                || requestCode == FILE_CAMERA_RESULT_CODE || requestCode == FILE_CHOOSE_RESULT_CODE)) {
            // 网页的文件选择: 拍的照片或选的文档交给网页
            if (RESULT_OK == resultCode && requestCode == FILE_CAMERA_RESULT_CODE) {
                // The camera returns no data Intent with EXTRA_OUTPUT, so the Uri is rebuilt from
                // mCropFile, where the picture was written.
                data = new Intent().setData(Uri.fromFile(mCropFile));
            } else if (RESULT_OK == resultCode && requestCode == FILE_CHOOSE_RESULT_CODE) {
                ArrayList<EssFile> essFiles = data.getParcelableArrayListExtra("extra_result_selection");
                data = new Intent().setData(Uri.fromFile(new File(essFiles.get(0).getAbsolutePath())));
            }
            onActivityResultAboveL(FILE_CHOOSER_RESULT_CODE, resultCode, data);
            return;
        }
        // Outside the page chooser only RESULT_OK is handled; a cancelled activity leaves the page
        // without an answer.
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case FILE_CAMERA_RESULT_CODE:
                    // After the camera, type 0 crops mCropFile in place before the avatar upload,
                    // type 1 uploads the original and other types upload to the circle.
                    if (mTypeImage == 0) {
                        cropImage(mCropFile);
                    } else if (mTypeImage == 1) {
                        uploadImage(mCropFile.getAbsolutePath());//原图
                    } else {
                        uploadCircle(mCropFile.getAbsolutePath());
                    }

                    break;
                case FILE_CHOOSER_RESULT_CODE:
                    // 检测是否成功打开相册文件并获取得到图片信息
                    if (null == data || !checkFileIsCreateSuccess()) return;
                    Uri uri = data.getData();
                    String path = ImageUtil.getImageAbsolutePath(getApplicationContext(), uri);
                    if (path == null) {
                        return;
                    }
                    File file = new File(path);
                    if (mTypeImage == 0) {
                        /// 照片
                        cropImage(file);
                    } else if (mTypeImage == 1) {
                        uploadImage(file.getAbsolutePath());
                    } else {
                        uploadCircle(file.getAbsolutePath());
                    }
                    break;
                case REQUEST_PLAY_VIDEO:
                    if (null != data) {
                        // pageId, total and playtime are read, but only percent is sent back to
                        // the page.
                        data.getStringExtra("pageId");
                        String percent = data.getStringExtra("percent");
                        // 总时长
                        data.getStringExtra("total");
                        // 停留的时长
                        data.getStringExtra("playtime");

                        String url = "javascript:uploadPercent('" + jsString(percent) + "')";
                        mWebView.loadUrl(url);
                    }
                    break;

                case REQUEST_JUMP_LOGIN:
                    //刷新webview
                    mWebView.loadUrl("javascript:jumpLogin()");
                    break;
                case FILE_CHOOSE_RESULT_CODE:
                    // 如果文件选择
                    ArrayList<EssFile> essFiles = data.getParcelableArrayListExtra("extra_result_selection");
                    if (essFiles != null && essFiles.size() > 0) {
                        uploadImage(essFiles.get(0).getAbsolutePath());
                    }
                    break;
                case PhotoPicker.REQUEST_CODE:
                    // PhotoPicker 选择的图片
                    if (data != null) {
                        // A non-null _uri (set by webviewFileUpload) sends each photo to doUpload;
                        // otherwise (cleared by uploadMultiplePic) each goes to uploadCircle. Any
                        // exception in the loop, including a missing list, is only printed.
                        ArrayList<String> photos = data.getStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS);
                        try {
                            for (int i = 0; i < photos.size(); i++) {
                                if (_uri != null) {
                                    doUpload(Uri.parse(photos.get(i)));
                                } else {
                                    uploadCircle(photos.get(i));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                case REQUEST_SELECT_VIDEO:
                    // Only the first selected item is uploaded, although the API returns a list.
                    List<LocalMedia> localMedia = PictureSelector.obtainMultipleResult(data);
                    uploadVideo(localMedia.get(0).getPath());
                    break;

                case REQUEST_SELECT_AUDIO:
                    List<LocalMedia> audioMedia = PictureSelector.obtainMultipleResult(data);
                    uploadAudio(audioMedia.get(0).getPath());
                    break;

                // 图片剪切
                case REQUEST_CODE_CROP_IMAGE:
                    // The crop activity wrote its output to mCropFile, which is why that file, not
                    // the picked one, is uploaded.
                    if (mCropFile != null) {
                        if (mTypeImage == 0) {
                            uploadAvatar(mCropFile.getAbsolutePath());
                        } else if (mTypeImage == 1) {
                            uploadImage(mCropFile.getAbsolutePath());
                        } else {
                            uploadCircle(mCropFile.getAbsolutePath());
                        }
                    }
                    break;
                // 二维码结果传给网页
                case REQUEST_CODE_GET_CARD_NUMBER: {
                    // The scanned code is passed to the page's app2web as an escaped string
                    // literal.
                    String cardNumber = data.getStringExtra("barCode");
                    String setQrCodeResultValue = "javascript:app2web('" + jsString(cardNumber) + "')";
                    mWebView.loadUrl(setQrCodeResultValue);
                    break;
                }
                case REQUEST_CODE_THIRD_CARD_NUMBER: {
                    // Forwards the code, the last page cookie and the user name from thirdScan
                    // with third set to true; the answer comes back under REQUEST_SCAN_RESULT.
                    Intent intent = new Intent(HomeActivity.this, CaptureResultRequestActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("barCode", data.getStringExtra("barCode"));
                    bundle.putBoolean("third", true);
                    bundle.putString("cookie", mCookieStr);
                    bundle.putString("yhm", mYhm);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_SCAN_RESULT);
                    break;
                }
                case REQUEST_SCAN_RESULT:
                    if (data != null) {
                        // The "pc" value from the result screen goes to the page's setJf.
                        String pc = data.getStringExtra("pc");
                        String addPc = "javascript:setJf('" + jsString(pc) + "')";

                        mWebView.loadUrl(addPc);
                    }
                    break;

                // 扫描二维码
                case REQUEST_CODE_SCAN: {
                    // Unlike the third-party flow, this result screen is started without waiting
                    // for a result, so nothing comes back to the page.
                    Intent intent = new Intent(HomeActivity.this, CaptureResultRequestActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("barCode", data.getStringExtra("barCode"));
                    bundle.putString("cookie", mCookieStr);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
                }
            }
        }
    }

    /**
     * 检测图像文件是否创建成功
     *
     * @return true创建成功 false创建失败
     */
    public boolean checkFileIsCreateSuccess() {
        //创建毫秒级的名称文件
        mCropFile = createNewFile();
        // new File never yields null, so this returns true whenever createNewFile returns; what
        // matters is the side effect of replacing mCropFile.
        return null != mCropFile;
    }

    public File createNewFile() {
        // Only a path is built and no file is created on disk. Example: the external storage root,
        // then "//", then the current milliseconds and ".jpg".
        cameraFilePath = Environment.getExternalStorageDirectory() + "//" + System.currentTimeMillis() + ".jpg";
        return new File(cameraFilePath);
    }

    /**
     * 剪切图片(此方法服务于照相获取或图库获取的照片进行剪切)
     *
     * @param file 需要剪切的图片文件
     */
    private void cropImage(File file) {
        // Uses a content Uri from Android 7.0 on for the same reason as takeCamera. For a camera
        // picture the source and the EXTRA_OUTPUT target are both mCropFile.
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = getImageContentUri(file.getAbsolutePath());
        } else {
            uri = Uri.fromFile(file);
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // A 1:1 aspect with output edges from the circle_image_view_size dimension gives a square
        // image, and return-data false makes the crop app write to EXTRA_OUTPUT rather than return
        // a Bitmap.
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", this.getResources().getDimensionPixelSize(R.dimen.circle_image_view_size));
        intent.putExtra("outputY", this.getResources().getDimensionPixelSize(R.dimen.circle_image_view_size));
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCropFile));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

    /**
     * 通过媒体库获取文件的 content Uri, 避免直接共享file路径
     * 适配android 7.0拍照
     *
     * @param filePath
     * @return Uri
     */
    private Uri getImageContentUri(String filePath) {
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Images.Media.DATA, filePath);
            return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    /**
     * 检测文件是否存在
     * @param filePath
     * @return
     */
    public static boolean hasFile(String filePath) {
        // Any exception, such as the NullPointerException from a null path, counts as no file.
        try {
            return new File(filePath).exists();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 将相册选择结果回传给网页的文件选择回调
     */
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent data) {
        // Does nothing unless the code is FILE_CHOOSER_RESULT_CODE and the page is waiting, so
        // late or repeated results are dropped.
        if (requestCode != FILE_CHOOSER_RESULT_CODE || mUploadCallbackAboveL == null) {
            return;
        }
        Uri[] results = null;
        if (resultCode == RESULT_OK && data != null) {
            String dataString = data.getDataString();
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    results[i] = item.getUri();
                }
            }
            if (dataString != null) {
                results = new Uri[]{Uri.parse(dataString)};
            }
        }
        // The callback is answered once and then cleared, so later calls are ignored until the
        // page opens a new chooser.
        mUploadCallbackAboveL.onReceiveValue(results);
        mUploadCallbackAboveL = null;
    }

    /**
     * Any denial, whatever its request code, answers a waiting page chooser with null so the
     * page's file input does not stay pending.
     */
    @Override
    public void onPermissionsDenied(int requestCode,  List<String> permissions) {
        // 网页的文件选择没有拿到权限: 收到空值
        onActivityResultAboveL(FILE_CHOOSER_RESULT_CODE, RESULT_CANCELED, null);
        //权限被永久拒绝时引导去设置
        if (EasyPermissions.somePermissionPermanentlyDenied(this, permissions)) {
            createAppSettingDialog();
        }
    }

    private AppSettingsDialog appSettingsDialog;

    /**
     * 打开应用设置对话框
     */
    private void createAppSettingDialog() {
        // Built once and reused; the builder needs the Activity as context.
        if (appSettingsDialog == null) {
            //注意：new AppSettingsDialog.Builder(this)一定要是 Activity ，Fragment 会崩溃
            appSettingsDialog = new AppSettingsDialog.Builder(this)
                    .setTitle(R.string.request_permissions)
                    .setRationale(R.string.permissions_rationale)
                    .setPositiveButton(R.string.Ok)
                    .setNegativeButton(R.string.cancel)
                    .build();
        }
        appSettingsDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the grant results to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied with the same request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * 单张图片上传
     *
     * @param photoPath 图片的绝对路径 原图
     */
    public void uploadImage(String photoPath) {
        // 上传文件的 key 为 file
        OkGo.<AvatarEntity>post(mUploadUrl).tag(this).isMultipart(true)
                .params("file", new File(photoPath)).execute(new JsonCallback<AvatarEntity>() {
            // All upload methods show and hide the one mUploadProgressBar, so when several uploads
            // overlap, the first to finish hides it.
            @Override
            public void onStart(Request<AvatarEntity, ? extends Request> request) {
                super.onStart(request);
                showProgress();
            }

            // JsonCallback parses the body into an AvatarEntity; the file name and server path are
            // escaped and handed to the page's setImagePath, with the loadUrl queued on the
            // WebView.
            @Override
            public void onSuccess(Response<AvatarEntity> response) {
                hideProgress();
                AvatarEntity avatarEntity = response.body();
                String filePath = avatarEntity.getData().getFilePath();
                String script = "javascript:setImagePath('" + jsString(avatarEntity.getData().getFileName()) + "','" + jsString(filePath) + "')";
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl(script);
                    }
                });
            }

            @Override
            public void onError(Response<AvatarEntity> response) {
                super.onError(response);
                hideProgress();
            }
        });
    }

    /**
     * 上传音频
     * @param photoPath
     */
    public void uploadAudio(String photoPath) {
        // 上传文件的 key 为 file
        OkGo.<AvatarEntity>post(mUploadUrl).tag(this).isMultipart(true)
                .params("file", new File(photoPath)).execute(new JsonCallback<AvatarEntity>() {
            @Override
            public void onStart(Request<AvatarEntity, ? extends Request> request) {
                super.onStart(request);
                showProgress();
            }

            // Used both for picked audio and for recordings from uploadRecord; the result goes to
            // the page's setAudioPath.
            @Override
            public void onSuccess(Response<AvatarEntity> response) {
                hideProgress();
                AvatarEntity avatarEntity = response.body();
                String filePath = avatarEntity.getData().getFilePath();
                String script = "javascript:setAudioPath('" + jsString(avatarEntity.getData().getFileName()) + "','" + jsString(filePath) + "')";
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl(script);
                    }
                });
            }

            @Override
            public void onError(Response<AvatarEntity> response) {
                super.onError(response);
                hideProgress();
            }
        });
    }

    /**
     * 圈子图片上传
     *
     * @param photoPath
     */
    public void uploadCircle(String photoPath) {
        // Same multipart "file" upload to mUploadUrl; used for type-2 pictures and for
        // multiple-picture selections without _uri.
        OkGo.<AvatarEntity>post(mUploadUrl).tag(this).isMultipart(true)
                .params("file", new File(photoPath)).execute(new JsonCallback<AvatarEntity>() {
            @Override
            public void onStart(Request<AvatarEntity, ? extends Request> request) {
                super.onStart(request);
                showProgress();
            }

            // Reports the name and path to the page's setCirclePath.
            @Override
            public void onSuccess(Response<AvatarEntity> response) {
                hideProgress();
                AvatarEntity avatarEntity = response.body();
                String filePath = avatarEntity.getData().getFilePath();
                String script = "javascript:setCirclePath('" + jsString(avatarEntity.getData().getFileName()) + "','" + jsString(filePath) + "')";
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl(script);
                    }
                });
            }

            @Override
            public void onError(Response<AvatarEntity> response) {
                super.onError(response);
                hideProgress();
            }
        });
    }

    /**
     * 视频文件上传
     *
     * @param photoPath 视频文件的路径
     */
    public void uploadVideo(String photoPath) {
        // 上传文件的 key 为 file
        OkGo.<AvatarEntity>post(mUploadUrl).tag(this).isMultipart(true)
                .params("file", new File(photoPath)).execute(new JsonCallback<AvatarEntity>() {
            @Override
            public void onStart(Request<AvatarEntity, ? extends Request> request) {
                super.onStart(request);
                showProgress();
            }

            // Reports the uploaded video's name and path to setVideoPath.
            @Override
            public void onSuccess(Response<AvatarEntity> response) {
                hideProgress();
                AvatarEntity avatarEntity = response.body();
                String filePath = avatarEntity.getData().getFilePath();
                String script = "javascript:setVideoPath('" + jsString(avatarEntity.getData().getFileName()) + "','" + jsString(filePath) + "')";
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl(script);
                    }
                });
            }

            @Override
            public void onError(Response<AvatarEntity> response) {
                super.onError(response);
                hideProgress();
            }
        });
    }

    /**
     * 头像上传
     * @param photoPath
     */
    public void uploadAvatar(String photoPath) {
        // 上传文件的 key 为 file
        OkGo.<AvatarEntity>post(mUploadUrl).tag(this).isMultipart(true)
                .params("file", new File(photoPath)).execute(new JsonCallback<AvatarEntity>() {
            @Override
            public void onStart(Request<AvatarEntity, ? extends Request> request) {
                super.onStart(request);
                showProgress();
            }

            // Unlike the other uploads, only the server file path is passed to setAvatarPath.
            @Override
            public void onSuccess(Response<AvatarEntity> response) {
                hideProgress();
                AvatarEntity avatarEntity = response.body();
                String filePath = avatarEntity.getData().getFilePath();
                String script = "javascript:setAvatarPath('" + jsString(filePath) + "')";
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl(script);
                    }
                });
            }

            @Override
            public void onError(Response<AvatarEntity> response) {
                super.onError(response);
                hideProgress();
            }
        });
    }

    /**
     * Upload URL given by webviewFileUpload. Being non-null also switches PhotoPicker results to
     * doUpload; uploadMultiplePic sets it back to null.
     */
    private String _uri;
    private String _lqh;

    /**
     * 选择图片
     */
    private void choosePicture() {
        // One photo with the camera tile shown; the result arrives under PhotoPicker.REQUEST_CODE.
        PhotoPicker.builder()
                .setPhotoCount(1)
                .setShowCamera(true)
                .setShowGif(false)
                .setPreviewEnabled(false)
                .start(this);
    }

    /**
     * 最后执行文件上传
     * @param uri
     */
    public void doUpload(Uri uri) {
        // Posts to _uri, not mUploadUrl. The File is built from the Uri's string form, which is
        // the picker path passed through Uri.parse, and the raw String response goes to
        // setImageWithPath.
        OkGo.<String>post(_uri)
                .tag(this)
                .params("file", new File(String.valueOf(uri)))
                .execute(new StringCallback() {
                    @Override
                    public void onStart(Request<String, ? extends Request> request) {
                        super.onStart(request);
                        showProgress();
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        hideProgress();
                        Log.i("OKGO", response.body());

                        String script = "javascript:setImageWithPath('" + jsString(response.body()) + "')";
                        mWebView.loadUrl(script);
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        hideProgress();
                        // The error toast shows the response body, which may be empty for network
                        // failures.
                        Toast.makeText(HomeActivity.this, "上传失败，失败原因" + response.body(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * 将文本编码为可放入 JS 单引号字符串中的内容
     */
    private static String jsString(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 128 && (Character.isLetterOrDigit(c) || "-_.,:/ ".indexOf(c) >= 0)) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * ================================
     * 显示进度
     * ================================
     */
    private void showProgress() {
        if (mUploadProgressBar != null)
            mUploadProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * ================================
     * 隐藏进度
     * ================================
     */
    private void hideProgress() {
        if (mUploadProgressBar != null)
            mUploadProgressBar.setVisibility(View.GONE);

    }

    /**
     * ================================
     * 取消请求并释放资源
     * ================================
     */
    @Override
    protected void onDestroy() {
        // Cancels every OkGo request tagged with this activity, so no upload callback runs against
        // the destroyed WebView; the recorder exists only after confirmRecord, hence the null
        // check.
        super.onDestroy();

        //移除本页的请求
        OkGo.getInstance().cancelTag(this);

        //语音录制
        if (mMediaRecorderUtils != null) {
            mMediaRecorderUtils.onDestroy();
        }

        mWebView.destroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // getResources() is called only for its side effect of resetting the font scale.
        if (newConfig.fontScale != 1) {
            getResources();
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // When the system font scale is not 1, the whole configuration is replaced with defaults,
        // which sets fontScale back to 1. Example: a user setting of 1.3 is undone on the next
        // call, so scaled text keeps its designed size.
        if (res.getConfiguration().fontScale != 1) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    /**
     * Stored by CallPhone and read when permission code 1006 is granted.
     */
    private String mPhoneNum;

    private String mYhm;    // 用户名字
    /**
     * =======================================================
     * web2App  AndroidJs 主要方法
     * =======================================================
     */
    private MobileJavaApi mMobileJavaApi = new MobileJavaApi() {

        // Bridge methods run on the WebView's JavaBridge thread, so WebView and dialog work is
        // moved with post or runOnUiThread; this one always sends the fixed value 'admin' to
        // demoInit.
        @JavascriptInterface
        public void uploadUserName() {
            final String script = "javascript:demoInit('admin')";
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl(script);
                }
            });

        }

        @JavascriptInterface
        public void jumpOutWeb(String webUrl) {
            // A null or empty URL is ignored; any other URL opens in OutWebActivity under the
            // "outUrl" extra.
            if (webUrl != null && !webUrl.isEmpty()) {
                Intent outWebIntent = new Intent(HomeActivity.this, OutWebActivity.class);

                outWebIntent.putExtra("outUrl", webUrl);
                startActivity(outWebIntent);
            }
        }

        @JavascriptInterface
        public void thirdScan(String yhm) {
            // The name is stored even when empty, but the scan for code 10001 starts only for a
            // non-empty one.
            mYhm = yhm;
            if (yhm != null && !yhm.isEmpty()) {
                // 获取权限
                requestPermissions(10001);
            }
        }

        /** web 分享
         * @param title     标题
         * @param context   内容
         * @param webLocation   链接
         */
        @JavascriptInterface
        public void share(String title, String context, String webLocation) {

            // Passes the parameters on in the same order: title, text and link.
            showShare(title, context, webLocation);
        }


        @JavascriptInterface
        public void uploadCircle(String imgsign) {
            // Type 2 opens the chooser without the document item, and the result goes to
            // uploadCircle.
            mUploadUrl = imgsign;
            mTypeImage = 2;
            runOnUiThread(mOpenImageChooser);
        }

        @JavascriptInterface
        public void uploadAvatar(String imgsign) {
            // Type 0 sends the picture through cropping before uploadAvatar.
            mUploadUrl = imgsign;
            mTypeImage = 0;
            runOnUiThread(mOpenImageChooser);
        }

        @JavascriptInterface
        public void uploadMultiplePic(String imgsign, String pictureNum) {

            // Clearing _uri makes the PhotoPicker results use uploadCircle to mUploadUrl instead
            // of doUpload. The count arrives as text: "3" allows three photos, and non-numeric
            // text makes parseInt throw.
            mUploadUrl = imgsign;
            _uri = null;
            // web传来的图片张数是字符串类型,需要转为int
            mMultiplePicCount = Integer.parseInt(pictureNum);
            selectMultiplePicture(mMultiplePicCount);
        }

        /**
         * APP 上传文件地址
         *
         * @param imgsign 上传地址
         */
        // AndroidJava访问该方法进行图片上传(图片选择弹窗) (上传图片)
        @JavascriptInterface
        public void uploadImage(String imgsign) {
            // Type 1 adds the document item, and pictures are uploaded uncropped through
            // uploadImage.
            mUploadUrl = imgsign;
            mTypeImage = 1;
            runOnUiThread(mOpenImageChooser);
        }

        @JavascriptInterface
        public void uploadVideo(String imgsign) {
            // Opens the video gallery from the bridge thread, without runOnUiThread.
            mUploadUrl = imgsign;
            selectVideo();
        }

        @JavascriptInterface
        public void uploadAudio(String imgsign) {
            mUploadUrl = imgsign;
            selectAudio();
        }

        @JavascriptInterface
        public void confirmRecord(String imgsign) {
            mUploadUrl = imgsign;
            // Must be called before startRecord, stopRecord and uploadRecord, which all use
            // mMediaRecorderUtils; each call builds a new recorder for the microphone in AMR_WB
            // with the maximum set to 60.
            mMediaRecorderUtils = new MediaRecorderUtils.Builder(HomeActivity.this)
                    .setAudioSource(MediaRecorder.AudioSource.MIC)
                    .setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB)
                    .setOutputFormat(MediaRecorder.OutputFormat.AMR_WB)
                    .setDecibelSpace(100)
                    .build();
            mMediaRecorderUtils.setMaximum(60);

        }

        @JavascriptInterface
        public void startRecord() {
            mMediaRecorderUtils.start();
        }

        @JavascriptInterface
        public void stopRecord() {
            mMediaRecorderUtils.stop();
        }

        @JavascriptInterface
        public void uploadRecord() {
            // Qualified with HomeActivity.this so the activity's upload method runs, not the
            // bridge's own uploadAudio(String), which would open the audio picker.
            HomeActivity.this.uploadAudio(mMediaRecorderUtils.getPath());
        }


        @JavascriptInterface
        public void playCurrentVideo(String url, String name, String key, String title, String type) {
            // The arguments are mapped by position: name to "title", key to "pageId", title to
            // "percent", type to "total". The REQUEST_PLAY_VIDEO result then sends the returned
            // percent to the page.
            Intent intent = new Intent(HomeActivity.this, VideoPlayActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", name);
            intent.putExtra("pageId", key);
            intent.putExtra("percent", title);
            intent.putExtra("total", type);
            startActivityForResult(intent, REQUEST_PLAY_VIDEO);
        }

        @JavascriptInterface
        public void playCurrentVideo(String url, String name, String key, String title, String type, boolean type_check,int yhbid,int kcid_degree,int kcid) {
            Intent intent = new Intent(HomeActivity.this, VideoPlayActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", name);
            intent.putExtra("pageId", key);
            intent.putExtra("percent", title);
            intent.putExtra("total", type);
            intent.putExtra("isLogin",type_check);
            intent.putExtra("yhbid",yhbid);
            intent.putExtra("type",kcid_degree);
            intent.putExtra("kcid",kcid);
            if(type_check){
                startActivityForResult(intent, REQUEST_PLAY_VIDEO);
            }else {
                startActivityForResult(intent, REQUEST_JUMP_LOGIN);
            }
        }



        @JavascriptInterface
        public void playVideo(String url, String name) {
            // Plays the video without waiting for a result, so no progress is reported back.
            Intent intent = new Intent(HomeActivity.this, VideoPlayActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", name);
            startActivity(intent);
        }

        @JavascriptInterface
        public void playVideo(String url, String name, boolean type_check) {
            Intent intent = new Intent(HomeActivity.this, VideoPlayActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", name);
            intent.putExtra("isLogin",type_check);
            if(type_check){
                startActivity(intent);
            }else {
                startActivityForResult(intent, REQUEST_JUMP_LOGIN);
            }
        }


        @JavascriptInterface
        public void startScan() {
            // Code 1004 leads to CaptureActivity with REQUEST_CODE_SCAN.
            requestPermissions(1004);
        }

        // AndroidJs Web1App 返回用户信息,配置JPush别名
        @JavascriptInterface
        public void xgJpushInit(String aliasEntity) {
            // The JSON is parsed into AliasEntity and kept in mAliasEntity for retries; any
            // exception from parsing or sending shows a toast on the main thread.
            if(!TextUtils.isEmpty(aliasEntity)){
                try {
                    mAliasEntity = JSON.parseObject(aliasEntity, AliasEntity.class);
                    setTagAndAlias( mAliasEntity );
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(HomeActivity.this,"推送标签初始化失败,接收到的数据为空",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }else {
                Log.e("Jpush","接受到的Json字符串为空");
            }
        }

        @JavascriptInterface
        public void ScanQRCode() {
            // Code 1005 leads to CaptureActivity with REQUEST_CODE_GET_CARD_NUMBER, whose result
            // goes to app2web.
            requestPermissions(1005);
        }

        @JavascriptInterface
        public void ShowAlert(String data) {
            // Shows the page text as a toast.
            ToastUtils.showToast(data);
        }

        @JavascriptInterface
        public void CallPhone(String phoneNum) {
            // 权限管理
            mPhoneNum = phoneNum;
            EasyPermissions.requestPermissions(HomeActivity.this,
                    getResources().getString(R.string.request_call_phone),
                    1006,
                    android.Manifest.permission.CALL_PHONE);
        }

        /** 退出页面
         */
        @JavascriptInterface
        public void Quit() {
            // Moved to the main thread because destroying the WebView and finishing must not run
            // on the bridge thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    QuitActivity();
                }
            });
        }

        @JavascriptInterface
        public void webviewFileUpload(String uri, String lqh) {
            // Storing a non-null _uri makes the next PhotoPicker result use doUpload to this
            // address; FILE_READ_CODE resumes choosePicture once read access is granted.
            _uri = uri;
            _lqh = lqh;
            if (EasyPermissions.hasPermissions(HomeActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                choosePicture();
            } else {
                EasyPermissions.requestPermissions(HomeActivity.this, getResources().getString(R.string.request_read_storage),
                        FILE_READ_CODE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
    };

}
