/*
 * A plain dialog with no title bar. The feature is requested in the constructor, before any
 * content is set, as Android requires.
 */
package org.sytavik.wbpalmstar.platform.mam;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

public class MamShieldDialog extends Dialog {

	public MamShieldDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
