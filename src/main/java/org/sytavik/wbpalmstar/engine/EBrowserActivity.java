/*
 * Starts the app's screen. onCreate records the configured app id in the shared globals, makes
 * sure the widget table has a row for it, shows the id as text and hands lifecycle events to an
 * analytics agent. onCreate must run before the other callbacks, because resume, pause and destroy
 * all use the agent it builds. EUExUtil.init comes first in onCreate, so later lookups of
 * resources by name have a context. onAuthorized replaces the text with the granted id and may be
 * called from any thread.
 */
package org.sytavik.wbpalmstar.engine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.platform.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.widgetone.dataservice.WidgetDataGlobals;
import org.sytavik.wbpalmstar.widgetone.dataservice.WidgetDatabase;

public class EBrowserActivity extends Activity {

	/**
	 * Static flag that can be read without an instance; it is true from onCreate until onDestroy.
	 */
	public static boolean isActive = false;
	public AnalyticsAgent agent;
	private TextView screen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isActive = true;
		// The application context is used here, so the static reference does not hold this
		// activity.
		EUExUtil.init(getApplicationContext());
		String appId = ResoureFinder.getInstance().getString(this, "appid");
		WidgetDataGlobals.instance.m_appId = appId;
		WidgetDatabase database = new WidgetDatabase(this);
		database.open();
		// OR IGNORE keeps an existing row, so a spaceStatus already stored for this appId survives
		// restarts; a new row starts at 0.
		database.execute(
				"INSERT OR IGNORE INTO widget(appId, spaceStatus) VALUES(?, 0)",
				appId);
		database.close();
		screen = new TextView(this);
		screen.setText(appId);
		setContentView(screen);
		// The agent's constructor makes it the default crash handler, and start queues the startup
		// line and begins reporting.
		agent = new AnalyticsAgent(this, appId);
		agent.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		agent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		agent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		isActive = false;
		agent.stop();
		super.onDestroy();
	}

	/**
	 * The change is posted to the UI thread, because views may only be changed there.
	 */
	public void onAuthorized(final String authorizeId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				screen.setText("已授权: " + authorizeId);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Closes this screen when a child started with request code 100001 returns canceled, as
		// PolicyActivity does when its exit button is pressed.
		if (requestCode == 100001 && resultCode == RESULT_CANCELED) {
			finish();
		}
	}
}
