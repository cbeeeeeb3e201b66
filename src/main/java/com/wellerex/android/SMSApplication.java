package com.wellerex.android;

import android.app.Application;
import android.content.Context;

public class SMSApplication extends Application {
	private static Context app_context;

	@Override
	public void onCreate() {
		super.onCreate();
		app_context = getApplicationContext();
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static Context getAppContext() {
		return app_context;
	}
}
