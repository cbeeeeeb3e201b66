/*
 * Shows a script-enabled web page instead of the layout, and the page hands over a connect key
 * through the android_callback bridge. The key waits in a static field until an instance is
 * resumed. It is then attached with no host and no retry, and the success dialog is suppressed.
 */
package com.wellerex.android;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;

public final class BrowserActivity extends WelleRex {
	private static WelleRex current = null;
	private static String key = null;
	@Override
	protected void onResume() {
		super.onResume();
		current = this;
		checkKey();
	}
	
	/**
	 * Acts only when a resumed instance and a key both exist, whichever arrives last. Clearing the
	 * key afterwards keeps a later resume from attaching it again.
	 */
	private static void checkKey()
	{
		if (current != null && key != null){
			current.attach(key, null, null);
			key = null;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		current = null;
	}
	
	@Override
	protected void notifyAttachSuccess(){}
	
	@Override
	protected void setupContent() {
		WebView wv = new WebView(this);
		wv.setInitialScale(150);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setDatabaseEnabled(true);
		wv.getSettings().setDatabasePath(new File(getFilesDir(), "browsertextingstorage").getAbsolutePath());
		wv.getSettings().setDomStorageEnabled(true);
	    wv.setWebChromeClient(new WebChromeClient() {
		      public boolean onConsoleMessage(ConsoleMessage cm) {
		    	Log.i("Uptact launcher console: ",cm.message() + " -- From line "
		                             + cm.lineNumber() + " of "
		                             + cm.sourceId() );
		        return true;
		      }
	    });
	    wv.addJavascriptInterface(new Object() {
			public void registerConnectKey(final String key) {
				// Bridge calls arrive off the main thread, so the static fields and the attach are
				// handled on the UI thread.
				BrowserActivity.this.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						BrowserActivity.key = key;
						checkKey();
					}
				});
			}
		}, "android_callback");
		wv.loadUrl("https://www.smsweb.example/chat");
		
		setContentView(wv);
	}
}
