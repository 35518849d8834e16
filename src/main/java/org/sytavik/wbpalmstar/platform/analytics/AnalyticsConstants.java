/*
 * Names the preferences file that holds crash traces and stored report data.
 */
package org.sytavik.wbpalmstar.platform.analytics;

public final class AnalyticsConstants {

	public static final String PREFS_NAME = "analytics";
}
