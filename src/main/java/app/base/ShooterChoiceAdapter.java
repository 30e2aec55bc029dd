/*
 * Lists the match's stages for one shooter: each row is the stage's label, and getView checks the
 * stage for a scorecard under the shooter's key to pick the typeface.
 */
package app.base;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.Match;
import app.model.Shooter;
import app.model.Stage;
import com.alvatec.ixvolia.R;

/**
 * The stages of the match to pick one for a shooter, in match order; the stages where the
 * shooter already has a score are in bold.
 */
public class ShooterChoiceAdapter extends BaseAdapter {
    public final Activity activity;
    public final Match match;
    public final Shooter shooter;

    public ShooterChoiceAdapter(Activity activity, Match match, Shooter shooter) {
        this.activity = activity;
        this.match = match;
        this.shooter = shooter;
    }

    @Override
    public int getCount() {
        // Reads the stage list from the match on every call, so the count follows the match's
        // current stages.
        return match.getStages().size();
    }

    @Override
    public Object getItem(int position) {
        // Positions index match.getStages() directly, so getView gets the stage at the same place.
        return match.getStages().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Stage stage = (Stage) getItem(position);
        LinearLayout layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.list_item, parent, false);
        TextView label = (TextView) layout.getChildAt(0);
        label.setText(stage.label());
        // Bold when the stage finds a scorecard for the shooter's key, normal when it returns
        // null.
        label.setTypeface(null, stage.getScorecard(shooter.getKey()) != null ? Typeface.BOLD : Typeface.NORMAL);
        return layout;
    }
}
