package org.sytavik.wbpalmstar.platform.analytics;

final class ShowPatchPromptRunnable implements Runnable {

	private final PatchInfo patchInfo;

	ShowPatchPromptRunnable(AnalyticsReporter reporter, String newAppUrl,
			PatchInfo patchInfo) {
		this.patchInfo = patchInfo;
	}

	@Override
	public void run() {
		patchInfo.showDialog(false);
	}
}
