/*
 * Opens SettingsActivity with the COLOR and FADEINT extras MainActivity sends and checks each
 * control: the colour picker, the fade-out list, the battery-exemption request, support mail,
 * sharing, the MREC banner and getBatteryStatus. back() presses Back and returns the result intent
 * MainActivity would receive. lastLog() reads the newest EventLogger message, whose number counts
 * how often that action was logged.
 */
package com.cynoto.fan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

public class SettingsActivityTest extends FanTest {
    ActivityController<SettingsActivity> open(int color, int fadeOutSeconds) {
        // The intent has no component; start() builds the activity class directly.
        return start(SettingsActivity.class, new Intent().putExtra("COLOR", color).putExtra("FADEINT", fadeOutSeconds));
    }

    static Intent back(SettingsActivity settings) {
        settings.onBackPressed();
        // The result is read after Back, since the asserts find it set there; the round trip in
        // MainActivityTest relies on the same order.
        return shadowOf(settings).getResultIntent();
    }

    static String lastLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("EventLogger");
        // Throws when nothing was logged under the tag, so callers use it only after a logged
        // action.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void pickColour() {
        SettingsActivity settings = open(0xFFFF0000, 5).get();
        settings.findViewById(R.id.colorBtn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Lets the dialog lay out so the hue strip has a measured height to touch.
        ShadowLooper.idleMainLooper();
        View hue = dialog.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
        assertTrue(hue.getMeasuredHeight() > 0);
        long now = SystemClock.uptimeMillis();
        // A touch at x 1, halfway down the strip, picks the middle of the hue bar; the asserts
        // expect it to come out as 0xFF00FFFF.
        hue.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, hue.getMeasuredHeight() / 2f, 0));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0xFF00FFFF, ((ColorDrawable) settings.colorPreview.getBackground()).getColor());
        assertEquals(0xFF00FFFF, back(settings).getIntExtra("COLOR", 0));
    }

    @Test
    public void pickFadeOut() {
        SettingsActivity settings = open(0, 10).get();
        settings.findViewById(R.id.fadeOutBtn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // An opening value of 10 preselects position 5; position 6 stands for 15.
        assertEquals(5, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(6);
        assertEquals("Fade-out: 15", ((Button) settings.findViewById(R.id.fadeOutBtn)).getText().toString());
        assertEquals(15, back(settings).getIntExtra("FADEINT", 0));
    }

    @Test
    public void askForBatteryExemption() {
        SettingsActivity settings = open(0, 5).get();
        settings.findViewById(R.id.batteryBtn).performClick();
        Intent asked = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        assertEquals(Uri.parse("package:com.cynoto.fan"), asked.getData());
        assertEquals("battery opt 1", lastLog());

        // With activity checking on, Robolectric throws when nothing resolves the intent, so the
        // second click takes the error path and logs its own counter.
        shadowOf(settings.getApplication()).checkActivities(true);
        settings.findViewById(R.id.batteryBtn).performClick();
        assertEquals("battery opt error 1", lastLog());

        // MainActivity.powerManager is read here after only SettingsActivity was opened, so
        // opening it has filled the static; a newly opened screen then hides the button and its
        // text for an exempt app.
        shadowOf(MainActivity.powerManager).setIgnoringBatteryOptimizations("com.cynoto.fan", true);
        SettingsActivity exempt = open(0, 5).get();
        assertEquals(View.GONE, exempt.findViewById(R.id.batteryBtn).getVisibility());
        assertEquals(View.GONE, exempt.findViewById(R.id.batteryText).getVisibility());
    }

    @Test
    public void contactSupportByMail() {
        SettingsActivity settings = open(0, 5).get();
        settings.findViewById(R.id.contactBtn).performClick();
        // With no app resolving mailto, the click starts nothing.
        assertNull(shadowOf(settings).getNextStartedActivity());

        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "Compose";
        // Registering one handler for SENDTO mailto makes the same click start the mail intent.
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        settings.findViewById(R.id.contactBtn).performClick();
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"support@fan-app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Fan 1.0 -", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void shareThroughChooser() {
        SettingsActivity settings = open(0, 5).get();
        settings.findViewById(R.id.shareBtn).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the plain-text send intent, which carries an https link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://"));
        assertEquals("share 1", lastLog());
    }

    @Test
    public void mrecShownOnResumeHiddenOnPause() {
        ActivityController<SettingsActivity> controller = open(0, 5);
        View mrec = controller.get().findViewById(R.id.appodeal_mrec_view);
        // setup() ran onResume, which showed the banner; pause hides it again.
        assertEquals(View.VISIBLE, mrec.getVisibility());
        controller.pause();
        assertEquals(View.GONE, mrec.getVisibility());
    }

    @Test
    public void rulesBatteryCodeAndFadeOutPreselection() {
        SettingsActivity settings = open(0, 7).get();
        assertEquals("-", settings.getBatteryStatus());
        // The status reads the static loopMode and the power manager at call time, so changing
        // them alters the next result without reopening the screen.
        MainActivity.loopMode = 0;
        shadowOf(MainActivity.powerManager).setIsPowerSaveMode(true);
        shadowOf(MainActivity.powerManager).setIgnoringBatteryOptimizations("com.cynoto.fan", true);
        assertEquals("pt30+", settings.getBatteryStatus());

        settings.findViewById(R.id.fadeOutBtn).performClick();
        // An opening value of 7 preselects position 4.
        assertEquals(4, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
    }
}
