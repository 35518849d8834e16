/*
 * Lets the login form tell its caller to dismiss a progress indicator after a successful login.
 */
package org.sytavik.wbpalmstar.platform.mam;

public interface MamCallback {

	void dismissProgress();
}
