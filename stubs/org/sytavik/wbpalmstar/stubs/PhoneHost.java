package org.sytavik.wbpalmstar.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.sytavik.wbpalmstar.engine.EBrowserActivity;

/**
 * Stand-in for a phone: runs the app under Robolectric, outside the normal
 * test run. It starts AnalyticsServer with a policy file (stubs/policy.json
 * unless -Dpolicy names another), launches EBrowserActivity, runs the main
 * looper for eight seconds and prints the dialogs shown, the screen and what
 * the server received.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneHost {

	@Test
	public void run() throws Exception {
		AnalyticsServer server = new AnalyticsServer(8090, new File(
				System.getProperty("policy", "stubs/policy.json")), new File(
				"stubs"), "alice", "secret");
		EBrowserActivity activity = Robolectric
				.buildActivity(EBrowserActivity.class).setup().get();
		for (int i = 0; i < 80; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			System.out.println("Dialog:" + texts(dialog.getWindow().getDecorView()));
		}
		System.out.println("Screen:" + texts(activity.getWindow().getDecorView()));
		System.out.println("Started: " + shadowOf(activity).peekNextStartedActivity());
		for (String request : server.received) {
			System.out.println("Server received: " + request.replace('\r', '|'));
		}
		server.stop();
	}

	private static String texts(View view) {
		String texts = view instanceof TextView ? " " + ((TextView) view).getText() : "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts += texts(((ViewGroup) view).getChildAt(i));
		}
		return texts;
	}
}
