/*
 * Shows the shot times of one string: the constructor numbers the times from 1 into a map and a
 * parallel key list, and getView formats each time through the activity, marking in bold the rows
 * whose text equals the text given at construction.
 */
package app.base;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvatec.ixvolia.ScoresEditActivity;

import java.util.ArrayList;
import java.util.TreeMap;

import com.alvatec.ixvolia.R;

/**
 * Lists the shot times of one string, keyed by shot number from 1. The time that the string's
 * field shows now is in bold.
 */
public class ShotTimeAdapter extends BaseAdapter {
    public final ScoresEditActivity activity;
    /**
     * Keyed by shot number; keys holds the same numbers in order so that positions map to shots.
     */
    public final TreeMap<Integer, Double> times = new TreeMap<Integer, Double>();
    public final ArrayList<Integer> keys = new ArrayList<Integer>();
    public final String currentText;

    public ShotTimeAdapter(ScoresEditActivity activity, double[] times, String currentText) {
        this.activity = activity;
        this.currentText = currentText;
        // Position i becomes shot i + 1, so times {1.2, 2.05} give shots 1 and 2.
        for (int i = 0; i < times.length; i++) {
            this.times.put(i + 1, times[i]);
            keys.add(i + 1);
        }
    }

    @Override
    public int getCount() {
        return keys.size();
    }

    @Override
    public Object getItem(int position) {
        return times.get(keys.get(position));
    }

    @Override
    public long getItemId(int position) {
        // The item id is the shot number, one more than the position.
        return keys.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.list_item, parent, false);
        TextView shot = (TextView) layout.getChildAt(0);
        TextView time = (TextView) layout.getChildAt(1);
        String text = activity.formatTime((Double) getItem(position));
        shot.setText(activity.getString(R.string.scores_edit_shot_num, keys.get(position)));
        time.setText(text);
        // Compares formatted text, not numbers, so every shot whose time formats to currentText is
        // bold.
        time.setTypeface(null, text.equals(currentText) ? Typeface.BOLD : Typeface.NORMAL);
        return layout;
    }
}
