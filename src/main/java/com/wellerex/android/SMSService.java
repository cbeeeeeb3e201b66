/*
 * Runs as a queued background service for two requests passed as intent extras: attaching the
 * device to a host, and marking a conversation's SMS and MMS as read up to a time. Its static
 * helpers are also called from outside. updateContacts pushes changed contact chunks to the host
 * in batches of at most ten entries and records each accepted batch locally. handleMessage
 * repeatedly asks the host for the next outgoing message, sends one queued address per round
 * through the SMS manager, and reports that send on the following request. Each send carries a
 * one-shot status broadcast naming the message id and address index.
 */
package com.wellerex.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKey;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMSService extends IntentService {
    private MessageDatabase db;

    /**
     * Shared by every request this service handles; created in onCreate and closed in onDestroy.
     * Intents are handled one at a time on the service's single worker thread, so requests do not
     * use the client concurrently.
     */
    private AndroidHttpClient http_client;

    public SMSService() {
        super("SMSService");
        // Asks the system to redeliver the last intent if the process dies before onHandleIntent
        // returns, so an attach or mark-as-read request is not dropped.
        setIntentRedelivery(true);
    }

    /**
     * Device models that get the reflective send path in doHandleMessage, and only when the
     * platform is API level 15 (ICE_CREAM_SANDWICH_MR1).
     */
    private static final Set<String> GTI9100_MODELS = new HashSet<String>(
            Arrays.asList("GT-I9100", "GT-I9100M", "GT-I9100P", "GT-I9100T",
                    "SC-02C", "SHW-M250K", "SHW-M250L", "SHW-M250S"));

    /**
     * Action of the broadcast attached to the last part of each outgoing SMS; its MSG_ID and
     * ADDRESS_IDX extras identify the message and the recipient it reports on.
     */
    private static final String NOTIFY_STATUS_ACTION = "com.wellerex.android.intent.NOTIFY_STATUS";

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (http_client != null) {
            // onDestroy runs on the main thread, so the client is closed on an AsyncTask thread
            // instead.
            new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... args) {
                    http_client.close();
                    return null;
                }
            }.execute();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        http_client = Util.newHttpClient();
        db = MessageDatabase.get();
        Util.registerObservers(this);
    }

    @Override
    protected void onHandleIntent(Intent in) {
        // Only the extras are used: the intent's own action is ignored and the request type comes
        // from the INTENT_ACTION extra.
        onReceive(this, in.getExtras());
    }

    /**
     * Ensures an account exists, stores the host on it and sends the host the device and push ids.
     * It also sends the device key, reusing the stored one or generating a new AES key, encrypted
     * with the CONNECT_KEY from the extras. The outcome goes out as an ATTACH_COMPLETED broadcast
     * with ATTACH_STATUS OK, or FAILED plus ATTACH_MESSAGE.
     */
    private void attach(Bundle intent_data) {
        String connect_id = intent_data.getString("CONNECT_ID");
        String c2dm_id = intent_data.getString("C2DM_ID");
        SecretKey connect_key = (SecretKey) intent_data.get("CONNECT_KEY");
        String host = intent_data.getString("HOST");

        AccountManager account_manager = AccountManager.get(this);
        Account account = Util.getAccount(account_manager);
        if (account == null) {
            account = Util.setupAccount(account_manager);
        }
        // The host is saved before the RPC, so it stays set even if the attach call fails.
        account_manager.setUserData(account, "host", host);
        SecretKey current_key = Util.getEncryptionKey(account_manager, account);
        final SecretKey device_key;
        if (current_key != null) {
            device_key = current_key;
        } else {
            device_key = Util.generateAESKey();
        }
        Map<String, String> rpc = new HashMap<String, String>();
        rpc.put("device_id", Util.getDeviceID(account_manager, account));
        rpc.put("connect_id", connect_id);
        rpc.put("gcm_id", c2dm_id);
        rpc.put("device_uuid", DeviceUuidFactory.getDeviceUuid(this)
                .toString());
        rpc.put("encrypted_key",
                Util.encryptKey(connect_key, device_key));
        Intent completed_intent = new Intent(
                "com.wellerex.android.intent.ATTACH_COMPLETED");
        try {
            Log.i("WelleRex", "Sending attach notification...");
            Util.doRpc(http_client, host, "attach_client",
                    rpc);

            // Reference comparison is deliberate: it is true only when a new key was generated
            // above. The local database is flushed and the new key stored only after the host
            // accepted the RPC, so a failed attach leaves the old key, or none, in place.
            if (device_key != current_key) {
                MessageDatabase.get().flushDatabase();
                Util.setEncryptionKey(account_manager, account, device_key);
            }
            Util.handleContactsChanged(this, true);
            Util.handleSentChanged(this, true);
            completed_intent
                    .putExtra("ATTACH_STATUS", "OK");
        } catch (IOException e) {
            Log.e("WelleRex", "Failed to send attach notification: "
                    + e.getMessage());
            completed_intent.putExtra("ATTACH_STATUS",
                    "FAILED");
            completed_intent.putExtra(
                    "ATTACH_MESSAGE", e.getMessage());
        }
        sendBroadcast(completed_intent);
    }

    /**
     * Any INTENT_ACTION other than attach or mark_as_read throws, ending this intent with an
     * exception on the worker thread.
     */
    private void onReceive(Context context, Bundle intent_data) {
        String act = intent_data.getString("INTENT_ACTION");
        if ("attach".equals(act)) {
            attach(intent_data);
        } else if ("mark_as_read".equals(act)) {
            String address = intent_data.getString("ADDRESS");
            long to_timestamp = intent_data.getLong("TO_TIMESTAMP");
            markAsRead(address, to_timestamp);
        } else {
            throw new RuntimeException("Unhandled intent " + act);
        }
    }

    /**
     * Marks unread MMS dated at or before timestamp_seconds as read, but only those that carry the
     * given address. MMS dates are compared in seconds here, while markAsRead compares SMS dates
     * in milliseconds. The address is checked per message through MessageDatabase.hasMMSAddress
     * rather than in the query.
     */
    private static void markMMSRead(Context ctx, String address,
            long timestamp_seconds) {
        Uri uri = Uri.parse("content://mms");
        Cursor cur = ctx.getContentResolver().query(uri, new String[] { "_id" },
                "read != 1 AND date <=?",
                new String[] { String.valueOf(timestamp_seconds) }, null);
        try {
            while (cur.moveToNext()) {
                long mms_id = cur.getLong(0);
                if (MessageDatabase.hasMMSAddress(ctx, mms_id, address)) {
                    MessageDatabase.markMMSRead(ctx, mms_id);
                }
            }
        } finally {
            cur.close();
        }
    }

    /**
     * to_timestamp is in seconds and is widened by 3 seconds. For example, to_timestamp 1000 marks
     * inbox SMS from that address with date up to 1003000 ms and matching MMS with date up to 1003
     * s.
     */
    private void markAsRead(String address, long to_timestamp) {
        try {
            ContentValues values = new ContentValues();
            values.put("read", 1);
            final int MAX_INBOX_DELAY = 3;
            final long timestamp_seconds = to_timestamp + MAX_INBOX_DELAY;
            getContentResolver().update(Uri.parse("content://sms/inbox"),
                    values, "address = ? AND read != 1 AND date <= ?",
                    new String[] { address,
                            String.valueOf(timestamp_seconds * 1000) });
            markMMSRead(this, address, timestamp_seconds);
        } catch (Exception e) {
            Log.e("WelleRex", "Failed to mark " + address
                    + " as read from " + to_timestamp, e);
        }
    }

    // =-=-=-=-= Contact updating =-=-=-=-=

    private static String sendContactUpdate(AndroidHttpClient http_client,
            String host, String device_id, String version,
            Map<String, String> new_contacts_encrypted,
            Collection<String> deleted_contacts, int remaining)
            throws IOException {
        // Builds one update_contacts call and returns the host's raw reply. The call carries the
        // client's contacts version, the deleted chunk ids as a JSON array and the new chunks as a
        // JSON object of id to encrypted text. It also sends how many contact entries remain after
        // this batch.
        Map<String, String> params = new HashMap<String, String>();
        Log.i("WelleRex", "Sending contacts version " + version
                + " deletes: " + deleted_contacts.size() + " new: "
                + new_contacts_encrypted.size());
        params.put("version", version);
        params.put("device_id", device_id);
        try {
            params.put("deleted_contacts", new JSONArray(deleted_contacts)
                    .toString());
            JSONObject updated_contacts = new JSONObject();

            for (Map.Entry<String, String> entry : new_contacts_encrypted
                    .entrySet()) {
                updated_contacts.put(entry.getKey(), entry.getValue());
            }

            params.put("updated_contacts", updated_contacts.toString());
            params.put("remaining", String.valueOf(remaining));
        } catch (JSONException e) {
            // JSONException is rethrown unchecked, since callers only declare IOException.
            throw new RuntimeException(e);
        }
        return Util.doRpc(http_client, host, "update_contacts", params);
    }

    /**
     * Compares the loaded contacts with the local chunk cache via filterContacts, then sends the
     * differences in batches of up to ten entries, new chunks first and deletions after. Returns
     * false as soon as one batch is rejected, after commitContacts has flushed the cache. Returns
     * true once every batch is accepted, or at once when nothing changed.
     */
    public static boolean updateContacts(MessageDatabase db,
            AndroidHttpClient http_client, String host, String device_id,
            SecretKey key, Map<String, JSONObject> contacts) throws IOException {
        Map<String, JSONObject> new_chunks = new HashMap<String, JSONObject>();
        Set<String> deleted_chunks = new HashSet<String>();

        db.filterContacts(contacts, new_chunks, deleted_chunks);
        Log.i("WelleRex", "new_chunks.size() = " + new_chunks.size()
                + " | deleted_chunks.size() = " + deleted_chunks.size()
                + " | contacts.size() = " + contacts.size());
        Iterator<Map.Entry<String, JSONObject>> new_it = new_chunks.entrySet()
                .iterator();
        Iterator<String> deleted_it = deleted_chunks.iterator();

        // Starts at the total entries over all new chunks, and each chunk's length is subtracted
        // as it joins a batch. For example, 12 chunks of 2 entries give 24: the first batch takes
        // 10 chunks and reports 4, the second takes the last 2 and reports 0.
        int remaining_contacts = 0;

        for (JSONObject chunk: new_chunks.values()) {
            remaining_contacts += chunk.length();
        }
        
        // Counts chunks plus deleted ids per request, not the contacts inside a chunk.
        int max_entries = 10;

        Map.Entry<String, JSONObject> entry = null;
        String chunk_id = null;
        int chunk_size = 0;
        String chunk_json = null;
        String chunk_json_encrypted = null;
        // One chunk is read and encrypted ahead of the loop, so chunk_id != null means a prepared
        // chunk is waiting for a batch.
        if (new_it.hasNext()) {
            entry = new_it.next();
            chunk_id = entry.getKey();
            chunk_size = entry.getValue().length();
            chunk_json = entry.getValue().toString();
            chunk_json_encrypted = Util.encrypt(key, chunk_json);
            new_it.remove();
        }
        // Continues while a prepared chunk or any deletion remains; new chunks fill a batch first
        // and deletions only take the room left over.
        while (chunk_id != null || deleted_it.hasNext()) {
            int entries_left = max_entries;
            Map<String, String> batch_new_chunks = new HashMap<String, String>();
            Map<String, String> batch_new_chunks_encrypted = new HashMap<String, String>();
            // After taking the prepared chunk, the next one is read and encrypted at once, so both
            // loop conditions can see whether more remain.
            while (chunk_id != null && entries_left > 0) {
                remaining_contacts -= chunk_size;
                batch_new_chunks.put(chunk_id, chunk_json);
                batch_new_chunks_encrypted.put(chunk_id, chunk_json_encrypted);
                entries_left--;
                chunk_id = null;
                if (new_it.hasNext()) {
                    entry = new_it.next();
                    chunk_size = entry.getValue().length();
                    chunk_id = entry.getKey();
                    chunk_json = entry.getValue().toString();
                    chunk_json_encrypted = Util.encrypt(key, chunk_json);
                    new_it.remove();
                }
            }
            List<String> batch_deleted_chunks = new ArrayList<String>();
            while (deleted_it.hasNext() && entries_left > 0) {
                String id = deleted_it.next();
                batch_deleted_chunks.add(id);
                deleted_it.remove();
                entries_left--;
            }
            // Each batch is committed before the next one is built, so batches already accepted
            // stay recorded locally even if a later one fails or throws.
            if (!commitContacts(db, http_client, host, device_id,
                    batch_new_chunks, batch_new_chunks_encrypted,
                    batch_deleted_chunks, remaining_contacts)) {
                return false;
            }
        }
        return true;
    }

    private static boolean commitContacts(MessageDatabase db,
            AndroidHttpClient http_client, String host, String device_id,
            Map<String, String> new_contacts,
            Map<String, String> new_contacts_encrypted,
            Collection<String> deleted_contacts, int remaining)
            throws IOException {
        // Tags the batch with the locally stored contacts_version, or "0" if none is stored.
        String contacts_version = db.getProperty("contacts_version");
        if (contacts_version == null) {
            contacts_version = "0";
        }

        String result = sendContactUpdate(http_client, host, device_id,
                contacts_version, new_contacts_encrypted, deleted_contacts,
                remaining);

        // Only the exact reply "OK", a JSON string including its quotes, counts as accepted.
        // Anything else means the versions disagree, so the local contact cache is flushed and
        // false returned, letting the caller try again against the emptied cache.
        if (!"\"OK\"".equals(result)) {
            Log.w("WelleRex",
                    "Server has wrong contacts version, flushing cache ("
                            + result + "), version = " + contacts_version);
            db.flushContacts();
            return false;
        } else {
            // On acceptance the version is bumped and the plaintext chunks and deletions are
            // applied locally, keeping the cache in step with what the host now holds.
            db.incProperty("contacts_version");
            for (Map.Entry<String, String> entry : new_contacts.entrySet()) {
                db.putContactChunk(entry.getKey(), entry.getValue());
            }
            for (String lookup_key : deleted_contacts) {
                db.deleteContactChunk(lookup_key);
            }
        }
        return true;
    }

    /**
     * Loops on get_next_message until the host answers 404 or with no body, or no message or
     * queued address is left; returns whether any message arrived. Each request carries the
     * previous round's outcome (sending_id, status, address_idx, alias_map). Only one queued
     * address is sent per round trip. IOException propagates to the caller.
     */
    public static boolean handleMessage(AndroidHttpClient http_client,
            String host, Context ctx, String device_id, SecretKey key,
            boolean polling) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("device_id", device_id);
        // Sent only on the first request: it is removed once a 200 reply has been parsed.
        if (polling) {
            params.put("polling", "true");
        }
        String id = null, message_str = null;
        JSONArray addresses = null, sub_status = null;
        boolean had_message = false;
        int address_idx = 0;
        while (true) {
            try {
                HttpResponse response = Util.rawRpc(http_client, host,
                        "get_next_message", params);

                int status_code = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    return had_message;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                entity.writeTo(out);
                final String json = out.toString("UTF-8");
                if (status_code == 404) {
                    Log.i("WelleRex", "Got 404 from get_next_message, " +
                            "stopping");
                    return had_message;
                } else if (status_code != 200) {
                    Util.handleRpcError(json, entity,
                            "Failed to get next message (status: "
                                    + status_code + ")");
                }

                JSONObject new_message = new JSONObject(json);
                // Cleared here so an alias map is sent only on the request right after the message
                // that produced it.
                params.remove("alias_map");
                params.remove("polling");
                // A reply with an id starts a new message: its payload is decrypted, the index
                // restarts at 0 and the status becomes sending until a failure sets it to failed.
                if (new_message.has("id")) {
                    had_message = true;
                    id = new_message.getString("id");
                    Log.i("WelleRex", "Getting next message to send " + id);
                    address_idx = 0;
                    params.put("sending_id", id);
                    params.put("status", "sending");
                    String encrypted_message = new_message
                            .getString("message");
                    String payload_json = Util.decrypt(key,
                            encrypted_message);
                    JSONObject payload = new JSONObject(payload_json);
                    addresses = payload.getJSONArray("addresses");
                    sub_status = new_message.getJSONArray("sub_status");
                    message_str = payload.getString("message");

                    // When the host has no alias map, each address is resolved to a contact number
                    // on the device. The list is encrypted in address order and sent with the next
                    // request.
                    if (!new_message.has("alias_map")) {
                        JSONArray aliases = new JSONArray();

                        for (int i = 0; i < addresses.length(); i++) {
                            String address = addresses.getString(i);
                            String alias = Util.lookupContactNumberForNumber(
                                    ctx, address);
                            aliases.put(alias);
                        }
                        String encrypted_aliases = Util.encrypt(key, aliases
                                .toString());
                        params.put("alias_map", encrypted_aliases);
                    }
                } else if (id == null || address_idx == sub_status.length()) {
                    return had_message;
                }
                // sub_status and addresses are matched by index. Unequal lengths throw
                // IllegalArgumentException, which is caught below and marks the message failed.
                if (sub_status.length() != addresses.length()) {
                    throw new IllegalArgumentException(
                            "Mismatch between status and address array "
                                    + sub_status.length() + " != "
                                    + addresses.length());
                }

                // Send to the next queued address; if none is left, address_idx ends at the array length.
                for (; address_idx < addresses.length(); address_idx++) {
                    if ("queued".equals(sub_status.getString(address_idx))) {
                        String address = addresses.getString(address_idx);
                        try {
                            // Waits 2 s before every send, including the first; an interrupt only
                            // shortens the wait.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                        }
                        doHandleMessage(ctx, id, address_idx, address,
                                message_str);
                        // Reports the index just handed to the SMS manager, then moves past it so
                        // the next round resumes after it. For example, with statuses [sent,
                        // queued, queued] this round sends index 1, the next sends 2, and the
                        // next, with no new message, returns.
                        params.put("address_idx", String.valueOf(address_idx));
                        address_idx++;
                        break;
                    }
                }
            } catch (IllegalArgumentException e) {
                Log.e("WelleRex",
                        "Failed to decode incoming message with id " + id, e);
                params.put("status", "failed");
                id = null;
            } catch (GeneralSecurityException e) {
                Log.e("WelleRex",
                        "Failed to decrypt incoming message with id " + id, e);
                params.put("status", "failed");
                id = null;
            } catch (JSONException e) {
                Log.e("WelleRex",
                        "Failed to parse incoming message with id " + id, e);
                params.put("status", "failed");
                id = null;
            }
        }
    }

    /**
    * Send SMS, with workarounds for the broken SII messaging APIs.
    */
    private static boolean sendMessageGTI9100ICS(SmsManager sms_manager, String address,
            ArrayList<String> parts, ArrayList<PendingIntent> sent_intents) {
        // Looks up a nine-argument sendMultipartTextMessage by reflection on the manager's runtime
        // class. It passes no service center and no delivery intents, followed by false and three
        // zeros. Returns false if the method is missing or its call fails, so the caller falls
        // back to the standard call.
        boolean ok = true;
        Class[] param_types = {String.class, String.class, ArrayList.class, ArrayList.class,
                ArrayList.class, boolean.class, int.class, int.class, int.class};
        try {
            Log.i("WelleRex", "Sending message with GTI9100 ICS workarounds");
            Method method = sms_manager.getClass().getMethod("sendMultipartTextMessage",
                    param_types);
            Object[] args = new Object[] {
                address,
                null,
                parts,
                sent_intents,
                null,
                false,
                0,
                0,
                0
            };
            method.invoke(sms_manager, args);
        } catch (InvocationTargetException e) {
            Log.e("WelleRex", "Failed to send with SII workaround", e);
            ok = false;
        } catch (IllegalAccessException e) {
            Log.e("WelleRex", "Failed to send with SII workaround", e);
            ok = false;
        } catch (NoSuchMethodException e) {
            Log.e("WelleRex", "Failed to send with SII workaround", e);
            ok = false;
        }
        return ok;
    }

    /**
     * Reads the date column of the single row at message_uri; returns -1 when no row comes back.
     */
    private static long getMessageDate(Context ctx, Uri message_uri) {
        Cursor c = ctx.getContentResolver().query(message_uri,
                new String[] { "date" }, null, null, null);
        try {
            if (!c.moveToNext()) {
                return -1;
            }
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    /**
     * Trims both values and sends the message as multipart SMS, with the status broadcast on the
     * last part only. Then writes a read copy into the sent box and records its id and date in the
     * backlog.
     */
    private static void doHandleMessage(Context ctx, String notify_id,
            int address_idx, String address, String msg) {
        Log.i("WelleRex", "Sending message: " + address + " " +
                notify_id + " sub " + address_idx);

        address = address.trim();
        msg = msg.trim();

        // Only the address is checked; an empty message still goes to divideMessage.
        if ("".equals(address)) {
            // TODO: Better exception
            throw new IllegalArgumentException("Empty address or message");
        }

        Intent sent_intent = new Intent(NOTIFY_STATUS_ACTION);
        sent_intent.putExtra("MSG_ID", notify_id);
        sent_intent.putExtra("ADDRESS_IDX", address_idx);
        // A request code of its own per message and address: an equal one would hand back a
        // still pending intent that carries another address's extras.
        PendingIntent pending_intent = PendingIntent.getBroadcast(ctx,
                (notify_id + "/" + address_idx).hashCode(), sent_intent, PendingIntent.FLAG_ONE_SHOT);

        SmsManager sms_manager = SmsManager.getDefault();
        if (sms_manager == null) {
            // TODO: Better exception
            throw new IllegalArgumentException("No sms support");
        }
        ArrayList<String> parts = sms_manager.divideMessage(msg);
        ArrayList<PendingIntent> sent_intents =
                new ArrayList<PendingIntent>();

        // Every part but the last gets null, so the status broadcast fires once, for the last
        // part's result; for example, 3 parts give [null, null, pending_intent].
        for (int i = 0; i < parts.size() - 1; i++) {
            sent_intents.add(null);
        }
        sent_intents.add(pending_intent);

        try {
            boolean gti9100ics = GTI9100_MODELS.contains(Build.MODEL) &&
                    Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
            // The standard call runs whenever the model check fails or the reflective send reports
            // failure.
            if (!gti9100ics || !sendMessageGTI9100ICS(sms_manager, address, parts, sent_intents)) {
                sms_manager.sendMultipartTextMessage(address, null,
                        parts, sent_intents, null);
            }
        } catch (NullPointerException e) {
            // Converted so handleMessage's IllegalArgumentException handler marks the message
            // failed.
            throw new IllegalArgumentException(
                    "sendMultipartTextMessage threw NPE, probably because of issue #16934");
        }

        // The copy goes to the platform sent box marked read, and its date is read back from the
        // inserted row for the backlog. Errors here are only logged, since the SMS has already
        // been handed to the SMS manager.
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", msg);
        values.put("read", 1);
        try {
            Uri sent_uri = ctx.getContentResolver().insert(
                    Uri.parse("content://sms/sent"), values);
            long message_date = getMessageDate(ctx, sent_uri);
            long message_id = ContentUris.parseId(sent_uri);
            MessageDatabase.get().insertBacklog(message_id, message_date);
        } catch (Exception e) {
            Log.e("WelleRex", "Failed to notify built in SMS content provider", e);
        }
    }
}
