/*
 * Loads and shows one app-open ad for the whole app, and mutes music playback while that ad is on
 * screen. A load walks through the five ad unit ids in turn, at most retryRounds times, and each
 * failure triggers the next attempt. Activity callbacks record the last started activity. When the
 * process comes back to the foreground and that activity is a MainActivity with stopPending set,
 * the ad is shown there. AppOpenAdManager is an inner class, so it reads and writes this class's
 * counters, ids, volume and toast flag directly.
 */
package com.cynoto.fan;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {

    public interface OnAdCompleteListener {
        void onDone();
    }

    /**
     * Must match the number of adUnitId fields, because loadAd's selection chain picks among
     * exactly five ids and the attempt cap is retryRounds*adUnitCount, which is 15.
     */
    int adUnitCount=5;
    String adUnitId1="YOUR_AD_UNIT_ID_1";
    String adUnitId2="YOUR_AD_UNIT_ID_2";
    String adUnitId3="YOUR_AD_UNIT_ID_3";
    String adUnitId4="YOUR_AD_UNIT_ID_4";
    String adUnitId5="YOUR_AD_UNIT_ID_5";
    String currentAdUnitId=adUnitId1;
    /**
     * Attempts used by the current load request. requestAd resets it, and loadAd stops at the cap.
     */
    int loadAttempts=0;
    int retryRounds=3;
    AudioManager audioManager;
    /**
     * Music-stream volume captured when an ad appears, written back when the ad is dismissed.
     */
    int savedVolume;
    /**
     * Copied from MainActivity.debugMode on each process start. Every Toast in loadAd depends on
     * it.
     */
    boolean showDebugToasts=false;

    private AppOpenAdManager adManager;
    private Activity currentActivity;

    /**
     * True only when an ad object exists and it was loaded less than 4 hours ago.
     */
    public boolean isAdAvailable(){
        return adManager.isAdValid();
    }
    /**
     * The counter is reset only when no load is in flight, so a new request gets the full 15
     * attempts and can't restart a chain that is still running.
     */
    public void requestAd(Activity activity)
    {
        if (!adManager.isLoading)
        {
            loadAttempts=0;
            adManager.loadAd(activity);
        }
    }

    public void showAdIfAvailable(Activity activity)
    {
        adManager.showAd(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Skipped while an ad is showing, so an activity started during the ad never replaces the
        // app's own activity as the later show target.
        if(!adManager.isShowing)
        currentActivity=activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        // ProcessLifecycleOwner sends onStart when the app returns to the foreground, not for each
        // activity.
        DefaultLifecycleObserver.super.onStart(owner);
        if(currentActivity instanceof MainActivity) {
            showDebugToasts = ((MainActivity) currentActivity).debugMode;

            if(((MainActivity) currentActivity).stopPending)
            {
                // Blocks the calling thread for 100 ms before showing. stopPending is cleared only
                // after showAd has been called.
                try {
                    Thread.sleep(100);
                }catch(Exception ignored){}
                adManager.showAd(currentActivity);
                ((MainActivity) currentActivity).stopPending=false;
            }


        }

    }

    @Override
    public void onStop(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both observers read adManager when something starts, so adManager must be assigned
        // before either of them sees a start event.
        registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get()
                .getLifecycle()
                .addObserver(this);
        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        adManager = new AppOpenAdManager();
    }



    private class AppOpenAdManager
    {
        /**
         * Holds at most one loaded ad. Dismissal or a failed show sets it back to null.
         */
        private AppOpenAd appOpenAd = null;
        private boolean isLoading = false;
        /**
         * Set before show() and cleared in both end callbacks. It blocks a second show and freezes
         * currentActivity.
         */
        private boolean isShowing = false;

        public AppOpenAdManager() {
        }

        private boolean isAdValid() {
            return appOpenAd != null && isLoadedWithin(4);
        }

        /**
         * Epoch milliseconds of the last successful load. At 0 the age check fails.
         */
        private long loadTime = 0;

        private void loadAd(Context context) {

            if (isLoading ||isAdValid()) {
                return;
            }

            // Once the cap is reached, further calls do nothing until requestAd resets the
            // counter.
            if(loadAttempts==retryRounds*adUnitCount)
            {
                if(showDebugToasts)
                Toast.makeText(getApplicationContext(), "open ad failed total " + (retryRounds*adUnitCount), Toast.LENGTH_SHORT).show();
                return;
            }

            if(loadAttempts==0&&showDebugToasts)
            Toast.makeText(getApplicationContext(), "open ad load started", Toast.LENGTH_SHORT).show();


            loadAttempts++;
            // After the increment, loadAttempts/adUnitCount*adUnitCount rounds down to a multiple
            // of 5, so the remainder picks the id. For example, attempt 7 gives 5+2, which selects
            // id 2. Attempt 10 gives 10, and no +1..+4 branch matches, so id 5 is used. The result
            // is ids 1 to 5 in order on every round.
            if(loadAttempts==loadAttempts/adUnitCount*adUnitCount+1)
                currentAdUnitId=adUnitId1;
            else if(loadAttempts==loadAttempts/adUnitCount*adUnitCount+2)
                currentAdUnitId=adUnitId2;
            else if(loadAttempts==loadAttempts/adUnitCount*adUnitCount+3)
                currentAdUnitId=adUnitId3;
            else if(loadAttempts==loadAttempts/adUnitCount*adUnitCount+4)
                currentAdUnitId=adUnitId4;
            else
                currentAdUnitId=adUnitId5;

            // Set before the asynchronous load so that overlapping calls return early.
            // currentAdUnitId therefore still names this load's id when the callback runs.
            isLoading = true;
            AdRequest request = new AdRequest.Builder().build();
            AppOpenAd.load(context, currentAdUnitId, request,
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull AppOpenAd ad) {
                        appOpenAd = ad;
                        isLoading = false;
                        loadTime = (new Date()).getTime();
                        if(showDebugToasts)
                            Toast.makeText(context, "onAdLoaded " + currentAdUnitId, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        isLoading = false;
                        // isLoading is cleared first, so this recursive call passes the guard and
                        // moves to the next id until the cap stops it.
                        loadAd(context);
                    }
                });
        }

        /**
         * Uses an empty listener, for callers that need no completion signal.
         */
        private void showAd( Activity activity) {
            showAdWithCallback(activity, new OnAdCompleteListener() {
                @Override
                public void onDone() {

                }
            });
        }

        private void showAdWithCallback(Activity activity, OnAdCompleteListener listener) {
            // Remembers whether the activity is a MainActivity, so that "OpenAd shown" is logged
            // only where a logger exists. "OpenAd asked" is logged even when the show is then
            // skipped.
            boolean flurryOpenAd=true;
            if(activity instanceof MainActivity)
            {
                ((MainActivity) activity).logger.logEvent("OpenAd asked", 1);
            }
            else
                flurryOpenAd=false;

            // Returns without calling the listener, unlike the no-ad case below.
            if (isShowing)
                return;

            // No load is started here. The listener just completes at once.
            if (!isAdValid()) {
                listener.onDone();
                return;
            }
            appOpenAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Set the reference to null so isAdAvailable() returns false.
                            appOpenAd = null;
                            isShowing = false;
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                            listener.onDone();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            // Volume isn't restored on this path because muting happens only in
                            // onAdShowedFullScreenContent.
                            appOpenAd = null;
                            isShowing = false;
                            listener.onDone();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // The current volume is saved before the stream is set to 0, so
                            // dismissal can put it back.
                            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                            // Ad showed fullscreen content.
                        }
                    });
            isShowing = true;
            appOpenAd.show(activity);
            // Logged right after show() is called, before any content callback confirms the ad
            // appeared.
            if(flurryOpenAd)
                ((MainActivity) activity).logger.logEvent("OpenAd shown", 1);

        }

        private boolean isLoadedWithin(long numHours) {
            long dateDifference = (new Date()).getTime() - this.loadTime;
            long numMilliSecondsPerHour = 3600000;
            // Compares age in milliseconds. 4 hours is 14,400,000 ms.
            return (dateDifference < (numMilliSecondsPerHour * numHours));
        }
    }
}
