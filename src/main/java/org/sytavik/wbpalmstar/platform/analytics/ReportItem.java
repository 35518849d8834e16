/*
 * Immutable record of one queued report: a numeric type, its time, content and extra text.
 * AnalyticsAgent uses type 2 for custom events.
 */
package org.sytavik.wbpalmstar.platform.analytics;

final class ReportItem {

	final int type;
	final String time, content, extra;

	ReportItem(int type, String time, String content, String extra) {
		this.type = type;
		this.time = time;
		this.content = content;
		this.extra = extra;
	}
}
