/*
 * Looks up string resources by name in the app's own package through one shared instance.
 */
package org.sytavik.wbpalmstar.base;

import android.content.Context;

public class ResoureFinder {

	private static final ResoureFinder instance = new ResoureFinder();

	public static ResoureFinder getInstance() {
		return instance;
	}

	/**
	 * The name is resolved at run time with getIdentifier; an unknown name gives id 0, and
	 * Context.getString then throws Resources.NotFoundException.
	 */
	public String getString(Context context, String name) {
		return context.getString(context.getResources().getIdentifier(name,
				"string", context.getPackageName()));
	}
}
