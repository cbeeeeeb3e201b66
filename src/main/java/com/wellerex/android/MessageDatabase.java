/*
 * Keeps the app's single SQLite database behind a lazily made singleton. Methods such as
 * notifyMessageStatus, addIncomingMessage and insertBacklog only record rows. syncMessageStatus
 * and syncMessages later read those rows and send one device RPC per row through Util.doDeviceRpc.
 * Each row is deleted only after its call returns, so a failed upload leaves the remaining work in
 * the tables. Every RPC takes the next value of the rpc_id counter kept in the properties table.
 * filterContacts compares a full contact set with the cached chunks that putContactChunk and
 * deleteContactChunk maintain.
 */
package com.wellerex.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.net.http.AndroidHttpClient;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's local store: properties, the cache of contact chunks last sent to the host, message
 * statuses and incoming messages waiting for upload, and the backlog of sent-box rows that the app
 * wrote itself for the host.
 */
public final class MessageDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "messages.db";
    private static final int DATABASE_VERSION = 1;

    // Contacts are spread over this many chunks by a hash of their key, so that one changed
    // contact changes only its own chunk.
    private static final int CONTACT_CHUNKS = 64;

    // The date of the newest sent-box row already synced.
    private static final String LAST_SENT_DATE = "last_sent_date";

    /**
     * Created by the first get() with the context from SMSApplication.getAppContext, then shared
     * by every caller.
     */
    private static MessageDatabase instance;

    private MessageDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that concurrent first calls share one helper, and so one open database.
     */
    synchronized public static MessageDatabase get() {
        if (instance == null) {
            instance = new MessageDatabase(SMSApplication.getAppContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Name/value text pairs; counters such as rpc_id are stored as decimal strings.
        db.execSQL("CREATE TABLE properties (name TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE contacts (id TEXT PRIMARY KEY, json TEXT)");
        // One row per message and address index. A newer status for the same pair replaces the old
        // one through replace().
        db.execSQL("CREATE TABLE status (msg_id TEXT, address_idx TEXT, status TEXT, "
                + "PRIMARY KEY (msg_id, address_idx))");
        // AUTOINCREMENT ids record arrival order, which syncMessages uploads in.
        db.execSQL("CREATE TABLE incoming (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "address TEXT, body TEXT, timestamp INTEGER)");
        // Keyed by the sent-box row id. The date is used only to trim the table to its newest
        // rows.
        db.execSQL("CREATE TABLE backlog (message_id INTEGER PRIMARY KEY, date INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int old_version, int new_version) {
    }

    /**
     * Inserts the row, or replaces the whole existing row when the primary key is taken, so the
     * put-style methods act as upserts.
     */
    private void replace(String table, ContentValues values) {
        getWritableDatabase().insertWithOnConflict(table, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    // =-=-=-=-= Properties =-=-=-=-=

    synchronized public String getProperty(String name) {
        Cursor c = getReadableDatabase().query("properties", new String[] { "value" },
                "name = ?", new String[] { name }, null, null, null);
        try {
            // Null when no row has that name, which callers use to tell an unset property from a
            // set one.
            return c.moveToNext() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    synchronized private void setProperty(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        replace("properties", values);
    }

    /**
     * The read and the write happen under the same lock, so two callers cannot both read the same
     * value. Example: an absent property becomes "1" and "41" becomes "42". A non-numeric value
     * throws NumberFormatException.
     */
    synchronized public void incProperty(String name) {
        String value = getProperty(name);
        setProperty(name, String.valueOf(value == null ? 1 : Long.parseLong(value) + 1));
    }

    /**
     * On a fresh database the first call returns "1". The counter is stored, so ids keep rising
     * across restarts until flushDatabase clears it.
     */
    synchronized public String getNextRpcId() {
        incProperty("rpc_id");
        return getProperty("rpc_id");
    }

    /**
     * Empties every table but keeps the schema. The last sent date is cleared too, so the next
     * syncMessages behaves like a first run.
     */
    synchronized public void flushDatabase() {
        SQLiteDatabase db = getWritableDatabase();
        for (String table : new String[] { "properties", "contacts", "status", "incoming", "backlog" }) {
            db.delete(table, null, null);
        }
    }

    // =-=-=-=-= Contacts =-=-=-=-=

    synchronized public void putContactChunk(String id, String json) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("json", json);
        replace("contacts", values);
    }

    synchronized public void deleteContactChunk(String id) {
        getWritableDatabase().delete("contacts", "id = ?", new String[] { id });
    }

    synchronized public void flushContacts() {
        getWritableDatabase().delete("contacts", null, null);
        // Afterwards getProperty("contacts_version") returns null, as it would on a fresh
        // database.
        getWritableDatabase().delete("properties", "name = ?", new String[] { "contacts_version" });
    }

    /**
     * Groups the contacts into chunks (chunk id to {contact id: contact}). Chunks that differ from
     * the cached ones go to new_chunks, cached chunk ids that no longer occur to deleted_chunks.
     */
    synchronized public void filterContacts(Map<String, JSONObject> contacts,
            Map<String, JSONObject> new_chunks, Set<String> deleted_chunks) {
        try {
            for (Map.Entry<String, JSONObject> entry : contacts.entrySet()) {
                // Masking the sign bit keeps the remainder in 0..63. Example: key "a" hashes to
                // 97, and 97 % 64 gives chunk "33". String.hashCode is fixed by the language, so a
                // key always lands in the same chunk.
                String chunk_id = String.valueOf((entry.getKey().hashCode() & 0x7fffffff) % CONTACT_CHUNKS);
                JSONObject chunk = new_chunks.get(chunk_id);
                if (chunk == null) {
                    chunk = new JSONObject();
                    new_chunks.put(chunk_id, chunk);
                }
                // Contacts are added into any chunk objects the caller already put in new_chunks.
                chunk.put(entry.getKey(), entry.getValue());
            }
            Cursor c = getReadableDatabase().query("contacts", new String[] { "id", "json" },
                    null, null, null, null, null);
            try {
                while (c.moveToNext()) {
                    String chunk_id = c.getString(0);
                    JSONObject chunk = new_chunks.get(chunk_id);
                    // A cached chunk id that no contact maps to any more is reported as deleted.
                    if (chunk == null) {
                        deleted_chunks.add(chunk_id);
                    } else if (Util.jsonEquals(new JSONObject(c.getString(1)), chunk)) {
                        new_chunks.remove(chunk_id);
                    }
                }
            } finally {
                c.close();
            }
        } catch (JSONException e) {
            // Bad cached JSON text, or a value JSONObject rejects, surfaces as an unchecked
            // exception.
            throw new RuntimeException(e);
        }
    }

    // =-=-=-=-= Message status =-=-=-=-=

    synchronized public void notifyMessageStatus(String msg_id, String address_idx, String status) {
        ContentValues values = new ContentValues();
        values.put("msg_id", msg_id);
        values.put("address_idx", address_idx);
        values.put("status", status);
        // Any earlier status for the same message and address is replaced, so only the latest one
        // waits for upload.
        replace("status", values);
    }

    /**
     * Uploads each recorded status and deletes it once the host took it. An IOException leaves
     * the rest for the next sync.
     */
    public void syncMessageStatus(AndroidHttpClient http_client, String host, String device_id)
            throws IOException {
        Cursor c = getReadableDatabase().query("status",
                new String[] { "msg_id", "address_idx", "status" }, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                String[] row = { c.getString(0), c.getString(1), c.getString(2) };
                JSONObject rpc = new JSONObject();
                rpc.put("function", "message_status");
                rpc.put("id", row[0]);
                rpc.put("address_idx", row[1]);
                rpc.put("status", row[2]);
                // If this throws IOException, the loop ends before the delete below, so this row
                // and all later ones stay for the next sync.
                Util.doDeviceRpc(http_client, host, device_id, getNextRpcId(), rpc);
                // Matches the exact status that was sent. If a newer status replaced the row
                // during the upload, that newer one survives for the next sync.
                getWritableDatabase().delete("status",
                        "msg_id = ? AND address_idx = ? AND status = ?", row);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } finally {
            c.close();
        }
    }

    // =-=-=-=-= Messages =-=-=-=-=

    synchronized public void addIncomingMessage(String address, String body, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("timestamp", timestamp);
        // The row waits here until syncMessages uploads and deletes it.
        getWritableDatabase().insert("incoming", null, values);
    }

    /**
     * Records a sent-box row that the app wrote for the host, so that it is not uploaded as sent
     * from the phone. Only the BACKLOG_SIZE newest rows are kept.
     */
    synchronized public void insertBacklog(long message_id, long message_date) {
        ContentValues values = new ContentValues();
        values.put("message_id", message_id);
        values.put("date", message_date);
        // Replacing by message_id means a repeated call updates the date instead of adding a
        // second row.
        replace("backlog", values);
        // Keeps only the BACKLOG_SIZE rows with the latest dates. Example: with a size of 2 and
        // dates 10, 20 and 30, the row dated 10 is deleted.
        getWritableDatabase().execSQL("DELETE FROM backlog WHERE message_id NOT IN "
                + "(SELECT message_id FROM backlog ORDER BY date DESC LIMIT ?)",
                new Object[] { Util.BACKLOG_SIZE });
    }

    /**
     * True when insertBacklog recorded this sent-box id and the row has not been trimmed away
     * since.
     */
    synchronized private boolean isBacklog(long message_id) {
        Cursor c = getReadableDatabase().query("backlog", new String[] { "message_id" },
                "message_id = ?", new String[] { String.valueOf(message_id) }, null, null, null);
        try {
            return c.moveToNext();
        } finally {
            c.close();
        }
    }

    /**
     * Only the inner message object is encrypted with the key; the function name sits outside the
     * encrypted part.
     */
    private void uploadMessage(AndroidHttpClient http_client, String host, String device_id,
            SecretKey key, String type, String address, String body, long timestamp)
            throws IOException, JSONException {
        JSONObject message = new JSONObject();
        message.put("type", type);
        message.put("address", address);
        message.put("body", body);
        message.put("timestamp", timestamp);
        JSONObject rpc = new JSONObject();
        rpc.put("function", "new_message");
        rpc.put("message", Util.encrypt(key, message.toString()));
        Util.doDeviceRpc(http_client, host, device_id, getNextRpcId(), rpc);
    }

    /**
     * Uploads the stored incoming messages, then the sent-box rows newer than the last synced one
     * that the app did not write itself. On first use the sent box only sets the starting date.
     */
    public void syncMessages(Context ctx, AndroidHttpClient http_client, String host,
            String device_id, SecretKey key) throws IOException {
        try {
            Cursor c = getReadableDatabase().query("incoming",
                    new String[] { "_id", "address", "body", "timestamp" }, null, null, null, null, "_id");
            try {
                while (c.moveToNext()) {
                    uploadMessage(http_client, host, device_id, key, "incoming",
                            c.getString(1), c.getString(2), c.getLong(3));
                    // Each row is deleted right after its own upload. An IOException leaves it,
                    // and every later row, in the table.
                    getWritableDatabase().delete("incoming", "_id = ?", new String[] { c.getString(0) });
                }
            } finally {
                c.close();
            }

            // Read once before the loop; null marks the very first run.
            String last_sent_date = getProperty(LAST_SENT_DATE);
            if (last_sent_date == null) {
                // Storing "0" now makes the next run a normal one, even if the sent box is empty
                // today.
                setProperty(LAST_SENT_DATE, "0");
            }
            // Ascending date order lets the stored date advance row by row, so an interrupted run
            // resumes right after the last row it handled.
            Cursor sent = ctx.getContentResolver().query(Uri.parse("content://sms/sent"),
                    new String[] { "_id", "address", "body", "date" }, "date > ?",
                    new String[] { last_sent_date == null ? "0" : last_sent_date }, "date");
            try {
                while (sent.moveToNext()) {
                    long date = sent.getLong(3);
                    // On the first run nothing is uploaded; the loop only walks forward to the
                    // newest date. Example: sent rows dated 100 and 200 on a fresh database upload
                    // neither and leave the property at "200".
                    if (last_sent_date != null && !isBacklog(sent.getLong(0))) {
                        uploadMessage(http_client, host, device_id, key, "sent",
                                sent.getString(1), sent.getString(2), date);
                    }
                    // Saved after every row. Rows found in the backlog are not uploaded but still
                    // move the date past them.
                    setProperty(LAST_SENT_DATE, String.valueOf(date));
                }
            } finally {
                sent.close();
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    // =-=-=-=-= MMS =-=-=-=-=

    public static boolean hasMMSAddress(Context ctx, long mms_id, String address) {
        // Looks only at the addr rows of that MMS, and is true when one of them equals the address
        // exactly.
        Cursor c = ctx.getContentResolver().query(Uri.parse("content://mms/" + mms_id + "/addr"),
                new String[] { "address" }, "address = ?", new String[] { address }, null);
        try {
            return c.moveToNext();
        } finally {
            c.close();
        }
    }

    public static void markMMSRead(Context ctx, long mms_id) {
        ContentValues values = new ContentValues();
        values.put("read", 1);
        // Updates only the row of that MMS id; passing no selection means no further filter.
        ctx.getContentResolver().update(Uri.parse("content://mms/" + mms_id), values, null, null);
    }
}
