/*
 * Reads string values from the app's manifest meta-data, including the drateno_excluded_activity
 * entry.
 */
package com.drateno.sdk.kit;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ActivityUtils {

	public static String getExcludedActivityName(Context context) {
		return getMetaData(context, "drateno_excluded_activity");
	}

	/**
	 * Null when the package is not found, there is no meta-data Bundle or the key is absent.
	 */
	public static String getMetaData(Context context, String name) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			return metaData == null ? null : metaData.getString(name);
		} catch (PackageManager.NameNotFoundException ex) {
			return null;
		}
	}
}
