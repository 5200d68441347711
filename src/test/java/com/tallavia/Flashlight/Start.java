package com.tallavia.Flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * The start: does what a phone's launcher does, in Robolectric (the app's host here). The App
 * comes from the manifest; a back camera with a flash is registered in the host's camera service;
 * the launcher intent opens MainActivity; then the main screen's state is printed.
 * Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	static void addBackCamera() {
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
		shadowOf(cameraManager()).addCamera("0", characteristics);
	}

	static CameraManager cameraManager() {
		return RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
	}

	static Intent launcherIntent() {
		Context context = RuntimeEnvironment.getApplication();
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	/** Stores the premium purchase's flag and has the App re-read it, as the purchase listeners do. */
	static void setPremium() {
		App.prefs.putBoolean("premium_edition", true);
		((App) RuntimeEnvironment.getApplication()).updatePremiumStatus();
	}

	/** Runs what is due on the main looper. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ActivityController<MainActivity> launch(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	@Test
	public void run() throws Exception {
		addBackCamera();
		MainActivity main = launch(launcherIntent()).get();
		System.out.println("Main screen of " + main.getString(R.string.app_name) + ":"
				+ " torch " + (main.powerSwitch ? "on" : "off")
				+ ", blink step " + main.blinkStep
				+ ", ad frame " + (main.findViewById(R.id.frameLayoutNativeAd).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
	}
}
