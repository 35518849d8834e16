/*
 * Robolectric tests of the analytics flow, run through EBrowserActivity with helpers inherited
 * from AppTest. They cover how the startup policy is applied, exit messages, a missing network,
 * each reporting strategy, data kept after a failed upload, crash reports, and shutdown.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.sytavik.wbpalmstar.R;
import org.sytavik.wbpalmstar.engine.EBrowserActivity;
import org.sytavik.wbpalmstar.widgetone.dataservice.WidgetDataGlobals;

public class AnalyticsReporterTest extends AppTest {

	/**
	 * The analytics preferences, where the tests read back stored report data and report times.
	 */
	private final SharedPreferences stored = prefs(AnalyticsConstants.PREFS_NAME);

	@Test
	public void startupReportAppliesThePolicy() throws Exception {
		// Expected mapping: the plugin list becomes ["uexCamera"], "main" becomes the only root
		// window, and "list:detail" becomes the son window "listdetail".
		policy("widgetPlugins", "[{\"name\":\"uexCamera\"}]", "widgetWnds",
				"main,list:detail", "appParam", "p=1", "reportMethod", "2");
		WidgetDataGlobals.instance.m_spaceStatus = 0;
		EBrowserActivity activity = launch();
		// Startup counts as done once the strategy equals the reportMethod given by the policy.
		waitFor(() -> activity.agent.strategy == 2);
		assertTrue(received("/widgetStartup/postData/" + token(),
				"\"appId\":\"11223344\""));
		WidgetDataGlobals globals = WidgetDataGlobals.instance;
		assertArrayEquals(new String[] { "uexCamera" }, globals.disablePlugins);
		assertArrayEquals(new String[] { "main" }, globals.disableRootWindows);
		assertArrayEquals(new String[] { "listdetail" }, globals.disableSonWindows);
		assertEquals(1, globals.m_widgetAdStatus);
		SharedPreferences saved = prefs("saveDate");
		assertEquals("p=1", saved.getString("appParam", null));
		assertEquals("1", saved.getString("pushMes", null));
		// After startup, spaceStatus must be 10 in the row that EBrowserActivity inserted with 0.
		Cursor row = activity.openOrCreateDatabase("widget.db", 0, null)
				.rawQuery("SELECT spaceStatus FROM widget WHERE appId = ?",
						new String[] { "11223344" });
		row.moveToFirst();
		assertEquals(10, row.getInt(0));
		// A push service must have been started with type 1, a value that PushService keeps
		// running for.
		assertEquals(1, shadowOf(activity).getNextStartedService()
				.getIntExtra("type", -1));
		// The progress dialog must be closed by the end.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void exitMessagesCloseTheApp() throws Exception {
		policy("appId", "another");
		EBrowserActivity activity = launch();
		// An appId that differs from the app's own gives the appid exit message, and its positive
		// button finishes the activity.
		waitForMessage(activity.getString(R.string.exit_message_appid));
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		// A widgetStatus of "000" shows the server exit message, and an info value replaces that
		// text.
		policy("widgetStatus", "000");
		launch();
		waitForMessage(activity.getString(R.string.exit_message_server));
		controller.pause().stop().destroy();
		policy("widgetStatus", "000", "info", "已停用");
		launch();
		waitForMessage("已停用");
	}

	@Test
	public void noNetworkWarnsAndStops() throws Exception {
		// With no active network, the warning appears, the reporter thread ends within 3 seconds,
		// and no request reaches the server.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		EBrowserActivity activity = launch();
		waitForMessage("网络不可用，请检查网络设置");
		activity.agent.reporter.join(3000);
		assertFalse(activity.agent.reporter.isAlive());
		assertTrue(server.received.isEmpty());
	}

	@Test
	public void usageReachesTheServerInTheReportForm() throws Exception {
		EBrowserActivity activity = launch();
		activity.agent.onEvent("share", "weixin", "pic");
		// The pause and resume produce the page lines that the upload must contain.
		controller.pause().resume();
		String url = "/anEvent/byFile/" + token();
		// Lines end with "\r" and the extra is wrapped in brackets, as ";weixin;[pic]\r" shows. A
		// line starts with 0 for a page, 1 for startup and 2 for an event.
		waitFor(() -> received(url, ";weixin;[pic]\r"));
		waitFor(() -> received(url, "0;11223344;EBrowserActivity;"));
		assertTrue(received(url, "1;11223344;"));
		assertTrue(received(url, "2;share;"));
	}

	@Test
	public void strategyZeroSendsTheStoredDataOnceThenStores() throws Exception {
		// Under strategy 0, report data stored earlier is sent once at startup and later events
		// are only stored, so exactly one event upload is made.
		stored.edit().putString("reportData", "2;old;x\r").commit();
		policy("reportMethod", "0");
		EBrowserActivity activity = launch();
		waitFor(() -> received("/anEvent/", "2;old;x"));
		activity.agent.onEvent("later", "l", null);
		waitFor(() -> stored.getString("reportData", "").contains("2;later;"));
		assertEquals(1, server.received.stream()
				.filter(r -> r.startsWith("/anEvent/")).count());
	}

	@Test
	public void strategyTwoSendsOnceADay() throws Exception {
		policy("reportMethod", "2");
		EBrowserActivity activity = launch();
		// Strategy 2 records a report time. An event is then stored but not sent until the stored
		// time is set far in the past.
		waitFor(() -> stored.getString("reportTime", null) != null);
		activity.agent.onEvent("daily", "l", null);
		waitFor(() -> stored.getString("reportData", "").contains("2;daily;"));
		assertFalse(received("/anEvent/", "2;daily;"));
		stored.edit().putString("reportTime", "2000/01/01 00:00:00").commit();
		waitFor(() -> received("/anEvent/", "2;daily;"));
	}

	@Test
	public void strategyThreeSendsOnlyOnWifi() throws Exception {
		// Strategy 3 stores events while Wi-Fi is absent and sends them once a Wi-Fi network
		// becomes active.
		policy("reportMethod", "3");
		EBrowserActivity activity = launch();
		waitFor(() -> activity.agent.strategy == 3);
		activity.agent.onEvent("wifi", "l", null);
		waitFor(() -> stored.getString("reportData", "").contains("2;wifi;"));
		assertFalse(received("/anEvent/", ""));
		shadowOf((ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
						NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, true));
		waitFor(() -> received("/anEvent/", "2;wifi;"));
	}

	@Test
	public void failedUploadIsKeptForTheNext() throws Exception {
		EBrowserActivity activity = launch();
		waitFor(() -> received("/anEvent/", "1;11223344;"));
		// With the server down, an event stays in reportData, and it is sent once the server is
		// started again.
		server.stop();
		activity.agent.onEvent("kept", "l", null);
		waitFor(() -> stored.getString("reportData", "").contains("2;kept;"));
		startServer();
		waitFor(() -> received("/anEvent/", "2;kept;"));
	}

	@Test
	public void crashIsReportedAfterTheNextStartup() throws Exception {
		EBrowserActivity activity = launch();
		waitFor(() -> activity.agent.strategy == 1);
		// Calling the default handler records the trace through AnalyticsAgent. Nothing is sent
		// until the next launch, which posts it to /anError/byFile/ with the token.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(
				Thread.currentThread(), new IllegalStateException("boom"));
		controller.pause().stop().destroy();
		assertFalse(received("/anError/", ""));
		launch();
		waitFor(() -> received("/anError/byFile/" + token(),
				"IllegalStateException: boom"));
	}

	@Test
	public void closingStopsTheReporterAndKeepsWhatWasNotSent()
			throws Exception {
		EBrowserActivity activity = launch();
		waitFor(() -> received("/anEvent/", "1;11223344;"));
		// The launch's own resume plus one more resume give two page lines, counted by splitting
		// on the page prefix; the reporter thread must then end within 8 seconds.
		controller.pause().resume().pause().stop().destroy();
		String data = stored.getString("reportData", "");
		assertEquals(2, data.split("0;11223344;EBrowserActivity;").length - 1);
		activity.agent.reporter.join(8000);
		assertFalse(activity.agent.reporter.isAlive());
	}
}
