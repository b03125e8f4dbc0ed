/*
 * A game's own side of the library runs through one full session here. The activity starts
 * tracking in onCreate and forwards resume, pause and destroy to the core. play then adds
 * breadcrumbs and reports one text error and one Throwable. It pauses, raises a native crash and
 * runs the crash handler activity from the intent it requested, then tears the game down. Requests
 * are sent as plain HTTP through a local proxy.
 */
package com.pelvotix.sbs.error.tracking.android.example;

import android.app.Activity;
import android.os.Bundle;

import com.pelvotix.sbs.error.tracking.android.CollectorTest;
import com.pelvotix.sbs.error.tracking.android.SBSErrorTracking;
import com.pelvotix.sbs.error.tracking.android.intern.JNICrashHandlerActivity;
import com.pelvotix.sbs.error.tracking.android.intern.NativeCrashError;
import com.pelvotix.sbs.error.tracking.android.intern.SBSErrorTrackingCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as a game does it, run by Robolectric against the stand-in collector
 * (java stubs/collector/Collector.java, on 127.0.0.1:8099). Not one of the tests:
 * mvn -q test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    /** The game's activity: starts tracking and passes its lifecycle on to the core. */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The example starts tracking with its own game and player ids.
            SBSErrorTracking.InitErrorTracking(this, "example-game", "player-1");
        }

        @Override
        protected void onResume() {
            super.onResume();
            SBSErrorTrackingCore.onActivityResume(this);
        }

        @Override
        protected void onPause() {
            SBSErrorTrackingCore.onActivityPause();
            super.onPause();
        }

        @Override
        protected void onDestroy() {
            SBSErrorTrackingCore.onActivityDestroy(this);
            super.onDestroy();
        }
    }

    @Test
    public void play() throws Exception {
        // The http.proxy properties apply only to plain http URLs, so SSL is turned off to route
        // the library's requests through this proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8099");
        SBSErrorTrackingCore.useSSL(false);

        // setup runs create, start and resume, so tracking is started and onActivityResume has run
        // before the first breadcrumb.
        final ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        SBSErrorTracking.AddBreadcrumb("main menu");
        SBSErrorTracking.AddBreadcrumb("level 1 loaded");
        SBSErrorTracking.NotifyError("LuaError", "attempt to index a nil value", "main.lua:12: in function 'spawn'", "{\"level\":1}", false, 2);
        SBSErrorTracking.NotifyError(new IllegalStateException("enemy count below zero"), 3);
        game.pause();

        JNICrashHandlerActivity.NativeCrashed(new NativeCrashError("SIGSEGV in libgame.so"));
        // Robolectric does not launch the activity NativeCrashed asked for, so it is built from
        // the recorded intent; its create step sends the fatal report.
        Robolectric.buildActivity(JNICrashHandlerActivity.class, shadowOf(game.get()).getNextStartedActivity()).create();
        CollectorTest.flush();
        // Robolectric requires stop before destroy; destroy reaches onActivityDestroy through the
        // activity.
        game.stop().destroy();
    }
}
