/*
 * Stand-in for OkGo's request base (not served): tag, headers and parameters, then a real okhttp3
 * call whose outcome reaches the callback on the main thread. A failed connection, a status other
 * than 2xx or a body that does not convert reaches onError; a cancelled call reaches nothing.
 */
package com.lzy.okgo.request.base;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;

@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class Request<T, R extends Request> {

    protected final String url;
    protected final HttpParams params = new HttpParams();
    private final Headers.Builder mHeaders = new Headers.Builder();
    private Object mTag;

    protected Request(String url) {
        this.url = url;
    }

    public R tag(Object tag) {
        mTag = tag;
        return (R) this;
    }

    public R headers(String key, String value) {
        // Adds a second value when a key repeats, where OkGo's own headers replace the earlier
        // value.
        if (value != null) mHeaders.add(key, value);
        return (R) this;
    }

    public R params(String key, String value) {
        params.put(key, value);
        return (R) this;
    }

    public R params(String key, File file) {
        params.put(key, file);
        return (R) this;
    }

    public R params(HttpParams httpParams) {
        params.put(httpParams);
        return (R) this;
    }

    /** The method, url and body of the okhttp3 request. */
    protected abstract okhttp3.Request.Builder generateRequest(okhttp3.Request.Builder builder);

    public void execute(final AbsCallback<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> callback.onStart(this));
        okhttp3.Request request;
        try {
            request = generateRequest(new okhttp3.Request.Builder()).headers(mHeaders.build()).tag(mTag).build();
        } catch (RuntimeException e) {
            deliver(main, callback, null, null, e);
            return;
        }
        OkGo.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // No retry happens here, while OkGo retries a timed-out call up to its retry count
                // before reporting it.
                if (!call.isCanceled()) deliver(main, callback, null, null, e);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response raw) {
                try (okhttp3.Response closing = raw) {
                    // Any non-2xx status goes to onError here, while OkGo fails only 404 and 5xx.
                    if (!raw.isSuccessful()) throw new IOException(raw.code() + " " + raw.message());
                    deliver(main, callback, callback.convertResponse(raw), raw, null);
                } catch (Throwable e) {
                    deliver(main, callback, null, raw, e);
                }
            }
        });
    }

    private static <T> void deliver(Handler main, AbsCallback<T> callback, T body, okhttp3.Response raw, Throwable e) {
        main.post(() -> {
            Response<T> response = new Response<>(body, raw, e);
            if (e == null) callback.onSuccess(response);
            else callback.onError(response);
            callback.onFinish();
        });
    }
}
