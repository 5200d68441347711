/*
 * Decides when to ask the user for a review and runs the chain of dialogs that follows. A caller
 * passes play and crash counts to checkAndShowDialog, and shouldShowDialog compares them with the
 * play count and time saved at the last prompt. If every threshold passes, showInitialDialog
 * opens. Its positive button leads to the rate dialog and the Play Store page, and its negative
 * button leads to the feedback dialog and an email draft. Both paths set "isRated", which stops
 * all later prompts. Showing the initial dialog records the new baseline in App.prefs.
 */
package com.tallavia.Flashlight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.access.ReviewHandle;

class ReviewDialog implements ReviewHandle {
    /**
     * Thresholds checked in shouldShowDialog. They are static and not final, so changing one
     * affects every instance.
     */
    static int minPlaysSinceLast = 10, minDaysSinceLast = 3, maxCrashes = 10;
    App app;
    Context context;
    /**
     * Play count from the most recent shouldShowDialog call. showInitialDialog saves it as the new
     * baseline unless it is zero.
     */
    int lastPlayNum = 0;

    /**
     * The context must be an Activity whose application is App, or the casts throw. Seeding the
     * last-prompt time on first construction makes the day count start now rather than at the
     * epoch, which would pass the day threshold at once.
     */
    ReviewDialog(Context context) {
        this.context = context;
        app = (App) ((Activity) context).getApplication();
        if (App.prefs.getLong("lastTime_ReviewDialog", 0L) == 0)
            App.prefs.putLong("lastTime_ReviewDialog", System.currentTimeMillis());
    }

    /**
     * Second step of the negative path, offering to send feedback by email. Because the dialog is
     * not cancelable, only its buttons close it.
     */
    private void showFeedbackDialog() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_review, ((Activity) context).findViewById(R.id.linearLayoutRateDialog));

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setView(layout);
        alert.setCancelable(false);

        final AlertDialog dialog = alert.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ((TextView) layout.findViewById(R.id.message)).setText(R.string.review_feedback_message);

        layout.findViewById(R.id.PositiveButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                App.logEvent("review_dialog", "action", "feedback_positive");
                dialog.dismiss();
                sendFeedbackEmail();
            }
        });
        layout.findViewById(R.id.NegativeButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                App.logEvent("review_dialog", "action", "feedback_negative");
                dialog.dismiss();
            }
        });

        // Skipped when the activity is finishing, because showing a dialog on a closing window can
        // throw.
        if (!((Activity) context).isFinishing())
            dialog.show();
    }

    /**
     * Second step of the positive path, asking for a rating. Only this dialog makes the star line
     * visible.
     */
    private void showRateDialog() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_review, ((Activity) context).findViewById(R.id.linearLayoutRateDialog));

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setView(layout);
        alert.setCancelable(false);

        final AlertDialog dialog = alert.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ((TextView) layout.findViewById(R.id.message)).setText(R.string.review_request_message);

        TextView tvStars = layout.findViewById(R.id.textView5Stars);
        tvStars.setVisibility(View.VISIBLE);
        tvStars.setText(R.string.five_stars);

        layout.findViewById(R.id.PositiveButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                App.logEvent("review_dialog", "action", "review_positive");
                dialog.dismiss();
                openPlayStore();
            }
        });
        layout.findViewById(R.id.NegativeButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                App.logEvent("review_dialog", "action", "review_negative");
                dialog.dismiss();
            }
        });

        if (!((Activity) context).isFinishing())
            dialog.show();
    }

    /**
     * Prefers the Gmail app when it is installed and targets it directly. Otherwise it falls back
     * to a mailto SENDTO intent that any mail app can handle. The body carries the maker, device,
     * model, Android release and the app's version code. Any exception, including having no app to
     * handle the intent, is caught and ignored.
     */
    void sendFeedbackEmail() {
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

            Intent emailIntent;
            if (context.getPackageManager().getLaunchIntentForPackage("com.google.android.gm") == null)
                emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@app.example", null));
            else {
                emailIntent = new Intent();
                emailIntent.setAction(Intent.ACTION_SEND);
                emailIntent.setType("text/Gmail");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
                emailIntent.setPackage("com.google.android.gm");
            }
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[" + context.getString(R.string.app_name) + "] " + context.getString(R.string.report));
            emailIntent.putExtra(Intent.EXTRA_TEXT,
                    context.getString(R.string.report_message)
                            + "\n\n\n\n\n"
                            + "[Device]"
                            + "\nVendor: " + Build.MANUFACTURER
                            + "\nModel: " + Build.DEVICE + " (" + Build.MODEL + ")"
                            + "\nAndroid: " + Build.VERSION.RELEASE + "\nVersion: " + versionCode + " ");
            context.startActivity(emailIntent);
        } catch (Throwable e) {
        }
    }

    /**
     * isRated is set before the launch, so the user is not prompted again even if startActivity
     * throws.
     */
    void openPlayStore() {
        try {
            App.prefs.putBoolean("isRated", true);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
            // Pinning the Play Store package means the launch throws, and is ignored, when that
            // app is absent, instead of opening a browser.
            intent.setPackage("com.android.vending");
            context.startActivity(intent);
        } catch (Throwable e) {
        }
    }

    /**
     * Records playingCount for the next baseline, even when it returns false. Returns true only
     * when the app is not yet rated and all three thresholds pass. Example: with baseline 5, 3
     * days elapsed and crashCount 2, playingCount 15 gives playCount 10 and true, while 14 gives 9
     * and false.
     */
    boolean shouldShowDialog(int playingCount, int crashCount) {
        lastPlayNum = playingCount;
        if (!App.prefs.getBoolean("isRated", false)) {
            // Plays since the last prompt. The baseline stays 0 until a prompt is shown with a
            // non-zero play count.
            int playCount = playingCount - App.prefs.getInt("lastPlayNum_ReviewDialog", 0);
            // Whole days, truncated. For example, 2.9 days counts as 2, which is still below
            // minDaysSinceLast of 3.
            int daysSinceLast = (int) ((System.currentTimeMillis() - App.prefs.getLong("lastTime_ReviewDialog", 0L)) / DateUtils.DAY_IN_MILLIS);
            // All three must hold. Once crashCount exceeds maxCrashes, no prompt is offered.
            if (playCount >= minPlaysSinceLast && daysSinceLast >= minDaysSinceLast && crashCount <= maxCrashes)
                return true;
        }
        return false;
    }

    /**
     * First dialog in the chain. The positive button goes to showRateDialog. The negative button
     * goes to showFeedbackDialog and sets isRated, so the chain never starts again.
     */
    void showInitialDialog() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_review, ((Activity) context).findViewById(R.id.linearLayoutRateDialog));

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setView(layout);
        alert.setCancelable(false);

        final AlertDialog dialog = alert.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ((TextView) layout.findViewById(R.id.message)).setText(R.string.review_initial_message);

        layout.findViewById(R.id.PositiveButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                showRateDialog();
            }
        });
        layout.findViewById(R.id.NegativeButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                showFeedbackDialog();
                App.prefs.putBoolean("isRated", true);
            }
        });

        if (!((Activity) context).isFinishing()) {
            dialog.show();
            // Baselines update only when the dialog actually shows, so a finishing activity leaves
            // the next check unchanged. A zero play count keeps the old play baseline, but the
            // time is still reset.
            if (lastPlayNum != 0) App.prefs.putInt("lastPlayNum_ReviewDialog", lastPlayNum);
            App.prefs.putLong("lastTime_ReviewDialog", System.currentTimeMillis());
        }
    }

    /**
     * Returns true whenever the thresholds pass, even if showInitialDialog skips showing because
     * the activity is finishing.
     */
    boolean checkAndShowDialog(int playingCount, int crashCount) {
        if (shouldShowDialog(playingCount, crashCount)) {
            showInitialDialog();
            return true;
        }
        return false;
    }
}
