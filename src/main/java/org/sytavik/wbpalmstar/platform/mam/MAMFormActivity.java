/*
 * Login screen for the management server. onClick checks that both fields are filled, then runs
 * this activity as a Runnable on a new thread. run posts the credentials as a form to mam_host +
 * "/term/" + SoftToken + "/login". Back on the UI thread it stores the returned accessToken, tells
 * the registered callback to dismiss its progress, and closes. A failed request, unreadable JSON
 * or an empty token shows a failure toast and leaves the form open.
 */
package org.sytavik.wbpalmstar.platform.mam;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.platform.analytics.HttpRequestHelper;

public class MAMFormActivity extends Activity implements View.OnClickListener,
		Runnable {

	/**
	 * Static, so one callback serves every instance and lives longer than any of them; it must be
	 * set before a login completes.
	 */
	private static MamCallback authCallback;
	private EditText userName, password;

	public static void setAuthCallback(MamCallback callback) {
		authCallback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(EUExUtil.getResLayoutID("platform_mam_form_layout"));
		userName = findViewById(EUExUtil.getResIdID("mam_user_name"));
		password = findViewById(EUExUtil.getResIdID("mam_password"));
		findViewById(EUExUtil.getResIdID("mam_login")).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// If either field is empty, this stops with a toast and sends no request.
		if (TextUtils.isEmpty(userName.getText())
				|| TextUtils.isEmpty(password.getText())) {
			Toast.makeText(this, "用户名和密码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		// The request runs off the UI thread, because Android throws NetworkOnMainThreadException
		// for networking there.
		new Thread(this).start();
	}

	@Override
	public void run() {
		List params = new ArrayList();
		params.add(new BasicNameValuePair("userName", userName.getText()
				.toString()));
		params.add(new BasicNameValuePair("password", password.getText()
				.toString()));
		// With mam_host "H" and the SoftToken extra "T", the URL is "H/term/T/login".
		String result = HttpRequestHelper.postForm(
				(new StringBuilder(String.valueOf(ResoureFinder.getInstance()
						.getString(this, "mam_host")))).append("/term/")
						.append(getIntent().getStringExtra("SoftToken"))
						.append("/login").toString(), params, this);
		String token = null;
		try {
			// A null result makes the JSONObject constructor throw, which is swallowed, and
			// optString returns "" for a missing key; both cases end as an empty token.
			token = new JSONObject(result).optString("accessToken");
		} catch (Exception e) {
		}
		final String accessToken = token;
		// The toast, the preferences write and finish all run on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (TextUtils.isEmpty(accessToken)) {
					Toast.makeText(MAMFormActivity.this, "登录失败",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Stored in the mamStatus preferences under the key accessToken.
				getSharedPreferences("mamStatus", Context.MODE_PRIVATE)
						.edit().putString("accessToken", accessToken).commit();
				if (authCallback != null) {
					authCallback.dismissProgress();
				}
				finish();
			}
		});
	}
}
