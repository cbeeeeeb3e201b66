/*
 * Pairs this device with a remote endpoint and hosts the main screen. A connect code arrives as a
 * VIEW intent URI or a scanned QR code. Its k parameter, an id and a base64 key joined by a dot,
 * is checked first. The activity then asks the push service to register, waits for the
 * registration broadcast, passes the id, key, push id and host to SMSService, and waits for its
 * ATTACH_COMPLETED broadcast. A single service_receiver field holds whichever receiver the current
 * step needs, and onPause cancels any attach in progress. Subclasses may replace setupContent and
 * notifyAttachSuccess.
 */
package com.wellerex.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public class WelleRex extends Activity {
	private static final String TAG = "WelleRex";
	/**
	 * A scanner's request code is this base plus its index in SCANNERS, so the two scanners use 20
	 * and 21, and onActivityResult reverses the mapping.
	 */
	private final static int SCANNER_ACTIVITY_RESULT_BASE = 20;

	private static class Product {
		final String product_name;
		final String product_id;

		Product(String product_name, String product_id) {
			this.product_name = product_name;
			this.product_id = product_id;
		}
	}
	/**
	 * A scan app reached by an action intent, paired with how that app returns the decoded text in
	 * its result extras.
	 */
	private abstract static class Scanner {
		private final Intent intent;

		Scanner(Intent intent) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			this.intent = intent;
		}

		abstract String parseResult(Bundle result);
	}
	/**
	 * List order sets preference, because sendScanIntent launches the first entry that resolves to
	 * an installed activity.
	 */
	private static final List<Scanner> SCANNERS = Collections.unmodifiableList(Arrays.asList(
			new Scanner(new Intent("la.droid.qr.scan")) {
				@Override
				String parseResult(Bundle result) {
					return result.getString("la.droid.qr.result");
				}
			},
			new Scanner(new Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_MODE","QR_CODE_MODE")) {
				@Override
				String parseResult(Bundle result) {
					return result.getString("SCAN_RESULT");
				}
			}));
	/**
	 * The install-scanner prompt shown when no scanner resolves. It is kept so onResume can show
	 * it again and so a new scan or a result can dismiss it.
	 */
	private AlertDialog qr_download_dialog;
	/**
	 * The one receiver waiting for the current attach step, registration or completion. It is null
	 * when none is registered, and unregisterServiceReceiver relies on that.
	 */
	private BroadcastReceiver service_receiver;
	private AlertDialog attach_dialog;
	private Menu menu;
	private GoogleAnalyticsTracker tracker;

	@Override
	protected void onResume() {
		super.onResume();
		updateVisibility();
		MessageDatabase.get();
		Util.sendFlushToService(this, true);

		if (qr_download_dialog != null)
			qr_download_dialog.show();

		// tracker is assigned in onCreate, which always runs before the first resume.
		tracker.trackEvent("android", "resumed", "", -1);
	}

	@Override
	protected void onPause() {
		super.onPause();

		clearAttach();
	}

	/**
	 * Abandons any attach flow. It closes both dialogs and stops listening, so a broadcast that
	 * arrives late cannot advance a flow the user has left.
	 */
	private void clearAttach() {
		dismissScanDialog();

		unregisterServiceReceiver();

		if (attach_dialog != null) {
			attach_dialog.dismiss();
			attach_dialog = null;
		}
	}

	private void updateVisibility() {
		LinearLayout disconnect_group = findViewById(R.id.disconnect_group);
		if (disconnect_group != null) {
			// The disconnect controls show only while Util reports an attachment. The null check
			// covers content without this group, such as a subclass's web page.
			disconnect_group.setVisibility(Util.isAttached(AccountManager.get(this)) ? View.VISIBLE : View.GONE);
		}
	}
	protected void setupContent() {
		setContentView(R.layout.main);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession("UA-XXXXXXXX-X", 20, this);
		setupContent();
		Util.registerObservers(this);
		Util.schedulePoll(this, true);

		Intent intent = getIntent();
		// A code opened as a link starts attaching at once and is parsed the same way as a scanned
		// code.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			attach(intent.getData());
		}
	}

	@Override
	protected void onDestroy() {
		tracker.stopSession();
		unregisterServiceReceiver();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// Accepts only successful results whose code maps to a scanner. With two scanners, 20 and
		// 21 pass, and 21 selects index 1, the SCAN intent that reads SCAN_RESULT.
		if (requestCode >= SCANNER_ACTIVITY_RESULT_BASE && 
				requestCode < (SCANNER_ACTIVITY_RESULT_BASE + SCANNERS.size()) && 
				resultCode == Activity.RESULT_OK) {
			dismissScanDialog();
			Scanner scanner = SCANNERS.get(requestCode - SCANNER_ACTIVITY_RESULT_BASE);
			Bundle extras = intent.getExtras();
			if (extras != null) {
				String contents = scanner.parseResult(extras);
				if (contents != null) {
					attach(contents);
				}
			}
		}
	}

	/**
	 * Ends the attach attempt before reporting, so its dialog and receiver do not outlive the
	 * error.
	 */
	private void showError(final int msg, final Runnable r) {
		clearAttach();

		showMessageDialog(msg, R.string.cancel, r);
	}

	private void showMessageDialog(final int msg, final int cancel_msg, final Runnable r) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(msg))
			.setNegativeButton(getString(cancel_msg), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			})
			.setCancelable(true);
		// The retry button appears only when a runnable is given. A null one, as on
		// BrowserActivity's key path, leaves just the cancel button.
		if (r != null) {
			builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					r.run();
				}
			});
		}

		builder.show();
	}

	private void attach(String uri_str) {
		attach(Uri.parse(uri_str));
	}
	private void attach(Uri connect_uri) {
		final Runnable retry = new Runnable() {
			@Override
			public final void run() {
				doScan();
			}
		};
		
		clearAttach();

		// a code that is no hierarchical link has no query, so no key
		String connect_key = connect_uri.isHierarchical() ? connect_uri.getQueryParameter("k") : null;
		// The host is optional and passed on as null when absent; only the key is validated.
		String host = connect_uri.isHierarchical() ? connect_uri.getQueryParameter("h") : null;
		attach(connect_key, host, retry);	
	}
	/**
	 * Validates a code of the form id.base64key before any network step: "ab.KEY" gives id "ab"
	 * and key text "KEY". The codes "ab", "a.b.c" and "ab." all fail, the last because split drops
	 * the trailing empty part. Every failure shows an error with the given retry.
	 */
	protected void attach(String connect_key, final String host, Runnable retry){
		try {
			if (connect_key == null) {
				throw new AttachException(R.string.failed_invalid_code);
			}

			final String[] connect_id_and_key = connect_key.split("\\.");
			if (connect_id_and_key.length != 2) {
				throw new AttachException(R.string.failed_invalid_code);
			}

			final String connect_id = connect_id_and_key[0];
			String key_b64 = connect_id_and_key[1];
			SecretKey key = Util.getKeyFromBase64(key_b64);

			Cipher cipher = Util.getCipher(); 
			// Initialising a cipher rejects an unusable key here, as a GeneralSecurityException,
			// before push registration begins.
			cipher.init(Cipher.ENCRYPT_MODE, key);
			Log.i(TAG, "Attaching to " + host);
			doAttach(connect_id, key, host);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Failed to attach: " + e.getMessage());
			showError(R.string.failed_invalid_code, retry);
		} catch (UnsupportedOperationException e) {
			Log.e(TAG, "Failed to attach: " + e.getMessage());
			showError(R.string.failed_invalid_code, retry);
		} catch (GeneralSecurityException e) {
			Log.e(TAG, "Failed to attach: " + e.getMessage());
			showError(R.string.failed_invalid_code, retry);
		} catch (AttachException e) {
			Log.e(TAG, "Failed to attach: " + e.getMessage());
			showError(e.message_id, retry);
		}
	}

	/**
	 * Carries a string resource id so the catch above can show the matching message. The exception
	 * text is that same string, for the log.
	 */
	private final class AttachException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int message_id;

		AttachException(int msg) {
			super(getString(msg));
			this.message_id = msg;
		}
	}

	/**
	 * Reads the push registration result. An error or an unregistered flag shows the connect error
	 * with a retry that restarts registration; otherwise the registration id goes on to
	 * SMSService.
	 */
	private void finishAttach(final String connect_id, final SecretKey connect_key, final String host, final Bundle bundle) {
		final Runnable retry = new Runnable() {
			@Override
			public final void run() {
				doAttach(connect_id, connect_key, host);
			}
		};

		String error_msg = bundle.getString("error");
		if (error_msg != null) {
			Log.e(TAG, "Attach: Failed to register C2DM: " + error_msg);
			showError(R.string.failed_connect, retry);
		} else {
			if (bundle.getString("unregistered") != null) {
				Log.i(TAG, "Attach: C2DM unregistered");
				showError(R.string.failed_connect, retry);
			} else {
				String c2dm_id = bundle.getString("registration_id");
				notifyAttachment(this, connect_id, connect_key, c2dm_id, host);
			}
		}
	}

	/**
	 * clearAttach first removes the completion receiver and closes the progress dialog; then the
	 * controls are refreshed and success is reported.
	 */
	private void attachSuccess() {
		clearAttach();

		updateVisibility();
		
		notifyAttachSuccess();
	}
	
	protected void notifyAttachSuccess() {
		showMessageDialog(R.string.connect_success, R.string.ok, null);
	}

	/**
	 * Nulling the field makes a repeated call do nothing. This matters because clearAttach,
	 * onDestroy and showError may all reach this method.
	 */
	private void unregisterServiceReceiver() {
		if (service_receiver != null) {
			unregisterReceiver(service_receiver);
			service_receiver = null;
		}
	}

	private void showAttachDialog() {
		attach_dialog = ProgressDialog.show(
			this, 
			null, 
			getString(R.string.wait_connecting), 
			true, 
			true,
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					clearAttach();
				}
			});
	}

	/**
	 * First attach step. It shows progress and registers the receiver before requesting
	 * registration, so the reply arrives to a receiver that is already listening.
	 */
	private void doAttach(final String connect_id, final SecretKey connect_key, final String host) {
		showAttachDialog();

		service_receiver = new BroadcastReceiver() {
			@Override
			public final void onReceive(Context context, Intent intent) {
				String act = intent.getAction();
				// The receiver removes itself on the first broadcast it gets, so only one
				// registration reply drives the flow.
				unregisterServiceReceiver();

				Log.i(TAG, "Got C2DM from attach");
				if ("com.google.android.c2dm.intent.REGISTRATION".equals(act)) {
					finishAttach(connect_id, connect_key, host, intent.getExtras());
				}
			}
		};

		IntentFilter filter = new IntentFilter("com.google.android.c2dm.intent.REGISTRATION");
		filter.addCategory("com.wellerex.android");
		// Only holders of the push SEND permission can deliver here, and only broadcasts carrying
		// this package's category match the filter.
		registerReceiver(
			service_receiver,
			filter,
			"com.google.android.c2dm.permission.SEND",
			null);
		register();
	}

	/**
	 * Second attach step. It replaces service_receiver with one that waits for ATTACH_COMPLETED,
	 * then starts SMSService with the id, key, push id and host. An ATTACH_STATUS of "OK" means
	 * success; anything else, including a missing status, shows the connect error with a retry
	 * from the first step. This receiver does not remove itself, because both outcomes go through
	 * clearAttach.
	 */
	private void notifyAttachment(Context context, final String connect_id, final SecretKey connect_key, String c2dm_id, final String host) {
		final Runnable retry = new Runnable() {
			@Override
			public final void run() {
				doAttach(connect_id, connect_key, host);
			}
		};
		service_receiver = new BroadcastReceiver() {
			@Override
			public final void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra("ATTACH_STATUS");
				if ("OK".equals(status)) {
					attachSuccess();
				} else {
					showError(R.string.failed_connect, retry);
				}
			}
		};
		IntentFilter filter = new IntentFilter("com.wellerex.android.intent.ATTACH_COMPLETED");
		filter.addCategory("com.wellerex.android");
		registerReceiver(service_receiver, filter, "com.wellerex.android.permission.C2D_MESSAGE", null);
		Intent service_intent = new Intent(context, SMSService.class);
		service_intent.putExtra("INTENT_ACTION", "attach");
		service_intent.putExtra("CONNECT_ID", connect_id);
		service_intent.putExtra("C2DM_ID", c2dm_id);
		service_intent.putExtra("CONNECT_KEY", connect_key);
		service_intent.putExtra("HOST", host);
		context.startService(service_intent);
	}

	private void dismissScanDialog() {
		if (qr_download_dialog != null) {
			qr_download_dialog.dismiss();
			qr_download_dialog = null;
		}
	}

	public void scan(View view) {
		doScan();
	}

	private void doScan() {
		clearAttach();

		dismissScanDialog();

		sendScanIntent();
	}

	private boolean hasTargetAppPackage(Intent intent) {
		List<ResolveInfo> availableApps = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return availableApps != null && availableApps.size() > 0;
	}

	/**
	 * Launches the first scanner that resolves, putting its index into the request code. With none
	 * installed, the install prompt is stored so onResume can show it again.
	 */
	private void sendScanIntent() {
		for (int i = 0; i < SCANNERS.size(); i++) {
			Intent intent = SCANNERS.get(i).intent;
			if (hasTargetAppPackage(intent)) {
				startActivityForResult(intent, i + SCANNER_ACTIVITY_RESULT_BASE);
				return;
			}
		}

		qr_download_dialog = showDownloadDialog();
	}

	private AlertDialog showDownloadDialog() {
		AlertDialog.Builder downloadDialog = new AlertDialog.Builder(this);
		downloadDialog.setTitle(R.string.install_scanner_title);
		downloadDialog.setMessage(R.string.install_scanner_description);
		downloadDialog.setCancelable(true);
		downloadDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				// Opens the store listing for the scanner app. Without a store app, the failure is
				// only logged.
				Uri uri = Uri.parse("market://details?id=com.google.zxing.client.android");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) { // if no Market app
					Log.w(TAG, "Android Market is not installed; cannot install Barcode Scanner");
				}
			}
		});
		downloadDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {}
		});
		return downloadDialog.show();
	}


	/**
	 * Disconnects by asking the push service to unregister and having Util remove the account's
	 * encryption key. C2DMReceiver ignores received pushes whenever Util finds no key.
	 */
	public void detach(View view) {
		Log.i(TAG, "Unregistering...");
		unregister();

		AccountManager account_manager = AccountManager.get(this);
		Account account = Util.getAccount(account_manager);
		if (account != null) {
			Util.removeEncryptionKey(account_manager, account);
		}

		updateVisibility();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu, menu);
		this.menu = menu;
		return true;
	}

	private void buy(final String device_id)
	{
    		doBuy(device_id, "unlimited");
	}

	private void doBuy(final String device_id, final String product_id)
	{
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean rc = true;
        	switch (item.getItemId()) {
	        case R.id.settings:
        		startActivity(new Intent(this, PrefsActivity.class));
	            break;
			default:
	            	rc = super.onOptionsItemSelected(item);
	            	break;
	        }
        	
        	return rc;
	}

	// Registration
	private final static String C2DM_SENDER = "YOUR_C2DM_SENDER_ID";
	// the push service's package: service intents must be explicit
	private final static String C2DM_PACKAGE = "com.google.android.gsf";

	/**
	 * The PendingIntent identifies this app to the push service. The reply comes later as a
	 * REGISTRATION broadcast, which the receiver registered in doAttach picks up.
	 */
	private void register()
	{
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		registrationIntent.setPackage(C2DM_PACKAGE);
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", C2DM_SENDER);
		startService(registrationIntent);
	}

	private void unregister()
	{ 
		// Unregistering needs only the app identity. Its result comes as a REGISTRATION broadcast
		// with an unregistered extra, which C2DMReceiver stores as an empty id.
		Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		unregIntent.setPackage(C2DM_PACKAGE);
		unregIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
		startService(unregIntent); 
	}
}
