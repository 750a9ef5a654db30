/*
 * Defers one HTTP request until the activity's window has laid out. run registers on the decor
 * view's tree observer. The first onGlobalLayout removes the listener before executing, so later
 * layouts don't send the request again.
 */
package com.dalrirel.xqd.utils.dialog;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

import com.dalrirel.base.net.HTTP;
import com.dalrirel.base.net.SimpleRequest;

/** Sends the request once the page's first layout has happened. */
public class LayoutHappen implements ViewTreeObserver.OnGlobalLayoutListener {
    private final HTTP mHttp;
    private final SimpleRequest mRequest;
    private final View mView;

    public LayoutHappen(HTTP http, SimpleRequest request, Activity activity) {
        mHttp = http;
        mRequest = request;
        mView = activity.getWindow().getDecorView();
    }

    public LayoutHappen run() {
        mView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        return this;
    }

    @Override
    public void onGlobalLayout() {
        onDestroy();
        mHttp.execute(mRequest);
    }

    /**
     * The owner can also call this to drop the request if it has not been sent yet.
     */
    public void onDestroy() {
        mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
