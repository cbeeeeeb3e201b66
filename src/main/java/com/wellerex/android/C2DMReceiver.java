/*
 * Handles push broadcasts for the account Util finds, and does nothing when there is none. A
 * registration result stores the push id in the account's user data; the id is empty on error or
 * unregistration. A received message either triggers a flush to SMSService or, for the mark_read
 * command, decrypts JSON arguments with the account's key and starts SMSService to mark messages
 * read up to a timestamp.
 */
package com.wellerex.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

public class C2DMReceiver extends BroadcastReceiver {
	private static final String TAG = "WelleRex";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		String act = intent.getAction();
		AccountManager account_manager = AccountManager.get(context);
		Account account = Util.getAccount(account_manager);
		Log.i(TAG, "Got C2DM " + act);
		if (account != null) {
			if ("com.google.android.c2dm.intent.REGISTRATION".equals(act)) {
				handleRegistration(context, account_manager, account, bundle);
			} else if ("com.google.android.c2dm.intent.RECEIVE".equals(act)) {
				SecretKey key = Util.getEncryptionKey(account_manager, account);
				// Without a stored encryption key, every received push is ignored, plain flush
				// requests included.
				if (key != null) {
					String cmd = bundle.getString("cmd");
					if (cmd == null) {
						handleMessage(context);
					} else if ("mark_read".equals(cmd) && key != null) {
						String args_encrypted = bundle.getString("args");
						try {
							// args holds encrypted JSON with addr and to, the timestamp written as
							// a string; for example {"addr":"x","to":"42"} gives to_timestamp 42.
							// Each of the three failures is only logged, and nothing is started.
							String json = Util.decrypt(key, args_encrypted);

							JSONObject args = new JSONObject(json);
							String address = args.getString("addr");
							String to_timestamp_str = args.getString("to");
							long to_timestamp = Long.parseLong(to_timestamp_str);
							handleMarkAsRead(context, address, to_timestamp);
						} catch (GeneralSecurityException e) {
							Log.e(TAG, "Failed to decrypt mark as read cmd " + e);
						} catch (JSONException e) {
							Log.e(TAG, "Failed to parse mark as read cmd " + e);
						} catch (NumberFormatException e) {
							Log.e(TAG, "Failed to parse timestamp " + e);
						}
					}
				}
			} else {
				throw new IllegalArgumentException("Unknown intent action: " + act);
			}
		}
	}

	/**
	 * Passes the work to SMSService through an explicit intent, where INTENT_ACTION selects
	 * mark_as_read and ADDRESS and TO_TIMESTAMP carry the arguments.
	 */
	private void handleMarkAsRead(Context context, String address, long to_timestamp) {
		Log.i(TAG, "Mark as read " + address + " until " + to_timestamp);
		Intent service_intent = new Intent(context, SMSService.class);
		service_intent.putExtra("INTENT_ACTION", "mark_as_read");
		service_intent.putExtra("ADDRESS", address);
		service_intent.putExtra("TO_TIMESTAMP", to_timestamp);
		context.startService(service_intent);
	}
	/**
	 * Called for every registration outcome. An empty id records that no push id is usable, yet
	 * gcm_updated is still set to 1 and a flush is still sent.
	 */
	private void setup(final Context context, AccountManager account_manager, Account account, String c2dm_id) {
		account_manager.setUserData(account, "gcm_id", c2dm_id);
		account_manager.setUserData(account, "gcm_updated", "1");
		Util.sendFlushToService(context, true);
	}

	private void handleMessage(Context context) {
		Util.sendFlushToService(context, true);
	}

	/**
	 * Checks the error first, then the unregistered flag, and only then takes registration_id, so
	 * an error result never stores an id.
	 */
	private void handleRegistration(Context context, AccountManager account_manager, Account account, Bundle bundle) {
		String error_msg = bundle.getString("error");
		if (error_msg != null) {
			Log.e(TAG, "Failed to register C2DM: " + error_msg);
			setup(context, account_manager, account, "");
		} else {
			if (bundle.getString("unregistered") != null) {
				Log.i(TAG, "C2DM unregistered");
				setup(context, account_manager, account, "");
			} else {
				String registration = bundle.getString("registration_id");
				setup(context, account_manager, account, registration);
			}
		}
	}
}
