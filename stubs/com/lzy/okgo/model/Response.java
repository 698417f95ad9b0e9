/* Stand-in for OkGo's Response (not served): the converted body, or the failure. */
package com.lzy.okgo.model;

public final class Response<T> {

    private final T mBody;
    private final okhttp3.Response mRawResponse;
    private final Throwable mException;

    public Response(T body, okhttp3.Response rawResponse, Throwable exception) {
        mBody = body;
        mRawResponse = rawResponse;
        mException = exception;
    }

    public T body() {
        return mBody;
    }

    public Throwable getException() {
        return mException;
    }

    /**
     * Gives the exception's message first; OkGo gives only the raw response's message.
     */
    public String message() {
        return mException != null ? mException.getMessage() : mRawResponse.message();
    }
}
