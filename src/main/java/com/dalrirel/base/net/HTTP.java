/*
 * Sends a SimpleRequest through one OkHttpClient and hands the outcome back on the main thread.
 * execute tells the request's listener it has started and enqueues the call. On OkHttp's thread,
 * the request's ObjectCallback turns the reply or the failure into a Runnable. deliver then posts
 * that Runnable to the main looper, behind onRequestEnd.
 */
package com.dalrirel.base.net;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/** Runs requests off the main thread and replies on it; useCache gives OkHttp a disk cache. */
public class HTTP {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final OkHttpClient mClient;

    public HTTP(boolean useCache) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (useCache) {
            // The cache holds 10 << 20 bytes, that is 10 MiB, in the temp directory.
            builder.cache(new Cache(new File(System.getProperty("java.io.tmpdir"), "xqd-http"), 10 << 20));
        }
        mClient = builder.build();
    }

    public void execute(SimpleRequest request) {
        if (request.mListener != null) {
            request.mListener.onRequestStart();
        }
        mClient.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(request, request.mCallback.failure(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the response once handle has read its body.
                try (Response r = response) {
                    deliver(request, request.mCallback.handle(r));
                }
            }
        });
    }

    private void deliver(SimpleRequest request, Runnable result) {
        // onRequestEnd runs before the result, so the listener is closed before the result's code
        // runs.
        MAIN.post(() -> {
            if (request.mListener != null) {
                request.mListener.onRequestEnd();
            }
            result.run();
        });
    }
}
