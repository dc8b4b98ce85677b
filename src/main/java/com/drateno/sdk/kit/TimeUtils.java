/*
 * Wraps the system clock and parses longs, turning null or unparsable text into 0.
 */
package com.drateno.sdk.kit;

public class TimeUtils {

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	public static long parseLong(String value) {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException ex) {
			return 0;
		}
	}
}
