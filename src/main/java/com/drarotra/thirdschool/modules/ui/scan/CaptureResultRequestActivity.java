/*
 * Shows the outcome of a scanned check-in code by sending one network request and switching
 * between a progress panel and a result panel. onCreate reads the scanned text, a "third" flag, a
 * cookie and a user value from the launching intent, then binds views and listeners before
 * initOkGo starts the request, because every later step uses those view fields. The text is parsed
 * as JSON in one of two shapes: a normal code becomes a GET to SERVER_URL plus the embedded path,
 * and a third-party code becomes a multipart POST to the URL it carries. A successful third-party
 * reply sets mScanFlag and keeps mPc, and both back controls read these to return "pc" to the
 * caller with RESULT_OK.
 */
package com.drarotra.thirdschool.modules.ui.scan;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gyf.immersionbar.ImmersionBar;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;
import com.drarotra.thirdschool.R;
import com.drarotra.thirdschool.entity.QrCodeData;
import com.drarotra.thirdschool.entity.ResponseInfo;
import com.drarotra.thirdschool.entity.ThirdQrData;
import com.drarotra.thirdschool.entity.ThirdResponseInfo;
import com.drarotra.thirdschool.modules.iml.ScanContact;

public class CaptureResultRequestActivity extends AppCompatActivity implements View.OnClickListener, ScanContact.View {

    private static final String SERVER_URL = "http://server.example/app//";

    private RelativeLayout mReRequestProgress;
    private RelativeLayout mReNormal;
    private TextView mTvBack;
    private ImageView mIvBack;
    private ImageView mIvFlagPicture;
    private TextView mTvFlagText;
    private String result;
    private QrCodeData mInfo;
    private String mCookie;
    private boolean mFromThird;
    private String mYhm;
    private ThirdQrData mThirdQrData;
    /**
     * Holds the code's "pc" value, which is sent in the third-party POST and returned to the
     * caller after a successful scan.
     */
    private String mPc;

    /**
     * Only the third-party success callback sets this to true, so a normal-code scan never returns
     * a result to the caller.
     */
    private boolean mScanFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this).statusBarColor(R.color.scan_bg).init();
        setContentView(R.layout.activity_capture_request_result);

        // barCode is the raw scanned text that initOkGo parses as JSON, and yhm is sent as "yhbId"
        // in the third-party request.
        result = getIntent().getExtras().getString("barCode");
        mFromThird = getIntent().getExtras().getBoolean("third", false);
        mCookie = getIntent().getExtras().getString("cookie");
        mYhm = getIntent().getExtras().getString("yhm");
        initView();
        initListener();
        initOkGo();
    }

    private void initListener() {

        mTvBack.setOnClickListener(this);
        mIvBack.setOnClickListener(this);
    }

    private void initOkGo() {
        showProgressView();
        if (!mFromThird) {
            try {
                // Parse failures and a null result both end on the error panel, and the return
                // keeps the request from being sent.
                mInfo = JSON.parseObject(result, QrCodeData.class);
            } catch (Exception e) {
                showErrorView("二维码解析异常");
                return;
            }
            if (mInfo == null || mInfo.getContent() == null) {
                showErrorView("二维码解析异常");
                return;
            }
            String url = mInfo.getContent().getUrl();
            String activeId = mInfo.getContent().getActiveId();
            String qrCodeTime = String.valueOf(mInfo.getContent().getQrCodeTime());
            // The code supplies only a path, so a code path of "sign/in" is requested as
            // SERVER_URL followed by "sign/in".
            String requestUrl = SERVER_URL + url;

            // With no cookie the GET is never sent, and the error panel is shown straight away.
            if (!TextUtils.isEmpty(mCookie)) {
                OkGo.<String>get(requestUrl)
                        .tag(this)
                        .headers("cookie", mCookie)
                        .params("activeId", activeId)
                        .params("qrCodeTime", qrCodeTime)
                        .execute(new StringCallback() {
                            @Override
                            public void onSuccess(Response<String> response) {
                                try {
                                    ResponseInfo responseInfo = JSON.parseObject(response.body(), ResponseInfo.class);
                                    // Only code 200 counts as success; any other code shows the
                                    // server's own message.
                                    if (responseInfo.getCode() == 200) {
                                        showNormalView();
                                    } else {
                                        showErrorView(responseInfo.getMsg());
                                    }
                                } catch (Exception e) {
                                    showErrorView("返回值解析失败");
                                }
                            }

                            @Override
                            public void onError(Response<String> response) {
                                // Shows the transport message from OkGo, such as a connection
                                // failure or an HTTP error status.
                                super.onError(response);
                                showErrorView(response.message());
                            }

                            @Override
                            public void onFinish() {
                                super.onFinish();
                            }
                        });
            } else {
                showErrorView("网络缓存异常");
            }
        } else {
            try {
                mThirdQrData = JSON.parseObject(result, ThirdQrData.class);
            } catch (Exception e) {
                showErrorView("二维码解析异常");
                return;
            }
            if (mThirdQrData == null || TextUtils.isEmpty(mThirdQrData.getUrl())) {
                showErrorView("二维码解析异常");
                return;
            }
            String url = mThirdQrData.getUrl();
            mPc = mThirdQrData.getPc();
            HttpParams httpParams = new HttpParams();
            httpParams.put("pc", mPc);
            httpParams.put("yhbId", mYhm);
            // 登录的 cookie 只发给学校的服务器
            String cookie = Uri.parse(SERVER_URL).getHost().equals(Uri.parse(url).getHost()) ? mCookie : null;
            OkGo.<String>post(url)
                    .tag(this)
                    .headers("cookie", cookie)
                    .params(httpParams)
                    .isMultipart(true)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            try {
                                ThirdResponseInfo responseInfo = JSON.parseObject(response.body(), ThirdResponseInfo.class);
                                // The reply counts as success only when data.zt is the string "1";
                                // a missing data object throws and ends in the catch below.
                                if (responseInfo.getData().getZt().equals("1")) {
                                    mScanFlag = true;
                                    showNormalView();
                                } else {
                                    mScanFlag = false;
                                    showErrorView(responseInfo.getData().getMsg());
                                }
                            } catch (Exception e) {
                                showErrorView("返回值解析失败");
                                e.printStackTrace();
                            }


                        }

                        @Override
                        public void onError(Response<String> response) {
                            super.onError(response);
                            showErrorView(response.message());
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                            Log.d("----", "onFinish: ");

                        }
                    });
        }

    }

    private void initView() {
        // One panel is shown for both success and failure; only its icon and text change.
        mReRequestProgress = findViewById(R.id.rt_out);
        mReNormal = findViewById(R.id.rl_scan_success);
        mTvBack = findViewById(R.id.tv_bottm_back);
        mIvBack = findViewById(R.id.qrcode_success_back);
        mIvFlagPicture = findViewById(R.id.iv_qrcode_right);
        mTvFlagText = findViewById(R.id.tv_show_success);
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        // The text button and the back icon share one action, so both return the same result.
        if (i == R.id.tv_bottm_back || i == R.id.qrcode_success_back) {
            // Without a success the result is left unset, so the caller sees the default cancelled
            // result.
            if (mScanFlag) {
                Intent intent = new Intent();
                intent.putExtra("pc", mPc);
                setResult(RESULT_OK, intent);
            }
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (mScanFlag) {
            Intent intent = new Intent();
            intent.putExtra("pc", mPc);
            setResult(RESULT_OK, intent);
        }

        finish();
    }

    @Override
    public void showProgressView() {
        // Hides the result panel while the request is running; initOkGo calls this first in both
        // paths.
        mReRequestProgress.setVisibility(View.VISIBLE);
        mReNormal.setVisibility(View.GONE);
    }

    @Override
    public void showNormalView() {
        mReRequestProgress.setVisibility(View.GONE);
        mReNormal.setVisibility(View.VISIBLE);
        mIvFlagPicture.setImageResource(R.mipmap.ico_qrcode_success);
        mTvFlagText.setText("签到成功");
    }

    @Override
    public void showErrorView(String msg) {
        mReRequestProgress.setVisibility(View.GONE);
        mReNormal.setVisibility(View.VISIBLE);
        mIvFlagPicture.setImageResource(R.mipmap.ico_qrcode_wrong);
        mTvFlagText.setText(msg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels requests tagged with this activity, so a late reply does not update views after
        // the screen is gone.
        OkGo.getInstance().cancelTag(this);
    }
}
