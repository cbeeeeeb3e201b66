/*
 * Exercises attaching to the relay end to end. The tests cover a connect link opening the main
 * activity, malformed codes and push errors, the web chat bridge, a changed push id, and the relay
 * later refusing the device. AndroidHost resets the app between tests, so each result depends only
 * on the steps inside its own test.
 */
package com.wellerex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ConnectTest extends AndroidHost {
    private static String dialogMessage() {
        // Reads the newest alert dialog, so each check sees whichever dialog appeared last.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void connectLinkAttachesWithTheHost() {
        String link = relay.newConnectLink();
        // The link must resolve to WelleRex through the app's intent filters.
        assertEquals(WelleRex.class.getName(), app.getPackageManager()
                .resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), 0).activityInfo.name);
        WelleRex activity = attach(link);
        assertEquals(app.getString(R.string.connect_success), dialogMessage());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.disconnect_group).getVisibility());
        // The key stored in the app and the relay's copy must match byte for byte.
        assertArrayEquals(key().getEncoded(), device().key.getEncoded());
        assertEquals("push-1", device().gcm_id);
    }

    @Test
    public void badCodesAndFailuresShowErrors() {
        // Both malformed links fail with the invalid-code message.
        Robolectric.buildActivity(WelleRex.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.smsweb.example/connect?k=c1.xx&h=" + relay.url()))).setup();
        assertEquals(app.getString(R.string.failed_invalid_code), dialogMessage());
        Robolectric.buildActivity(WelleRex.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.smsweb.example/connect?h=" + relay.url()))).setup();
        assertEquals(app.getString(R.string.failed_invalid_code), dialogMessage());

        Robolectric.buildActivity(WelleRex.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse(relay.newConnectLink()))).setup();
        // The push service reports an error instead of an id, so the attach fails.
        answerRegister("error", "SERVICE_NOT_AVAILABLE");
        assertEquals(app.getString(R.string.failed_connect), dialogMessage());

        // a connect code that the host never made
        attach(relay.newConnectLink().replace("k=c", "k=x"));
        assertEquals(app.getString(R.string.failed_connect), dialogMessage());
        // A refused attach leaves the app unattached.
        assertFalse(Util.isAttached(accounts()));
    }

    @Test
    public void webChatBridgeAttachesWithDefaultHost() throws Exception {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        // The web view is the first child of the content view.
        WebView web_view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.smsweb.example/chat", shadowOf(web_view).getLastLoadedUrl());
        Object bridge = shadowOf(web_view).getJavascriptInterface("android_callback");
        Method register = bridge.getClass().getMethod("registerConnectKey", String.class);
        // setAccessible lets the call through even if the bridge's class is not public.
        register.setAccessible(true);
        register.invoke(bridge, relay.newConnectCode());
        idle();
        answerRegister("registration_id", "push-1");
        Intent attach = started(SMSService.class.getName());
        assertEquals("attach", attach.getStringExtra("INTENT_ACTION"));
        // The attach intent names no host, so the default host applies.
        assertNull(attach.getStringExtra("HOST"));
    }

    @Test
    public void newPushIdIsUploadedOnNextSync() throws Exception {
        attach(relay.newConnectLink());
        // A new registration after attach reaches the relay only with the next message sync.
        push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "push-2"));
        syncMessages();
        assertEquals("push-2", device().gcm_id);
    }

    @Test
    public void hostRefusalsRemoveTheKey() throws Exception {
        attach(relay.newConnectLink());
        // With the device gone from the relay, the next sync is refused and the key is dropped.
        relay.devices.remove(deviceId());
        syncMessages();
        assertNull(key());

        attach(relay.newConnectLink());
        // With the relay reporting protocol "13", the sync again drops the key and posts
        // notification 1 with the outdated title.
        relay.protocol = "13";
        syncMessages();
        assertNull(key());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.outdated_title),
                shadowOf(shadowOf(notifications).getNotification(1)).getContentTitle().toString());
    }
}
