/*
 * Small string helpers: joining a list with 、, where a null list gives "", and a null-or-empty
 * check.
 */
package com.dalrirel.xqd.utils;

import android.text.TextUtils;

import java.util.List;

public class Utils {
    /** Joins the items with 、. */
    public static String buildStringWithDH(List<String> items) {
        return items == null ? "" : TextUtils.join("、", items);
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
