package com.cynoto.fan;

import android.app.Activity;
import android.content.Intent;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts each test as a new process would, and ends it as the process leaves the foreground: the
 * statics, AppInitializer and ProcessLifecycleOwner outlive a test in Robolectric's sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FanTest {
    final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void freshProcess() {
        MainActivity.powerManager = null;
        MainActivity.loopMode = 1;
        MainActivity.playMinutes = 30;
        // Robolectric starts no content provider; Android starts this one before the app's first activity.
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.cynoto.fan.androidx-startup");
    }

    @After
    public void leaveProcess() {
        started.forEach(ActivityController::close);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ProcessLifecycleOwner.get().getLifecycle().removeObserver((MyApplication) RuntimeEnvironment.getApplication());
    }

    <T extends Activity> ActivityController<T> start(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent);
        started.add(controller);
        return controller.setup();
    }

    ActivityController<MainActivity> launch() {
        return start(MainActivity.class, RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.cynoto.fan"));
    }
}
