/*
 * Runs a background thread that posts one startup request to a server, applies the settings in the
 * reply, and then, when continuous looping is on, keeps uploading analytics lines using the report
 * strategy the reply named. The reply settings cover disabled plugins and windows, patch or
 * full-package update prompts, the push service, space status and an authorization check. Report
 * lines come from the agent's pending lines, matched file queue and entry pairs, and this
 * reporter's pendingReports map. collectReportData drains all three, and any batch whose upload
 * reply is not "success" is appended to a stored SharedPreferences string so that a later batch
 * carries it again. Dialog work is posted to the Activity's UI thread through runnables, while
 * stopReporting clears the loop flag, stores undrained data and drops the context.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.base.BDebug;
import org.sytavik.wbpalmstar.base.BUtility;
import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.engine.EBrowserActivity;
import org.sytavik.wbpalmstar.engine.EUtil;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.platform.mam.MAMFormActivity;
import org.sytavik.wbpalmstar.platform.mam.MamCallback;
import org.sytavik.wbpalmstar.platform.mam.MamShieldDialog;
import org.sytavik.wbpalmstar.platform.mam.PolicyActivity;
import org.sytavik.wbpalmstar.widgetone.dataservice.WidgetDataGlobals;
import org.sytavik.wbpalmstar.widgetone.dataservice.WidgetDatabase;

public final class AnalyticsReporter extends Thread implements MamCallback {

	/**
	 * Used for preferences, resources, services and UI posting; stopReporting sets it to null
	 * after its final flush.
	 */
	public Context context = null;
	/**
	 * Endpoint bases built once in the constructor; each post appends a freshly built query string
	 * to them.
	 */
	private String widgetStartupUrl = null;
	private String errorReportUrl = null;
	private String eventReportUrl = null;
	/**
	 * Makes strategy 0 upload the stored report data on its first pass only.
	 */
	public boolean fileReported = false;
	/**
	 * Keys are strings whose text before the first ';' becomes the second field of a report line;
	 * values are ReportItem. Access is guarded by locking the map itself.
	 */
	Map pendingReports = null;
	AnalyticsAgent agent = null;
	/**
	 * When false, the startup handling skips runAuthCheck and showProgressDialog shows nothing.
	 */
	private boolean authEnabled = true;
	/**
	 * Created lazily by showProgressDialog and reused; each authorization outcome dismisses it.
	 */
	Dialog progressDialog;
	/**
	 * After a failed startup post with a dialog on screen, the worker polls this once per second
	 * and stays blocked until it is cleared.
	 */
	boolean waitingRetry = false;
	/**
	 * Volatile because stopReporting clears it from another thread while run reads it on every
	 * loop pass.
	 */
	volatile boolean running;
	Handler mainHandler = new MainHandler(this, Looper.getMainLooper());
	TextView titleView = null, messageView = null;
	RelativeLayout buttonLayout = null;
	Button actionButton = null,
			secondaryButton = null;
	ProgressBar progressBar = null;
	AlertDialog alertDialog = null;
	DownloadTask downloadTask = null;
	/**
	 * Dialog states handled by setUpdateState; updateState stays -1 until a state is set.
	 */
	static final int stateUpdatePrompt = 0, stateDownloading = 1,
			stateFailed = 2, stateContinue = 3;
	int updateState = -1;
	/**
	 * Results of checkAuthStatus besides 0 (not authorized or undetermined) and 2 (authorized).
	 */
	int errorStatus = 3, pendingStatus = 4;

	public AnalyticsReporter(Context context, AnalyticsAgent analyticsAgent,
			boolean authEnabled) {
		this.context = context;
		this.authEnabled = authEnabled;
		this.agent = analyticsAgent;
		this.pendingReports = new HashMap();
		// Only the path is fixed here; the query built per request is appended when posting.
		this.widgetStartupUrl = (new StringBuilder(String.valueOf(ResoureFinder
				.getInstance().getString(context, "widget_startup_report_host"))))
				.append("/widgetStartup/postData/").toString();
		this.errorReportUrl = (new StringBuilder(String.valueOf(ResoureFinder
				.getInstance().getString(context, "analytics_host"))))
				.append("/anError/byFile/").toString();
		this.eventReportUrl = (new StringBuilder(String.valueOf(ResoureFinder
				.getInstance().getString(context, "analytics_host"))))
				.append("/anEvent/byFile/").toString();
		// Named so the worker can be told apart from other threads.
		this.setName("Appcan-Analytics");
	}

	/**
	 * Returns the reply's "status" field, or null when the reply is empty, is not JSON or lacks
	 * that field. Every outcome other than "success" appends the sent data to stored report data
	 * for a later retry. Example: a reply of {"status":"fail"} stores the data and returns "fail".
	 * stopReporting passes a null reply, so its data is always stored.
	 */
	private String parseReportStatus(String data, String res) {
		String status = null;
		if (res != null && res.length() > 0) {
			try {
				JSONObject jsonObject = new JSONObject(res);
				status = jsonObject.getString("status");
				if (!"success".equals(status)) {
					saveReportData(data);
				}
				return status;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		saveReportData(data);
		return status;
	}

	
	/**
	 * 生成升级文件名
	 * */
	static String buildDownloadPath(String url) {
		// Creates the download directory if missing, then uses the text after the last '/'.
		// Example: a URL ending in "/a/b.zip" gives "<sd root>widgetone/down/b.zip". A URL with no
		// '/' gives index -1 + 1 = 0, so the whole URL becomes the file name.
		String dirs = (new StringBuilder(String.valueOf(BUtility
				.getSdCardRootPath()))).append("widgetone/down/").toString();
		File file = new File(dirs);
		if (!file.exists()) {
			file.mkdirs();
		}
		return (new StringBuilder(String.valueOf(dirs)))
				.append(url.substring(url.lastIndexOf("/") + 1)).toString();
	}

	/**
	 * Blocking; it makes network calls on the calling thread, which in this class is the worker.
	 * It polls checkAuthStatus, then takes one of three outcomes: error shows the policy dialog, 0
	 * opens PolicyActivity, and any other value reports authorization to the browser.
	 */
	final void runAuthCheck(String softToken, String auditType, String authType) {
		SharedPreferences savedDate = context.getSharedPreferences("saveDate",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor authdata = savedDate.edit();
		SharedPreferences sp = context.getSharedPreferences("mamStatus",
				Context.MODE_PRIVATE);
		boolean auth = false;
		// A saved status of 2 clears the "auth" flag and dismisses the dialog up front, but the
		// server check below still runs.
		if (sp.getInt("status", 0) == 2) {
			SharedPreferences.Editor editor = authdata.putBoolean("auth", auth);
			editor.commit();
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
		int audited = 0;
		int failed = 0;
		int status = 0;
		// Three error results or three pending results, whichever comes first, both end as
		// errorStatus. The two counts cannot both stay below 3 past five calls, so at most five
		// requests are made. Example: error, pending, error, pending, error stops on the fifth
		// call.
		for (int count = 0; count < 6; count++) {
			status = checkAuthStatus(softToken);
			if (status == errorStatus) {
				failed++;
			} else if (status == pendingStatus) {
				audited++;
			} else {
				// Any other status (0 or 2) is final and ends polling at once.
				break;
			}
			if (failed == 3 || audited == 3) {
				status = errorStatus;
				break;
			}
		}
		// The runnable is posted only when the context is an Activity; this branch leaves the
		// saved "auth" flag as it was.
		if (status == errorStatus) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new ShowAuthPolicyRunnable(
						this, softToken, auditType, authType));
			}

		} else if (status == 0) {
			// The saved status is reset to 0 before PolicyActivity is launched for request code
			// 100001. The token, both types and the current requested orientation are passed
			// along, and this reporter is registered as the form callback.
			SharedPreferences.Editor editor = context.getSharedPreferences(
					"mamStatus", Context.MODE_PRIVATE).edit();
			editor.putInt("status", 0);
			editor.commit();

			Intent intent = new Intent(context, PolicyActivity.class);
			intent.putExtra("SoftToken", softToken);
			intent.putExtra("auditType", auditType);
			intent.putExtra("authType", authType);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			int orientation = ((Activity) context).getRequestedOrientation();
			intent.putExtra("Orientation", orientation);
			((Activity) context).startActivityForResult(intent, 100001);

			MAMFormActivity.setAuthCallback(this);
			auth = false;
			SharedPreferences.Editor editor2 = authdata.putBoolean("auth", auth);
			editor2.commit();
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

		} else {
			// Status 2 hands the authorize id stored by checkAuthStatus to the browser activity.
			if (context instanceof EBrowserActivity) {
				((EBrowserActivity) context).onAuthorized(getAuthorizeId());
			}
			auth = false;
			SharedPreferences.Editor editor = authdata.putBoolean("auth", auth);
			editor.commit();
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Updates the texts and visible controls of the update dialog for the
	 * given state.
	 */
	static void setUpdateState(AnalyticsReporter reporter, int state) {
		reporter.updateState = state;
		// Touches views, so it has to run on the UI thread after the dialog views are assigned.
		// Only the downloading state hides the buttons and shows the progress bar; an unknown
		// state only records updateState.
		switch (reporter.updateState) {
		case stateUpdatePrompt:
			reporter.titleView.setText("更新提示");
			reporter.messageView.setText("部分内容更新优化，请更新后使用");
			reporter.actionButton.setText("更新");
			reporter.buttonLayout.setVisibility(View.VISIBLE);
			reporter.progressBar.setVisibility(View.GONE);
			break;
		case stateDownloading:
			reporter.titleView.setText("更新中");
			reporter.messageView.setText("请勿关闭或离开当前界面，以免造成更新失败");
			reporter.buttonLayout.setVisibility(View.GONE);
			reporter.progressBar.setVisibility(View.VISIBLE);
			break;
		case stateFailed:
			reporter.titleView.setText("更新失败");
			reporter.messageView.setText("可能网络传输或其他问题造成，请点击重试");
			reporter.actionButton.setText("重试");
			reporter.buttonLayout.setVisibility(View.VISIBLE);
			reporter.progressBar.setVisibility(View.GONE);
			break;
		case stateContinue:
			reporter.titleView.setText("继续更新");
			reporter.messageView.setText("上次更新未完成，请继续更新");
			reporter.actionButton.setText("更新");
			reporter.buttonLayout.setVisibility(View.VISIBLE);
			reporter.progressBar.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * Stores the download progress so that an interrupted update can be
	 * resumed.
	 */
	static void saveUpdateInfo(AnalyticsReporter reporter, String url,
			int totalSize, int downloaded) {
		SharedPreferences.Editor editor = reporter.context.getSharedPreferences(
				"updateInfo", Context.MODE_PRIVATE).edit();
		editor.putString("url", url);
		editor.putInt("totalSize", totalSize);
		editor.putInt("downloaded", downloaded);
		// The path comes from the same URL, so a later startup can check the partial file still
		// exists when the server returns that URL again. Building it also creates the directory.
		editor.putString("filePath", buildDownloadPath(url));
		editor.commit();
	}

	/**
	 * Does nothing once the loop has stopped or when the context is not an Activity.
	 */
	private void showMessage(String exitMessage) {
		if (running && context instanceof Activity) {
			((Activity) context).runOnUiThread(new ShowMessageRunnable(this,
					exitMessage));
		}
	}

	/**
	 * Builds one string of '\r'-terminated lines from three sources and empties each. The method
	 * lock serializes calls on this reporter, and agent.pendingLines is also locked on its own
	 * monitor while it is copied and cleared.
	 */
	private synchronized String collectReportData() {
		StringBuilder reportData = new StringBuilder();
		synchronized (agent.pendingLines) {
			if (agent.pendingLines.size() != 0) {
				for (String line : agent.pendingLines) {
					reportData.append(line);
					reportData.append("\r");
				}
				agent.pendingLines.clear();
			}
		}
		// Each queued task is paired with the first entry whose field 1 equals task field 0. Both
		// are removed and written as "0;e0;e1;e2;t2;e3;t1;e4". Example: task ["f","T1","T2"] with
		// entry ["A","f","B","C","D"] gives "0;A;f;B;T2;C;T1;D". Tasks with no match stay queued
		// for a later call.
		for (int i = 0; i < agent.fileQueue.size(); i++) {
			String[] task = agent.fileQueue.get(i);
			for (int j = 0; j < agent.fileEntries.size();) {
				String[] entry = agent.fileEntries.get(j);
				if (task[0].equals(entry[1])) {
					agent.fileEntries.remove(j);
					// The decrement keeps i on the element that moved into the removed task's
					// slot.
					agent.fileQueue.remove(i--);
					reportData.append("0");
					reportData.append(";");
					reportData.append(entry[0]);
					reportData.append(";");
					reportData.append(entry[1]);
					reportData.append(";");
					reportData.append(entry[2]);
					reportData.append(";");
					reportData.append(task[2]);
					reportData.append(";");
					reportData.append(entry[3]);
					reportData.append(";");
					reportData.append(task[1]);
					reportData.append(";");
					reportData.append(entry[4]);
					reportData.append("\r");
					break;
				}
				j++;
			}
		}

		// Each item becomes "type;keyPrefix;time;content", plus ";[extra]" when extra is
		// non-empty. Example: key "click;7" contributes "click" as the second field.
		synchronized (pendingReports) {
			Iterator iterator = pendingReports.keySet().iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				ReportItem reportItem = (ReportItem) pendingReports.get(key);
				reportData.append(reportItem.type);
				reportData.append(";");
				reportData.append(key.split(";")[0]);
				reportData.append(";");
				reportData.append(reportItem.time);
				reportData.append(";");
				reportData.append(reportItem.content);
				if (reportItem.extra != null && reportItem.extra.length() > 0) {
					reportData.append(";[");
					reportData.append(reportItem.extra);
					reportData.append("]");
				}
				reportData.append("\r");
			}
			pendingReports.clear();
		}
		return reportData.toString();
	}

	/**
	 * Empty or null data is ignored. New data is appended with no separator because every line
	 * already ends in '\r'.
	 */
	private void saveReportData(String data) {
		if (!TextUtils.isEmpty(data)) {
			SharedPreferences sp = context.getSharedPreferences(
					AnalyticsConstants.PREFS_NAME, Context.MODE_PRIVATE);
			String oldData = sp.getString("reportData", "");
			SharedPreferences.Editor editor = sp.edit();
			BDebug.d("debug", "oldData + data == " + oldData + data);
			editor.putString("reportData", (new StringBuilder(String
					.valueOf(oldData))).append(data).toString());
			editor.commit();
		}
	}

	/**
	 * Records the time of the last successful upload. Strategy 2 parses it back with new
	 * Date(String), so AnalyticsUtil.now() must return text that constructor accepts.
	 */
	private void saveReportTime() {
		SharedPreferences sp = context.getSharedPreferences(
				AnalyticsConstants.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("reportTime", AnalyticsUtil.now());
		ed.commit();
	}

	private void saveAuthorizeId(String authorizeID) {
		SharedPreferences sp = context.getSharedPreferences("mamStatus",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("authorizeID", authorizeID);
		editor.commit();
	}

	/**
	 * Sends a GET to the term/<token>/authSid URL; an empty reply gives errorStatus. If the reply
	 * has status "ok" and AuthStatus "auth", it posts an MD5 of the stored accessToken and the
	 * AuthSid to the same URL. An empty second reply gives pendingStatus, and an "ok" second reply
	 * whose AuthStatus is not "audit" gives 2. Any AuthStatus other than "auth" or "audit" gives 2
	 * directly. Every other case, including parse failures swallowed below, leaves 0.
	 */
	private int checkAuthStatus(String softToken) {
		JSONObject jsonRet = null;
		int status = 0;
		String mamHost = ResoureFinder.getInstance().getString(this.context,
				"mam_host");
		String url = (new StringBuilder(String.valueOf(mamHost)))
				.append("/term/").append(softToken).append("/authSid")
				.toString();
		String result = HttpRequestHelper.get(url, this.context);
		if (TextUtils.isEmpty(result)) {
			status = errorStatus;
		} else {
			try {
				jsonRet = new JSONObject(result);
				if ("ok".equals(jsonRet.getString("status"))) {
					jsonRet = new JSONObject(jsonRet.getString("info"));
					if ("auth".equals(jsonRet.getString("AuthStatus"))) {
						List params = new ArrayList();
						params.add(new BasicNameValuePair(
								"md5Code", AnalyticsUtil
										.md5(new String[] {
												context.getSharedPreferences(
														"mamStatus",
														Context.MODE_PRIVATE)
														.getString(
																"accessToken",
																null),
												jsonRet.getString("AuthSid") })));
						result = HttpRequestHelper.postForm((new StringBuilder(
								String.valueOf(mamHost))).append("/term/").append(softToken)
								.append("/authSid").toString(), params,
								this.context);
						// The AuthSid is stored as soon as the second request returns, before its
						// outcome is known.
						saveAuthorizeId(jsonRet.getString("AuthSid"));
						if (TextUtils.isEmpty(result)) {
							status = pendingStatus;

						} else {
							JSONObject authResult = new JSONObject(result);
							if ("ok".equals(authResult.getString("status"))) {
								JSONObject authInfo = new JSONObject(
										authResult.getString("info"));
								if (!"audit".equals(authInfo
										.getString("AuthStatus"))) {
									saveAuthorizeId(jsonRet.getString("AuthSid"));
									status = 2;
								}
							}
						}
					} else {
						if (!"audit".equals(jsonRet.getString("AuthStatus"))) {
							saveAuthorizeId(jsonRet.getString("AuthSid"));
							status = 2;
						}
					}
				}
			} catch (Exception e) {
			}
		}

		return status;
	}

	/**
	 * Reads and clears the stored string in one step, so the caller owns the data. When an upload
	 * fails, parseReportStatus writes the data back.
	 */
	private String takeStoredReportData() {
		SharedPreferences sp = context.getSharedPreferences(
				AnalyticsConstants.PREFS_NAME, Context.MODE_PRIVATE);
		String data = sp.getString("reportData", "");
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("reportData", "");
		editor.commit();
		return data;
	}

	private String getAuthorizeId() {
		SharedPreferences sp = context.getSharedPreferences("mamStatus",
				Context.MODE_PRIVATE);
		return sp.getString("authorizeID", null);
	}

	/**
	 * Order matters: the flag stops the loop after its current pass. The flush runs while the
	 * context is still set, and its null reply forces the drained data into storage. The context
	 * is cleared only afterwards.
	 */
	public final void stopReporting() {
		running = false;
		parseReportStatus(collectReportData(), null);
		this.context = null;
		if (downloadTask != null) {
			downloadTask.cancel(true);
			downloadTask = null;
		}
		HttpRequestHelper.release();
	}

	/**
	 * Shows the dialog only when authEnabled holds and the saved "auth" flag is true (true when
	 * never written). The text depends on whether an authorize id is stored, but it is set only
	 * when the dialog is first built; later calls show the same dialog again.
	 */
	public final void showProgressDialog() {
		boolean auth = false;
		SharedPreferences savedDate = this.context.getSharedPreferences(
				"saveDate", Context.MODE_PRIVATE);
		auth = savedDate.getBoolean("auth", true);
		if (authEnabled && auth) {
			String message = "正在授权中...";
			String authID = this.getAuthorizeId();
			if (!TextUtils.isEmpty(authID)) {
				message = "核对授权中...";
			}
			if (progressDialog == null) {
				View view = LayoutInflater
						.from(context)
						.inflate(
								EUExUtil.getResLayoutID("platform_mam_shieldlayer_layout"),
								null);
				TextView mam_progress_dialog_text = view
						.findViewById(EUExUtil
								.getResIdID("mam_progress_dialog_text"));
				mam_progress_dialog_text.setText(message);
				System.out.println("initProgressDialog===============");
				progressDialog = new MamShieldDialog(context);
				progressDialog.setContentView(view);
				Window window = progressDialog.getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.alpha = 0.8f;
				window.setAttributes(lp);
				progressDialog.setCancelable(true);
			}
			progressDialog.show();

		}
	}

	@Override
	public final void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public final void run() {
		android.os.Process
				.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		running = true;
		try {
			while (running) {
				switch (agent.strategy) {
				case -1:
					BDebug.d("debug",
							"analyticsAgent.m_strategy == "
									+ agent.strategy);
					// An unavailable agent shows a root warning (when the context is an Activity)
					// and ends the loop.
					if (!AnalyticsAgent.isAvailable(context)) {
						if (context instanceof Activity) {
							((Activity) context)
									.runOnUiThread(new ShowRootWarningRunnable(
											this, context));
						}
						running = false;
						continue;
					} else {
						// Switching to -2 before posting means any path that continues without
						// setting a new strategy falls into the idle branch instead of repeating
						// the handshake.
						agent.strategy = -2;
						String data = agent.buildStartupData();
						String query = AnalyticsUtil.buildQuery(context,
								agent.appId, AnalyticsConstants.PREFS_NAME);
						String res = HttpRequestHelper.post(data,
								(new StringBuilder(String
										.valueOf(widgetStartupUrl)))
										.append(query).toString(), context);
						// With root blocking on and a rooted device, the exit message gets five
						// seconds on screen before the process kills itself.
						if (AnalyticsAgent.rootBlocked
								&& EUtil.deviceBeRoot()) {
							showMessage("本应用仅适用于未Root机，即将关闭。");
							Thread.sleep(5000);
							android.os.Process
									.killProcess(android.os.Process.myPid());
						}
						// An empty reply ends the loop. If a dialog is showing, the thread posts a
						// retry prompt and blocks until waitingRetry is cleared. The error report
						// below is still sent on this path.
						if (TextUtils.isEmpty(res)) {
							running = false;
							BDebug.d("debug",
									"res == " + res);
							if (progressDialog != null) {
								progressDialog.dismiss();
								this.waitingRetry = true;
								if (this.context instanceof Activity) {
									((Activity) this.context)
									.runOnUiThread(new ShowRetryRunnable(
											this));
								}
								while (this.waitingRetry) { // try to pause until
															// actions are done
									try {
										sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						} else {
							BDebug.d("debug",
									"res == " + res);
							try {
								JSONObject jsonObject = new JSONObject(res);
								String status = jsonObject.getString("status");
								String info = jsonObject.getString("info");
								String reportMethod = jsonObject
										.optString("reportMethod");
								String pushMes = jsonObject
										.optString("pushMes");
								String mySpaceStatus = jsonObject
										.optString("mySpaceStatus");
								String mySpaceMoreApp = jsonObject
										.optString("mySpaceMoreApp");
								String widgetStatus = jsonObject
										.optString("widgetStatus");
								String widgetAdStatus = jsonObject
										.optString("widgetAdStatus");
								String appParam = jsonObject
										.optString("appParam");
								String eraseData = jsonObject
										.optString("eraseData");
								String newAppUrl = jsonObject
										.optString("newAppUrl");
								// A missing pkgType means "upgrade"; any value but "patch" takes
								// the full-package path.
								String patchType = "upgrade";
								if (jsonObject.has("pkgType")) {
									patchType = jsonObject.getString("pkgType");
								}
								String authType = "";
								if (jsonObject.has("authType")) {
									authType = jsonObject.getString("authType");
								}
								String disablePlugins = "";
								if (jsonObject.has("widgetPlugins")) {
									disablePlugins = jsonObject
											.getString("widgetPlugins");
								}
								String disableWindows = "";
								if (jsonObject.has("widgetWnds")) {
									disableWindows = jsonObject
											.getString("widgetWnds");
								}
								String forceUpdate = "";
								if (jsonObject.has("forceUpdate")) {
									forceUpdate = jsonObject.getString("forceUpdate");
								}
								String auditType = "";
								if (jsonObject.has("auditType")) {
									auditType = jsonObject.getString("auditType");
								}
								// These exits skip the error report and the sleep; strategy is
								// already -2, so the loop then idles.
								if ("error".equals(status)
										&& "error".equals(info)) {
									showMessage(ResoureFinder
											.getInstance()
											.getString(
													context,
													"exit_message_appid"));
									continue;
								} else if (AnalyticsAgent.widgetStatusCheck
										&& "000".equals(widgetStatus)) {
									if (TextUtils.isEmpty(info)) {
										showMessage(ResoureFinder.getInstance()
												.getString(context,
														"exit_message_server"));
									} else {
										showMessage(info);
									}
									continue;
								} else {
									SharedPreferences sp = context
											.getSharedPreferences("saveDate",
													Context.MODE_PRIVATE);
									// Expects a JSON array of objects with "name"; the names
									// become the global disabled list. The raw string is saved
									// even when parsing fails.
									if (!TextUtils
											.isEmpty(disablePlugins)) {
										try {
											JSONArray pluginArray = new JSONArray(
													disablePlugins);
											WidgetDataGlobals.instance.disablePlugins = new String[pluginArray
													.length()];
											for (int i = 0; i < pluginArray
													.length(); i++) {
												WidgetDataGlobals.instance.disablePlugins[i] = pluginArray
														.getJSONObject(i)
														.getString("name");
											}
										} catch (Exception e) {
										}
										SharedPreferences.Editor patchEditor = sp
												.edit();
										patchEditor.putString(
												"disablePlugins",
												disablePlugins);
										patchEditor.commit();
									}
									if (!TextUtils
											.isEmpty(disableWindows)) {
										// Comma list: entries containing ':' go to son windows
										// with every colon removed, others go to root windows.
										// Example: "a,b:,c" gives root ["a","c"] and son ["b"],
										// with the trailing comma dropped by split.
										String[] wnds = disableWindows
												.split(",");
										StringBuilder rootWindows = new StringBuilder();
										StringBuilder sonWindows = new StringBuilder();
										for (String wnd : wnds) {
											if (wnd.contains(":")) {
												sonWindows.append(wnd
														.replaceAll(
																":", ""));
												sonWindows.append(",");
											} else {
												rootWindows.append(wnd);
												rootWindows.append(",");
											}
										}
										if (rootWindows.length() > 0) {
											WidgetDataGlobals.instance.disableRootWindows = rootWindows
													.toString()
													.split(",");
										}
										if (sonWindows.length() > 0) {
											WidgetDataGlobals.instance.disableSonWindows = sonWindows
													.toString()
													.split(",");
										}
										SharedPreferences.Editor patchEditor = sp
												.edit();
										patchEditor
												.putString(
														"disableWindows",
														disableWindows);
										patchEditor.commit();
									}
									if ("patch".equals(patchType)) {
										// A patch needs patching enabled, a live loop and a
										// non-empty URL.
										if (AnalyticsAgent.patchEnabled
												&& running
												&& !TextUtils
														.isEmpty(newAppUrl)) {
											SharedPreferences spUpdateInfo = context
													.getSharedPreferences(
															"updateInfo",
															Context.MODE_PRIVATE);
											String oldUrl = spUpdateInfo
													.getString("url", "");
											PatchInfo patchInfo = new PatchInfo(
													this);
											patchInfo.url = newAppUrl;
											// A download resumes only when the URL matches the
											// saved one, the saved file exists, and both saved
											// sizes are non-zero. In that case the saved byte
											// counts carry over.
											if (!oldUrl.equals(newAppUrl)) {
												patchInfo.resumable = false;
											} else {
												String filePath = spUpdateInfo
														.getString(
																"filePath",
																"");
												File savedFile = new File(
														filePath);
												if (!savedFile.exists()) {
													patchInfo.resumable = false;
												} else {
													int totalSize = spUpdateInfo
															.getInt(
																	"totalSize",
																	0);
													int downloaded = spUpdateInfo
															.getInt(
																	"downloaded",
																	0);
													if (totalSize == 0
															|| downloaded == 0) {
														patchInfo.resumable = false;
													} else {
														patchInfo.resumable = true;
														patchInfo.downloaded = downloaded;
														patchInfo.totalSize = totalSize;
													}
												}
											}
											// Any forceUpdate value other than "false" shows the
											// prompt; "false" shows the cancellable version.
											if (!"false".equals(forceUpdate)) {
												((Activity) context)
														.runOnUiThread(new ShowPatchPromptRunnable(
																this,
																newAppUrl, patchInfo));
											} else {
												if (context instanceof Activity) {
													((Activity) context)
															.runOnUiThread(new ShowPatchCancelRunnable(
																	this,
																	patchInfo,
																	newAppUrl));
												}
											}

										}
									} else {// 整包升级
										if (AnalyticsAgent.updateEnabled
												&& !TextUtils
														.isEmpty(newAppUrl)) {
											if (running
													&& context instanceof Activity) {
												((Activity) context)
														.runOnUiThread(new ShowUpdateDialogRunnable(
																this, info,
																newAppUrl, this));
												// After posting the dialog, the worker waits on this
												// object's monitor, and the rest of the reply is
												// handled only once it is notified.
												synchronized (this) {
													this.wait();
												}
											}
										}
									}
									if ("true".equals(eraseData)) {
										// Passes the app's private data directory and its lib
										// subdirectory to AnalyticsUtil.copyFiles.
										String dataPath = "/data/data/"
												+ context.getPackageName();
										AnalyticsUtil.copyFiles(new File(
												dataPath), dataPath,
												(new StringBuilder(String
														.valueOf(dataPath)))
														.append("/lib")
														.toString());
									}
									// Bit flags: mySpaceStatus "000" sets 2, otherwise 1;
									// mySpaceMoreApp "000" sets 8, otherwise 4. Example: both
									// "000" gives 10, neither gives 5. The database row is written
									// only when the value changes.
									int status_new = 0;
									if ("000".equals(mySpaceStatus)) {
										status_new |= 2;
									} else {
										status_new |= 1;
									}
									if ("000".equals(mySpaceMoreApp)) {
										status_new |= 8;
									} else {
										status_new |= 4;
									}
									if ("000".equals(widgetAdStatus)) {
										WidgetDataGlobals.instance.m_widgetAdStatus = 0;
									} else {
										WidgetDataGlobals.instance.m_widgetAdStatus = 1;
									}
									if (WidgetDataGlobals.instance.m_spaceStatus != status_new) {
										WidgetDataGlobals.instance.m_spaceStatus = status_new;
										String sql = (new StringBuilder(
												"UPDATE widget SET spaceStatus = "))
												.append(status_new)
												.append(" WHERE appId = '")
												.append(WidgetDataGlobals.instance.m_appId)
												.append("'").toString();
										WidgetDatabase database = new WidgetDatabase(
												context);
										database.open();
										database.execute(sql);
										database.close();
									}
									if (reportMethod == null) {
										reportMethod = "0";
									}
									SharedPreferences.Editor spEditor = sp
											.edit();
									// Disabled push forces "0" and disabled app params force ""
									// before saving.
									if (!AnalyticsAgent.pushEnabled) {
										pushMes = "0";
									}
									spEditor.putString("pushMes", pushMes);
									if (!AnalyticsAgent.appParamEnabled) {
										appParam = "";
									}
									spEditor.putString("appParam",
											appParam);
									spEditor.commit();
									// The local setting defaults to the server value. The service
									// is started with type 1 only when both are "1"; otherwise it
									// is started with type 0.
									String localPushMes = sp.getString(
											"localPushMes", pushMes);
									if (!TextUtils.isEmpty(pushMes)
											&& "1".equals(pushMes)
											&& "1".equals(localPushMes)) {
										Intent startPushService = new Intent(
												context, PushService.class);
										startPushService.putExtra("type", 1);
										context.startService(startPushService);
									} else {
										Intent stopPushService = new Intent(
												context, PushService.class);
										stopPushService.putExtra("type", 0);
										context.startService(stopPushService);
									}
									
									SharedPreferences.Editor authdata = sp.edit();
									// The soft token is the same query string appended to report
									// URLs. It is saved with both types, and the stored authorize
									// id is cleared so the check starts fresh.
									String softToken = AnalyticsUtil.buildQuery(
											context, agent.appId,
											AnalyticsConstants.PREFS_NAME);
									SharedPreferences mamStatus=context.getSharedPreferences("mamStatus", Context.MODE_PRIVATE);
									SharedPreferences.Editor authStatus = mamStatus.edit();
									authStatus.putString("auditType", auditType);
									authStatus.putString("softToken",softToken);
									authStatus.putString("authType", authType);
									authStatus.commit();
									saveAuthorizeId(null);
									// Authorization is skipped when disabled or when authType is
									// "InCourseOf". Otherwise the flag is set and runAuthCheck
									// blocks this thread on its network calls.
									if (!authEnabled||"InCourseOf".equals(authType)) {
										authdata.putBoolean("auth", false);
										authdata.commit();
										// 关闭对话框
										if (progressDialog != null) {
											progressDialog.dismiss();
										}
									} else {
										authdata.putBoolean("auth", true);
										authdata.commit();
										runAuthCheck(softToken,auditType, authType);	
									}

									BDebug.d(
											"debug",
											"status == " + status);
									BDebug.d(
											"debug",
											"reportMethod == " + reportMethod);
									agent.retryCount = 0;
									// The server's reportMethod becomes the next strategy. An
									// empty or non-numeric value makes Integer.valueOf throw, and
									// the catch below then ends the loop. Without continuous
									// looping, the loop ends after this pass.
									if (AnalyticsAgent.continuousLoop) {
										agent.strategy = Integer
												.valueOf(reportMethod);
										running = true;	
									} else {
										running = false;
									}
								}
							} catch (Exception e) {
								// Any exception while applying the reply ends the loop, but the
								// error report below is still sent.
								running = false;
								e.printStackTrace();
							}
						}
						// Queued error data is sent once per handshake; the reply is only logged.
						String errorReport = agent.takeErrorReport();
						if (!TextUtils.isEmpty(errorReport)) {
							String errorQuery = AnalyticsUtil.buildQuery(context,
									agent.appId,
									AnalyticsConstants.PREFS_NAME);
							String errorRes = HttpRequestHelper.post(
									errorReport,
									(new StringBuilder(String
											.valueOf(errorReportUrl)))
											.append(errorQuery).toString(), context);
							BDebug.d(
									"debug",
									(new StringBuilder("error res == "))
											.append(errorRes).toString());
						}
					}
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				case 0:
					// Every strategy stops the thread once the browser activity is no longer
					// active.
					if (!EBrowserActivity.isActive) {
						this.running = false;
						return;
					}
					// Stored data is posted only on the first pass; failures go back to storage
					// via parseReportStatus. Afterwards new lines are only appended to storage
					// every five seconds.
					if (!fileReported) {
						String storedReportData = takeStoredReportData();
						if (TextUtils.isEmpty(storedReportData)) {
							try {
								sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							fileReported = true;
						}
						String query = AnalyticsUtil.buildQuery(this.context,
								agent.appId, AnalyticsConstants.PREFS_NAME);
						String res = HttpRequestHelper.post(storedReportData,
								(new StringBuilder(String
										.valueOf(eventReportUrl))).append(query)
										.toString(), context);
						parseReportStatus(storedReportData, res);
						fileReported = true;
					}
					saveReportData(collectReportData());
					try {
						sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				case 1:
					if (!EBrowserActivity.isActive) {
						this.running = false;
						return;
					}
					// Each five-second pass sends collected plus stored data as one batch, and a
					// failure stores the whole batch again. With nothing to send, the loop retries
					// after one second.
					String dataResult = collectReportData()
							+ takeStoredReportData();
					if (dataResult == null || dataResult.length() == 0) {
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					String query = AnalyticsUtil.buildQuery(context,
							agent.appId, AnalyticsConstants.PREFS_NAME);
					String res = HttpRequestHelper.post(dataResult,
							(new StringBuilder(String.valueOf(eventReportUrl)))
									.append(query).toString(), context);
					parseReportStatus(dataResult, res);
					try {
						sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				case 2:
					if (!EBrowserActivity.isActive) {
						this.running = false;
						return;
					}
					// Sends at most once a day. With no saved time, the batch is posted at once
					// and, on success, the time is saved; the continue skips the five-second
					// pause.
					String reportTime = context.getSharedPreferences(
							AnalyticsConstants.PREFS_NAME,
							Context.MODE_PRIVATE).getString(
							"reportTime", null);
					String reportData = collectReportData()
							+ takeStoredReportData();
					if (reportData == null || reportData.length() == 0) {
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					if (reportTime == null) {
						query = AnalyticsUtil.buildQuery(context, agent.appId,
								AnalyticsConstants.PREFS_NAME);
						String result = HttpRequestHelper.post(reportData,
								(new StringBuilder(String
										.valueOf(eventReportUrl))).append(query)
										.toString(), context);
						if ("success".equals(parseReportStatus(reportData, result))) {
							saveReportTime();
						}
						continue;
					}
					String now = AnalyticsUtil.now();
					Date reportDate = new Date(reportTime);
					Date nowDate = new Date(now);
					// Example: a last report at 10:00 and a current time of 10:01 the next day
					// exceeds one day, so the batch is posted. Any shorter gap stores the batch
					// for later.
					if (nowDate.getTime() - reportDate.getTime() > DateUtils.DAY_IN_MILLIS) {
						query = AnalyticsUtil.buildQuery(context, agent.appId,
								AnalyticsConstants.PREFS_NAME);
						String result = HttpRequestHelper.post(reportData,
								(new StringBuilder(String
										.valueOf(eventReportUrl))).append(query)
										.toString(), context);
						if ("success".equals(parseReportStatus(reportData, result))) {
							saveReportTime();
						}
					} else {
						saveReportData(reportData);
					}
					try {
						sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				case 3:
					if (!EBrowserActivity.isActive) {
						this.running = false;
						return;
					}
					// Uploads only when the network type is WIFI; otherwise newly collected lines
					// move into storage. After a post there is no pause, so the next pass starts
					// right away.
					if ("WIFI".equals(AnalyticsUtil.getNetworkType(context))) {
						reportData = collectReportData()
								+ takeStoredReportData();
						if (TextUtils.isEmpty(reportData)) {
							try {
								sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							query = AnalyticsUtil.buildQuery(context,
									agent.appId, AnalyticsConstants.PREFS_NAME);
							String result = HttpRequestHelper
									.post(reportData,
											(new StringBuilder(String
													.valueOf(eventReportUrl)))
													.append(query).toString(),
											context);
							parseReportStatus(reportData, result);
							BDebug.d(
									"debug",
									(new StringBuilder("res == "))
											.append(result).toString());
						}
					} else {
						saveReportData(collectReportData());
						try {
							sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					break;

				// Idle branch, reached by -2 after the handshake and by any unknown strategy.
				default:
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
