/*
 * Passes each message's what code to AnalyticsReporter.setUpdateState on the looper it was built
 * with. This lets background threads such as DownloadTask change the update dialog's state on that
 * looper.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class MainHandler extends Handler {

	private final AnalyticsReporter reporter;

	MainHandler(AnalyticsReporter reporter, Looper looper) {
		super(looper);
		this.reporter = reporter;
	}

	@Override
	public void handleMessage(Message msg) {
		AnalyticsReporter.setUpdateState(reporter, msg.what);
	}
}
