/*
 * Stand-in for JPush (cn.jpush.android.api), a push service that is not rebuilt: it logs the alias
 * and tags it is given (tag "JPush") and answers the callback with success (0) on the main thread.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Set;

public class JPushInterface {

    public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
        Log.i("JPush", "alias=" + alias + " tags=" + tags);
        new Handler(Looper.getMainLooper()).post(() -> callback.gotResult(0, alias, tags));
    }
}
