/*
 * Shows a settings screen built from the preferences XML resource. The framework saves each choice
 * to the app's default shared preferences.
 */
package com.wellerex.android;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the app's settings; the polling choice is read by Util.schedulePoll.
 */
public class PrefsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
