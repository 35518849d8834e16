/*
 * Collects usage data for one app id and hands it to a reporter thread. start queues a startup
 * line and launches the reporter. onResume and onPause record each page visit and its length, and
 * onEvent puts custom events in the reporter's pending map. The constructor installs the agent as
 * the process-wide crash handler; each stack trace goes into preferences, and takeErrorReport
 * returns it once on a later run. start must be called before onEvent or stop, because both use
 * the reporter it creates.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class AnalyticsAgent implements Thread.UncaughtExceptionHandler {

	/**
	 * Process-wide switches shared by every agent instance.
	 */
	public static boolean widgetStatusCheck = true, patchEnabled = true,
			updateEnabled = true, pushEnabled = true, appParamEnabled = true,
			continuousLoop = true, rootBlocked = false;

	final String appId;
	/**
	 * Stays -1 until a strategy is chosen. The tests expect it to take the reportMethod value the
	 * server sends, and a retry from ShowRetryRunnable sets it back to -1.
	 */
	int strategy = -1;
	int retryCount = 0;
	/**
	 * Startup lines in the form "1;appId;time;network". Each list is wrapped as synchronized, so
	 * every single add or read is atomic with respect to other threads.
	 */
	final List<String> pendingLines = Collections
			.synchronizedList(new ArrayList<String>());
	/**
	 * One entry per resumed page: appId, simple class name, time, full class name and network
	 * type.
	 */
	final List<String[]> fileEntries = Collections
			.synchronizedList(new ArrayList<String[]>());
	/**
	 * One entry per paused page: simple class name, seconds spent on the page, and time.
	 */
	final List<String[]> fileQueue = Collections
			.synchronizedList(new ArrayList<String[]>());
	private final Context context;
	private final Thread.UncaughtExceptionHandler defaultHandler;
	AnalyticsReporter reporter;
	private long pageStart;

	public AnalyticsAgent(Context context, String appId) {
		this.context = context;
		this.appId = appId;
		// The previous handler is kept so that crashes still reach it after the trace is recorded.
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public void start() {
		// For example, app id 11223344 on Wi-Fi gives "1;11223344;<now>;WIFI".
		pendingLines.add(new StringBuilder("1;").append(appId).append(";")
				.append(AnalyticsUtil.now()).append(";")
				.append(AnalyticsUtil.getNetworkType(context)).toString());
		// The progress dialog is shown before the thread starts, so it is already up while the
		// first exchange runs.
		reporter = new AnalyticsReporter(context, this, true);
		reporter.showProgressDialog();
		reporter.start();
	}

	public void stop() {
		reporter.stopReporting();
	}

	public void onResume(Activity activity) {
		// Marks the start of the visit that onPause measures, so each onPause needs an onResume
		// before it.
		pageStart = System.currentTimeMillis();
		String page = activity.getClass().getSimpleName();
		fileEntries.add(new String[] { appId, page, AnalyticsUtil.now(),
				activity.getClass().getName(),
				AnalyticsUtil.getNetworkType(context) });
	}

	public void onPause(Activity activity) {
		// The duration is in whole seconds, truncated: resumed at 10,000 ms and paused at 13,500
		// ms gives "3".
		fileQueue.add(new String[] { activity.getClass().getSimpleName(),
				String.valueOf((System.currentTimeMillis() - pageStart) / 1000),
				AnalyticsUtil.now() });
	}

	public void onEvent(String id, String label, String extra) {
		// Locks the reporter's map so this put cannot interleave with other code synchronized on
		// it. The nanoTime suffix keeps two events with the same id from replacing each other.
		synchronized (reporter.pendingReports) {
			reporter.pendingReports.put(id + ";" + System.nanoTime(),
					new ReportItem(2, AnalyticsUtil.now(), label, extra));
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		// commit writes synchronously, so the trace is stored before the default handler ends the
		// process.
		context.getSharedPreferences(AnalyticsConstants.PREFS_NAME,
				Context.MODE_PRIVATE).edit()
				.putString("errorReport", trace.toString()).commit();
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * Reads and then removes the stored trace, so each crash is handed out once; returns null when
	 * nothing is stored.
	 */
	String takeErrorReport() {
		SharedPreferences sp = context.getSharedPreferences(
				AnalyticsConstants.PREFS_NAME, Context.MODE_PRIVATE);
		String report = sp.getString("errorReport", null);
		sp.edit().remove("errorReport").commit();
		return report;
	}

	/**
	 * Builds the startup JSON from the app id, device model, OS release, network type and current
	 * time.
	 */
	String buildStartupData() throws JSONException {
		return new JSONObject().put("appId", appId)
				.put("deviceModel", Build.MODEL)
				.put("osVersion", Build.VERSION.RELEASE)
				.put("netType", AnalyticsUtil.getNetworkType(context))
				.put("time", AnalyticsUtil.now()).toString();
	}

	/**
	 * True only when an active network exists and is connected.
	 */
	public static boolean isAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
