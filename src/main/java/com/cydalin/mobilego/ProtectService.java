package com.cydalin.mobilego;

/**
 * Holds whether the daemon keeps media playback paused; stopDaemon clears it.
 */
public class ProtectService {
    public static boolean mPausePlay;
}
