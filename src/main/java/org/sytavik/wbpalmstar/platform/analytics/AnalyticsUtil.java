/*
 * Static helpers for the analytics code: timestamps, MD5 hex digests, a per-install query token,
 * the network type, and recursive removal of a directory's contents.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public final class AnalyticsUtil {

	public static String now() {
		// A new formatter is made on each call, because SimpleDateFormat instances are not
		// thread-safe. Output is year/month/day followed by 24-hour time, all fields zero-padded.
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
	}

	public static String md5(String[] parts) {
		StringBuilder joined = new StringBuilder();
		// The parts are joined with no separator before hashing.
		for (String part : parts) {
			joined.append(part);
		}
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(
					joined.toString().getBytes("UTF-8"))) {
				// %02x keeps leading zeros, so byte 0x0a becomes "0a" and the result is always 32
				// lowercase hex characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The device id is a random UUID made on first use and kept in the given preferences file. The
	 * token is therefore stable for one install and changes if that file is cleared.
	 */
	public static String buildQuery(Context context, String appId,
			String prefsName) {
		SharedPreferences sp = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		String deviceId = sp.getString("deviceId", null);
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			sp.edit().putString("deviceId", deviceId).commit();
		}
		return md5(new String[] { appId, deviceId });
	}

	public static String getNetworkType(Context context) {
		NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// No active network gives "", Wi-Fi gives "WIFI", and every other type, not only cellular,
		// gives "MOBILE".
		return info == null ? "" : info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI"
				: "MOBILE";
	}

	/**
	 * Walks dir depth first and deletes each file and directory whose path is not keepPath. An
	 * entry equal to keepPath is neither entered nor deleted. A parent that still holds the kept
	 * entry stays, because File.delete fails on a non-empty directory. A missing or unreadable
	 * directory lists as null, which ends the walk.
	 */
	public static void copyFiles(File dir, String dataPath, String keepPath) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (!file.getPath().equals(keepPath)) {
				copyFiles(file, dataPath, keepPath);
				file.delete();
			}
		}
	}
}
