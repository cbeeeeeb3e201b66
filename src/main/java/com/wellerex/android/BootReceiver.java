/*
 * After boot, restores what the main activity sets up on create: the Util observers and the
 * scheduled poll.
 */
package com.wellerex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
		private static final String TAG = "WelleRex";

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "Boot completed received");
			Util.registerObservers(context);
			Util.schedulePoll(context, true);
		}
}
