/*
 * Stand-in for the ad network's controller: no ad is ever loaded or shown here; the frame stays
 * empty and "show an interstitial or finish" just finishes.
 */
package com.tallavia.Flashlight;

import android.app.Activity;

public class NativeAdController {
	static boolean adshow;
	private final Activity activity;

	public NativeAdController(Activity activity, int frameId) {
		this.activity = activity;
	}

	public void loadNativeAd() {
	}

	public void loadNativeAd(int backgroundColor) {
	}

	public void loadInterstitial() {
	}

	public void updateShowFlag(int lightingNum) {
	}

	public void showInterstitialOrFinish(boolean finish) {
		if (finish) activity.finish();
	}
}
