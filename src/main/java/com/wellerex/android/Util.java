package com.wellerex.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
    final static String TAG = "WelleRex";
    private static final int POLL_TIMEOUT_SECONDS = 60 * 60;
    private static final int POLL_SECONDS = 20;

    public static final int BACKLOG_SIZE = 150;
    
    private static final String PROTOCOL_VERSION = "12";
    private static final String PRIVATE_PREF_NAME = "private_prefs2";
    private static final String ACCOUNT_TYPE = "com.wellerex.android.sync";

    // The authority for the sync adapter's content provider
    private static final String MESSAGES_AUTHORITY = "com.wellerex.android.messages";
    private static boolean observers_registered;

    static {
        // enable strict hostname checks
        HttpsURLConnection.setDefaultHostnameVerifier(new StrictHostnameVerifier());
    }

    private static long last_poll_activity_time;

    private static boolean is_charging;

    private static BroadcastReceiver battery_receiver;

    public static void addNumber(JSONObject number_info, JSONArray numbers) {
        try {
            String number = number_info.getString("number");
            boolean is_primary = number_info.optBoolean("primary");
            for (int j = 0; j < numbers.length(); j++) {
                JSONObject o_number_info = numbers.getJSONObject(j);
                if (!number.equals(o_number_info.getString("number"))) continue;
                
                if (is_primary) {
                    o_number_info.put("primary", true);
                }
                return;
            }
            numbers.put(number_info);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static AndroidHttpClient newHttpClient() {
        AndroidHttpClient client = AndroidHttpClient.newInstance("WelleRex "+PROTOCOL_VERSION+" Android "+Build.VERSION.RELEASE);
        HttpParams params = client.getParams();
        int timeoutConnection = 30000;
        HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
        // Set the default socket timeout (milliseconds) which is the timeout for waiting for data.
        int timeoutSocket = 30000;
        HttpConnectionParams.setSoTimeout(params, timeoutSocket);
        return client;
    }

    public static String getNumberTypeName(int type) {
        String s;
        switch (type) {
        case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
            s = "Home";
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
            s = "Mobile";
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
            s = "Work";
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
            s = "Fax work";
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
            s = "Fax home";
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
            s = "Pager";
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
            s = "Callback";
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
            s = "Car";
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
            s = "Company main";
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
            s = "ISDN";
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
            s = "Main";
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
            s = "Other fax";
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
            s = "Radio";
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
            s = "Telex";
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
            s = "TTY TDD";
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
            s = "Work mobile";
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
            s = "Work pager";
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
            s = "Assistant";
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
            s = "MMS";
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
        default:
            s = "Other";
        }
        return s;
    }

    public static void handleSentChanged(Context context, final boolean force) {
        Log.i(TAG, "SMS/MMS Notification received");
        sendFlushToService(context, force);
    }

    public static void handleContactsChanged(Context context, final boolean force) {
        AccountManager account_manager = AccountManager.get(context);
        Account account = Util.getAccount(account_manager);
        if (getEncryptionKey(account_manager, account) == null)
            return;
        
        Log.i(TAG, "Contact change received");
        Bundle extras = new Bundle();
        if (force) {
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL,   true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED,   true);
        }
        ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
    }

    private static void unregisterPollingObserver(Context context) {
        if (battery_receiver != null) {
            Log.i(TAG, "Unregistering charge listener for polling");
            
            context.getApplicationContext().unregisterReceiver(battery_receiver);
            battery_receiver = null;
        }
    }

    private static void registerPollingObserver(Context context) {
        if (battery_receiver == null) {
            Log.i(TAG, "Registering charge listener for polling");
            battery_receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                    boolean new_charging = plugged != 0;
                    
                    changeChargeState(ctx, new_charging);
                }
            };
            context.getApplicationContext().registerReceiver(battery_receiver, 
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    synchronized private static void changeChargeState(Context ctx, boolean new_is_charging) {
        if (new_is_charging != is_charging) {
            is_charging = new_is_charging;
            
            Log.i(TAG, "Charging state changed: "+is_charging);
            Util.schedulePoll(ctx, true);
        }
    }

    synchronized public static void schedulePoll(Context ctx, boolean had_activity) {
        AccountManager account_manager = AccountManager.get(ctx);
        Account account = Util.getAccount(account_manager);
        
        if (account != null) {
            Bundle poll_extras = new Bundle();
            long now = System.currentTimeMillis();
            if (had_activity) {
                last_poll_activity_time = now;
            }
            long last_activity_delta = now - last_poll_activity_time;
            
            if (isPolling(ctx)) {
                registerPollingObserver(ctx);
            
                // Only turn on data polling if charging and activity took place in the last hour.
                if (is_charging && last_activity_delta <= POLL_TIMEOUT_SECONDS * 1000) {
                    ContentResolver.addPeriodicSync(account, Util.MESSAGES_AUTHORITY, poll_extras, POLL_SECONDS);
        
                    return;
                }
            } else {
                // remove periodic polling
                unregisterPollingObserver(ctx);
            }
            ContentResolver.removePeriodicSync(account, Util.MESSAGES_AUTHORITY, poll_extras);
        }
    }

    synchronized public static void registerObservers(Context context) {
        if (!observers_registered) {
            Intent service_intent = new Intent(context, KeepAliveService.class);
            context.startService(service_intent);
        }
    }

    synchronized public static void doRegisterObservers(Context context) {
        if (!observers_registered) {
            observers_registered = true;
            Handler handler = new Handler(Looper.getMainLooper()); // must be on a thread with a message loop running
            final Context app_context = context.getApplicationContext();
            ContentObserver contacts_observer = new ContentObserver(handler) {
                @Override
                public boolean deliverSelfNotifications() {
                    return true;
                }
                @Override
                public void onChange(boolean selfChange) {
                    handleContactsChanged(app_context, false);
                }
            };
            app_context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contacts_observer);
            Log.i(TAG, "Added contacts observer");
            // send initial re-sync
            handleContactsChanged(context, false);

            ContentObserver sent_observer = new ContentObserver(handler) {
                @Override
                public boolean deliverSelfNotifications() {
                    return true;
                }
                @Override
                public void onChange(boolean selfChange) {
                    handleSentChanged(app_context, false);
                }
            };
            app_context.getContentResolver().registerContentObserver(Uri.parse("content://mms-sms"), true, sent_observer);
            Log.i(TAG, "Added SMS/MMS observer");
            // send initial re-sync
            handleSentChanged(context, false);
        }
    }

    public static String getDeviceID(AccountManager account_manager, Account account) {
        return account == null? null : account_manager.getPassword(account);
    }
    public static String encodeBase64(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
    }
    public static String encryptKey(SecretKey encryption_key, SecretKey device_key) {
        return Util.encrypt(encryption_key, Util.encodeBase64(device_key.getEncoded()));
    }

    public static void removeEncryptionKey(AccountManager account_manager, Account account) {
        account_manager.setUserData(account, "key", null);
    }

    public static boolean isAttached(AccountManager account_manager) {
        Account account = Util.getAccount(account_manager);
        return account != null && getEncryptionKey(account_manager,  account) != null;
    }

    public static void setEncryptionKey(AccountManager account_manager, Account account, SecretKey device_key) {
        String new_key_b64 = Util.encodeBase64(device_key.getEncoded());
        account_manager.setUserData(account, "key", new_key_b64);
    }

    public static String getHost(AccountManager account_manager, Account account) {
        return account_manager.getUserData(account, "host");
    }

    public static SecretKey getEncryptionKey(AccountManager account_manager, Account account) {
        SecretKey key = null;
        if (account != null) {
            String encoded_key = account_manager.getUserData(account, "key");
            if (encoded_key != null) {
                try {
                    key = getKeyFromBase64(encoded_key);
                } catch (GeneralSecurityException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return key;
    }

    public static SecretKey generateAESKey() {
        try {
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            kgen.init(128);
            return kgen.generateKey();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static Intent getServiceIntent(Context context, Intent intent, int result_code) {
        Intent service_intent = new Intent(context, SMSService.class);
        service_intent.putExtras(intent.getExtras());
        service_intent.putExtra("INTENT_ACTION", intent.getAction());
        service_intent.putExtra("INTENT_TYPE", intent.getType());
        service_intent.putExtra("RESULT_CODE", result_code);
        return service_intent;
    }

    public static void sendFlushToService(Context context, boolean force) {
        AccountManager account_manager = AccountManager.get(context);
        Account account = Util.getAccount(account_manager);
        if (account != null) {
            Log.i(TAG, "Flushing message service...");
            Bundle extras = new Bundle();
            if (force) {
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL,   true);
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            }
    
            ContentResolver.requestSync(account, Util.MESSAGES_AUTHORITY, extras);
        }
    }

    public static void sendToService(Context context, Intent intent, int result_code) {
        Intent service_intent = getServiceIntent(context, intent, result_code);
        context.startService(service_intent);
    }

    private static void notifyOutdated() {
        Context context = SMSApplication.getAppContext();
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager notification_manager = (NotificationManager) context.getSystemService(ns);

        int icon = R.drawable.icon;
        CharSequence tickerText = context.getString(R.string.outdated_title);
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        CharSequence contentTitle = tickerText;
        CharSequence contentText = context.getString(R.string.outdated_text);
        
        String market_uri = "market://details?id="+ WelleRex.class.getPackage().getName();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(market_uri));
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, browserIntent, 0);

        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        int OUTDATED_ID = 1;
        notification_manager.notify(OUTDATED_ID, notification);
    }
    public static HttpResponse rawRpc(HttpClient httpclient, String host, String method, Map<String, ?> args) throws IOException {
        String base_url;
        if (host == null) {
            base_url = "https://relay-service.example";
        } else {
            base_url = host;
        }
        HttpPost httppost = new HttpPost(base_url+"/rpc/"+method);

        HttpEntity entity;
        {
            boolean multipart_required = false;
            for (Object arg : args.values()) {
                if (!(arg instanceof String)) {
                    multipart_required = true;
                    break;
                }
            }

            if (multipart_required) {
                MultipartEntity multi_entity = new MultipartEntity();
                for (Map.Entry<String, ?> entry : args.entrySet()) {
                    String key = entry.getKey();
                    Object v = entry.getValue();
                    ContentBody content;
                    if (v instanceof String) {
                        content = new StringBody((String) v);
                    } else if (v instanceof ContentBody) {
                        content = (ContentBody) v;
                    } else {
                        throw new IllegalArgumentException("Unknown argument type "+v.getClass().getName());
                    }
                    multi_entity.addPart(key, content);
                }
                multi_entity.addPart("mobile_protocol", new StringBody(PROTOCOL_VERSION));
                entity = multi_entity;
            } else {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                for (Map.Entry<String, ?> entry : args.entrySet()) {
                    nameValuePairs.add(new BasicNameValuePair(entry.getKey(), (String) entry.getValue()));
                }
                nameValuePairs.add(new BasicNameValuePair("mobile_protocol", PROTOCOL_VERSION));
                entity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
            }
        }
        httppost.setEntity(entity);

        // Execute HTTP Post Request
        return httpclient.execute(httppost);
    }

    private static Account newAccount(AccountManager account_manager, String device_id, Bundle user_data) {
        Account account = new Account("Wellerex", ACCOUNT_TYPE);
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
        ContentResolver.setSyncAutomatically(account, Util.MESSAGES_AUTHORITY, true);
        account_manager.addAccountExplicitly(account, device_id, user_data);
        return account;
    }
    
    public static Account setupAccount(AccountManager account_manager) {
        String new_device_id = UUID.randomUUID().toString();
        return Util.newAccount(account_manager, new_device_id, null);
    }

    private static Account getLegacyAccount(AccountManager account_manager) {
        Account account = null;
        SharedPreferences settings = SMSApplication.getAppContext().getSharedPreferences(PRIVATE_PREF_NAME, Context.MODE_PRIVATE);
        String device_id = settings.getString("device_id", null);
        String key = settings.getString("encryption_key", null);
        if (device_id != null) {
            // make local account
            Bundle user_data = new Bundle();
            if (key != null) {
                user_data.putString("key", key);
            }
            account = Util.newAccount(account_manager, device_id, user_data);

            SharedPreferences.Editor editor = settings.edit();
            editor.remove("device_id");
            editor.remove("encryption_key");
            editor.commit();
        }
        return account;
    }

    public static Account getAccount(AccountManager account_manager) {
        Account[] accounts = account_manager.getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length > 0) {
            return accounts[0];
        }
        
        return Util.getLegacyAccount(account_manager);
    }

    public static void handleRpcError(String result_str, HttpEntity entity, String error_msg) throws IOException {
        Header content_type = entity.getContentType();
        boolean is_json = content_type != null && "application/json".equals(content_type.getValue());
        if (is_json) {
            try {
                JSONObject error_json = new JSONObject(result_str);
                if ("OUTDATED".equals(error_json.optString("error_name"))) {
                    Log.w(TAG, "Got outdated error, notifying as outdated");
                    Util.notifyOutdated();

                    // unset keys
                    AccountManager account_manager = AccountManager.get(SMSApplication.getAppContext());
                    Account account = Util.getAccount(account_manager);
                    if (account != null) {
                        Util.removeEncryptionKey(account_manager, account);
                    }
                } else if ("UNKNOWN_DEVICE".equals(error_json.optString("error_name"))) {
                    Log.w(TAG, "Got unknown device error, disconnecting");

                    // unset keys
                    AccountManager account_manager = AccountManager.get(SMSApplication.getAppContext());
                    Account account = Util.getAccount(account_manager);
                    if (account != null) {
                        Util.removeEncryptionKey(account_manager, account);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse json rpc error response", e);
            }
        }

        throw new IOException(error_msg);
    }

    public static String doDeviceRpc(HttpClient http_client, String host, String device_id, String rpc_id, JSONObject rpc) throws IOException {
        try {
            String function = (String) rpc.remove("function");
            Map<String, String> params = new HashMap<String, String>();
            for (Iterator<String> param_it = rpc.keys(); param_it.hasNext(); ) {
                String param_name = param_it.next();
                params.put(param_name, rpc.getString(param_name));
            }
            params.put("rpc_id", rpc_id);
            params.put("device_id", device_id);
            Log.i(Util.TAG, "Calling RPC: "+function);
            return doRpc(http_client, host, function, params);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
    public static String doRpc(HttpClient httpclient, String host, String method, Map<String, ?> args) throws IOException {
        HttpResponse response = rawRpc(httpclient, host, method, args);
        int status_code = response.getStatusLine().getStatusCode();
        
        Log.i(TAG, "Got notification status code "+status_code+" for "+method);
        HttpEntity entity = response.getEntity();
        String result_str;
        if (entity == null) {
            result_str = null;
        } else {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            entity.writeTo(out);

            result_str = out.toString("UTF-8");
            if (status_code != 200) {
                Util.handleRpcError(result_str, entity, "Failed POST to " + method + " (status: " + status_code + ")");
            }
        }
        return result_str;
    }
    private static final String sha256(String data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(data.getBytes());
            return encodeBase64(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
    public static final SecretKey getKeyFromBase64(String key_b64) throws GeneralSecurityException {
        byte[] key_bytes = android.util.Base64.decode(key_b64, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
        return new SecretKeySpec(key_bytes, "AES");
    }

    public static byte[] encryptRaw(SecretKey key, byte[] data) {
        try {
            Cipher cipher = getCipher();
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = cipher.getIV();
            int output_size = cipher.getOutputSize(data.length);
            byte[] result = new byte[iv.length + output_size];
            System.arraycopy(iv, 0, result, 0, iv.length);

            int num_bytes = cipher.doFinal(data, 0, data.length, result, iv.length);
            if (num_bytes != output_size) throw new RuntimeException(num_bytes+" != "+output_size);

            return result;
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static String encrypt(SecretKey key, String pt) {
        int IV_SIZE = 16;
        try {
            byte[] encrypted_data = encryptRaw(key, pt.getBytes("UTF-8"));

            String iv_b64 = android.util.Base64.encodeToString(encrypted_data, 0, IV_SIZE, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
            String ct_b64 = android.util.Base64.encodeToString(encrypted_data, IV_SIZE, encrypted_data.length - IV_SIZE , android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);

            JSONObject encrypted = new JSONObject();
            encrypted.put("ct", ct_b64);
            encrypted.put("iv", iv_b64);
            return encrypted.toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static Cipher getCipher() throws GeneralSecurityException {
        String cipher_algo = "AES/CTS/PKCS5Padding";
        return Cipher.getInstance(cipher_algo);
    }
    private static boolean isPolling(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("enable_polling", false);
    }
    public static boolean jsonEquals(JSONArray json1, JSONArray json2) {
        if (json1 == null && json2 == null)
            return true;
        
        if (json1 != null && json2 != null && json1.length() == json2.length()) {
            for (int i=0; i<json1.length(); i++) {
                boolean equal;
				try {
					Object v1 = json1.get(i);
					Object v2 = json2.opt(i);
					equal = jsonValueEquals(v1, v2);
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				if (!equal)
					return false;
            }
            return true;
        }
        return false;
    }

	private static boolean jsonValueEquals(Object v1, Object v2) {
		if (v1 == v2)
		    return true;
		
		if (v1 == null || v2 == null)
		    return false;
		
		if (v1 instanceof JSONObject && v2 instanceof JSONObject) {
			return jsonEquals((JSONObject) v1, (JSONObject) v2);
		}
		if (v1 instanceof JSONArray && v2 instanceof JSONArray) {
			return jsonEquals((JSONArray) v1, (JSONArray) v2);
		}
		if (v1 instanceof Long && v2 instanceof Integer) {
			return ((Long)v1).longValue() == ((Integer)v2).longValue();
		}
		if (v1 instanceof Integer && v2 instanceof Long) {
			return ((Integer)v1).longValue() == ((Long)v2).longValue();
		}
        return v1.equals(v2);
	}
	
    public static boolean jsonEquals(JSONObject json1, JSONObject json2) {
        if (json1 == null && json2 == null)
            return true;
        
        if (json1 != null && json2 != null && json1.length() == json2.length()) {
            for (Iterator<String> names_it = json1.keys(); names_it.hasNext(); ) {
                String name = names_it.next();
                boolean equal;
				try {
					Object v1 = json1.get(name);
					Object v2 = json2.opt(name);
					equal = jsonValueEquals(v1, v2);
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				if (!equal)
					return false;
            }
            return true;
        }
        return false;
    }

    public static String decrypt(SecretKey key, String encrypted_json) throws GeneralSecurityException, JSONException {
        JSONObject encrypted = new JSONObject(encrypted_json);

        byte[] ct_bytes = android.util.Base64.decode(encrypted.getString("ct"), android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
        byte[] iv_bytes = android.util.Base64.decode(encrypted.getString("iv"), android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
        Cipher cipher = getCipher();
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv_bytes));
        try {
            return new String(cipher.doFinal(ct_bytes), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
	public static String lookupContactNumberForNumber(Context context, String number) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
	                Uri.encode(number));
	    String[] projection = {ContactsContract.PhoneLookup.NUMBER};
	
	    Cursor cursor = context.getContentResolver().query(uri, 
	            projection, 
	            null, 
	            null, 
	            null);
	
	    try {
		    int number_idx = cursor.getColumnIndex(ContactsContract.PhoneLookup.NUMBER);
	
		    // return the first stored contact number that differs from the given one
		    while (cursor.moveToNext()) {
		    	String found_number = cursor.getString(number_idx);
		    	if (!number.equals(found_number)) return found_number;
		    }
	    } finally {
	    	cursor.close();
	    }
    	return null;
	}
}
