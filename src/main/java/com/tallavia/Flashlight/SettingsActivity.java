/*
 * Runs a settings screen that keeps three on/off options and an auto-stop duration in App.prefs,
 * and offers rows for purchase, rating, feedback, sharing, the privacy policy and links to other
 * packages. onCreate builds the PromoTracker and ReviewDialog helpers first, then initViews
 * inflates the layout, wires every listener and ends with refreshViews. refreshViews redraws the
 * switches and auto-stop text from App.prefs, and each "new" label from PromoTracker. Switch
 * listeners write their pref on every change, while the dialogs and the reset path write prefs
 * first and then call refreshViews so the screen shows the stored values. Non-premium users also
 * get a native ad, and a launching intent whose action names PurchaseActivity opens the purchase
 * screen on top.
 */
package com.tallavia.Flashlight;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

public class SettingsActivity extends Activity {
    /**
     * Auto-stop choices in seconds, in the order the picker dialog lists them; 0 means no
     * auto-stop. showAutoStopDialog maps the tapped list position straight back into this array,
     * so the labels and the stored values stay aligned only while both come from this one array.
     */
    final static int[] autoStopValues = {0, 10, 30, 60, 180, 300, 600, 1800};

    /**
     * Exact values of Build.DEVICE that isUnsupportedDevice reports as unsupported. The match is
     * case-sensitive and whole-string. A name listed more than once changes nothing, because the
     * scan returns at the first match.
     */
    static final String[] unsupportedDevices = new String[]{
            "scarlet_cheets",
            "ASUS_I01WD",
            "ASUS_A002",
            "ASUS_Z01QD_1",
            "ASUS_A002_2",
            "ASUS_A002_1",
            "ASUS_I001_1",
            "bullhead",
            "blueline",
            "sailfish",
            "crosshatch",
            "sargo",
            "bonito",
            "walleye",
            "marlin",
            "generic_x86",
            "generic_x86_64",
            "taimen",
            "HWEML",
            "HWCLT",
            "HW-01K",
            "HWCOL",
            "HWEVR",
            "HWELE",
            "HWJKM-H",
            "HWVOG",
            "HW-02L",
            "HWHMA",
            "HWINE",
            "HWANE",
            "angler",
            "HWVCE",
            "HWJSN-H",
            "HWLYA",
            "HWPAR",
            "HWPCT",
            "HWNEO",
            "HWTNY",
            "HWSNE",
            "Infinix-X610",
            "cv7an",
            "anna",
            "L-02K",
            "alphalm",
            "alphaplus",
            "mhn",
            "mh",
            "bullhead",
            "falcon",
            "lucye",
            "cv7as",
            "L-01L",
            "judyln",
            "L-01K",
            "judyp",
            "phoenix_sprout",
            "betalm",
            "judypn",
            "tf10",
            "flashlm",
            "flashlmdd",
            "joan",
            "ocean",
            "ocean_n",
            "kane_sprout",
            "lake_n",
            "troika_sprout",
            "foles",
            "river",
            "river_n",
            "sanders_n",
            "sanders",
            "sanders_nt",
            "beckham",
            "payton",
            "payton_sprout",
            "deen_sprout",
            "channel",
            "nash",
            "messi",
            "parker",
            "ali_n",
            "ali",
            "chef_sprout",
            "evert_n",
            "evert_nt",
            "evert",
            "PL2_sprout",
            "A1N_sprout",
            "A1N",
            "CTL_sprout",
            "B2N_sprout",
            "B2N",
            "NB1",
            "DRG_sprout",
            "PNX_sprout",
            "PNXN",
            "OnePlus7ProNR",
            "OnePlus7Pro",
            "OP7ProNRSpr",
            "OnePlus7ProTMO",
            "OnePlus5T",
            "OnePlus7",
            "OnePlus3T",
            "OnePlus5",
            "OnePlus6T",
            "OnePlus6TSingle",
            "OnePlus6",
            "3658MB",
            "OP4847",
            "OP4847L1",
            "RMX1853",
            "RMX1851",
            "OP4845",
            "OP4845L1",
            "RMX1901CN",
            "OP48A1",
            "OP48A1L1",
            "OP47CFL1",
            "5624MB",
            "5535MB",
            "CPH1877",
            "PBDM00",
            "PBDT00",
            "raphael",
            "lavender",
            "davinci",
            "davinciin",
            "dreamlteks",
            "dreamqltecmcc",
            "dreamqltechn",
            "SC-02J",
            "dreamqltecan",
            "dreamqltesq",
            "dreamqlteue",
            "dreamlte",
            "SCV36",
            "gts3llte",
            "gts3lltekx",
            "gts3lltevzw",
            "gts3lltechn",
            "gts3lwifi",
            "gts3lwifichn",
            "gts3llteusc",
            "SCV37",
            "greatqlteue",
            "greatqlte",
            "greatlteks",
            "greatqltecs",
            "greatqltechn",
            "greatlte",
            "SC-01K",
            "greatqltecmcc",
            "d1x",
            "jackpotltecan",
            "jackpotlteks",
            "jackpotlte",
            "a5y17lte",
            "a5y17ltecan",
            "a5y17ltelgt",
            "a5y17ltektt",
            "a5y17lteskt",
            "beyond1q",
            "SCV41",
            "beyond1",
            "SC-03L",
            "beyond0q",
            "beyond0",
            "d2q",
            "d2s",
            "jackpot2lte",
            "j7poplteusc",
            "j7popelteue",
            "j75ltektt",
            "j7toplteue",
            "j7y17lte",
            "j7ltechn",
            "j7elte",
            "j7toplteatt",
            "j7e3g",
            "j7y17ltektt",
            "d1",
            "d1q",
            "a60q",
            "hero2qltecctvzw",
            "hero2lte",
            "hero2lteskt",
            "SCV33",
            "hero2qlteatt",
            "hero2qlteue",
            "hero2ltelgt",
            "hero2qltevzw",
            "hero2ltektt",
            "hero2qltetmo",
            "hero2ltebmc",
            "SC-02H",
            "hero2qltechn",
            "hero2qltespr",
            "hero2qlteusc",
            "j5y17lte",
            "j5y17ltextc",
            "j5y17ltedx",
            "SCV43-j",
            "a30",
            "SCV43-u",
            "SCV43",
            "a3y17lte",
            "d2x",
            "d2xq",
            "a6elteatt",
            "a6eltemtr",
            "a6elteaio",
            "a6lte",
            "a6eltetmo",
            "a6elteue",
            "a6eltespr",
            "a6lteks",
            "a7y17lteskt",
            "a7y17lte",
            "star2lte",
            "star2qltecs",
            "star2qltesq",
            "SCV39",
            "star2lteks",
            "star2qltechn",
            "SC-03K",
            "star2qlteue",
            "SC-01L",
            "crownqltechn",
            "crownlteks",
            "crownqltecs",
            "crownlte",
            "crownqltesq",
            "crownqlteue",
            "SCV40",
            "gts4lltespr",
            "gts4llteatt",
            "gts4lwifi",
            "gts4llte",
            "gts4lltechn",
            "gts4llteusc",
            "gts4lltetmo",
            "gts4lltekx",
            "gts4lltevzw",
            "gts4lwifichn",
            "SC-02K",
            "starqltechn",
            "starqltecs",
            "SCV38",
            "starqltecmcc",
            "starlte",
            "starqlteue",
            "starqltesq",
            "starlteks",
            "heroqltemtr",
            "heroltebmc",
            "heroltelgt",
            "heroqltespr",
            "heroqltechn",
            "heroqltevzw",
            "heroqlteue",
            "heroqlteaio",
            "heroltektt",
            "heroqlteatt",
            "heroqltelra",
            "herolteskt",
            "heroqlteusc",
            "heroqlteacg",
            "heroqltetfnvzw",
            "heroqltetmo",
            "heroqltecctvzw",
            "herolte",
            "r3q",
            "beyondx",
            "beyondxq",
            "r1q",
            "gts6l",
            "gts6lwifi",
            "SC-05L",
            "beyond2q",
            "beyond2",
            "SC-04L",
            "SCV42",
            "winner",
            "a40",
            "a7y18lte",
            "a7y18lteks",
            "SCV35",
            "dream2lteks",
            "dream2lte",
            "dream2qltecan",
            "dream2qlteue",
            "dream2qltechn",
            "dream2qltesq",
            "SC-03J",
            "a50s",
            "a50",
            "a70q",
            "gts4lv",
            "gts4lvwifi",
            "gts4lvwifichn",
            "NAX",
            "SH-04L",
            "SG808SH",
            "SH-R10",
            "H8216",
            "H8266",
            "H8276",
            "H8296",
            "SO-03K",
            "SOV37",
            "702SO",
            "SO-04J",
            "G8142",
            "G8141",
            "G8188",
            "701SO",
            "G8342",
            "G8343",
            "SOV36",
            "G8341",
            "SO-01K",
            "SO-04K",
            "H8166",
            "H8116",
            "SOV38",
            "801SO",
            "H9493",
            "H9436",
            "SOV39",
            "SO-01L",
            "H8416",
            "H8314",
            "H8324",
            "SO-05K",
            "SO-03L",
            "J8110",
            "J9110",
            "J8170",
            "802SO",
            "SOV40",
            "G8441",
            "SO-02K",
            "channel",
            "lake_n",
            "TECNO-CC9",
            "TECNO-AB7",
            "PD1824",
            "PD1805",
            "1805",
            "1813",
            "polaris",
            "sirius",
            "perseus",
            "dipper",
            "raphael",
            "grus",
            "beryllium",
            "violet",
            "cepheus",
            "laurel_sprout",
            "TC72",
            "TC77",
            "TC52",
            "TC57"
    };

    App app;
    /**
     * Created in onCreate before initViews, because refreshViews calls appStatus.refresh() during
     * the first layout pass and would fail on a null tracker.
     */
    PromoTracker appStatus;
    ReviewDialog feedbackHelper;
    /**
     * Holds the most recently opened dialog. The auto-stop and reset listeners dismiss through
     * this field, so each show method assigns it before wiring its listeners.
     */
    DialogHelper dialog;
    /**
     * Stays null for premium users, because onCreate only creates it on the non-premium branch.
     */
    NativeAdController nativeAd;

    /**
     * Only shows whether the user is premium. initViews makes it non-clickable, so taps reach the
     * surrounding row, which opens the purchase screen instead of toggling the switch.
     */
    Switch premiumSwitch;
    TextView premiumNewLabel;

    /**
     * "New" badges for the promoted packages. They are assigned in initViews whether or not their
     * row is hidden, because refreshViews sets the visibility of every badge without checking.
     */
    TextView silentCameraNewLabel;
    TextView qrCodeReaderNewLabel;
    TextView textScannerNewLabel;
    TextView idPhotoNewLabel;
    TextView compassNewLabel;
    TextView calculatorNewLabel;
    TextView magnifierNewLabel;
    TextView timerNewLabel;
    TextView weatherNewLabel;


    /**
     * Scans unsupportedDevices linearly and returns true on the first entry equal to Build.DEVICE.
     * It returns false when nothing matches, when the device string is null, or when anything is
     * thrown. It depends only on static build data, so it can be called without an activity
     * instance.
     */
    static boolean isUnsupportedDevice(){
        try {
            String device = Build.DEVICE;
            // Calling equals on a null device name would throw, so a null name skips the scan and
            // falls through to false.
            if (device != null){
                for (String unsupportedDevice : unsupportedDevices) {
                    if (device.equals(unsupportedDevice)) {
                        return true;
                    }
                }
            }
            return false;
        }
        catch (Throwable e){
            return false;
        }
    }


    /**
     * Opens PurchaseActivity on top of this screen when the launching intent's action equals that
     * class's simple name. A null action, or any other action, leaves the screen as it is.
     */
    void openPurchaseIfRequested(){
        String action = getIntent().getAction();
        if (action!=null && action.equals(PurchaseActivity.class.getSimpleName())){
            startActivity(new Intent(this, PurchaseActivity.class));
        }
    }


    /**
     * Treats a package as installed only when the package manager returns a launch intent for it.
     * A package with no launcher entry therefore counts as absent, and its row stays visible.
     */
    boolean isAppInstalled(String packageName){
        return (getPackageManager().getLaunchIntentForPackage(packageName)!=null);
    }


    /**
     * Starts the package's own launcher activity when one exists. Otherwise it logs a "link_app"
     * event with the package name and opens that package's store details page. If either start
     * fails, the exception is caught and the tap does nothing.
     */
    void openAppOrStore(String packageName){
        try {
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent==null){
                App.logEvent("link_app", "app", packageName);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                // Restricts the view intent to the store client package, so the https link opens
                // in the store rather than in a browser chooser.
                intent.setPackage("com.android.vending");
            }
            startActivity(intent);
        }
        catch (Throwable e){
        }
    }


    /**
     * Opens the URL from the privacy_policy_url string resource with ACTION_VIEW. A malformed URL
     * or a missing handler is caught and ignored.
     */
    void openPrivacyPolicy(){
        try {
            Uri uri = Uri.parse(getString(R.string.privacy_policy_url));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
        catch (Throwable e){
        }
    }


    /**
     * Writes the same defaults that refreshViews uses when a key is missing: auto-start off,
     * background off, no auto-stop, sound on.
     */
    void resetSettings(){
        App.prefs.putBoolean("autoStart", false);
        App.prefs.putBoolean("backgroundEnable", false);
        App.prefs.putInt("autoStopSec", 0);
        App.prefs.putBoolean("soundEffect", true);
        // Must come after the writes. refreshViews reads prefs back into the switches, and their
        // change listeners then store those same values again.
        refreshViews();
    }


    /**
     * Builds the whole screen once from onCreate. It sets window flags, inflates
     * activity_settings, wires every row, decides which promo rows to hide, and finally syncs all
     * views through refreshViews.
     */
    void initViews(){
        // requestWindowFeature has to run before setContentView, or the platform throws because
        // the window decor already exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_settings);


        ImageButton returnButton = findViewById(R.id.imageButtonReturn);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        findViewById(R.id.imageButtonLine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareViaApp("jp.naver.line.android");
            }
        });


        findViewById(R.id.imageButtonFacebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareViaApp("com.facebook.katana");
            }
        });


        findViewById(R.id.imageButtonTwitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareViaApp("com.twitter.android");
            }
        });


        findViewById(R.id.imageButtonGmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a subject taken from recommend_text and a store link for this app to one
                // specific mail package. If that package is absent, startActivity throws and the
                // catch swallows it, so the tap does nothing.
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.recommend_text));
                    // The link carries this app's package and the default locale's language code,
                    // for example "…details?id=<this package>&hl=en" on an English device.
                    intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=" + Locale.getDefault().getLanguage());
                    intent.setType("text/Gmail");
                    intent.setPackage("com.google.android.gm");
                    startActivity(intent);
                }
                catch (Throwable e){
                }
            }
        });


        premiumNewLabel = findViewById(R.id.textViewNewLabelPremiumEdition);
        premiumSwitch = findViewById(R.id.switchPremiumEdition);
        // The switch cannot be toggled by touch. Its checked state is set only by refreshViews
        // from App.isPremium().
        premiumSwitch.setClickable(false);
        LinearLayout premiumLayout = findViewById(R.id.linearLayoutPremiumEdition);
        premiumLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Premium users get no action on tap. Others have the current
                // PromoTracker.versionCode stored under purchaseOpenKey before the purchase screen
                // opens.
                if (!App.isPremium()) {
                    App.prefs.putInt(PromoTracker.purchaseOpenKey, PromoTracker.versionCode);
                    startActivity(new Intent(SettingsActivity.this, PurchaseActivity.class));
                }
            }
        });


        final Switch autoStartSwitch = findViewById(R.id.switchAutoStart);
        // Persists the new state on every change, including changes made in code by refreshViews
        // and by the row click below.
        autoStartSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                App.prefs.putBoolean("autoStart", isChecked);
            }
        });
        // Tapping anywhere on the row flips the switch, which goes through the change listener
        // above, so the pref is written in exactly one place.
        findViewById(R.id.linearLayoutAutoStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoStartSwitch.setChecked(!autoStartSwitch.isChecked());
            }
        });


        final Switch backgroundEnableSwitch = findViewById(R.id.switchBackgroundEnable);
        backgroundEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                App.prefs.putBoolean("backgroundEnable", isChecked);
            }
        });
        findViewById(R.id.linearLayoutBackgroundEnable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backgroundEnableSwitch.setChecked(!backgroundEnableSwitch.isChecked());
            }
        });


        // The row opens a picker instead of a switch, because auto-stop has several values; the
        // choice is stored and displayed by showAutoStopDialog.
        LinearLayout autoStopLayout = findViewById(R.id.linearLayoutAutoStop);
        autoStopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAutoStopDialog();
            }
        });


        // Reset is only reached through a confirmation dialog, so one tap cannot wipe the
        // settings.
        LinearLayout resetLayout = findViewById(R.id.linearLayoutReset);
        resetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResetDialog();
            }
        });


        final Switch soundEffectSwitch = findViewById(R.id.switchSoundEffect);
        soundEffectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                App.prefs.putBoolean("soundEffect", isChecked);
            }
        });
        findViewById(R.id.linearLayoutSoundEffect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundEffectSwitch.setChecked(!soundEffectSwitch.isChecked());
            }
        });


        // Rating and feedback are delegated to the ReviewDialog built in onCreate; this screen
        // only forwards the taps.
        LinearLayout rateLayout = findViewById(R.id.linearLayoutRate);
        rateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedbackHelper.openPlayStore();
            }
        });


        LinearLayout reportLayout = findViewById(R.id.linearLayoutReport);
        reportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedbackHelper.sendFeedbackEmail();
            }
        });


        LinearLayout shareLayout = findViewById(R.id.linearLayoutShare);
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareApp();
            }
        });


        LinearLayout policyLayout = findViewById(R.id.linearLayoutPrivacyPolicy);
        policyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrivacyPolicy();
            }
        });


        // Each promoted package follows the same pattern. If it is already installed, its row is
        // hidden and gets no listener. Otherwise a tap opens the app or its store page and records
        // the current PromoTracker.versionCode under "versionCodeOpen_" plus the package name.
        silentCameraNewLabel = findViewById(R.id.textViewNewLabelSilentCamera);
        if (isAppInstalled("com.tallavia.SilentCamera")) {
            findViewById(R.id.linearLayoutSilentCamera).setVisibility(View.GONE);
        }
        else{
            findViewById(R.id.linearLayoutSilentCamera).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAppOrStore("com.tallavia.SilentCamera");
                    // The key is written after openAppOrStore returns, so it is recorded even when
                    // the launch or store intent failed and was swallowed.
                    App.prefs.putInt("versionCodeOpen_com.tallavia.SilentCamera", PromoTracker.versionCode);
                }
            });
        }


        textScannerNewLabel = findViewById(R.id.textViewNewLabelTextScanner);
        if (isAppInstalled("com.tallavia.TextScanner")) {
            findViewById(R.id.linearLayoutTextScanner).setVisibility(View.GONE);
        }
        else{
            findViewById(R.id.linearLayoutTextScanner).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAppOrStore("com.tallavia.TextScanner");
                    App.prefs.putInt("versionCodeOpen_com.tallavia.TextScanner", PromoTracker.versionCode);
                }
            });
        }


        qrCodeReaderNewLabel = findViewById(R.id.textViewNewLabelQrCodeReader);
        if (isAppInstalled("com.tallavia.QRcodeReader")) {
            findViewById(R.id.linearLayoutQrCodeReader).setVisibility(View.GONE);
        }
        else{
            findViewById(R.id.linearLayoutQrCodeReader).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAppOrStore("com.tallavia.QRcodeReader");
                    App.prefs.putInt("versionCodeOpen_com.tallavia.QRcodeReader", PromoTracker.versionCode);
                }
            });
        }


        idPhotoNewLabel = findViewById(R.id.textViewNewLabelIdPhoto);
        if (isAppInstalled("com.tallavia.IdPhoto")) {
            findViewById(R.id.linearLayoutIdPhoto).setVisibility(View.GONE);
        }
        else{
            findViewById(R.id.linearLayoutIdPhoto).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAppOrStore("com.tallavia.IdPhoto");
                    App.prefs.putInt("versionCodeOpen_com.tallavia.IdPhoto", PromoTracker.versionCode);
                }
            });
        }


        compassNewLabel = findViewById(R.id.textViewNewLabelCompass);
        if (isAppInstalled("com.tallavia.Compass")) {
            findViewById(R.id.linearLayoutCompass).setVisibility(View.GONE);
        }
        else{
            findViewById(R.id.linearLayoutCompass).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAppOrStore("com.tallavia.Compass");
                    App.prefs.putInt("versionCodeOpen_com.tallavia.Compass", PromoTracker.versionCode);
                }
            });
        }


        calculatorNewLabel = findViewById(R.id.textViewNewLabelCalculator);
        if (isAppInstalled("com.tallavia.Calculator")) {
            findViewById(R.id.linearLayoutCalculator).setVisibility(View.GONE);
        }
        else{
            findViewById(R.id.linearLayoutCalculator).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAppOrStore("com.tallavia.Calculator");
                    App.prefs.putInt("versionCodeOpen_com.tallavia.Calculator", PromoTracker.versionCode);
                }
            });
        }


        magnifierNewLabel = findViewById(R.id.textViewNewLabelMagnifier);
        if (isAppInstalled("com.tallavia.Magnifier")) {
            findViewById(R.id.linearLayoutMagnifier).setVisibility(View.GONE);
        }
        else{
            findViewById(R.id.linearLayoutMagnifier).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAppOrStore("com.tallavia.Magnifier");
                    App.prefs.putInt("versionCodeOpen_com.tallavia.Magnifier", PromoTracker.versionCode);
                }
            });
        }


        timerNewLabel = findViewById(R.id.textViewNewLabelTimer);
        if (isAppInstalled("com.tallavia.Timer")) {
            findViewById(R.id.linearLayoutTimer).setVisibility(View.GONE);
        }
        else{
            findViewById(R.id.linearLayoutTimer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAppOrStore("com.tallavia.Timer");
                    App.prefs.putInt("versionCodeOpen_com.tallavia.Timer", PromoTracker.versionCode);
                }
            });
        }


        weatherNewLabel = findViewById(R.id.textViewNewLabelWeather);
        // Unlike the other promo rows, this one is shown only when the default language equals
        // Locale.JAPAN's language and the package is not installed. In every other case the row is
        // hidden.
        if (Locale.getDefault().getLanguage().equals(Locale.JAPAN.getLanguage()) && !isAppInstalled("com.tallavia.Weather")){
            findViewById(R.id.linearLayoutWeather).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAppOrStore("com.tallavia.Weather");
                    App.prefs.putInt("versionCodeOpen_com.tallavia.Weather", PromoTracker.versionCode);
                }
            });
        }
        else{
            findViewById(R.id.linearLayoutWeather).setVisibility(View.GONE);
        }


        // Must run last, because refreshViews dereferences premiumNewLabel, premiumSwitch and
        // every badge field assigned above.
        refreshViews();
    }


    /**
     * Offers the store link for this app, with the current language as the hl parameter, to any
     * app that accepts plain-text ACTION_SEND.
     */
    void shareApp(){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=" + Locale.getDefault().getLanguage());
        startActivity(intent);
    }


    /**
     * Shares the store link through one named package, and only when that package has a launch
     * intent. When the package is absent, nothing is started and no message is shown. Any
     * exception from starting the intent is caught and ignored.
     */
    void shareViaApp(String packageName){
        try {
            Intent appIntent = getPackageManager().getLaunchIntentForPackage(packageName);
            String url = "https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=" + Locale.getDefault().getLanguage();
            if (appIntent != null) {
                Intent intent = new Intent();
                // This one package gets a view intent on a custom URI scheme instead of
                // ACTION_SEND, with the recommend text and the URL placed in the URI path.
                if (packageName.equals("jp.naver.line.android")) {
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("line://msg/text/" + getString(R.string.recommend_text) + "     " + url));
                }
                else {
                    // Every other package gets a plain-text send intent restricted to that
                    // package, so no chooser appears.
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setPackage(packageName);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, url);
                }
                startActivity(intent);
            }
        }
        catch (Throwable e){
        }
    }


    /**
     * Builds a fresh dialog listing one label per autoStopValues entry. Picking an item stores
     * that value in seconds as "autoStopSec", refreshes the screen and closes the dialog.
     */
    void showAutoStopDialog(){
        dialog = new DialogHelper(this);
        dialog.setTitle(getString(R.string.auto_stop));
        String[] items = new String[autoStopValues.length];
        for (int i=0; i<autoStopValues.length; i++){
            // The labels follow the same three cases refreshViews uses, so the picker and the
            // summary text always agree.
            if (autoStopValues[i] == 0){
                items[i] = getString(R.string.none);
            }
            else if (autoStopValues[i] < 60){
                items[i] = autoStopValues[i] + getString(R.string.sec);
            }
            else {
                // Integer division turns seconds into whole minutes: 180 gives "3" plus the min
                // string, and 1800 gives "30".
                items[i] = autoStopValues[i] / 60 + getString(R.string.min);
            }
        }
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes autoStopValues directly, so tapping the third item stores
                // 30.
                App.prefs.putInt("autoStopSec", autoStopValues[position]);
                refreshViews();
                dialog.dismiss();
            }
        };
        dialog.showList(items, listener);
        dialog.show();
    }


    /**
     * Asks for confirmation before resetting. Only the positive button has a listener here; the
     * negative and neutral buttons are given null.
     */
    void showResetDialog(){
        dialog = new DialogHelper(this);
        dialog.setTitle(getString(R.string.reset));
        dialog.setMessageText(getString(R.string.reset_alert));
        dialog.setPositiveButtonRes(R.string.yes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // resetSettings runs before dismiss, so the screen is already refreshed when the
                // dialog closes.
                resetSettings();
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(getString(R.string.no), null);
        dialog.setNeutralButton(getString(R.string.cancel), null);
        dialog.show();
    }


    /**
     * Pulls every displayed value from its source of truth: switch states and the auto-stop text
     * from App.prefs, premium state from App.isPremium(), and badge visibility from PromoTracker.
     * It needs initViews to have assigned the view fields and onCreate to have created appStatus.
     */
    void refreshViews(){
        Switch autoStartSwitch = findViewById(R.id.switchAutoStart);
        // setChecked fires the change listener only when the state actually changes, and then it
        // writes back the value just read, so redrawing never changes the stored prefs.
        autoStartSwitch.setChecked(App.prefs.getBoolean("autoStart", false));

        Switch backgroundEnableSwitch = findViewById(R.id.switchBackgroundEnable);
        backgroundEnableSwitch.setChecked(App.prefs.getBoolean("backgroundEnable", false));

        Switch soundEffectSwitch = findViewById(R.id.switchSoundEffect);
        // Sound effects default to on when the key is missing, unlike the two other switches.
        soundEffectSwitch.setChecked(App.prefs.getBoolean("soundEffect", true));

        TextView autoStopText = findViewById(R.id.textViewAutoStop);
        int autoStopSec = App.prefs.getInt("autoStopSec", 0);
        // The summary uses the stored seconds. 0 shows the none string, 45 would show "45" plus
        // the sec string, and 90 would show "1" plus the min string, because whole minutes come
        // from integer division.
        if (autoStopSec == 0){
            autoStopText.setText(getString(R.string.none));
        }
        else if (autoStopSec < 60){
            autoStopText.setText(autoStopSec + getString(R.string.sec));
        }
        else{
            autoStopText.setText(autoStopSec / 60 + getString(R.string.min));
        }

        // Refreshes the tracker before the isEnabled queries below, so the badges reflect its
        // current state rather than the state from construction.
        appStatus.refresh();


        // Premium Edition
        if (appStatus.isEnabled(PurchaseActivity.class.getSimpleName())){
            premiumNewLabel.setVisibility(View.VISIBLE);
        }
        else{
            premiumNewLabel.setVisibility(View.GONE);
        }
        // Set on every refresh, so returning here after a purchase and refreshing shows the switch
        // on.
        premiumSwitch.setChecked(App.isPremium());


        // Silent Camera
        if (appStatus.isEnabled("com.tallavia.SilentCamera")){
            silentCameraNewLabel.setVisibility(View.VISIBLE);
        }
        else{
            silentCameraNewLabel.setVisibility(View.GONE);
        }


        // Text Scanner
        if (appStatus.isEnabled("com.tallavia.TextScanner")){
            textScannerNewLabel.setVisibility(View.VISIBLE);
        }
        else{
            textScannerNewLabel.setVisibility(View.GONE);
        }


        // QR Code Reader
        if (appStatus.isEnabled("com.tallavia.QRcodeReader")){
            qrCodeReaderNewLabel.setVisibility(View.VISIBLE);
        }
        else{
            qrCodeReaderNewLabel.setVisibility(View.GONE);
        }


        // ID Photo
        if (appStatus.isEnabled("com.tallavia.IdPhoto")){
            idPhotoNewLabel.setVisibility(View.VISIBLE);
        }
        else{
            idPhotoNewLabel.setVisibility(View.GONE);
        }


        // Compass
        if (appStatus.isEnabled("com.tallavia.Compass")){
            compassNewLabel.setVisibility(View.VISIBLE);
        }
        else{
            compassNewLabel.setVisibility(View.GONE);
        }


        // Calculator
        if (appStatus.isEnabled("com.tallavia.Calculator")){
            calculatorNewLabel.setVisibility(View.VISIBLE);
        }
        else{
            calculatorNewLabel.setVisibility(View.GONE);
        }


        // Magnifier
        if (appStatus.isEnabled("com.tallavia.Magnifier")){
            magnifierNewLabel.setVisibility(View.VISIBLE);
        }
        else{
            magnifierNewLabel.setVisibility(View.GONE);
        }


        // Timer
        if (appStatus.isEnabled("com.tallavia.Timer")){
            timerNewLabel.setVisibility(View.VISIBLE);
        }
        else{
            timerNewLabel.setVisibility(View.GONE);
        }


        // Weather
        if (appStatus.isEnabled("com.tallavia.Weather")){
            weatherNewLabel.setVisibility(View.VISIBLE);
        }
        else{
            weatherNewLabel.setVisibility(View.GONE);
        }
    }


    /**
     * Order matters here. The helpers must exist before initViews, whose final refreshViews uses
     * appStatus. The review check and the ad then run on the fully built layout, and a requested
     * purchase screen opens last, on top of it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getApplication();
        appStatus = new PromoTracker(this);
        feedbackHelper = new ReviewDialog(this);
        initViews();
        // Both counters default to 0 when never stored. ReviewDialog decides from them whether to
        // show its dialog now.
        int lightingNum = App.prefs.getInt("lightingNum", 0);
        int uncaughtException = App.prefs.getInt("uncaughtException", 0);
        feedbackHelper.checkAndShowDialog(lightingNum, uncaughtException);
        // Premium users get the ad frame hidden and no controller. Others load a native ad into
        // that frame, passing the background color resource.
        if (App.isPremium()){
            findViewById(R.id.frameLayoutNativeAd).setVisibility(View.GONE);
        }
        else{
            nativeAd = new NativeAdController(this, R.id.frameLayoutNativeAd);
            nativeAd.loadNativeAd(getColor(R.color.background));
        }
        // Checked after the screen is built, so closing the purchase screen returns to a settings
        // screen that is fully set up.
        openPurchaseIfRequested();
    }
}
