/*
 * Shows a non-cancelable message dialog whose click handler does nothing, so its button closes
 * only the dialog and leaves the activity open. The test noNetworkWarnsAndStops waits for this
 * same text when no network is active.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.content.Context;
import android.content.DialogInterface;

final class ShowRootWarningRunnable extends ShowMessageRunnable {

	ShowRootWarningRunnable(AnalyticsReporter reporter, Context context) {
		super(reporter, "网络不可用，请检查网络设置");
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
