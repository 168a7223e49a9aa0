/*
 * Drives the playback screen: the seek bars, sound buttons and oscillation box feed sendPlay,
 * which starts PlayService with the full set of controls each time, but only while playing is set.
 * PlayClick sets playing, sends the first start and arms the sleep timer. StopClick clears
 * playing, cancels any fade and stops the service. The timer posts the fadeOut runnable on the
 * main-thread handler, which lowers the gain in 100 ms steps and then calls StopClick. Colour and
 * fade-out length go out to SettingsActivity and come back in onActivityResult.
 */
package com.cynoto.fan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import java.util.Arrays;

import analytics.EventLogger;

public class MainActivity extends Activity {
    /**
     * Static and filled once in onResume, so it outlives this activity; FanTest sets it back to
     * null to act like a new process.
     */
    static PowerManager powerManager;
    /**
     * Static like playMinutes, so the timer choice outlives a recreated activity; startTimer arms
     * the countdown only for the value 0.
     */
    static int loopMode = 1;//0: sleep timer on, else play until stopped
    static int playMinutes = 30;
    boolean debugMode;
    boolean stopPending;
    EventLogger logger = EventLogger.getInstance();

    int selectedColor = 0xFFB3E5FC;
    int fadeOutSeconds = 5;
    int soundId = R.raw.sound1;
    boolean playing;
    int fadeSteps;//100 ms steps left in the fade-out
    Handler handler = new Handler();
    LinearLayout mainLayout;
    CheckBox oscCheck;
    SeekBar speedBar;
    SeekBar depthBar;
    SeekBar gainBar;
    Button timerButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        debugMode = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        mainLayout = findViewById(R.id.mainLayout);
        mainLayout.setBackgroundColor(selectedColor);
        oscCheck = findViewById(R.id.oscCheck);
        speedBar = findViewById(R.id.speedBar);
        depthBar = findViewById(R.id.depthBar);
        gainBar = findViewById(R.id.gainBar);
        timerButton = findViewById(R.id.timerBtn);
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                update();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {}
        };
        speedBar.setOnSeekBarChangeListener(listener);
        depthBar.setOnSeekBarChangeListener(listener);
        gainBar.setOnSeekBarChangeListener(listener);
    }

    /**
     * Sends the controls to PlayService, which rebuilds the track only when the sound or the
     * oscillation changes.
     */
    void sendPlay(int gain) {
        Intent intent = new Intent(this, PlayService.class);
        intent.putExtra("SOUND", soundId);
        intent.putExtra("OSC", oscCheck.isChecked() ? 1 : 0);
        intent.putExtra("OSC_SPEED", speedBar.getProgress() + 10);//10 to 100 ms per tick
        intent.putExtra("OSC_DEPTH", depthBar.getProgress());
        // The gain arrives as a parameter instead of being read here, so fadeOut can send a
        // lowered value while gainBar keeps the user's setting.
        intent.putExtra("GAIN", gain);
        ContextCompat.startForegroundService(this, intent);
    }

    void update() {
        // While playing is unset, slider and button changes stay only in the views and soundId;
        // PlayClick later sends them all in one start.
        if (playing)
            sendPlay(gainBar.getProgress());
    }

    public void SoundClick(View v) {
        // Any view other than sound2 selects sound1.
        soundId = v.getId() == R.id.sound2 ? R.raw.sound2 : R.raw.sound1;
        update();
    }

    public void OscClick(View v) {
        update();
    }

    public void PlayClick(View v) {
        // playing must be set before update, or update sends nothing; the timer is armed after the
        // first start has been sent.
        playing = true;
        update();
        startTimer();
    }

    public void StopClick(View v) {
        playing = false;
        // Removing the fade first keeps a pending fade step from sending a new start after the
        // service is stopped. v is unused, so fadeOut can pass null.
        handler.removeCallbacks(fadeOut);
        stopService(new Intent(this, PlayService.class));
    }

    void startTimer() {
        handler.removeCallbacks(fadeOut);
        if (playing && loopMode == 0) {
            // Example: 5 fade-out seconds give 50 steps of 100 ms.
            fadeSteps = fadeOutSeconds * 10;
            // The long literal keeps minutes times 60000 out of int arithmetic; 30 minutes gives
            // 1,800,000 ms. Because the old callback was removed first, each call restarts the
            // countdown from now.
            handler.postDelayed(fadeOut, playMinutes * 60000L);
        }
    }

    /**
     * At the timer's end, steps the gain down to 0 over the fade-out seconds, then stops and asks
     * for an app-open ad on the next return to the foreground.
     */
    final Runnable fadeOut = new Runnable() {
        public void run() {
            if (fadeSteps > 0) {
                fadeSteps--;
                // fadeSteps is lowered before use, so the last step sends 0. With 2 seconds (20
                // steps) and gain 100, integer division sends 95, 90, ... 5, 0, and the run after
                // that stops.
                sendPlay(gainBar.getProgress() * fadeSteps / (fadeOutSeconds * 10));
                handler.postDelayed(this, 100);
            } else {
                StopClick(null);
                stopPending = true;
            }
        }
    };

    public void TimerClick(View v) {
        final String[] list = {getResources().getString(R.string.timer_off), "1", "5", "10", "15", "30", "60", "90"};
        // With the timer on, the current minutes are looked up among the labels; a value not
        // listed gives -1, so no item is checked. With the timer off, item 0 is checked.
        int index = loopMode == 0 ? Arrays.asList(list).indexOf(Integer.toString(playMinutes)) : 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.timer));
        builder.setSingleChoiceItems(list, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 turns the timer off; any other item turns it on and parses its label as
                // the minutes, so tapping "5" gives loopMode 0 and playMinutes 5.
                loopMode = which == 0 ? 1 : 0;
                if (which > 0)
                    playMinutes = Integer.parseInt(list[which]);
                timerButton.setText(getResources().getString(R.string.timer) + ": " + list[which]);
                // Restarting here re-arms or cancels the countdown at once if playing.
                startTimer();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public void SettingsClick(View v) {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("COLOR", selectedColor);
        intent.putExtra("FADEINT", fadeOutSeconds);
        // onActivityResult does not check this request code.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Missing extras keep the current values.
            selectedColor = data.getIntExtra("COLOR", selectedColor);
            fadeOutSeconds = data.getIntExtra("FADEINT", fadeOutSeconds);
            mainLayout.setBackgroundColor(selectedColor);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Kept in a static field that other code reads as MainActivity.powerManager.
        if (powerManager == null)
            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // An app-open ad loads now, so one is ready when the process next returns.
        ((MyApplication) getApplication()).requestAd(this);
    }
}
