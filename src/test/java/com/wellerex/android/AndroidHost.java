/*
 * Base class for tests that play the Android system around the app. Before each test it starts a
 * fresh relay and one provider that serves the SMS, MMS and contacts authorities from an in-memory
 * database. It also registers a radio SMS binder that answers every call with 0, false, a new
 * Binder or null by return type. After each test it stops these and resets the app's statics.
 * Helpers take the system's part: attach opens a connect link, answers the push registration and
 * runs the queued SMSService intents, while sync binds a sync service and blocks until its adapter
 * reports. Started intents are consumed from the shadow queue in order, so a helper looking for
 * one intent discards those before it.
 */
package com.wellerex.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.wellerex.relay.RelayHost;

import java.lang.reflect.Proxy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Plays what Android's host does and Robolectric lacks: the push service, the SMS, MMS and
 * contacts stores, the sync manager and the running of started SMSService intents. The relay is
 * the stand-in from stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AndroidHost {
    protected Application app;
    protected RelayHost relay;
    /**
     * One instance serves all three authorities, so every store lives in the same in-memory
     * database.
     */
    protected Stores stores;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        relay = new RelayHost();
        // Registers the provider for "sms"; the two lines below add the same instance for MMS and
        // contacts.
        stores = Robolectric.setupContentProvider(Stores.class, "sms");
        ShadowContentResolver.registerProviderInternal("mms", stores);
        ShadowContentResolver.registerProviderInternal("com.android.contacts", stores);
        // Binder calls observed by the app report the system uid as their caller.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // the radio's SMS service, which SmsManager asks for the subscription to split messages for
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
                (proxy, method, args) -> method.getReturnType() == int.class ? 0
                        : method.getReturnType() == boolean.class ? false
                        : method.getReturnType() == IBinder.class ? new Binder() : null));
    }

    /** The app's statics outlive a test in Robolectric's sandbox; a new process starts without them. */
    @After
    public void stopHost() throws Exception {
        // Closes both databases before the statics below are reset; get() here opens the singleton
        // first if the test never did.
        relay.stop();
        stores.db.close();
        MessageDatabase.get().close();
        // Each row gives a class, a field name and the value that field holds when a new process
        // starts.
        Object[][] statics = { { MessageDatabase.class, "instance", null },
                { Util.class, "observers_registered", false }, { Util.class, "battery_receiver", null },
                { Util.class, "is_charging", false }, { BrowserActivity.class, "key", null } };
        for (Object[] field : statics) {
            java.lang.reflect.Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            // setAccessible lets the reset reach fields that are not public.
            f.setAccessible(true);
            f.set(null, field[2]);
        }
    }

    protected static void idle() {
        // Runs every task already queued on the main looper, such as delivered broadcasts and
        // posted UI work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next started service of that class or action; the ones before it are passed over. */
    protected Intent started(String name) {
        // getNextStartedService removes each intent from the queue, so an intent that does not
        // match is gone for good. A match is either the action or the component's class name, and
        // null comes back once the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (name.equals(intent.getAction()) || intent.getComponent() != null
                    && name.equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the SMSService intents that the app started, as the system would. */
    protected void runSMSService() {
        for (Intent intent; (intent = started(SMSService.class.getName())) != null; ) {
            // Each intent gets a freshly created service that runs on the test thread. Intents
            // started during a run are picked up by the same loop.
            Robolectric.buildIntentService(SMSService.class, intent).create().handleIntent();
        }
        // Lets broadcasts and UI updates from those runs land before the caller asserts.
        idle();
    }

    /** The push service: answers the app's REGISTER with a REGISTRATION carrying the extra. */
    protected void answerRegister(String extra, String value) {
        // Fails the test unless the app asked to register, and consumes that request.
        assertNotNull(started("com.google.android.c2dm.intent.REGISTER"));
        push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra(extra, value));
    }

    protected void push(Intent intent) {
        // The broadcast carries the push sender's permission, as a real push would.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        app.sendBroadcast(intent.addCategory("com.wellerex.android"));
        idle();
    }

    /** Opens the connect link and plays the push service and the service runs of an attach. */
    protected WelleRex attach(String link) {
        WelleRex activity = Robolectric.buildActivity(WelleRex.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        answerRegister("registration_id", "push-1");
        runSMSService();
        return activity;
    }

    protected AccountManager accounts() {
        return AccountManager.get(app);
    }

    protected String deviceId() {
        return Util.getDeviceID(accounts(), Util.getAccount(accounts()));
    }

    protected SecretKey key() {
        return Util.getEncryptionKey(accounts(), Util.getAccount(accounts()));
    }

    protected RelayHost.Device device() {
        // Looks the device up on the relay by the id stored in the app's account.
        return relay.devices.get(deviceId());
    }

    /** The sync manager: binds the app's sync service and runs its adapter for the authority. */
    protected SyncResult sync(Class<? extends Service> service, String authority) throws Exception {
        // The adapter finishes on its own thread, so the latch lets the test wait for onFinished.
        final CountDownLatch done = new CountDownLatch(1);
        // One-element array so the anonymous callback can hand the result back.
        final SyncResult[] result = new SyncResult[1];
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.setupService(service).onBind(new Intent("android.content.SyncAdapter")));
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult sync_result) {
                result[0] = sync_result;
                done.countDown();
            }
        }, authority, Util.getAccount(accounts()), new Bundle());
        // Fails the test if the sync has not finished within 60 seconds.
        assertTrue(done.await(60, TimeUnit.SECONDS));
        // Runs main-looper tasks posted during the sync before the result is returned.
        idle();
        return result[0];
    }

    protected SyncResult syncMessages() throws Exception {
        return sync(MessageSyncService.class, "com.wellerex.android.messages");
    }

    /** The texts of the shown views below root. */
    protected static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        // isShown is false when the view or any ancestor is hidden. Text inside a hidden group is
        // therefore left out, even though its children are still visited.
        if (root.isShown() && root instanceof TextView) {
            texts.add(((TextView) root).getText().toString());
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
        }
        return texts;
    }

    /** The phone's SMS, MMS and contacts stores on an in-memory database. */
    public static class Stores extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path makes a memory-only database, so every test starts with empty stores.
            db = SQLiteDatabase.create(null);
            // Type 1 rows are the inbox and type 2 the sent box, as target maps those URIs.
            db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT,"
                    + " date INTEGER, read INTEGER DEFAULT 0, type INTEGER)");
            db.execSQL("CREATE TABLE mms (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, read INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE addr (msg_id INTEGER, address TEXT)");
            // The column defaults let a test add a phone with only its contact id and number.
            db.execSQL("CREATE TABLE phones (contact_id INTEGER, data1 TEXT, is_super_primary INTEGER DEFAULT 0,"
                    + " data2 INTEGER DEFAULT 2, data3 TEXT, display_name TEXT)");
            db.execSQL("CREATE TABLE contact_groups (_id INTEGER PRIMARY KEY, title TEXT, system_id TEXT)");
            db.execSQL("CREATE TABLE raw_contact_entities (contact_id INTEGER, data1 TEXT, mimetype TEXT)");
            return true;
        }

        /** The table, condition and argument that a store URI stands for. */
        private static String[] target(Uri uri) {
            List<String> path = uri.getPathSegments();
            String first = path.isEmpty() ? "0" : path.get(0);
            switch (uri.getAuthority() + "/" + (path.isEmpty() || first.matches("\\d+") ? "" : first)) {
            case "mms/":
                return path.size() == 2 ? new String[] { "addr", "msg_id = ?", first }
                        : new String[] { "mms", path.isEmpty() ? "_id > ?" : "_id = ?", first };
            case "sms/inbox":
                return new String[] { "sms", "type = ?", "1" };
            case "sms/sent":
                return new String[] { "sms", "type = ?", "2" };
            case "com.android.contacts/phone_lookup":
                // Matches any phone whose last seven characters equal those of the number in the
                // second path segment, so "+15550001234" and "5550001234" match.
                return new String[] { "(SELECT data1 AS number FROM phones)",
                        "substr(number, -7) = substr(?, -7)", path.get(1) };
            case "com.android.contacts/groups":
                return new String[] { "contact_groups", "_id > ?", "0" };
            case "com.android.contacts/data":
                return new String[] { "phones", "contact_id > ?", "0" };
            case "com.android.contacts/raw_contact_entities":
                return new String[] { "raw_contact_entities", "contact_id > ?", "0" };
            default:
                return new String[] { "sms", "_id = ?", first };
            }
        }

        private static String where(String[] target, String selection) {
            // The caller's selection is wrapped in parentheses so that an OR inside it cannot
            // escape the URI's own condition.
            return target[1] + (selection == null ? "" : " AND (" + selection + ")");
        }

        private static String[] args(String[] target, String[] selection_args) {
            List<String> args = new ArrayList<String>();
            // The URI's argument comes first because its ? comes first in where().
            args.add(target[2]);
            for (int i = 0; selection_args != null && i < selection_args.length; i++) {
                args.add(selection_args[i]);
            }
            return args.toArray(new String[0]);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selection_args, String order) {
            String[] target = target(uri);
            return db.query(target[0], projection, where(target, selection), args(target, selection_args),
                    null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            String[] target = target(uri);
            values.put(target[1].substring(0, target[1].indexOf(' ')), target[2]);
            if (!values.containsKey("date")) {
                // Rows without a date get the current time in milliseconds.
                values.put("date", System.currentTimeMillis());
            }
            long id = db.insert(target[0], null, values);
            // Every insert notifies the combined mms-sms URI, so its observers see SMS and MMS
            // writes alike.
            getContext().getContentResolver().notifyChange(Uri.parse("content://mms-sms"), null);
            return ContentUris.withAppendedId(Uri.parse("content://" + uri.getAuthority()), id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selection_args) {
            String[] target = target(uri);
            return db.update(target[0], values, where(target, selection), args(target, selection_args));
        }

        @Override
        public int delete(Uri uri, String selection, String[] selection_args) {
            // Deletes are ignored and report no rows removed.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /** Adds a row that the tests set up directly, such as a contact or an MMS. */
        long add(String table, Object... column_values) {
            ContentValues values = new ContentValues();
            for (int i = 0; i < column_values.length; i += 2) {
                // Arguments alternate column name and value, so their count must be even. Values
                // are stored as strings, and the column's affinity decides the stored type.
                values.put((String) column_values[i], String.valueOf(column_values[i + 1]));
            }
            return db.insert(table, null, values);
        }

        int count(String table, String selection, String... args) {
            // args fill the ? marks of selection in order; a null selection counts every row.
            Cursor c = db.query(table, null, selection, args, null, null, null);
            try {
                return c.getCount();
            } finally {
                c.close();
            }
        }
    }
}
