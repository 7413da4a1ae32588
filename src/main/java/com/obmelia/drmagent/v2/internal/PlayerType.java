package com.obmelia.drmagent.v2.internal;

/**
 * The media players the agent can play content with. The ordinal is handed to the native layer.
 */
public enum PlayerType {
    ANDROID_NATIVE,
    NXP_LIFEVIBES,
    NEXPLAYER,
    EXOPLAYER;

    /**
     * @return true for the players the SDK runs itself (through its MediaPlayer), false for the
     * platform's player, which plays the URI that open() gives
     */
    public static boolean isNativePlayer(PlayerType type) {
        return type != ANDROID_NATIVE;
    }

    /**
     * @return true for the players that read the content through the SDK's local proxy
     */
    public static boolean isProxy(PlayerType type) {
        return type == NXP_LIFEVIBES || type == NEXPLAYER;
    }
}
