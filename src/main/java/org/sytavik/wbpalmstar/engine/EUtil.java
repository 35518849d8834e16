/*
 * Reports whether an su binary exists in any of four system directories, returning at the first
 * match.
 */
package org.sytavik.wbpalmstar.engine;

import java.io.File;

public class EUtil {

	public static boolean deviceBeRoot() {
		for (String dir : new String[] { "/system/bin/", "/system/xbin/",
				"/system/sbin/", "/sbin/" }) {
			if (new File(dir + "su").exists()) {
				return true;
			}
		}
		return false;
	}
}
