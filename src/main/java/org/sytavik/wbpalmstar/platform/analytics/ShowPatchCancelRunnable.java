package org.sytavik.wbpalmstar.platform.analytics;

final class ShowPatchCancelRunnable implements Runnable {

	private final PatchInfo patchInfo;

	ShowPatchCancelRunnable(AnalyticsReporter reporter, PatchInfo patchInfo,
			String newAppUrl) {
		this.patchInfo = patchInfo;
	}

	@Override
	public void run() {
		patchInfo.showDialog(true);
	}
}
