/*
 * Base class for the Robolectric app tests. Before each test it copies stubs/policy.json into a
 * temporary file and starts AnalyticsServer on localhost port 8090, serving that file and the
 * temporary folder for one account. After each test it destroys any activity still alive and stops
 * the server. Subclasses rewrite the policy, launch EBrowserActivity and poll with waitFor until
 * the app's background work shows, reading requests through received and dialogs through alert and
 * click.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.sytavik.wbpalmstar.engine.EBrowserActivity;
import org.sytavik.wbpalmstar.stubs.AnalyticsServer;

/** Starts the stand-in server and the app as its launcher would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	AnalyticsServer server;
	File policyFile;
	ActivityController<EBrowserActivity> controller;

	@Before
	public void startServer() throws Exception {
		policyFile = folder.newFile();
		// With no pairs this writes the stubs file unchanged, so the server has a policy from the
		// start; the server rereads this file on every startup post, so later calls take effect on
		// the next launch.
		policy();
		server = new AnalyticsServer(8090, policyFile, folder.getRoot(),
				"alice", "secret");
	}

	@After
	public void stopAll() {
		// Tests may destroy an activity themselves before relaunching, and launch replaces
		// controller, so this only handles the last activity and skips one already destroyed.
		if (controller != null && !controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
		server.stop();
	}

	/** Writes stubs/policy.json with the given keys and values replaced. */
	void policy(String... keysAndValues) throws Exception {
		JSONObject json = new JSONObject(new String(
				Files.readAllBytes(Paths.get("stubs/policy.json")), "UTF-8"));
		// Arguments come as key, value pairs: policy("authType", "", "auditType", "manual") sets
		// two keys, and an odd count throws on the last key.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			json.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		Files.write(policyFile.toPath(), json.toString().getBytes("UTF-8"));
	}

	EBrowserActivity launch() {
		controller = Robolectric.buildActivity(EBrowserActivity.class).setup();
		return controller.get();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 300 times, 50 ms apart (about 15 s), idling the main looper each round so
		// posted UI work runs; the final assert fails the test if the condition never held.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	boolean received(String prefix, String part) {
		// The server adds entries from its own handler thread, so the list is read under its lock;
		// received("/patch.zip", "bytes=10-") matches a resumed download.
		synchronized (server.received) {
			return server.received.stream().anyMatch(
					r -> r.startsWith(prefix) && r.contains(part));
		}
	}

	static AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(int button) {
		alert().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitForMessage(String message) throws InterruptedException {
		// alert() is null until some dialog has been shown, hence the check before isShowing.
		waitFor(() -> alert() != null && alert().isShowing()
				&& message.equals(shadowOf(alert()).getMessage().toString()));
	}

	SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name,
				Context.MODE_PRIVATE);
	}

	String token() {
		// Builds the query string from the app's own prefs, so tests can compare it with the
		// SoftToken extra and use it as the token in /term/ paths.
		return AnalyticsUtil.buildQuery(RuntimeEnvironment.getApplication(),
				"11223344", AnalyticsConstants.PREFS_NAME);
	}
}
