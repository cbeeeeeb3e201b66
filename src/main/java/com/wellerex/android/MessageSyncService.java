/*
 * Builds the message sync adapter once, when the service is created, and returns its binder on
 * every bind, so all sync requests share that one adapter.
 */
package com.wellerex.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the MessageSyncAdapter to the sync manager.
 */
public class MessageSyncService extends Service {
	private MessageSyncAdapter sync_adapter;

	@Override
	public void onCreate() {
		sync_adapter = new MessageSyncAdapter(getApplicationContext(), true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return sync_adapter.getSyncAdapterBinder();
	}
}
