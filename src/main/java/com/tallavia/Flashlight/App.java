/*
 * Creates the shared preferences store when the process starts, caches the premium flag read from
 * it, counts sessions and uncaught exceptions in it, and writes events to the platform log. The
 * static members that use prefs depend on onCreate having run first, since prefs stays null until
 * then.
 */
package com.tallavia.Flashlight;

import android.app.Application;
import android.util.Log;

/**
 * The application: holds the preferences store and the premium state, counts sessions and
 * uncaught exceptions, and logs analytics events.
 */
public class App extends Application {
	static PrefsStore prefs;
	private static boolean premium = false;

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = new PrefsStore(this);
		updatePremiumStatus();

		//キャッチされない例外を数えてから元のハンドラへ
		final PrefsStore store = prefs;
		// The earlier default handler is captured before the new one is installed, so a crash is
		// counted and then still goes on to the earlier handler; if there was none, only the count
		// is recorded.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				store.incrementInt("uncaughtException", 0);
				if (previous != null) previous.uncaughtException(thread, e);
			}
		});
	}

	static boolean isPremium() {
		return premium;
	}

	/**
	 * isPremium returns this cached value, so a new premium_edition value in prefs shows there
	 * only after this method runs again.
	 */
	void updatePremiumStatus() {
		premium = prefs.getBoolean("premium_edition", false);
	}

	static void logEvent(String event, String key, String value) {
		// With a null key only the event name is logged, so logEvent("billing", null, x) writes
		// just "billing".
		Log.i("App", event + (key == null ? "" : " " + key + "=" + value));
	}

	static void onResumed() {
		prefs.incrementInt("sessionNum", 0);
	}
}
