package org.sytavik.wbpalmstar.platform.analytics;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

final class PatchInfo implements View.OnClickListener {

	String url;
	boolean resumable;
	int downloaded, totalSize;
	private final AnalyticsReporter reporter;

	PatchInfo(AnalyticsReporter reporter) {
		this.reporter = reporter;
	}

	void showDialog(boolean cancelable) {
		AnalyticsReporter r = reporter;
		View view = LayoutInflater.from(r.context).inflate(
				EUExUtil.getResLayoutID("platform_update_dialog"), null);
		r.titleView = (TextView) view.findViewById(EUExUtil
				.getResIdID("update_title"));
		r.messageView = (TextView) view.findViewById(EUExUtil
				.getResIdID("update_message"));
		r.buttonLayout = (RelativeLayout) view.findViewById(EUExUtil
				.getResIdID("update_buttons"));
		r.actionButton = (Button) view.findViewById(EUExUtil
				.getResIdID("update_action"));
		r.secondaryButton = (Button) view.findViewById(EUExUtil
				.getResIdID("update_cancel"));
		r.progressBar = (ProgressBar) view.findViewById(EUExUtil
				.getResIdID("update_progress"));
		r.actionButton.setOnClickListener(this);
		r.secondaryButton.setOnClickListener(this);
		r.secondaryButton.setVisibility(cancelable ? View.VISIBLE : View.GONE);
		r.alertDialog = new AlertDialog.Builder(r.context).setView(view)
				.setCancelable(false).create();
		AnalyticsReporter.setUpdateState(r, resumable ? AnalyticsReporter.stateContinue
				: AnalyticsReporter.stateUpdatePrompt);
		r.alertDialog.show();
	}

	@Override
	public void onClick(View v) {
		if (v == reporter.secondaryButton) {
			reporter.alertDialog.dismiss();
		} else {
			reporter.downloadTask = new DownloadTask(reporter, this);
			reporter.downloadTask.execute();
		}
	}
}
