/* Stand-in for Bugly (com.tencent.bugly), a crash-report service that is not rebuilt: init only logs. */
package com.tencent.bugly;

import android.content.Context;
import android.util.Log;

public class Bugly {

    public static void init(Context context, String appId, boolean isDebug) {
        Log.i("Bugly", "init " + appId + " for " + context.getPackageName());
    }
}
