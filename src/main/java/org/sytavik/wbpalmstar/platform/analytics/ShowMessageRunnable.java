/*
 * Base for the reporter's message dialogs: run shows a non-cancelable dialog on the reporter's
 * activity, and subclasses change the labels or the click handling. The reporter's context must be
 * an Activity, or the constructor throws ClassCastException.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

class ShowMessageRunnable implements Runnable, DialogInterface.OnClickListener {

	final AnalyticsReporter reporter;
	final Activity activity;
	final String message;

	ShowMessageRunnable(AnalyticsReporter reporter, String message) {
		this.reporter = reporter;
		this.activity = (Activity) reporter.context;
		this.message = message;
	}

	@Override
	public void run() {
		show(message, "确定", null);
	}

	/**
	 * This object handles both buttons; a null negative label leaves that button out of the
	 * dialog.
	 */
	final void show(String text, String positive, String negative) {
		new AlertDialog.Builder(activity).setMessage(text).setCancelable(false)
				.setPositiveButton(positive, this)
				.setNegativeButton(negative, this).show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// By default, either button closes the activity.
		activity.finish();
	}
}
