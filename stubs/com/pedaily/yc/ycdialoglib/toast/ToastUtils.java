/* Stand-in for ycdialoglib's ToastUtils (not served): real toasts, shown on the main thread from any thread. */
package com.pedaily.yc.ycdialoglib.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {

    private static Application sApplication;

    public static void init(Application application) {
        sApplication = application;
    }

    public static void showToast(String content) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(sApplication, content, Toast.LENGTH_SHORT).show());
    }
}
