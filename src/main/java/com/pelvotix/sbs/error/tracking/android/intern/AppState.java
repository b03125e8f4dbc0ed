/*
 * Read-only view of app state; each getter asks ActivityStack or Device afresh on every call
 * instead of storing values.
 */
package com.pelvotix.sbs.error.tracking.android.intern;

public class AppState {

    public long getDuration() {
        return ActivityStack.sessionLength();
    }

    public long getMemoryUsage() {
        return Device.memoryUsedByApp();
    }

    public boolean getInForeground() {
        return ActivityStack.inForeground();
    }

    public boolean getLowMemory() {
        return Device.lowMemoryState();
    }
}
