package app.timer;

import java.util.Map;
import java.util.TreeMap;

/** What a shot timer reports to the screen that uses it. */
public interface ScoreSink {
    /** The shots of a string, shot number to time in seconds. */
    void onShotsRecorded(TreeMap<Integer, Double> shots, long elapsedTime, long timeOffset, boolean reset);

    /** The timer's settings and status values. */
    void onTimerData(Map<String, Object> info);

    void showMessage(String message);

    /** Whether the timer is connected. */
    void setTimerIcon(boolean on);

    void onTimerTick(long elapsedTime, long offset);
}
