/*
 * Builds and shows two dialogs, each with cancel and OK buttons, and reports only an OK press
 * through DialogResult. The plain confirmation passes null; the time dialog passes the two edited
 * date texts.
 */
package com.dalrirel.xqd.utils.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.dalrirel.xqd.R;
import com.dalrirel.xqd.utils.Utils;

public class DialogUtils {
    public interface DialogResult {
        void onDialogResult(Object result);
    }

    public static void showAlertDialog(Context context, String message, DialogResult result) {
        new AlertDialog.Builder(context).setMessage(message).setNegativeButton("取消", null)
                .setPositiveButton("确定", (dialog, which) -> result.onDialogResult(null)).show();
    }

    /** A date already set is locked unless canEdit; OK hands String[]{start, end}. */
    public static void showProjectTimeSelectDialog(Context context, String start, String end, boolean canEdit,
                                                   DialogResult result) {
        // The layout is inflated without a parent; the dialog attaches it through setView.
        View view = View.inflate(context, R.layout.dialog_project_time, null);
        EditText startTxt = view.findViewById(R.id.actual_start);
        EditText endTxt = view.findViewById(R.id.actual_end);
        startTxt.setText(start);
        endTxt.setText(end);
        // A field is editable if canEdit is set or if it holds no date yet. For example, with
        // canEdit false, start "2026-01-06" and an empty end, only the end can be typed.
        startTxt.setEnabled(canEdit || Utils.isNullOrEmpty(start));
        endTxt.setEnabled(canEdit || Utils.isNullOrEmpty(end));
        new AlertDialog.Builder(context).setTitle("设置实际起止时间").setView(view).setNegativeButton("取消", null)
                .setPositiveButton("确定", (dialog, which) -> result.onDialogResult(
                        new String[]{startTxt.getText().toString(), endTxt.getText().toString()})).show();
    }
}
