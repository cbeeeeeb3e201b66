/*
 * Returns one UUID for the install. The first call makes a random one and stores its text in a
 * private preferences file; later calls parse that text back.
 */
package com.wellerex.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Gives the install one UUID, made on first use and kept in the app's preferences.
 */
public final class DeviceUuidFactory {
	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_UUID = "device_uuid";

	/**
	 * Synchronized on the class, so two first calls cannot each create and store a different UUID.
	 */
	synchronized public static UUID getDeviceUuid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		String uuid = prefs.getString(PREFS_DEVICE_UUID, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString(PREFS_DEVICE_UUID, uuid).commit();
		}
		return UUID.fromString(uuid);
	}
}
