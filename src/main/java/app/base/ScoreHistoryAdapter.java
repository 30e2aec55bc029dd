/*
 * Shows timer history entries as a list: the constructor copies the map's values into a list that
 * positions index, and getView builds a two-line row with the entry's text above its formatted
 * times.
 */
package app.base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvatec.ixvolia.ScoresEditActivity;

import java.util.ArrayList;
import java.util.TreeMap;

import com.alvatec.ixvolia.R;
import app.timer.ScoreHistory;

/**
 * Lists the strings kept in the timer history, each under its key with its shot times.
 */
public class ScoreHistoryAdapter extends BaseAdapter {
    public final ScoresEditActivity activity;
    public final ArrayList<ScoreHistory.Entry> entries;

    public ScoreHistoryAdapter(ScoresEditActivity activity, TreeMap<String, ScoreHistory.Entry> entries) {
        this.activity = activity;
        // The copy follows the TreeMap's key order; later changes to the map do not reach this
        // list.
        this.entries = new ArrayList<ScoreHistory.Entry>(entries.values());
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are just the positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ScoreHistory.Entry entry = entries.get(position);
        LinearLayout layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.list_item, parent, false);
        StringBuilder times = new StringBuilder();
        // Iterates the entry's values map in its own order; each value is cast to Double, so any
        // other type throws ClassCastException.
        for (Object time : entry.values.values()) {
            // Two spaces go between times and none before the first.
            if (times.length() > 0) times.append("  ");
            times.append(activity.formatTime((Double) time));
        }
        ((TextView) layout.getChildAt(0)).setText(entry.toString());
        ((TextView) layout.getChildAt(1)).setText(times);
        return layout;
    }
}
