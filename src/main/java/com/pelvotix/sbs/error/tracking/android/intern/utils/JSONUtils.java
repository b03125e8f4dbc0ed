/*
 * Turns text into a JSONObject without throwing, so callers always get an object to read from.
 */
package com.pelvotix.sbs.error.tracking.android.intern.utils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONUtils {

    private JSONUtils() {
    }

    /**
     * Parses text into a JSONObject; null or text that is not a JSON object gives an empty one.
     */
    @NotNull
    public static JSONObject saveStringToJSONObject(@Nullable String text) {
        if (text != null) {
            try {
                return new JSONObject(text);
            } catch (JSONException e) {
                // The failure is logged with the text, and the method falls through to return an
                // empty object. A JSON array or a bare value also lands here.
                Logger.w("Not a JSON object: " + text);
            }
        }
        return new JSONObject();
    }
}
