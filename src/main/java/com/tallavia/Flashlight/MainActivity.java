/*
 * Runs the main flashlight screen. It switches the rear camera's torch on and off, either steadily
 * or blinking at an interval chosen on a seek bar, and can start it automatically on resume, stop
 * it after a set number of seconds, and turn it off on pause. mainon posts a self-repeating
 * Runnable on the shared handler, and mainoff clears every pending callback on that handler before
 * turning the torch off. powerSwitch records whether the user wants the light on, while torchIsOn
 * follows the torch state reported by the camera service. The screen also counts lightings for ads
 * and the review prompt, and acknowledges purchases fetched by billing.
 */
package com.tallavia.Flashlight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.Purchase;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import in.Mixroot.dlg;

import java.util.List;

/**
 * ライトのオンオフ画面
 */
public class MainActivity extends Activity {
	MediaPlayer powerSoundPlayer;
	SoundPool sound;
	int soundId;

	private CameraManager mCameraManager;
	/**
	 * Stays "0" when no back-facing lens is found or the camera lookup throws.
	 */
	private String mCameraId = "0";
	/**
	 * Written only by torchCallback, so it reflects what the camera service reports rather than
	 * what this screen requested.
	 */
	private boolean torchIsOn = false;
	/**
	 * mainoff removes every callback and message on this handler, which stops both the blink loop
	 * and any pending auto-stop.
	 */
	private Handler handler = new Handler();
	private CameraManager.TorchCallback torchCallback;

	private boolean autoStart = true, backgroundEnable = false;
	/**
	 * Zero or less disables the automatic turn-off.
	 */
	private int autoStopSec = 0;
	//点滅間隔(ms)。0なら常時点灯
	int blinkInterval = 0;

	ReviewDialog review;
	NativeAdController nativeAd;
	BillingManager billing;
	LinearLayout backgroundLayout;
	ImageButton powerButton;
	/**
	 * Indexed by seek bar step, 0 to 9.
	 */
	TextView[] blinkNumbers = new TextView[10];

	private App app;
	/**
	 * Index of the currently highlighted blink label, needed to reset its colour when the step
	 * changes.
	 */
	int blinkStep = 0;

	/**
	 * True while the light loop is running, whatever the torch's momentary state during blinking.
	 */
	boolean powerSwitch = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dlg.mods(this);
		app = (App) getApplication();

		powerSoundPlayer = MediaPlayer.create(this, R.raw.power_sound);
		billing = new BillingManager(this, new MainPurchaseListener());
		review = new ReviewDialog(this);

		//効果音の読み込み
		AudioAttributes audioAttributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME)
				.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
				.build();

		sound = new SoundPool.Builder()
				.setAudioAttributes(audioAttributes)
				.setMaxStreams(1)
				.build();

		soundId = sound.load(this, R.raw.power_sound, 1);

		mCameraManager = (CameraManager) this.getSystemService(Context.CAMERA_SERVICE);
		try {
			// The first camera whose lens faces back is used; the loop stops at it.
			for (String cameraId : mCameraManager.getCameraIdList()) {
				CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(cameraId);
				if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
					mCameraId = cameraId;
					break;
				}
			}
		} catch (Throwable e) {
		}

		torchCallback = new CameraManager.TorchCallback() {
			@Override
			public void onTorchModeChanged(String cameraId, boolean enabled) {
				super.onTorchModeChanged(cameraId, enabled);
				torchIsOn = enabled;
			}
		};
		// From here on, torchIsOn tracks torch changes, including those made by mainon's loop.
		mCameraManager.registerTorchCallback(torchCallback, new Handler());

		//fullscreen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title feature request comes before setContentView, as Android requires.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		//view
		setContentView(R.layout.activity_main);

		powerButton = findViewById(R.id.imageButtonLight);
		powerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click sound plays at low volume unless the soundEffect preference is off; it
				// defaults to on.
				if (App.prefs.getBoolean("soundEffect", true)) sound.play(soundId, 0.1f, 0.1f, 0, 0, 1.0f);
				if (powerSwitch) {
					mainoff();
				} else {
					mainon();
				}
			}
		});

		blinkNumbers[0] = findViewById(R.id.textViewBlink0);
		blinkNumbers[1] = findViewById(R.id.textViewBlink1);
		blinkNumbers[2] = findViewById(R.id.textViewBlink2);
		blinkNumbers[3] = findViewById(R.id.textViewBlink3);
		blinkNumbers[4] = findViewById(R.id.textViewBlink4);
		blinkNumbers[5] = findViewById(R.id.textViewBlink5);
		blinkNumbers[6] = findViewById(R.id.textViewBlink6);
		blinkNumbers[7] = findViewById(R.id.textViewBlink7);
		blinkNumbers[8] = findViewById(R.id.textViewBlink8);
		blinkNumbers[9] = findViewById(R.id.textViewBlink9);

		SeekBar blinkSeekBar = findViewById(R.id.seekBarBlink);
		blinkSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Snaps the bar to multiples of 11: progress 50 gives 50/11 = 4.55, rounded to
				// step 5, so progress becomes 55.
				int step = Math.round(progress / 11f);
				progress = step * 11;
				// Runs before blinkStep is overwritten so the previous label can be reset.
				updateBlinkHighlight(blinkStep, step);
				blinkStep = step;

				if (fromUser) {
					// Only user drags are snapped, because setProgress calls this listener again
					// with fromUser false.
					seekBar.setProgress(progress);
				}

				// The interval is 100 ms divided by the fraction of the bar filled, so a full bar
				// blinks every 100 ms and zero means a steady light.
				float ratio = (float) progress / seekBar.getMax();

				if (ratio == 0) {
					blinkInterval = 0;
				} else {
					// The clamp caps the interval at 100 / 0.1 = 1000 ms.
					if (ratio < 0.1f) ratio = 0.1f;
					blinkInterval = (int) (100f / ratio);
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		ImageButton settingBtn = findViewById(R.id.imageButtonSettings);
		settingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (App.prefs.getBoolean("soundEffect", true)) sound.play(soundId, 0.1f, 0.1f, 0, 0, 1.0f);
				Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
				startActivity(intent);
			}
		});

		backgroundLayout = findViewById(R.id.relativeLayoutBackground);
		// Premium users get no ad controller, so nativeAd stays null, and the other methods check
		// for that.
		if (App.isPremium()) {
			findViewById(R.id.frameLayoutNativeAd).setVisibility(View.GONE);
		} else {
			nativeAd = new NativeAdController(this, R.id.frameLayoutNativeAd);
			nativeAd.loadNativeAd();
			nativeAd.loadInterstitial();
		}

		//通知から起動した場合
		handleIntent();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Leaving the screen turns the light off unless background use is enabled.
		if (!backgroundEnable && powerSwitch) {
			mainoff();
		}
	}

	@Override
	protected void onDestroy() {
		// The torch callback is unregistered here only when the light is off.
		if (!powerSwitch) mCameraManager.unregisterTorchCallback(torchCallback);
		if (powerSoundPlayer != null) powerSoundPlayer.release();
		sound.release();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadSettings();

		// loadSettings runs first, so autoStart comes from preferences and defaults to false. The
		// field's initial true is overwritten before this check.
		if (autoStart && !torchIsOn) {
			mainon();
		}

		updateSession();
		App.onResumed();
	}

	void updateSession() {
		// sessionLastTime marks the start of the current session, because it is only rewritten
		// when a new session begins.
		long time = App.prefs.getLong("sessionLastTime", 0L);
		long newTime = System.currentTimeMillis();

		// A gap of 10 minutes or more starts a new session and resets sessionNum; opening again
		// within 10 minutes keeps the old values.
		if (newTime - time >= 10 * DateUtils.MINUTE_IN_MILLIS) {
			App.prefs.putLong("sessionLastTime", newTime);
			App.prefs.putInt("sessionNum", 0);
		}
	}

	void handleIntent() {
		Intent intent = getIntent();
		String action = intent.getAction();
		String from = intent.getStringExtra("from");
		// The extra is consumed here, so later reads of this intent no longer see it.
		intent.removeExtra("from");

		if (from != null) {
			// Tile launches are only logged, and the action is logged only when present.
			if (from.contains("TileService")) {
				if (action != null) App.logEvent("tile_service", "action", action);
				return;
			}

			if (from.equals("notification")) {
				App.logEvent("notification", "action", "open");
				if (action == null) return;

				if (action.equals("update")) {
					review.openPlayStore();
				} else if (action.equals(PurchaseActivity.class.getSimpleName())) {
					if (!App.isPremium()) {
						Intent settingsIntent = new Intent(this, SettingsActivity.class);
						settingsIntent.setAction(action);
						startActivity(settingsIntent);
					}
				}
			}
		}
	}

	void updateBlinkHighlight(int oldNum, int newNum) {
		// Both indexes must be in 0 to 9 or the array access throws.
		blinkNumbers[oldNum].setTextColor(getColor(R.color.blink_num));
		blinkNumbers[newNum].setTextColor(getColor(R.color.accent));
	}

	private void loadSettings() {
		autoStart = App.prefs.getBoolean("autoStart", false);
		backgroundEnable = App.prefs.getBoolean("backgroundEnable", false);
		autoStopSec = App.prefs.getInt("autoStopSec", 0);
	}

	void incrementLightingCount() {
		int lightingNum = App.prefs.getInt("lightingNum", 0);

		// The count saturates at Integer.MAX_VALUE instead of wrapping to negative.
		if (lightingNum < Integer.MAX_VALUE) lightingNum += 1;
		App.prefs.putInt("lightingNum", lightingNum);
		if (nativeAd != null) nativeAd.updateShowFlag(lightingNum);
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onBackPressed() {
		int lightingNum = App.prefs.getInt("lightingNum", 0);
		int crashCount = App.prefs.getInt("uncaughtException", 0);

		// A shown review dialog takes precedence and clears the static ad flag. Otherwise an
		// interstitial is offered, or the activity finishes. Premium users fall through to the
		// default back behaviour.
		if (review.checkAndShowDialog(lightingNum, crashCount)) {
			NativeAdController.adshow = false;
		} else if (nativeAd != null) {
			nativeAd.showInterstitialOrFinish(true);
		} else {
			super.onBackPressed();
		}
	}

	private void mainoff() {
		try {
			powerSwitch = false;
			// Cleared before the torch is switched off so a queued blink step cannot turn it back
			// on.
			handler.removeCallbacksAndMessages(null);
			mCameraManager.setTorchMode(mCameraId, false);
			powerButton.setImageResource(R.drawable.power_off);
			backgroundLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.background_texture_flash_off));
		} catch (Throwable e) {
		}
	}

	private void mainon() {
		try {
			// Prevents a second loop from being posted while one is already running.
			if (powerSwitch) return;
			powerSwitch = true;

			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// In steady mode the torch is re-enabled every 100 ms if anything turned
						// it off.
						if (blinkInterval == 0) {
							if (!torchIsOn) {
								//通常のライト
								mCameraManager.setTorchMode(mCameraId, true);
							}

							//100ms後に再度実行
							handler.postDelayed(this, 100);
						} else {
							//点滅

							if (torchIsOn) {
								// Blinking toggles against torchIsOn, which only changes when the
								// camera service reports back through torchCallback.
								mCameraManager.setTorchMode(mCameraId, false);
							} else {
								mCameraManager.setTorchMode(mCameraId, true);
							}

							//点滅間隔の後に再度実行
							handler.postDelayed(this, blinkInterval);
						}
					} catch (Throwable e) {
						// Any torch failure shows a dialog that closes the screen and records the
						// exception.
						showErrorDialog();
						FirebaseCrashlytics.getInstance().recordException(e);
					}

					// Each pass of the loop posts another mainoff for autoStopSec seconds later.
					// The first to fire runs autoStopSec after the light starts and clears all the
					// others.
					if (autoStopSec > 0) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									mainoff();
								} catch (Throwable e) {
								}
							}
						}, autoStopSec * 1000);
					}
				}
			});

			powerButton.setImageResource(R.drawable.power_on);
			backgroundLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.background_texture_flash_on));
			// Counts once per turn-on, not once per blink.
			incrementLightingCount();
		} catch (Throwable e) {
		}
	}

	/**
	 * The dialog cannot be cancelled, so its OK button, which finishes the activity, is the only
	 * way out.
	 */
	void showErrorDialog() {
		DialogHelper dialog = new DialogHelper(this);
		dialog.setMessage(R.string.error);

		dialog.setPositiveButtonRes(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Acknowledges any purchased but unacknowledged items. Each SKU of a purchased item is stored
	 * as a true preference, but only while the user is not yet premium.
	 */
	private class MainPurchaseListener implements BillingManager.BillingListener {
		@Override
		public void onPurchasesFetched(List<Purchase> list) {
			if (list.size() > 0) {
				//未承認の購入を承認
				for (Purchase purchase : list) {
					if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
						AcknowledgePurchaseParams acknowledge = AcknowledgePurchaseParams.newBuilder()
								.setPurchaseToken(purchase.getPurchaseToken())
								.build();
						billing.acknowledgePurchase(acknowledge);
					}

					if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !App.isPremium()) {
						for (String sku : purchase.getSkus()) {
							App.prefs.putBoolean(sku, true);
						}
						app.updatePremiumStatus();
					}
				}
			}
		}

		@Override
		public void onBillingReady() {

		}
	}

}
