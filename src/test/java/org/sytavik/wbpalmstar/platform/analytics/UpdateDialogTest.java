/*
 * Tests the startup and update dialogs of AnalyticsReporter against the local server. It covers
 * the retry/exit alert when startup cannot reach the server, the full upgrade that opens
 * newAppUrl, and patch downloads that unpack a zip into files/widget, fail and offer a retry, or
 * resume from a partial file. patch writes the zip into the server's folder so it is served at
 * PATCH, and launchPatch sets the patch policy and waits for the reporter's update dialog.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.sytavik.wbpalmstar.engine.EBrowserActivity;

public class UpdateDialogTest extends AppTest {

	private static final String PATCH = "http://localhost:8090/patch.zip";

	@Test
	public void startupFailureOffersRetryAndExit() throws Exception {
		// The server is down from the start, so the startup post fails; the first launch tests
		// Exit, the second tests Retry after the server is back.
		server.stop();
		EBrowserActivity activity = launch();
		waitForMessage("连接服务器失败，请重试");
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		EBrowserActivity second = launch();
		waitForMessage("连接服务器失败，请重试");
		startServer();
		click(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> second.agent.strategy == 1);
		assertTrue(received("/widgetStartup/", "11223344"));
	}

	@Test
	public void fullUpgradeOpensTheNewAppAndGoesOn() throws Exception {
		policy("newAppUrl", "http://localhost:8090/app.apk", "info", "有新版本");
		EBrowserActivity activity = launch();
		waitForMessage("有新版本");
		click(AlertDialog.BUTTON_POSITIVE);
		// Accepting the upgrade starts an activity whose data is newAppUrl, and startup still goes
		// on to strategy 1.
		assertEquals("http://localhost:8090/app.apk", shadowOf(activity)
				.getNextStartedActivity().getDataString());
		waitFor(() -> activity.agent.strategy == 1);
	}

	@Test
	public void forcedPatchDownloadsAndUnpacks() throws Exception {
		byte[] zip = patch();
		EBrowserActivity activity = launchPatch("true");
		AnalyticsReporter reporter = activity.agent.reporter;
		// forceUpdate true hides the secondary button and leaves only the action button; with
		// false it stays visible, as failedDownloadOffersRetry checks.
		assertEquals(View.GONE, reporter.secondaryButton.getVisibility());
		reporter.actionButton.performClick();
		waitFor(() -> !reporter.alertDialog.isShowing());
		assertTrue(new File(activity.getFilesDir(), "widget/index.html").exists());
		// downloaded in updateInfo must end equal to the zip's length.
		assertEquals(zip.length, prefs("updateInfo").getInt("downloaded", 0));
	}

	@Test
	public void failedDownloadOffersRetry() throws Exception {
		// No zip is written here, so the server answers 404 for PATCH and the download fails.
		EBrowserActivity activity = launchPatch("false");
		AnalyticsReporter reporter = activity.agent.reporter;
		assertEquals(View.VISIBLE, reporter.secondaryButton.getVisibility());
		reporter.actionButton.performClick();
		waitFor(() -> reporter.updateState == 2);
		assertEquals("更新失败", reporter.titleView.getText().toString());
	}

	@Test
	public void interruptedDownloadResumes() throws Exception {
		byte[] zip = patch();
		// Writes the first 10 bytes to the path the reporter uses for PATCH and saves url,
		// filePath, totalSize and downloaded=10, as an interrupted download would leave them.
		String path = AnalyticsReporter.buildDownloadPath(PATCH);
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(zip, 0, 10);
		}
		prefs("updateInfo").edit().putString("url", PATCH)
				.putString("filePath", path).putInt("totalSize", zip.length)
				.putInt("downloaded", 10).commit();
		EBrowserActivity activity = launchPatch("true");
		AnalyticsReporter reporter = activity.agent.reporter;
		assertEquals(3, reporter.updateState);
		reporter.actionButton.performClick();
		waitFor(() -> !reporter.alertDialog.isShowing());
		// The resumed request must send Range bytes=10-; the server answers 206 with bytes 10 to
		// the end, so the unpacked page shows both parts joined.
		assertTrue(received("/patch.zip", "bytes=10-"));
		assertTrue(new File(activity.getFilesDir(), "widget/index.html").exists());
	}

	private byte[] patch() throws Exception {
		File file = new File(folder.getRoot(), "patch.zip");
		// folder.getRoot() is the folder the server serves, so the zip is reachable at PATCH.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("index.html"));
			zip.write("<html>patched</html>".getBytes("UTF-8"));
		}
		return Files.readAllBytes(file.toPath());
	}

	private EBrowserActivity launchPatch(String forceUpdate) throws Exception {
		policy("pkgType", "patch", "newAppUrl", PATCH, "forceUpdate", forceUpdate);
		EBrowserActivity activity = launch();
		// alertDialog stays null until the reporter builds it, hence the null check.
		waitFor(() -> activity.agent.reporter.alertDialog != null
				&& activity.agent.reporter.alertDialog.isShowing());
		return activity;
	}
}
