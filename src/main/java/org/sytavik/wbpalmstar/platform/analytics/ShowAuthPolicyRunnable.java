/*
 * Shows a non-cancelable dialog with retry and exit buttons after an authorization check could not
 * be completed. Retry repeats the check with the same soft token, audit type and auth type; exit
 * closes the activity.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.content.DialogInterface;

final class ShowAuthPolicyRunnable extends ShowMessageRunnable {

	private final String softToken, auditType, authType;

	ShowAuthPolicyRunnable(AnalyticsReporter reporter, String softToken,
			String auditType, String authType) {
		super(reporter, "无法核对授权，请重试");
		this.softToken = softToken;
		this.auditType = auditType;
		this.authType = authType;
	}

	@Override
	public void run() {
		show(message, "重试", "退出");
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which != DialogInterface.BUTTON_POSITIVE) {
			activity.finish();
			return;
		}
		// The check runs on a new thread, so the click handler returns to the UI thread at once.
		new Thread() {
			@Override
			public void run() {
				reporter.runAuthCheck(softToken, auditType, authType);
			}
		}.start();
	}
}
