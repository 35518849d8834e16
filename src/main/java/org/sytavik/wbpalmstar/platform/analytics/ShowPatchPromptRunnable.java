/*
 * When run, opens the patch dialog for the given PatchInfo. cancelable decides whether its cancel
 * button shows, and it stays false unless a subclass sets it.
 */
package org.sytavik.wbpalmstar.platform.analytics;

class ShowPatchPromptRunnable implements Runnable {

	private final PatchInfo patchInfo;
	boolean cancelable = false;

	ShowPatchPromptRunnable(AnalyticsReporter reporter, String newAppUrl,
			PatchInfo patchInfo) {
		this.patchInfo = patchInfo;
	}

	@Override
	public void run() {
		patchInfo.showDialog(cancelable);
	}
}
