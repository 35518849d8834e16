/*
 * Maps layout names and view-id names to resource ids in the app package, using a context stored
 * once by init.
 */
package org.sytavik.wbpalmstar.engine.universalex;

import android.content.Context;

public class EUExUtil {

	/**
	 * Static and set by init; any lookup made before init throws NullPointerException.
	 */
	private static Context context;

	public static void init(Context appContext) {
		context = appContext;
	}

	/**
	 * Returns 0 when no layout of that name exists, as getIdentifier does.
	 */
	public static int getResLayoutID(String name) {
		return context.getResources().getIdentifier(name, "layout",
				context.getPackageName());
	}

	public static int getResIdID(String name) {
		return context.getResources().getIdentifier(name, "id",
				context.getPackageName());
	}
}
