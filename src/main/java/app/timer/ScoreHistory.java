/*
 * Keeps each string of shot times in private preferences under the caller's key and reads them all
 * back, parsed and sorted by key; getEntries splits exactly the text record writes, so both must
 * change together.
 */
package app.timer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.TreeMap;

/**
 * The strings a shot timer sent, kept on the device (preferences "scoreHistory") so that a lost
 * string can be put into a scorecard again. Each entry is stored as "deviceId|n=t;n=t;...".
 */
public class ScoreHistory {
    private static final String PREFS = "scoreHistory";

    public static class Entry {
        public final String key;
        public final String deviceId;
        public final TreeMap<Integer, Double> values;

        public Entry(String key, String deviceId, TreeMap<Integer, Double> values) {
            this.key = key;
            this.deviceId = deviceId;
            this.values = values;
        }

        @Override
        public String toString() {
            // The key is the text an Entry gives wherever it is turned into a string.
            return key;
        }
    }

    public static void record(Activity activity, String key, TreeMap<Integer, Double> times, String deviceId) {
        // A null deviceId writes nothing before the bar; times {1=1.5, 2=2.25} give
        // "|1=1.5;2=2.25;".
        StringBuilder sb = new StringBuilder(deviceId == null ? "" : deviceId).append('|');
        for (Map.Entry<Integer, Double> e : times.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append(';');
        }
        // Writing under an existing key replaces the earlier string; apply saves in the
        // background.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, sb.toString()).apply();
    }

    public static TreeMap<String, Entry> getEntries(Activity activity) {
        TreeMap<String, Entry> result = new TreeMap<>();
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            String text = String.valueOf(e.getValue());
            // With no bar, bar is -1, so the whole text is parsed as pairs and the id is null.
            int bar = text.indexOf('|');
            TreeMap<Integer, Double> values = new TreeMap<>();
            for (String pair : text.substring(bar + 1).split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) values.put(Integer.parseInt(pair.substring(0, eq)), Double.parseDouble(pair.substring(eq + 1)));
            }
            // An empty id before the bar (bar 0) reads back as null, matching record's null
            // deviceId.
            result.put(e.getKey(), new Entry(e.getKey(), bar > 0 ? text.substring(0, bar) : null, values));
        }
        return result;
    }
}
