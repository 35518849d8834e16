/*
 * Works like ShowPatchPromptRunnable but shows the patch dialog with its cancel button visible.
 */
package org.sytavik.wbpalmstar.platform.analytics;

final class ShowPatchCancelRunnable extends ShowPatchPromptRunnable {

	ShowPatchCancelRunnable(AnalyticsReporter reporter, PatchInfo patchInfo,
			String newAppUrl) {
		super(reporter, newAppUrl, patchInfo);
		cancelable = true;
	}
}
