/*
 * Settings screen that receives a background color and a fade-out time in seconds through its
 * start intent. The user can change the color with a color picker and the time from a fixed list.
 * Both values go back to the caller as the activity result when Back is pressed. It also opens the
 * battery-optimization exemption request, a support email, and a share chooser, and shows an
 * Appodeal MREC ad while it is in the foreground.
 */
package com.cynoto.fan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appodeal.ads.Appodeal;

import java.util.Arrays;

import analytics.EventLogger;

import yuku.ambilwarna.AmbilWarnaDialog;

public class SettingsActivity extends Activity {
    int selectedColor;
    int fadeOutSeconds;
    LinearLayout colorPreview;
    Button fadeOutButton;
    Button batteryButton;
    TextView batteryHintText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Bundle extras = getIntent().getExtras();
        // The extras must be present. The "COLOR" and "FADEINT" keys are the same ones
        // onBackPressed returns.
        selectedColor = extras.getInt("COLOR");
        colorPreview = findViewById(R.id.colorPreviewLayout);
        colorPreview.setBackgroundColor(selectedColor);
        fadeOutSeconds = extras.getInt("FADEINT");
        fadeOutButton = findViewById(R.id.fadeOutBtn);
        fadeOutButton.setText(getResources().getString(R.string.fadeout) + ": " + Integer.toString(fadeOutSeconds));
        batteryButton = findViewById(R.id.batteryBtn);
        batteryHintText=findViewById(R.id.batteryText);
    }

    public void BatteryOptimizationClick(View v) {
        try {
            Intent intent = new Intent();
            intent.setData(Uri.parse("package:" + getPackageName()));
            intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            startActivity(intent);

            // Logged only when startActivity didn't throw. Any failure logs "battery opt error"
            // instead.
            EventLogger.getInstance().logEvent("battery opt", 1);
        } catch (Exception ignored) {
            EventLogger.getInstance().logEvent("battery opt error", 1);
        }

    }

    public void ContactClick(View v) {
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The subject is the app label, the version name (empty if it can't be found) and the
        // battery flags from getBatteryStatus.
        String versionMessage = getApplicationInfo().loadLabel(getPackageManager()).toString() + " " + versionName
                + " " + getBatteryStatus();
        sendEmail(new String[]{"support@fan-app.example"}, versionMessage);
    }

    public void SelectColorClick(View v) {
        AmbilWarnaDialog ambilWarnaDialog = new AmbilWarnaDialog(this, selectedColor,
                new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    // Only OK updates the color. Cancel keeps the previous one.
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        colorPreview.setBackgroundColor(color);
                        selectedColor = color;
                    }

                    public void onCancel(AmbilWarnaDialog dialog) {}});
        ambilWarnaDialog.show();
    }

    public void SelectFadeOutClick(View v) {
        final String[] list = {"0", "1", "2", "3", "5", "10","15", "20", "30", "45","60"};
        // Looks the current value up as text. A value not in the list, such as 4, preselects index
        // 4 ("5"), but fadeOutSeconds itself changes only when an item is picked.
        int index = Arrays.asList(list).indexOf(Integer.toString(fadeOutSeconds));
        if (index == -1) {
            index = 4;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.fadeout));
        builder.setSingleChoiceItems(
                list,
                index,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fadeOutSeconds = Integer.parseInt(list[which]);
                        fadeOutButton.setText(getResources().getString(R.string.fadeout) + ": " + list[which]);
                        dialog.dismiss();
                    }
                }
        );
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void ShareClick(View v) {
        EventLogger.getInstance().logEvent("share", 1);
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.message_subject));
        sharingIntent.putExtra(
                android.content.Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.example.fan");
        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_title)));
    }

    public void sendEmail(String[] recipients, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // When no mail app can handle mailto:, nothing happens and the user gets no message.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }
    public String getBatteryStatus()
    {
        // Builds the flags from right to left: "+" if the app is exempt from battery optimization,
        // otherwise "-". Then "t" and the minutes are prepended when loopMode is 0, then "p" when
        // power-save mode is on. Exempt, loopMode 0, 30 minutes and power save together give
        // "pt30+".
        String flagsString="-";
        if (MainActivity.powerManager.isIgnoringBatteryOptimizations(getPackageName()))
            flagsString="+";
        if(MainActivity.loopMode==0)
            flagsString="t"+MainActivity.playMinutes+flagsString;
        if(MainActivity.powerManager.isPowerSaveMode())
            flagsString="p"+flagsString;
        return flagsString;
    }

    @Override
    public void onBackPressed() {
        Intent output = new Intent();
        output.putExtra("COLOR", selectedColor);
        output.putExtra("FADEINT", fadeOutSeconds);
        // The result must be set before super.onBackPressed() finishes the activity. Leaving any
        // other way returns no data.
        setResult(RESULT_OK, output);
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        Appodeal.hide(this, Appodeal.MREC);
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Fills the shared PowerManager if MainActivity hasn't, because getBatteryStatus and the
        // check below use it.
        if(MainActivity.powerManager==null)
        {
            MainActivity.powerManager=(PowerManager)getSystemService(POWER_SERVICE);
        }
        if (MainActivity.powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
            // Once the app is exempt, the battery button and hint are hidden. Nothing here makes
            // them visible again.
            batteryButton.setVisibility(View.GONE);batteryHintText.setVisibility(View.GONE);
        }

        // The view id must be set before show() so the MREC ad has a place in this layout.
        Appodeal.setMrecViewId(R.id.appodeal_mrec_view);
        Appodeal.show(this, Appodeal.MREC,"settings");
    }
}
