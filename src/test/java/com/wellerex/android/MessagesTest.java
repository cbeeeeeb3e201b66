/*
 * Drives the SMS side through broadcasts, pushes and messages syncs, and checks what the relay
 * host receives. Incoming texts are joined per sender and uploaded once, host messages go to each
 * address with a status per address, mark_read pushes mark older messages read, and texts sent
 * from the phone itself are uploaded. Incoming PDUs are built by hand, and send results come back
 * as ordered broadcasts.
 */
package com.wellerex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

import com.android.internal.telephony.GsmAlphabet;
import com.wellerex.relay.RelayHost;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSmsManager;

public class MessagesTest extends AndroidHost {
    private static final String MESSAGES = "com.wellerex.android.messages";

    /** A GSM SMS-DELIVER PDU from an international number. */
    private static byte[] pdu(String digits, String text) throws Exception {
        // The header has no service-centre address (length 0), then first octet 0x04 for an
        // SMS-DELIVER with no more messages waiting, then the count of sender digits, then 0x91
        // for an international number, which the app shows with a leading plus.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { 0, 0x04, (byte) digits.length(), (byte) 0x91 });
        // Digits go two per byte with the second digit in the high nibble, and an odd count pads
        // with 0xF, so "15550001111" ends in byte 0xF1.
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xf;
            out.write(high << 4 | digits.charAt(i) - '0');
        }
        // Protocol identifier 0 and data coding 0 for the default 7-bit alphabet come first,
        // followed by seven timestamp bytes.
        out.write(new byte[] { 0, 0, 0x62, 0x21, 0x61, 0, 0, 0, 0 });
        // The packed text begins with its own length in septets.
        out.write(GsmAlphabet.stringToGsm7BitPacked(text));
        return out.toByteArray();
    }

    private void receiveSms(byte[]... pdus) {
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", (Object[]) pdus));
        idle();
    }

    /** The radio's result for a sent SMS, delivered through the app's status intent. */
    private void reportStatus(Intent status, int result_code) {
        // The initial result code of an ordered broadcast is what the status receiver reads, as if
        // the radio had set it.
        app.sendOrderedBroadcast(status, null, null, null, result_code, null, null);
        idle();
    }

    @Test
    public void incomingSmsIsJoinedPerSenderAndUploaded() throws Exception {
        receiveSms(pdu("15550001111", "before attach"));
        attach(relay.newConnectLink());
        // The two parts from +15550001111 must join into "Dinner at eight?", and "Hi" from the
        // other sender stays apart. The text received before attaching is not among the uploads,
        // and a second sync uploads nothing new.
        receiveSms(pdu("15550001111", "Dinner at "), pdu("15552223333", "Hi"), pdu("15550001111", "eight?"));
        syncMessages();
        List<JSONObject> messages = device().messages;
        assertEquals(2, messages.size());
        for (JSONObject message : messages) {
            assertEquals("incoming", message.getString("type"));
            assertEquals(message.getString("address").equals("+15550001111") ? "Dinner at eight?" : "Hi",
                    message.getString("body"));
        }
        syncMessages();
        assertEquals(2, device().messages.size());
    }

    @Test
    public void hostMessageIsSentToEachAddress() throws Exception {
        attach(relay.newConnectLink());
        stores.add("phones", "contact_id", 1, "data1", "5552223333", "display_name", "Bea");
        RelayHost.Outgoing outgoing = relay.queueMessage(deviceId(), "On my way", "+15550001111", "+15552223333");
        // An address of only blanks leaves nothing to send to, so this message must end "failed".
        RelayHost.Outgoing to_nobody = relay.queueMessage(deviceId(), "to nobody", "   ");
        syncMessages();

        assertEquals("failed", to_nobody.status);
        // The last multipart send went to the second address, so sending follows the order of the
        // addresses.
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+15552223333", sent.getDestinationAddress());
        assertEquals(2, stores.count("sms", "type = 2 AND read = 1 AND body = ?", "On my way"));
        // Both addresses were reported "sending", one per get_next_message step. In alias_map, the
        // first address matches no contact and gets null, and the second gets the phones row's
        // number.
        assertArrayEquals(new String[] { "sending", "sending" }, outgoing.sub_status);
        assertEquals("[null,\"5552223333\"]", outgoing.alias_map.toString());
    }

    @Test
    public void sendStatusIsUploadedPerAddress() throws Exception {
        attach(relay.newConnectLink());
        RelayHost.Outgoing outgoing = relay.queueMessage(deviceId(), "On my way", "+15550001111", "+15552223333");
        syncMessages();
        List<PendingIntent> status_intents = shadowOf(SmsManager.getDefault())
                .getLastSentMultipartTextMessageParams().getSentIntents();
        Intent status = shadowOf(status_intents.get(status_intents.size() - 1)).getSavedIntent();
        assertEquals(1, status.getIntExtra("ADDRESS_IDX", -1));

        reportStatus(status, 99);
        syncMessages();
        assertArrayEquals(new String[] { "sending", "sending" }, outgoing.sub_status);

        // After an unrecognised code changed nothing, a copy with index 0 reports success for the
        // first address and the original reports a generic failure for the second.
        reportStatus(new Intent(status).putExtra("ADDRESS_IDX", 0), Activity.RESULT_OK);
        reportStatus(status, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        syncMessages();
        assertArrayEquals(new String[] { "sent", "failed" }, outgoing.sub_status);
    }

    @Test
    public void markReadPushMarksThatAddressUpToTime() throws Exception {
        attach(relay.newConnectLink());
        long to = 1700000000L;
        // sms dates are in milliseconds and mms dates in seconds, so in both tables the rows lie
        // 60 seconds before or after the cut-off.
        stores.add("sms", "type", 1, "address", "+15550001111", "date", (to - 60) * 1000);
        stores.add("sms", "type", 1, "address", "+15550001111", "date", (to + 60) * 1000);
        stores.add("sms", "type", 1, "address", "+15552223333", "date", (to - 60) * 1000);
        long mms_id = stores.add("mms", "date", to - 60);
        stores.add("addr", "msg_id", mms_id, "address", "+15550001111");

        // Arguments encrypted with a fresh key instead of the device key must be refused before
        // SMSService starts.
        Intent bad = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("cmd", "mark_read")
                .putExtra("args", RelayHost.encrypt(Util.generateAESKey(), "{}"));
        push(bad);
        assertNull(started(SMSService.class.getName()));

        // Only rows for that address dated before "to", which is sent in seconds, may be marked,
        // so the later sms and the other address stay unread.
        String args = new JSONObject().put("addr", "+15550001111").put("to", String.valueOf(to)).toString();
        push(new Intent(bad).putExtra("args", RelayHost.encrypt(device().key, args)));
        runSMSService();
        assertEquals(1, stores.count("sms", "read = 1"));
        assertEquals(1, stores.count("sms", "read = 1 AND address = ? AND date < ?", "+15550001111", String.valueOf(to * 1000)));
        assertEquals(1, stores.count("mms", "read = 1"));
    }

    @Test
    public void messagesSentFromThePhoneAreUploadedOnce() throws Exception {
        attach(relay.newConnectLink());
        syncMessages();
        // With KeepAliveService's observers in place, one insert into the sent box must request
        // exactly one messages sync.
        Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1);
        int requests = ShadowContentResolver.getStatus(Util.getAccount(accounts()), MESSAGES).syncRequests;
        ContentValues sent = new ContentValues();
        sent.put("address", "+15550001111");
        sent.put("body", "Sent from the phone");
        app.getContentResolver().insert(Uri.parse("content://sms/sent"), sent);
        idle();
        assertEquals(requests + 1, ShadowContentResolver.getStatus(Util.getAccount(accounts()), MESSAGES).syncRequests);
        // The message the app sends for the host must not come back as an upload, so only the
        // phone's own text appears, and just once over two syncs.
        relay.queueMessage(deviceId(), "Sent for the host", "+15552223333");
        syncMessages();
        syncMessages();
        assertEquals(1, device().messages.size());
        assertEquals("Sent from the phone", device().messages.get(0).getString("body"));
        assertEquals("sent", device().messages.get(0).getString("type"));
    }
}
