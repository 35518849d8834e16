/*
 * Returns the external storage root as a path string ending in a slash, so callers can append a
 * file name directly.
 */
package org.sytavik.wbpalmstar.base;

import android.os.Environment;

public class BUtility {

	public static String getSdCardRootPath() {
		return Environment.getExternalStorageDirectory().getPath() + "/";
	}
}
