/*
 * Robolectric tests that drive MainActivity through its views and then feed the recorded service
 * calls to one PlayService, checking its track, volume, notification and stop state, plus the
 * sleep-timer fade and the settings round trip. Nothing reaches PlayService until runService takes
 * each start and stop intent that was recorded and delivers it. Keeping one ServiceController in
 * service sends every start to the same instance. Each test calls runService after an action
 * before reading service state.
 */
package com.cynoto.fan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioTrack;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class MainActivityTest extends FanTest {
    /**
     * Null until the first recorded start; later starts reuse this controller, as Android delivers
     * repeated starts to one running service.
     */
    ServiceController<PlayService> service;

    /** Hands PlayService the starts and stops that MainActivity asked of Android. */
    PlayService runService() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Drains every start recorded since the last call, in order, so each slider move is
        // delivered.
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            if (service == null)
                service = Robolectric.buildService(PlayService.class, intent).create();
            // Flags 0 and start id 1 on every delivery.
            service.withIntent(intent).startCommand(0, 1);
        }
        // Only one recorded stop is consumed per call; it destroys the service, which releases its
        // track.
        if (app.getNextStoppedService() != null)
            service.destroy();
        return service.get();
    }

    @Test
    public void launcherStartsApplicationAndMainActivity() {
        MainActivity main = launch().get();
        assertTrue(main.getApplication() instanceof MyApplication);
        assertFalse(main.isFinishing());
        assertNotNull(MainActivity.powerManager);
    }

    @Test
    public void playSwitchSoundAndStop() {
        MainActivity main = launch().get();
        main.findViewById(R.id.playBtn).performClick();
        PlayService playService = runService();
        AudioTrack first = playService.audioTrack;
        assertEquals(R.raw.sound1, playService.currentSound);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, first.getPlayState());

        Notification notification = shadowOf(playService).getLastForegroundNotification();
        assertEquals("Playing", shadowOf(notification).getContentText());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        main.findViewById(R.id.sound2).performClick();
        runService();
        assertEquals(R.raw.sound2, playService.currentSound);
        // A new sound builds a new track and releases the old one, whose state then reads
        // uninitialized.
        assertNotSame(first, playService.audioTrack);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, first.getState());

        AudioTrack second = playService.audioTrack;
        main.findViewById(R.id.stopBtn).performClick();
        runService();
        assertEquals(AudioTrack.STATE_UNINITIALIZED, second.getState());
        assertEquals(1, playService.isStopped);
        assertTrue(shadowOf(playService).isForegroundStopped());
    }

    @Test
    public void gainChangeKeepsTrackAndSetsVolume() {
        MainActivity main = launch().get();
        main.findViewById(R.id.playBtn).performClick();
        PlayService playService = runService();
        AudioTrack track = playService.audioTrack;
        ((SeekBar) main.findViewById(R.id.gainBar)).setProgress(40);
        // Delivers the start sent by the gainBar listener with gain 40; the track is kept and the
        // volume becomes 40 / 100 = 0.4.
        runService();
        assertSame(track, playService.audioTrack);
        assertEquals(0.4f, playService.outputVolume, 1e-6);
    }

    @Test
    public void oscillationLowersThenRaisesVolumeTimesGain() throws InterruptedException {
        MainActivity main = launch().get();
        main.findViewById(R.id.oscCheck).performClick();
        ((SeekBar) main.findViewById(R.id.speedBar)).setProgress(20);//30 ms ticks
        ((SeekBar) main.findViewById(R.id.gainBar)).setProgress(50);
        // The sliders were moved before Play, so nothing was sent until now; this one start
        // carries all of them.
        main.findViewById(R.id.playBtn).performClick();
        PlayService playService = runService();
        assertEquals(1, playService.oscEnabled);
        float lowest = 1;
        boolean rose = false;
        // Polls in real time, at most 300 rounds of about 10 ms, until the volume rises above the
        // lowest value seen, which shows one full dip.
        for (int i = 0; i < 300 && !rose; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            if (playService.outputVolume == 0) continue;//the ticker has sent no tick yet
            lowest = Math.min(lowest, playService.outputVolume);
            rose = playService.outputVolume > lowest;
            // Each sample must equal the oscillation volume times the 50 percent gain.
            assertEquals(playService.currentVolume * 50 / 100, playService.outputVolume, 1e-6);
        }
        // The dip must reach 0.5 - 0.075 = 0.425, within 0.01.
        assertEquals(0.5f - 0.15f * 0.5f, lowest, 0.01f);
        assertTrue(rose);
        // Stopping destroys the service before the test ends.
        main.findViewById(R.id.stopBtn).performClick();
        runService();
    }

    @Test
    public void sleepTimerFadesOutThenStops() {
        MainActivity main = launch().get();
        main.findViewById(R.id.timerBtn).performClick();
        // Item 1 is the one-minute entry, so the timer is armed before Play.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);//1 minute
        assertEquals(0, MainActivity.loopMode);
        assertEquals(1, MainActivity.playMinutes);
        // 2 seconds make a 20-step fade of 100 ms each.
        main.fadeOutSeconds = 2;
        main.findViewById(R.id.playBtn).performClick();
        PlayService playService = runService();

        // The first 60 s fire the timer; the next second runs about ten fade steps, leaving close
        // to half the gain.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        runService();
        assertTrue(playService.outputVolume < 0.6f && playService.outputVolume > 0.4f);
        assertFalse(main.stopPending);

        // 1100 ms covers the remaining steps plus the run that calls StopClick and sets
        // stopPending.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        runService();
        assertEquals(1, playService.isStopped);
        assertTrue(main.stopPending);
    }

    @Test
    public void settingsRoundTripColoursMainScreen() {
        MainActivity main = launch().get();
        main.findViewById(R.id.settingsBtn).performClick();
        // The intent MainActivity sent is handed to a real SettingsActivity, so both activities
        // see the same extras.
        Intent toSettings = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingsActivity settings = start(SettingsActivity.class, toSettings).get();
        assertEquals(main.selectedColor, settings.selectedColor);
        settings.findViewById(R.id.fadeOutBtn).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(list).clickOnItem(5);//"10"
        settings.selectedColor = 0xFF112233;
        // Back sets the result with the picked colour and fade-out; receiveResult then feeds it to
        // onActivityResult.
        settings.onBackPressed();

        shadowOf(main).receiveResult(toSettings, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertEquals(10, main.fadeOutSeconds);
        assertEquals(0xFF112233, ((android.graphics.drawable.ColorDrawable) main.mainLayout.getBackground()).getColor());
    }
}
