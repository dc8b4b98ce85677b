/*
 * Keeps strings in the private drateno_analytics preferences file; writes go through apply, and a
 * missing key reads as an empty string, not null.
 */
package com.drateno.sdk.kit;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("drateno_analytics", Context.MODE_PRIVATE);
	}

	public static void putString(Context context, String key, String value) {
		preferences(context).edit().putString(key, value).apply();
	}

	public static String getString(Context context, String key) {
		return preferences(context).getString(key, "");
	}
}
