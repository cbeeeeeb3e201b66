package com.wellerex.android;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

public class SMSReceiver extends BroadcastReceiver {
	/**
	 * Returns null when the address lookup throws, and the caller then drops that part.
	 */
	private static String getAddressFromMessage(SmsMessage message) {
		String sender = null;
		try {
			sender = message.getOriginatingAddress();
		} catch (NullPointerException e) {
			//an NPE from the address lookup is treated as a missing sender
			Log.w("WelleRex", "Ignoring NPE from getOrigination Address", e);
		}
		return sender;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		AccountManager account_manager = AccountManager.get(context);
		SecretKey key = Util.getEncryptionKey(account_manager, Util.getAccount(account_manager));
		if (null != key) {
			//nothing is stored until encryption is set up.
			//a message may arrive as several pdus; the parts from each sender are joined
			//into one message before being added to the db
			Bundle bundle = intent.getExtras();
			Map<String,StringBuilder> sender_to_message = new HashMap<String,StringBuilder>();
			Map<String,Long> timestamps = new HashMap<String,Long>();
			Object[] pdus = (Object[]) bundle.get("pdus");
			for (Object pdu : pdus) {
				SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
				String sender = getAddressFromMessage(message);
				// Parts with a null or empty sender address are dropped.
				if (!TextUtils.isEmpty(sender)) {
					StringBuilder builder = sender_to_message.get(sender);
					if (builder == null) {
						builder = new StringBuilder();
						sender_to_message.put(sender, builder);
						// The timestamp is the receive time of the sender's first part, not a time
						// taken from the pdu.
						timestamps.put(sender, System.currentTimeMillis());
					}
					String txt = message.getDisplayMessageBody();
					// Parts are joined in pdu order with no separator.
					builder.append(txt);
				}
			}
			MessageDatabase db = MessageDatabase.get();
			for (Map.Entry<String,StringBuilder> entry : sender_to_message.entrySet()) {
				String sender = entry.getKey();
				String txt = entry.getValue().toString();
				// Every key in sender_to_message also has a timestamp, so this unboxing never sees
				// null.
				long timestamp = timestamps.get(sender);
				db.addIncomingMessage(sender, txt, timestamp);
			}
			// Runs after every message from this broadcast has been added.
			Util.sendFlushToService(context, true);
		}
	}
}
