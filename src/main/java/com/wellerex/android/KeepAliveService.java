package com.wellerex.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Registers the observers when started and asks the system to keep the
 * service resident.
 */
public final class KeepAliveService extends Service {
	/**
	 * Runs on every start, including the system's restart of a sticky service, so the observers
	 * are registered again each time.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Util.doRegisterObservers(this);
		/* stay resident */
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
