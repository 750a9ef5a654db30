/*
 * A non-cancelable progress dialog that acts as a request's status listener. It shows when
 * HTTP.execute starts and is dismissed on the main thread when the reply is delivered.
 */
package com.dalrirel.xqd.utils.dialog;

import android.app.ProgressDialog;
import android.content.Context;

import com.dalrirel.base.net.SimpleRequest;

/** Shown while a request runs. */
public class WaitingDialog extends ProgressDialog implements SimpleRequest.RequestStatusListener {
    public WaitingDialog(Context context) {
        super(context);
        setMessage("请稍候…");
        setCancelable(false);
    }

    @Override
    public void onRequestStart() {
        show();
    }

    @Override
    public void onRequestEnd() {
        dismiss();
    }
}
