/*
 * Builds the contacts sync adapter once, when the service is created, and returns its binder on
 * every bind, so all syncs share it.
 */
package com.wellerex.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the contacts SyncAdapter to the sync manager.
 */
public class SyncService extends Service {
	private SyncAdapter sync_adapter;

	@Override
	public void onCreate() {
		sync_adapter = new SyncAdapter(getApplicationContext(), true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return sync_adapter.getSyncAdapterBinder();
	}
}
