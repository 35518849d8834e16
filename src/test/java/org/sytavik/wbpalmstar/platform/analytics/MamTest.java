/*
 * Tests the sign-in (MAM) flow EBrowserActivity runs at startup against the local AnalyticsServer.
 * Tests set policy keys, launch the activity and follow it through the shield dialog, the policy
 * and login screens, the authorized screen and the retry/exit alert, checking what lands in the
 * mamStatus and saveDate preferences and what the server received. Robolectric only records the
 * screens the app starts, so nextStarted takes the intent from the shadow and the test builds each
 * following activity itself.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.sytavik.wbpalmstar.R;
import org.sytavik.wbpalmstar.engine.EBrowserActivity;
import org.sytavik.wbpalmstar.platform.mam.MAMFormActivity;
import org.sytavik.wbpalmstar.platform.mam.PolicyActivity;

public class MamTest extends AppTest {

	@Test
	public void shieldShowsWhileTheCheckRuns() throws Exception {
		policy("authType", "");
		launch();
		Dialog shield = ShadowDialog.getLatestDialog();
		assertEquals("正在授权中...", shieldText(shield));
		waitFor(() -> !shield.isShowing());
		// Destroyed first so only one activity runs; launch then replaces controller for stopAll.
		controller.pause().stop().destroy();
		// With saveDate.auth set and an authorizeID stored, the shield text must differ from the
		// first launch's.
		prefs("saveDate").edit().putBoolean("auth", true).commit();
		prefs("mamStatus").edit().putString("authorizeID", "sid").commit();
		launch();
		assertEquals("核对授权中...", shieldText(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void auditOpensThePolicyAndTheLoginForm() throws Exception {
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 34;
		policy("authType", "", "auditType", "manual");
		EBrowserActivity activity = launch();
		// The policy screen gets the app's query string as SoftToken and the auditType from the
		// policy.
		Intent policyIntent = nextStarted(activity, PolicyActivity.class);
		assertEquals(token(), policyIntent.getStringExtra("SoftToken"));
		assertEquals("manual", policyIntent.getStringExtra("auditType"));
		PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class,
				policyIntent).setup().get();
		policy.findViewById(R.id.mam_policy_apply).performClick();
		MAMFormActivity form = Robolectric.buildActivity(MAMFormActivity.class,
				shadowOf(policy).getNextStartedActivity()).setup().get();
		// A click with both fields empty only shows a toast.
		form.findViewById(R.id.mam_login).performClick();
		assertEquals("用户名和密码不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.mam_user_name)).setText("alice");
		((EditText) form.findViewById(R.id.mam_password)).setText("secret");
		// Shown by hand so the test can check that a successful login dismisses it.
		activity.agent.reporter.progressDialog.show();
		form.findViewById(R.id.mam_login).performClick();
		// The form finishes once login succeeds, and the server's accessToken must then be stored
		// in mamStatus.
		waitFor(form::isFinishing);
		assertFalse(prefs("mamStatus").getString("accessToken", "").isEmpty());
		assertFalse(activity.agent.reporter.progressDialog.isShowing());
		// A second PolicyActivity from the same intent tests Exit: its result code is handed back
		// to EBrowserActivity as the answer to that request, and the app must finish.
		PolicyActivity exit = Robolectric.buildActivity(PolicyActivity.class,
				policyIntent).setup().get();
		exit.findViewById(R.id.mam_policy_exit).performClick();
		shadowOf(activity).receiveResult(policyIntent,
				shadowOf(exit).getResultCode(), null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void authorizedDeviceIsShownOnlyWithTheRightMd5() throws Exception {
		policy("authType", "");
		// Logging in directly gives the server an accessToken for this token, so its status answer
		// is auth and the md5Code it checks is the md5 of that accessToken and its AuthSid.
		String login = HttpRequestHelper.postForm("http://localhost:8090/term/"
				+ token() + "/login", Arrays.asList(new BasicNameValuePair(
				"userName", "alice"), new BasicNameValuePair("password", "secret")),
				null);
		prefs("mamStatus").edit().putString("accessToken",
				new JSONObject(login).getString("accessToken")).commit();
		EBrowserActivity activity = launch();
		TextView screen = (TextView) shadowOf(activity).getContentView();
		waitFor(() -> screen.getText().toString().startsWith("已授权"));
		assertEquals("已授权: " + prefs("mamStatus").getString("authorizeID", null),
				screen.getText().toString());
		controller.pause().stop().destroy();
		// A forged accessToken makes the server's md5Code check fail, so it answers audit and the
		// app opens the policy screen again.
		prefs("mamStatus").edit().putString("accessToken", "forged").commit();
		nextStarted(launch(), PolicyActivity.class);
	}

	@Test
	public void unreachableMamServerOffersRetryAndExit() throws Exception {
		EBrowserActivity activity = launch();
		// Startup ends with strategy 1; the auth check then runs on its own thread so waitFor can
		// keep idling the main looper while the server is down.
		waitFor(() -> activity.agent.strategy == 1);
		String token = token();
		server.stop();
		new Thread(() -> activity.agent.reporter.runAuthCheck(token, "", "")).start();
		waitForMessage("无法核对授权，请重试");
		// A fresh server has no login for this token and answers audit, so Retry leads to the
		// policy screen; startServer also rewrites the policy file.
		startServer();
		click(AlertDialog.BUTTON_POSITIVE);
		nextStarted(activity, PolicyActivity.class);
		server.stop();
		new Thread(() -> activity.agent.reporter.runAuthCheck(token, "", "")).start();
		waitForMessage("无法核对授权，请重试");
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void authInCourseOfSkipsTheCheck() throws Exception {
		EBrowserActivity activity = launch();
		Dialog shield = ShadowDialog.getLatestDialog();
		// With the stock policy the shield closes without any /term/ request; an empty part
		// matches any request on that path.
		waitFor(() -> activity.agent.strategy == 1 && !shield.isShowing());
		assertFalse(received("/term/", ""));
	}

	private static String shieldText(Dialog shield) {
		return ((TextView) shield.findViewById(R.id.mam_progress_dialog_text))
				.getText().toString();
	}

	private static Intent nextStarted(EBrowserActivity activity, Class<?> screen)
			throws InterruptedException {
		// Waits until the shadow records a started activity, then checks its class.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
