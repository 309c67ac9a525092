// Stand-in for Google Cast's media status (never produced: no device is found).
package com.google.android.gms.cast;

public class MediaStatus {

    public static final int PLAYER_STATE_IDLE = 1;
    public static final int IDLE_REASON_FINISHED = 1;

    private int playerState;
    private int idleReason;

    /**
     * Always 0, unlike the real receiver-reported state.
     */
    public int getPlayerState() {
        return playerState;
    }

    public int getIdleReason() {
        return idleReason;
    }
}
