/*
 * Asks whether to retry after the server could not be reached.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.content.DialogInterface;

final class ShowRetryRunnable extends ShowMessageRunnable {

	ShowRetryRunnable(AnalyticsReporter reporter) {
		super(reporter, "连接服务器失败，请重试");
	}

	@Override
	public void run() {
		show(message, "重试", "退出");
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Retry counts the attempt, clears the strategy so it is chosen again, marks the reporter
		// as running and shows the progress dialog. Exit closes the activity.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			reporter.agent.retryCount++;
			reporter.agent.strategy = -1;
			reporter.running = true;
			reporter.showProgressDialog();
		} else {
			activity.finish();
		}
		// Cleared on both paths, so the reporter is no longer marked as waiting on this dialog.
		reporter.waitingRetry = false;
	}
}
