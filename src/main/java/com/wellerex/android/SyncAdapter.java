/*
 * Runs the contacts sync using the account's stored key, device id and host. It loads contacts
 * from the provider and pushes the differences through SMSService.updateContacts on an HTTP client
 * created for this sync and always closed at its end. Without a stored key nothing is loaded or
 * sent.
 */
package com.wellerex.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.util.Map;

import javax.crypto.SecretKey;

import org.json.JSONObject;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

    private final Context mContext;

    private final AccountManager account_manager;

    public SyncAdapter(Context c, boolean autoInitialize) {
        super(c, autoInitialize);
        mContext = c;
        account_manager = AccountManager.get(c);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras,
            String authority, ContentProviderClient provider, SyncResult syncResult) {
        Log.i("WelleRex", "************************ Syncing *******************");
        SecretKey key = Util.getEncryptionKey(account_manager, account);
        if (key == null) {
            Log.i("WelleRex", "Skipping sync, since no encryption key exists");
            return;
        }
        String device_id = Util.getDeviceID(account_manager, account);
        String host = Util.getHost(account_manager, account);
        MessageDatabase db = MessageDatabase.get();
        // A separate client from the one SMSService owns, so a sync never shares the service's
        // connection.
        AndroidHttpClient http_client = Util.newHttpClient();
        try {
            // Contacts are loaded once and reused for the retry, so both attempts send the same
            // snapshot.
            Map<String, JSONObject> contacts = ContactUtil.loadContacts(provider);
            if (!SMSService.updateContacts(db, http_client, host, device_id, key, contacts)) {
                // The first attempt fails when the contact cache was flushed; try once more.
                SMSService.updateContacts(db, http_client, host, device_id, key, contacts);
            }
        } catch (RemoteException e) {
            // Provider failures are reported as database errors and network failures as I/O
            // exceptions in syncResult, so the sync framework sees the outcome.
            Log.e("WelleRex", "Failed to load contacts", e);
            syncResult.databaseError = true;
        } catch (IOException e) {
            Log.e("WelleRex", "Failed to update contacts", e);
            syncResult.stats.numIoExceptions++;
        } finally {
            http_client.close();
        }
    }
}
