/*
 * Shows a policy screen with apply and exit buttons, in the orientation given by the Orientation
 * extra. Apply opens MAMFormActivity with the same SoftToken extra and reports RESULT_OK. Exit
 * only closes the screen, which leaves the default RESULT_CANCELED. Either button finishes this
 * activity.
 */
package org.sytavik.wbpalmstar.platform.mam;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

public class PolicyActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the extra, the orientation stays unspecified.
		setRequestedOrientation(getIntent().getIntExtra("Orientation",
				ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
		setContentView(EUExUtil.getResLayoutID("platform_mam_policy_layout"));
		findViewById(EUExUtil.getResIdID("mam_policy_apply"))
				.setOnClickListener(this);
		findViewById(EUExUtil.getResIdID("mam_policy_exit"))
				.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Compares against the id looked up by name, because that id is found at run time and is
		// not a constant.
		if (v.getId() == EUExUtil.getResIdID("mam_policy_apply")) {
			startActivity(new Intent(this, MAMFormActivity.class).putExtra(
					"SoftToken", getIntent().getStringExtra("SoftToken")));
			// The result is set before finish so that it reaches a caller that used
			// startActivityForResult.
			setResult(RESULT_OK);
		}
		finish();
	}
}
