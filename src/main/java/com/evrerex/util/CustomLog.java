/*
 * Sends debug text under the caller's tag, and exceptions with their stack trace as errors under
 * the fixed tag CustomLog.
 */
package com.evrerex.util;

import android.util.Log;

/**
 * Writes the library's messages to android.util.Log.
 */
public class CustomLog {
	private static final String TAG = "CustomLog";

	public static void L(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void E(Exception e) {
		Log.e(TAG, e.toString(), e);
	}
}
