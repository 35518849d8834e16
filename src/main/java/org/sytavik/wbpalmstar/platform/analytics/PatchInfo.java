/*
 * Holds one patch download's URL and progress, and drives its dialog. showDialog inflates the
 * update layout, stores its views in the reporter's fields, and opens a non-cancelable dialog in
 * either the continue or the prompt state. The action button then starts a DownloadTask on this
 * same object. Because downloaded and totalSize carry over, a second start resumes where the last
 * one stopped.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

final class PatchInfo implements View.OnClickListener {

	String url;
	boolean resumable;
	/**
	 * Byte counts; downloaded is the offset that DownloadTask sends in its Range header.
	 */
	int downloaded, totalSize;
	private final AnalyticsReporter reporter;

	PatchInfo(AnalyticsReporter reporter) {
		this.reporter = reporter;
	}

	/**
	 * Must run on a thread with a looper, normally the UI thread, because it builds and shows
	 * views.
	 */
	void showDialog(boolean cancelable) {
		View view = LayoutInflater.from(reporter.context).inflate(
				EUExUtil.getResLayoutID("platform_update_dialog"), null);
		reporter.titleView = view.findViewById(EUExUtil
				.getResIdID("update_title"));
		reporter.messageView = view.findViewById(EUExUtil
				.getResIdID("update_message"));
		reporter.buttonLayout = view.findViewById(EUExUtil
				.getResIdID("update_buttons"));
		reporter.actionButton = view.findViewById(EUExUtil
				.getResIdID("update_action"));
		reporter.secondaryButton = view.findViewById(EUExUtil
				.getResIdID("update_cancel"));
		reporter.progressBar = view.findViewById(EUExUtil
				.getResIdID("update_progress"));
		// Both buttons share this listener, which tells them apart by object identity.
		reporter.actionButton.setOnClickListener(this);
		reporter.secondaryButton.setOnClickListener(this);
		// Without cancel, the secondary button is gone and the dialog can only go on to the
		// download.
		reporter.secondaryButton.setVisibility(cancelable ? View.VISIBLE
				: View.GONE);
		// setCancelable(false) means the back key and taps outside the dialog do not close it.
		reporter.alertDialog = new AlertDialog.Builder(reporter.context)
				.setView(view).setCancelable(false).create();
		// A resumable patch opens in the continue state, and a new one opens in the update prompt.
		AnalyticsReporter.setUpdateState(reporter,
				resumable ? AnalyticsReporter.stateContinue
						: AnalyticsReporter.stateUpdatePrompt);
		reporter.alertDialog.show();
	}

	@Override
	public void onClick(View v) {
		if (v == reporter.secondaryButton) {
			reporter.alertDialog.dismiss();
		} else {
			// Each click builds a new task, because an AsyncTask can execute only once.
			reporter.downloadTask = new DownloadTask(reporter, this);
			reporter.downloadTask.execute();
		}
	}
}
