/*
 * Checks the app-open ad flow of MyApplication. A loaded ad is shown when the process returns from
 * the background with stopPending set, mutes the music stream while up and restores it once
 * closed. With the ids the app carries, every load fails, rotating through five ids three times
 * before attempts stop.
 */
package com.cynoto.fan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MyApplicationTest extends FanTest {
    @Test
    public void adShowsOnReturnWithMusicMutedThenRestored() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // An id of this form makes the load succeed; the load result arrives on the main looper,
        // hence the idle below.
        app.adUnitId1 = "ca-app-pub-1234567890123456/1234567890";
        ActivityController<MainActivity> controller = launch();
        ShadowLooper.idleMainLooper();
        assertTrue(app.isAdAvailable());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        controller.get().stopPending = true;
        controller.pause().stop();
        // Idles long enough for ProcessLifecycleOwner's delayed stop event, so the app counts as
        // in the background before the restart.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        controller.restart();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(controller.get().stopPending);
        assertEquals("OpenAd asked 1", ShadowLog.getLogsForTag("EventLogger").get(0).msg);
        assertEquals("OpenAd shown 1", ShadowLog.getLogsForTag("EventLogger").get(1).msg);

        // Closing the ad is posted after it shows; running it brings the volume back to 7 and uses
        // up the ad.
        ShadowLooper.idleMainLooper();
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(app.isAdAvailable());
    }

    @Test
    public void shippedIdsFailFifteenTimesInRotationThenStop() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        app.requestAd(launch().get());
        app.showDebugToasts = true;
        List<String> tried = new ArrayList<>(Arrays.asList(app.currentAdUnitId));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs the queued tasks one at a time; a rise in loadAttempts marks a new attempt, whose
        // id is recorded.
        while (!looper.isIdle()) {
            looper.runOneTask();
            if (app.loadAttempts > tried.size())
                tried.add(app.currentAdUnitId);
        }
        List<String> round = Arrays.asList(app.adUnitId1, app.adUnitId2, app.adUnitId3, app.adUnitId4, app.adUnitId5);
        List<String> expected = new ArrayList<>(round);
        expected.addAll(round);
        expected.addAll(round);
        assertEquals(expected, tried);
        assertFalse(app.isAdAvailable());
        assertEquals("open ad failed total 15", ShadowToast.getTextOfLatestToast());
    }
}
