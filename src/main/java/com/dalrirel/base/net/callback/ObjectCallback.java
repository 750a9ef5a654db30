package com.dalrirel.base.net.callback;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Response;

/** Parses the JSON reply into T; a non-2xx reply or bad JSON goes to onFailure. */
public abstract class ObjectCallback<T> {
    private static final Gson GSON = new Gson();
    private final Class<T> mClass;

    public ObjectCallback(Class<T> clazz) {
        mClass = clazz;
    }

    public abstract void onSuccess(Headers headers, T result, boolean isCache, Object... extra);

    public abstract void onFailure(Exception e);

    /** Parses off the main thread; the returned task is run on it. */
    public Runnable handle(Response response) {
        try {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            T result = GSON.fromJson(response.body().string(), mClass);
            if (result == null) {
                throw new IOException("empty reply");
            }
            Headers headers = response.headers();
            boolean isCache = response.networkResponse() == null;
            return () -> onSuccess(headers, result, isCache);
        } catch (Exception e) {
            return failure(e);
        }
    }

    public Runnable failure(Exception e) {
        return () -> onFailure(e);
    }
}
