package com.drateno.sdk.kit;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ActivityUtils {

	public static String getExcludedActivityName(Context context) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			return metaData == null ? null : metaData.getString("drateno_excluded_activity");
		} catch (PackageManager.NameNotFoundException ex) {
			return null;
		}
	}
}
