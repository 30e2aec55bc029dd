package com.alvatec.ixvolia;

/**
 * The shot timer of a score editor.
 */
public final class ScoreTimer {
    /**
     * Implemented by the screens that take a timer's shots.
     */
    public interface TimerCallbacks {
    }
}
