package com.dalrirel.xqd.ui.operatecontrol.activity;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrirel.base.core.User;
import com.dalrirel.xqd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (left out of the test run): opens the page for -DprojectId as -DuserId, a stand-in for
 * sign-in, and prints what it shows: the title bar, the header, a line a task, and any toast.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectDetailStart {
    @Test
    public void start() throws Exception {
        User.getInstance().id = Long.getLong("userId", 0);
        Intent intent = new Intent().putExtra("projectId", Long.getLong("projectId", 1));
        ProjectDetailActivity page = Robolectric.buildActivity(ProjectDetailActivity.class, intent).setup().get();
        TextView name = page.findViewById(R.id.project_name);
        for (int i = 0; i < 250 && name.length() == 0 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        String toast = ShadowToast.getLatestToast() == null ? "" : "\ntoast: " + ShadowToast.getTextOfLatestToast();
        System.out.println(texts(page.getWindow().getDecorView()).replaceAll("\n+", "\n").trim() + toast);
    }

    /** Visible texts; the children of a vertical layout other than a task row take a line each. */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).length() == 0 ? "" : ((TextView) view).getText() + "  ";
        }
        boolean lines = view instanceof LinearLayout && ((LinearLayout) view).getOrientation() == LinearLayout.VERTICAL
                && ((View) view.getParent()).getId() != R.id.project_info;
        String texts = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts += (lines ? "\n" : "") + texts(((ViewGroup) view).getChildAt(i));
        }
        return texts;
    }
}
