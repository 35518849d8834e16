/*
 * Keeps running only when started with a nonzero type extra; a null intent or a missing or zero
 * type stops it at once.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system passes a null intent when it restarts a sticky service, so such a restart
		// stops itself here.
		if (intent == null || intent.getIntExtra("type", 0) == 0) {
			stopSelf();
			return START_NOT_STICKY;
		}
		// START_STICKY asks the system to recreate the service if its process is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
