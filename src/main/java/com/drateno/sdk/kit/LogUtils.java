/*
 * Writes debug-level log lines under the tag drateno.
 */
package com.drateno.sdk.kit;

import android.util.Log;

public class LogUtils {

	public static void log(String message) {
		Log.d("drateno", message);
	}
}
