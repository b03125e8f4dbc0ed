/*
 * Holds five identifier strings set in the constructor, exposed through a readable toString and a
 * null check through invalid(); the fields are package-visible and not final.
 */
package com.pelvotix.sbs.error.tracking.android.intern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SBSInfo {

    String gameId;
    String system;
    String deviceId;
    String userId;
    String trackingId;

    public SBSInfo(@NotNull String gameId, @NotNull String system, @NotNull String deviceId, @Nullable String userId, @NotNull String trackingId) {

        this.gameId = gameId;
        this.system = system;
        this.deviceId = deviceId;
        this.trackingId = trackingId;
        this.userId = userId;
    }


    @Override
    public String toString() {
        // Each value appears in single quotes, so a null field prints as 'null'.
        return "SBSInfo{" +
                "gameId='" + gameId + '\'' +
                ", system='" + system + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", userId='" + userId + '\'' +
                ", trackingId='" + trackingId + '\'' +
                '}';
    }


    public boolean invalid() {
        if (gameId == null
                || userId == null) {
            return true;
        } else {
            return false;
        }
    }


}
