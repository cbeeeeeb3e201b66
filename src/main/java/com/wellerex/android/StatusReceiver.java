/*
 * Receives each per-address send result, maps the result code to sent or failed, and stores that
 * status for the message id and address index. It then asks the service to flush. Does nothing
 * when the account isn't attached; unknown result codes are logged and dropped.
 */
package com.wellerex.android;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.util.Log;

public class StatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Util.isAttached(AccountManager.get(context))) return;

        String msg_id = intent.getExtras().getString("MSG_ID");
        int address_idx = intent.getExtras().getInt("ADDRESS_IDX");
        // The result code the SMS manager set on the sent broadcast.
        int result_code = getResultCode();
        final String status;
        switch (result_code) {
        case Activity.RESULT_OK:
            status = "sent";
            break;
        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
        case SmsManager.RESULT_ERROR_NO_SERVICE:
        case SmsManager.RESULT_ERROR_NULL_PDU:
        case SmsManager.RESULT_ERROR_RADIO_OFF:
            status = "failed";
            break;
        default:
            Log.e("WelleRex", "Ignoring unknown SMS result code "
                    + result_code);
            return;
        }
        MessageDatabase.get().notifyMessageStatus(
                msg_id, String.valueOf(address_idx), status);
        Util.sendFlushToService(context, true);
    }
}
