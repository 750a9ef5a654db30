/*
 * Gathers a URL, method, form fields and cache choice for one call, along with the ObjectCallback
 * and optional status listener that HTTP.execute reads directly. build turns them into an OkHttp
 * Request.
 */
package com.dalrirel.base.net;

import com.dalrirel.base.net.callback.ObjectCallback;

import okhttp3.CacheControl;
import okhttp3.FormBody;
import okhttp3.Request;

public class SimpleRequest {
    /** Told when the request starts and when its reply has arrived. */
    public interface RequestStatusListener {
        void onRequestStart();

        void onRequestEnd();
    }

    private final String mUrl;
    final ObjectCallback<?> mCallback;
    private boolean mUseCache;
    private String mMode = "GET";
    private final FormBody.Builder mForm = new FormBody.Builder();
    RequestStatusListener mListener;

    public SimpleRequest(String url, ObjectCallback<?> callback) {
        // The cache is allowed unless the caller says otherwise.
        this(url, callback, true);
    }

    public SimpleRequest(String url, ObjectCallback<?> callback, boolean useCache) {
        mUrl = url;
        mCallback = callback;
        mUseCache = useCache;
    }

    public void setRequestStatusListener(RequestStatusListener listener) {
        mListener = listener;
    }

    public void setUseCache(boolean useCache) {
        mUseCache = useCache;
    }

    public void setRequestMode(String mode) {
        mMode = mode;
    }

    public void addPostKeyValue(String key, String value) {
        mForm.add(key, value);
    }

    Request build() {
        Request.Builder builder = new Request.Builder().url(mUrl);
        // FORCE_NETWORK bypasses the cache, so the server is asked.
        if (!mUseCache) {
            builder.cacheControl(CacheControl.FORCE_NETWORK);
        }
        // GET gets no body, because OkHttp rejects a body on GET. Any other mode sends the form,
        // which is empty if no pairs were added.
        return builder.method(mMode, "GET".equals(mMode) ? null : mForm.build()).build();
    }
}
