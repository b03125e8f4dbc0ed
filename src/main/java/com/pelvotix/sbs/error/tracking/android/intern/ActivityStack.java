/*
 * Keeps the app's live activities in creation order, and the one on screen, for error reports to
 * read. Lifecycle hooks call add and remove around create and destroy, and set and clear the top
 * activity around resume and pause. activeScreen and screenStack turn that state into class names.
 */
package com.pelvotix.sbs.error.tracking.android.intern;

import android.app.Activity;
import android.os.Process;
import android.os.SystemClock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The game's activities from create to destroy, and the one on the screen between resume and
 * pause.
 */
public final class ActivityStack {

    /**
     * Copy-on-write, so screenStack can iterate while another thread adds or removes. Each loop
     * sees the list as it was when the loop began.
     */
    private static final List<Activity> activities = new CopyOnWriteArrayList<>();
    @Nullable
    private static volatile Activity topActivity;

    private ActivityStack() {
    }

    /**
     * Milliseconds since the app's process started.
     */
    public static long sessionLength() {
        return SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
    }

    public static boolean inForeground() {
        return topActivity != null;
    }

    public static void add(@NotNull Activity activity) {
        activities.add(activity);
    }

    public static void remove(@NotNull Activity activity) {
        activities.remove(activity);
    }

    public static void setTopActivity(@NotNull Activity activity) {
        topActivity = activity;
    }

    public static void clearTopActivity() {
        topActivity = null;
    }

    @Nullable
    static String activeScreen() {
        // Read once into a local, so the null check and getClass act on the same activity even if
        // pause clears the field in between.
        final Activity top = topActivity;
        return top == null ? null : top.getClass().getName();
    }

    /**
     * Class names of the activities, oldest first.
     */
    @NotNull
    static JSONArray screenStack() {
        final JSONArray names = new JSONArray();
        for (Activity activity : activities) {
            names.put(activity.getClass().getName());
        }
        return names;
    }
}
