package app.timer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import app.base.Competitor;
import app.util.ActivityHelper;
import app.util.NumberFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Controller used to interact with app based timers through intents
 */
public class IntentTimer implements TimerDevice {

    /**
     * Activity used to open and read results with
     */
    public final Activity activity;
    /**
     * Timer queue that takes the data
     */
    public final ScoreSink timer;
    /**
     * Raw competitor entry for this timer device
     */
    public final Competitor entry;
    /**
     * Name of package for this timer
     */
    public final String packageName;
    /**
     * Name of class within the package for this timer
     */
    public final String className;

    /**
     * Create an intent timer
     *
     * @param activity owner activity
     * @param timer    timer queue
     * @param entry    entry used to identify this timer
     */
    public IntentTimer(Activity activity, ScoreSink timer, Competitor entry) {
        this.activity = activity;
        this.timer = timer;
        this.entry = entry;
        // entry.name must hold "package:class". Without a colon, parts[1] throws
        // ArrayIndexOutOfBoundsException.
        String[] parts = entry.name.split(":");
        packageName = parts[0];
        className = parts[1];
        // The sink is marked active on construction; stop() clears it.
        timer.setTimerIcon(true);
    }

    /**
     * List intent timers on the current device
     *
     * @param activity activity to query from
     * @return list of installed timers on the device
     */
    public static List<Competitor> listTimers(Activity activity) {
        //Query all the custom timers
        List<Competitor> items = new ArrayList<Competitor>();
        for (ResolveInfo info : ActivityHelper.queryActivities(activity, "com.alvatec.ixvolia.api.TIMER")) {
            // The first value joins package and activity name with ":"; the label becomes the
            // shown name.
            items.add(new Competitor(info
                    .activityInfo.packageName+":"+info.activityInfo.name, info.loadLabel(activity.getPackageManager()).toString(), DeviceType.INTENT.matchPrefix));
        }
        return items;
    }

    /**
     * Read results from an activity response and load them into a provided timer
     *
     * @param timer timer to load result calculations into
     * @param data  activity response intent
     */
    public static void readResult(ScoreSink timer, Intent data) {
        // Missing "string" or "timestamp" extras arrive as -1. The "splits" extra must be present,
        // since it is split without a null check.
        long string = data.getLongExtra("string", -1), timestamp = data.getLongExtra("timestamp", -1);
        String splitData = data.getStringExtra("splits");
        TreeMap<Integer, Double> splits = new TreeMap<Integer, Double>();
        String[] splitStr = splitData.split(",");
        for (int i = 0; i < splitStr.length; i++) {
            // Shot numbers start at 1, and values are hundredths divided by 100: "150,275" gives
            // {1: 1.5, 2: 2.75}. An unparseable part becomes 0.0.
            splits.put(i + 1, NumberFormatter.parseDoubleOrDefault(splitStr[i], 0.0) / 100.0); //Result is in seconds
        }
        timer.onShotsRecorded(splits, string, timestamp, true);
    }

    @Override
    public void register() {
        DeviceUtil.attach(this);
    }

    @Override
    public long correctTime(int id, long time) {
        return time;
    }

    @Override
    public boolean describe() {
        return false;
    }

    @Override
    public void startTimer() {
        Intent intent = new Intent();
        intent.setClassName(packageName, className);
        intent.putExtra("command", "start");
        // start and pull share request code 88, so the result handler cannot tell them apart by
        // code.
        activity.startActivityForResult(intent, 88);
    }

    @Override
    public void pullResults() {
        //Launch the activity
        Intent intent = new Intent();
        intent.setClassName(packageName, className);
        intent.putExtra("command", "pull");
        activity.startActivityForResult(intent, 88);
    }

    @Override
    public Competitor getEntry() {
        return entry;
    }

    @Override
    public void stop() {
        if(timer != null) {
            timer.setTimerIcon(false);
        }
    }

    @Override
    public void setOffset(long msOffset) {
        //Not used
    }

    @Override
    public long scaleTime(double factor, long split) {
        // App timers report final times, so factor is ignored here and in roundTime.
        return split;
    }

    @Override
    public long roundTime(double factor, long split) {
        return split;
    }

    @Override
    public boolean isLive() {
        return false;
    }
}
