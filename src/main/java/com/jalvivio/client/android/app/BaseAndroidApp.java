/*
 * Application subclass that logs its lifecycle and saves the application Context in a static field
 * during onCreate, so code without a Context can fetch it through getAppContext.
 */
package com.jalvivio.client.android.app;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class BaseAndroidApp extends Application {

	private static Context context;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("BaseAndroidApp", "Starting");

		BaseAndroidApp.context = getApplicationContext();

		try {
			Log.i("BaseAndroidApp", "My Application onCreate");
		} catch (Throwable t) {
			Log.e("BaseAndroidApp", "Urbanairship problem: " + t);
		}
	}

	@Override
	public void onTerminate() {
		Log.i("BaseAndroidApp", "Terminating");
	}

    /**
     * Returns null if called before onCreate has run.
     */
    public static Context getAppContext() {
        return BaseAndroidApp.context;
    }
}
