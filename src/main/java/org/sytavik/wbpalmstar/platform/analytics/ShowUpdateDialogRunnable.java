/*
 * Offers an app update with update and cancel buttons; update opens newAppUrl with ACTION_VIEW.
 * Either choice wakes every thread waiting on the shared waiting object, so a caller blocked there
 * resumes once the user answers.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class ShowUpdateDialogRunnable extends ShowMessageRunnable {

	private final String newAppUrl;
	private final Object waiting;

	ShowUpdateDialogRunnable(AnalyticsReporter reporter, String info,
			String newAppUrl, Object waiting) {
		super(reporter, info);
		this.newAppUrl = newAppUrl;
		this.waiting = waiting;
	}

	@Override
	public void run() {
		show(message, "更新", "取消");
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(newAppUrl)));
		}
		// notifyAll needs the monitor to be held, or it throws IllegalMonitorStateException.
		synchronized (waiting) {
			waiting.notifyAll();
		}
	}
}
