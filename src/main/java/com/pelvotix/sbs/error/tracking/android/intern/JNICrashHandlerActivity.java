/*
 * Reports a native crash through a fresh activity. NativeCrashed packs the shared core's ids and
 * the error into an Intent, starts this activity in a new task, and finishes the calling context.
 * onCreate then re-initializes tracking from those extras and puts back the carried ids. It then
 * logs the error, reports it as fatal, and closes.
 */
package com.pelvotix.sbs.error.tracking.android.intern;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvotix.sbs.error.tracking.android.SBSErrorTracking;
import com.pelvotix.sbs.error.tracking.android.intern.utils.Logger;

public class JNICrashHandlerActivity extends Activity {

    public static void NativeCrashed(NativeCrashError nativeCrashError) {
        Context context = SBSErrorTrackingCore.shared.getApplicationContext();
        Intent intent = new Intent(context, JNICrashHandlerActivity.class);
        // Android requires this flag when an activity is started from a context that is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SBSInfo sbsInfo = SBSErrorTrackingCore.shared.getSbsInfo();

        intent.putExtra(Constants.DEVICE_ID.value, sbsInfo.deviceId);
        intent.putExtra(Constants.GAME_ID.value, sbsInfo.gameId);
        intent.putExtra(Constants.SYSTEM.value, sbsInfo.system);
        intent.putExtra(Constants.USER_ID.value, sbsInfo.userId);
        intent.putExtra(Constants.TRACKING_ID.value, sbsInfo.trackingId);
        // NativeCrashError is a Throwable and so Serializable, which lets it travel as an extra
        // and be cast back in onCreate.
        intent.putExtra(Constants.NATIVE_ERROR.value, nativeCrashError);
        assert context != null;
        context.startActivity(intent);
        ((Activity) context).finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        SBSErrorTracking.InitErrorTracking(this, intent.getExtras().getString(Constants.GAME_ID.value), intent.getExtras().getString(Constants.USER_ID.value));
        // These must follow InitErrorTracking, so the carried ids replace whatever init assigned.
        SBSErrorTrackingCore.shared.getSbsInfo().trackingId = intent.getExtras().getString(Constants.TRACKING_ID.value);
        SBSErrorTrackingCore.shared.getSbsInfo().deviceId = intent.getExtras().getString(Constants.DEVICE_ID.value);
        SBSErrorTrackingCore.shared.getSbsInfo().system = intent.getExtras().getString(Constants.SYSTEM.value);
        // The cast matches the NativeCrashError that NativeCrashed stored under this key.
        Throwable nativeError = (Throwable) intent.getExtras().get(Constants.NATIVE_ERROR.value);

        Logger.e(nativeError.getMessage(), nativeError);

        // severity 1 is reported as "fatal"
        SBSErrorTracking.NotifyError(nativeError, 1);
        // The activity finishes right after reporting and never sets a content view.
        finish();
    }
}
