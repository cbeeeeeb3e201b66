/*
 * Stand-in for Android's AndroidHttpClient, which lives in the Apache HTTP legacy library that
 * android-all 35 lacks. It hands on to httpclient 4.5's DefaultHttpClient.
 */
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public final class AndroidHttpClient extends DefaultHttpClient {
	public static AndroidHttpClient newInstance(String userAgent) {
		AndroidHttpClient client = new AndroidHttpClient();
		// Only the user agent is set here. Android's newInstance also sets connection and socket
		// timeouts and turns off redirects, which here keep DefaultHttpClient's defaults.
		client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
		return client;
	}

	public void close() {
		getConnectionManager().shutdown();
	}
}
