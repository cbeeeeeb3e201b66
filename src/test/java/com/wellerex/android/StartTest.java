/*
 * Checks the launcher screen and its flows as a user meets them: the first screen before
 * attaching, scanning with and without a scanner app, detaching, the polling setting together with
 * charging, and starting after boot. Buttons are found by their visible text and clicked, and the
 * tests follow which services, activities and broadcasts the app starts.
 */
package com.wellerex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.preference.CheckBoxPreference;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;


public class StartTest extends AndroidHost {
    /**
     * Every touchable button whose text equals the string resource is clicked, not just the first,
     * and queued work then runs. If no button matches, nothing is clicked and no error is raised
     * here.
     */
    private static void click(Activity activity, int text) {
        for (View view : activity.getWindow().getDecorView().getTouchables()) {
            if (view instanceof Button && activity.getString(text).equals(((Button) view).getText().toString())) {
                view.performClick();
            }
        }
        idle();
    }

    @Test
    public void startShowsMainScreenAndRegistersObservers() {
        WelleRex activity = Robolectric.buildActivity(WelleRex.class).setup().get();
        List<String> texts = texts(activity.getWindow().getDecorView());
        assertTrue(texts.contains(app.getString(R.string.connect_info)));
        assertTrue(texts.contains(app.getString(R.string.scan)));
        // Reset is not shown before the device is attached.
        assertFalse(texts.contains(app.getString(R.string.reset)));

        // Runs the service with the intent the app itself started, then expects a content observer
        // on the contacts URI.
        Robolectric.buildService(KeepAliveService.class, started(KeepAliveService.class.getName()))
                .create().startCommand(0, 1);
        assertFalse(shadowOf(app.getContentResolver())
                .getContentObservers(ContactsContract.Contacts.CONTENT_URI).isEmpty());
    }

    @Test
    public void scanWithoutScannerOffersInstall() {
        WelleRex activity = Robolectric.buildActivity(WelleRex.class).setup().get();
        click(activity, R.string.scan);
        // With no scanner app installed, the scan button opens an install dialog whose positive
        // button opens the market page for the scanner package.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.install_scanner_title), shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.google.zxing.client.android",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void scanWithScannerAttachesItsResult() {
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "CaptureActivity");
        // The activity and an intent filter for the SCAN action in the default category let the
        // package manager resolve the scan intent, so no install dialog appears.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(scanner);
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(scanner, filter);
        WelleRex activity = Robolectric.buildActivity(WelleRex.class).setup().get();

        click(activity, R.string.scan);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", request.getAction());
        // a code that is no link (here a Wi-Fi code) is refused, not a crash
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "WIFI:S:home;P:secret;;"));
        assertEquals(app.getString(R.string.failed_invalid_code),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A real connect link then proceeds, and answering the registration with push-1 and
        // running SMSService completes attaching.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", relay.newConnectLink()));
        answerRegister("registration_id", "push-1");
        runSMSService();
        assertTrue(Util.isAttached(accounts()));
    }

    @Test
    public void detachRemovesKeyAndHidesGroup() {
        WelleRex activity = attach(relay.newConnectLink());
        View group = activity.findViewById(R.id.disconnect_group);
        // The disconnect group shows while attached, and reset must start the push unregister,
        // remove the key and hide the group.
        assertEquals(View.VISIBLE, group.getVisibility());
        click(activity, R.string.reset);
        assertNotNull(started("com.google.android.c2dm.intent.UNREGISTER"));
        assertNull(key());
        assertEquals(View.GONE, group.getVisibility());
    }

    @Test
    public void pollingFollowsSettingAndCharging() throws Exception {
        WelleRex activity = attach(relay.newConnectLink());
        // PrefsActivity is built from the intent of the settings menu item, so its preferences are
        // the ones the app opens.
        shadowOf(activity).clickMenuItem(R.id.settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, settings).setup().get();
        CheckBoxPreference polling = (CheckBoxPreference) prefs.findPreference("enable_polling");
        polling.setChecked(true);
        syncMessages();
        // The battery broadcast is sticky and reports AC power, so a charging check that reads it
        // later still sees it. With polling on this yields one periodic messages sync, and turning
        // polling off and syncing again removes it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        idle();
        assertEquals(1, ContentResolver.getPeriodicSyncs(Util.getAccount(accounts()),
                "com.wellerex.android.messages").size());

        polling.setChecked(false);
        syncMessages();
        assertTrue(ContentResolver.getPeriodicSyncs(Util.getAccount(accounts()),
                "com.wellerex.android.messages").isEmpty());
    }

    @Test
    public void bootRegistersObservers() {
        // A boot broadcast alone must start KeepAliveService.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNotNull(started(KeepAliveService.class.getName()));
    }
}
