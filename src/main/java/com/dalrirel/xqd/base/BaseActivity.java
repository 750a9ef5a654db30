/*
 * Wraps each page in a shared title-bar layout. setContentView inflates the page's layout into the
 * title_content container, and onTitleChanged copies the activity title into the bar. The two
 * setSupport methods show or hide the back and right-hand controls and wire their clicks.
 */
package com.dalrirel.xqd.base;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dalrirel.xqd.R;

/** Puts a title bar (back, title, right-hand text action) above the page's content. */
public class BaseActivity extends Activity {
    protected BaseActivity mAct = this;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.act_base);
        getLayoutInflater().inflate(layoutResID, findViewById(R.id.title_content));
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        TextView titleTxt = findViewById(R.id.title_txt);
        // Guards against a title being set before setContentView has inflated the bar.
        if (titleTxt != null) {
            titleTxt.setText(title);
        }
    }

    public void setSupportBack(boolean support) {
        View back = findViewById(R.id.title_back);
        back.setVisibility(support ? View.VISIBLE : View.GONE);
        back.setOnClickListener(v -> finish());
    }

    public void setSupportRightTxt(boolean support, String text, int color, View.OnClickListener listener) {
        TextView right = findViewById(R.id.title_right);
        right.setVisibility(support ? View.VISIBLE : View.GONE);
        right.setText(text);
        right.setTextColor(color);
        right.setOnClickListener(listener);
    }
}
