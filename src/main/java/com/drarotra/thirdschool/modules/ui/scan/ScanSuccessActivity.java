/*
 * Shows a fixed check-in success screen with a colored status bar, and no data is passed in or
 * returned. Its two back controls, an icon and a text button, both just close it.
 */
package com.drarotra.thirdschool.modules.ui.scan;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.drarotra.thirdschool.R;

public class ScanSuccessActivity extends AppCompatActivity implements View.OnClickListener {


    private ImageView mIvBack;
    private TextView mTvBack;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this)
                .transparentStatusBar()
                .statusBarColor(R.color.cc).init();
        setContentView(R.layout.activity_qrcode_success);
        mIvBack = findViewById(R.id.qrcode_success_back);
        mTvBack = findViewById(R.id.tv_bottm_back);
        initListener();
    }

    private void initListener() {
        mIvBack.setOnClickListener(this);
        mTvBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Any other view that used this listener would be ignored, because only the two back
        // control ids lead to finish.
        int i = view.getId();
        if (i == R.id.qrcode_success_back||
                i == R.id.tv_bottm_back) {
            finish();
        }
    }

}
