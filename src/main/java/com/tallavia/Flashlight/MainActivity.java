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
	MediaPlayer pon;
	SoundPool sound;
	int soundId;

	private CameraManager mCameraManager;
	private String mCameraId = "0";
	private boolean torchIsOn = false;
	private Handler handler = new Handler();
	private CameraManager.TorchCallback torchCallback;

	private boolean autoriseki = true, autoEnable = false;
	private int autoStopSec = 0;
	//点滅間隔(ms)。0なら常時点灯
	int dengenTime = 0;

	ReviewDialog review;
	NativeAdController nativeAd;
	BillingManager billing;
	LinearLayout base;
	ImageButton powerb;
	TextView[] symbols = new TextView[10];

	private App app;
	int symbolNum = 0;

	boolean powerSwitch = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dlg.mods(this);
		app = (App) getApplication();

		pon = MediaPlayer.create(this, R.raw.power_sound);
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
		mCameraManager.registerTorchCallback(torchCallback, new Handler());

		//fullscreen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		//view
		setContentView(R.layout.activity_main);

		powerb = (ImageButton) findViewById(R.id.imageButtonLight);
		powerb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (App.prefs.getBoolean("soundEffect", true)) sound.play(soundId, 0.1f, 0.1f, 0, 0, 1.0f);
				if (powerSwitch) {
					mainoff();
				} else {
					mainon();
				}
			}
		});

		symbols[0] = (TextView) findViewById(R.id.textViewBlink0);
		symbols[1] = (TextView) findViewById(R.id.textViewBlink1);
		symbols[2] = (TextView) findViewById(R.id.textViewBlink2);
		symbols[3] = (TextView) findViewById(R.id.textViewBlink3);
		symbols[4] = (TextView) findViewById(R.id.textViewBlink4);
		symbols[5] = (TextView) findViewById(R.id.textViewBlink5);
		symbols[6] = (TextView) findViewById(R.id.textViewBlink6);
		symbols[7] = (TextView) findViewById(R.id.textViewBlink7);
		symbols[8] = (TextView) findViewById(R.id.textViewBlink8);
		symbols[9] = (TextView) findViewById(R.id.textViewBlink9);

		SeekBar mTimer = (SeekBar) findViewById(R.id.seekBarBlink);
		mTimer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int total = seekBar.getMax();
				int progressFrom = Math.round(progress / 11f);
				progress = progressFrom * 11;
				updateBlinkHighlight(symbolNum, progressFrom);
				symbolNum = progressFrom;

				if (fromUser) {
					seekBar.setProgress(progress);
				}

				float tmp = (float) progress / total;

				if (tmp == 0) {
					dengenTime = 0;
				} else {
					if (tmp < 0.1f) tmp = 0.1f;
					dengenTime = (int) (100f / tmp);
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		ImageButton settingBtn = (ImageButton) findViewById(R.id.imageButtonSettings);
		settingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (App.prefs.getBoolean("soundEffect", true)) sound.play(soundId, 0.1f, 0.1f, 0, 0, 1.0f);
				Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
				startActivity(intent);
			}
		});

		base = (LinearLayout) findViewById(R.id.relativeLayoutBackground);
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

		if (!autoEnable && powerSwitch) {
			mainoff();
		}
	}

	@Override
	protected void onDestroy() {
		if (!powerSwitch) mCameraManager.unregisterTorchCallback(torchCallback);
		if (pon != null) pon.release();
		sound.release();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadSettings();

		if (autoriseki && !torchIsOn) {
			mainon();
		}

		updateSession();
		App.onResumed();
	}

	void updateSession() {
		long time = App.prefs.getLong("sessionLastTime", 0L);
		long newTime = System.currentTimeMillis();

		if (newTime - time >= 10 * 60000) {
			App.prefs.putLong("sessionLastTime", newTime);
			App.prefs.putInt("sessionNum", 0);
		}
	}

	void handleIntent() {
		Intent intent = getIntent();
		String action = getIntent().getAction();
		String from = intent.getStringExtra("from");
		intent.removeExtra("from");

		if (from != null) {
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
						Intent intent2 = new Intent(this, SettingsActivity.class);
						intent2.setAction(action);
						startActivity(intent2);
					}
				}
			}
		}
	}

	void updateBlinkHighlight(int oldNum, int newNum) {
		symbols[oldNum].setTextColor(getColor(R.color.blink_num));
		symbols[newNum].setTextColor(getColor(R.color.accent));
	}

	private void loadSettings() {
		autoriseki = App.prefs.getBoolean("autoStart", false);
		autoEnable = App.prefs.getBoolean("backgroundEnable", false);
		autoStopSec = App.prefs.getInt("autoStopSec", 0);
	}

	void incrementLightingCount() {
		int lightingNum = App.prefs.getInt("lightingNum", 0);

		if (lightingNum < Integer.MAX_VALUE) lightingNum += 1;
		App.prefs.putInt("lightingNum", lightingNum);
		if (nativeAd != null) nativeAd.updateShowFlag(lightingNum);
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onBackPressed() {
		int lightingNum = App.prefs.getInt("lightingNum", 0);
		int crashCount = App.prefs.getInt("uncaughtException", 0);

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
			handler.removeCallbacksAndMessages(null);
			mCameraManager.setTorchMode(mCameraId, false);
			powerb.setImageResource(R.drawable.power_off);
			base.setBackground(ContextCompat.getDrawable(this, R.drawable.background_texture_flash_off));
		} catch (Throwable e) {
		}
	}

	private void mainon() {
		try {
			if (powerSwitch) return;
			powerSwitch = true;

			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (dengenTime == 0) {
							if (!torchIsOn) {
								//通常のライト
								mCameraManager.setTorchMode(mCameraId, true);
							}

							//100ms後に再度実行
							handler.postDelayed(this, 100);
						} else {
							//点滅

							if (torchIsOn) {
								mCameraManager.setTorchMode(mCameraId, false);
							} else {
								mCameraManager.setTorchMode(mCameraId, true);
							}

							//点滅間隔の後に再度実行
							handler.postDelayed(this, dengenTime);
						}
					} catch (Throwable e) {
						showErrorDialog();
						FirebaseCrashlytics.getInstance().recordException(e);
					}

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

			powerb.setImageResource(R.drawable.power_on);
			base.setBackground(ContextCompat.getDrawable(this, R.drawable.background_texture_flash_on));
			incrementLightingCount();
		} catch (Throwable e) {
		}
	}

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
