/*
 * Logs an exception with its stack trace under the ELog tag.
 */
package com.dalrirel.base.utils;

import android.util.Log;

public class ELog {
    public static void printException(Exception e) {
        Log.w("ELog", e);
    }
}
