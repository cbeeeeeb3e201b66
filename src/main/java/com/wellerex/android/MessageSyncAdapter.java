package com.wellerex.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sync adapter that delegates to performSync using the account's stored key, device id and host.
 */
public class MessageSyncAdapter extends AbstractThreadedSyncAdapter {
	private final Context mContext;
	private final AccountManager account_manager;
	public MessageSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		mContext = context;
		account_manager = AccountManager.get(context);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		boolean forced;
		try {
			// A user-requested sync is passed on as forced. IOExceptions are counted in syncResult
			// instead of escaping.
			forced = extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false);
			performSync(mContext, account_manager, account, forced);
		} catch (IOException e) {
			Log.e("WelleRex", "Failed to sync messages", e);
			syncResult.stats.numIoExceptions++;
		}
	}

	/**
	 * The message steps run only once an encryption key exists. The HTTP client is always closed.
	 * An IOException skips schedulePoll and reaches the caller.
	 */
	public static void performSync(Context ctx, AccountManager account_manager, Account account, boolean forced)
	throws IOException {
		SecretKey key = Util.getEncryptionKey(account_manager, account);
		String device_id = Util.getDeviceID(account_manager, account);
		String host = Util.getHost(account_manager, account);
		MessageDatabase db = MessageDatabase.get();
		AndroidHttpClient http_client = Util.newHttpClient();
		boolean backlog = false;
		Log.i("WelleRex", "************************ Syncing messages key " + (key != null) + " *******************");
		try {
			if (null != account_manager.getUserData(account, "gcm_updated")) {
				//gcm id changed, upload the new one
				String gcm_id = account_manager.getUserData(account, "gcm_id");
				JSONObject rpc = new JSONObject();
				try {
					rpc.put("function", "set_c2dm");
					rpc.put("gcm_id", gcm_id);
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				// When there is no key and the id is non-empty, the flag below is cleared without
				// uploading anything.
				if (TextUtils.isEmpty(gcm_id) || key != null) {
					Log.i("WelleRex", "Updating GCM Id");
					Util.doDeviceRpc(http_client, host, device_id, db.getNextRpcId(), rpc);
				}
				// Reached only if the RPC did not throw, so a failed upload is tried again on the
				// next sync.
				account_manager.setUserData(account, "gcm_updated", null);
			}
			if (null != key) {
				db.syncMessageStatus(http_client, host, device_id);
				backlog = SMSService.handleMessage(http_client, host, ctx, device_id, key, !forced);
				db.syncMessages(ctx, http_client, host, device_id, key);
			}
		} finally {
			http_client.close();
		}

		// backlog stays false when there is no key.
		Util.schedulePoll(ctx, backlog);

	}

}
