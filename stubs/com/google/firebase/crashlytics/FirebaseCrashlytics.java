/*
 * Stand-in for the Firebase Crashlytics crash server: a recorded exception goes to the log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
	private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

	public static FirebaseCrashlytics getInstance() {
		return instance;
	}

	public void recordException(Throwable e) {
		Log.e("FirebaseCrashlytics", "recorded exception", e);
	}
}
