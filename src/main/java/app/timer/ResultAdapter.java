package app.timer;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.base.Competitor;
import com.alvatec.ixvolia.R;
import app.util.NumberFormatter;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

/**
 * Adapter used to show a sorted list of competitors
 */
public class ResultAdapter extends BaseAdapter {
    /**
     * List of items
     */
    public final ArrayList<Competitor> entries = new ArrayList<Competitor>();
    /**
     * Activity used by this adapter
     */
    public final Activity activity;

    /**
     * Create a result adapter using the specified activity
     *
     * @param activity activity to use
     */
    public ResultAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Set the list of entries that this adapter will use
     *
     * @param entries list of entries to use
     */
    public void setEntries(Collection<Competitor> entries) {
        // The adapter keeps its own list, so later changes to the passed collection do not show
        // until setEntries is called again.
        this.entries.clear();
        this.entries.addAll(entries);
        //Sort by code, descending
        Collections.sort(this.entries, new Comparator<Competitor>() {
            @Override
            public int compare(Competitor lhs, Competitor rhs) {
                // Arguments are swapped (rhs before lhs), which gives descending order by code.
                return StringUtils.compareNullable(rhs.code, lhs.code);
            }
        });
        //Force redraw
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //Get entry to draw
        Competitor entry = entries.get(position);
        //Inflate the view
        LinearLayout layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.list_item, null);
        //Update fields
        TextView line1 = (TextView) layout.getChildAt(0);
        // The list item layout must have the code TextView as child 0 and the label TextView as
        // child 1.
        TextView line2 = (TextView) layout.getChildAt(1);
        //Update view
        line1.setText(entry.code); //line 1 is code
        //Set item format based on if it is hidden or not
        line1.setTypeface(null,entry.hidden ? Typeface.BOLD : Typeface.NORMAL);
        //Correct label
        String txt = entry.name;
        // A rank of 0 means no rank is shown.
        if(entry.rank != 0)
            txt += " ("+entry.rank+")";
        if(entry.hidden) {
            // Season, episode and points go inside one pair of parentheses, joined by spaces, e.g.
            // " (S2 E… P…)". The parenthesis closes only if one of them was added.
            boolean first = true;
            // Season 0 is shown; only negative values are skipped.
            if(entry.season > -1)
            {
                txt += " ("; first=false;
                txt += "S"+entry.season;
            }
            if(entry.episode > -1)
            {
                txt+= first ? " ("  : " ";    first = false;
                txt+= "E"+ NumberFormatter.formatTwoDecimals(entry.episode);
            }
            // Points are shown only when positive, unlike season and episode.
            if(entry.points > 0)
            {
                txt+= first ? " ("  : " ";    first = false;
                txt+= "P"+ NumberFormatter.formatTwoDecimals(entry.points);
            }
            if(!first)
                txt += ")";
        }
        if(entry.notes != null) {
            txt += "\n" + entry.notes;
        }
        line2.setText(txt); //line 2 is name
        return layout;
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
        // Ids are positions, so they change whenever setEntries reorders the list.
        return position;
    }
}
