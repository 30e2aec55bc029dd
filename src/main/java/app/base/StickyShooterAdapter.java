/*
 * Supplies rows for a sticky-header shooter list used while scoring one stage. The constructor
 * drops the current shooter from the list, remembers that shooter's squad, and sorts squadmates
 * first, then by the byFirstLast order. getHeaderId and getHeaderView split rows into the same two
 * groups as the sort, so each header covers one unbroken block. getView builds each row fresh and
 * shows the shooter's result state on the stage, a flag badge, and the squad number on larger
 * screens.
 */
package app.base;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import app.model.Match;
import app.model.Shooter;
import app.model.Stage;
import app.model.StageResult;
import com.alvatec.ixvolia.R;
import app.res.ViewIds;
import app.util.NumberFormatter;
import app.util.StageTextFormatter;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class StickyShooterAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    public static final ArrayList<Stage> stages = new ArrayList<>();

    public Match match;
    public ArrayList<Shooter> shooters;
    public Stage stage;
    /**
     * Holds the squad of the shooter being scored. It drives the sort order, the header grouping
     * and the header label.
     */
    public int squadId;
    public Activity activity;

    public StickyShooterAdapter(Activity activity, Match match, ArrayList<Shooter> shooters, Stage stage, Shooter shooter) {
        this.activity = activity;
        this.match = match;
        this.shooters = shooters;
        this.stage = stage;
        // The removal and the sort both act on the caller's own list object, so the caller sees
        // the shooter removed and the list reordered.
        shooters.remove(shooter);
        this.squadId = shooter.squad;
        Collections.sort(this.shooters, new Comparator<Shooter>() {
            @Override
            public int compare(Shooter lhs, Shooter rhs) {
                // Squadmates map to 0 and others to 1, so any squadmate sorts before any
                // non-squadmate. Within each group the order falls back to Shooter.byFirstLast.
                int leftSquadAssigned = lhs.squad == squadId ? 0 : 1;
                int rightSquadAssigned = rhs.squad == squadId ? 0 : 1;
                if (leftSquadAssigned != rightSquadAssigned) {
                    return leftSquadAssigned - rightSquadAssigned;
                } else {
                    return Shooter.byFirstLast.compare(lhs, rhs);
                }
            }
        });
    }

    @Override
    public int getCount() {
        return shooters.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    public static class ShooterViewHolder {
        public TextView mainLabel;
        public TextView mainColor;
        public TextView rightLabel;
        public TextView leftLabel;
        public TextView centerLabel;
    }

    /**
     * Inflates a row and stores a holder of its labels in the view tag, so getView can reach them
     * without further lookups.
     */
    public final View createItemView(int position) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View parentView = inflater.inflate(R.layout.shooter_list_item, null);

        TextView mainLabel = (TextView) parentView.findViewById(ViewIds.mainLabel);
        TextView mainColor = (TextView) parentView.findViewById(ViewIds.mainColor);
        TextView leftLabel = (TextView) parentView.findViewById(ViewIds.leftLabel);
        TextView rightLabel = (TextView) parentView.findViewById(ViewIds.rightLabel);
        TextView centerLabel = (TextView) parentView.findViewById(ViewIds.centerLabel);

        ShooterViewHolder holder = new ShooterViewHolder();
        holder.mainLabel = mainLabel;
        holder.mainColor = mainColor;
        holder.leftLabel = leftLabel;
        holder.rightLabel = rightLabel;
        holder.centerLabel = centerLabel;
        parentView.setTag(holder);
        return parentView;
    }

    @Override
    public long getHeaderId(int i) {
       // Returns header 0 for squadmates and 1 for everyone else, which matches the constructor's
       // sort so the two groups stay together.
       return shooters.get(i).squad == squadId ? 0 : 1;
    }

    @Override
    public View getHeaderView(int i, View view, ViewGroup viewGroup) {
        Shooter shooter = shooters.get(i);
        String label = shooter.squad == squadId
                ? activity.getString(R.string.shooter_list_squad_label, Integer.toString(squadId))
                : activity.getString(R.string.shooter_list_shooters);
        return createHeaderView(label);
    }

    public LinearLayout createHeaderView(CharSequence label) {
        LayoutInflater inflater = activity.getLayoutInflater();
        LinearLayout headerView = (LinearLayout) inflater.inflate(R.layout.shooter_list_header, null);
        TextView labelView = (TextView) headerView.getChildAt(0);
        labelView.setText(label);
        return headerView;
    }

    @Override
    public View getView(int i, View reuse, ViewGroup viewGroup) {
        // A new row is created on every call, and the reuse view is ignored.
        View parentView = createItemView(i);

        ShooterViewHolder viewHolder = (ShooterViewHolder) parentView.getTag();
        if (viewHolder == null) {
            parentView = createItemView(i);
            viewHolder = (ShooterViewHolder) parentView.getTag();
        }

        Shooter shooter = shooters.get(i);
        String leftValue = "";
        SpannableStringBuilder rightValue = new SpannableStringBuilder();
        StageResult scorecard = null;
        if (stage != null) {
            scorecard = stage.getScorecard(shooter.getKey());
        }
        int textColor = Color.WHITE;
        boolean enableColor = false;
        // Disqualified shooters get the deleted background and no status. A finished scorecard
        // shows its result in green. An unfinished one shows its completion label in red. With no
        // scorecard or no stage, the row shows "Incomplete" and no colour strip.
        if (shooter.disqualifiedFlag) {
            parentView.setBackgroundColor(AccessGate.deletedColor);
            leftValue = "";
            textColor = Color.WHITE;
            enableColor = false;
        } else if (scorecard != null) {
            if (scorecard.completionState == 1) {
                // The scorecard is recalculated before it is read, using the match's "ipsc" tag as
                // the flag.
                scorecard.recalculate(match, shooter, stage, match.hasTag("ipsc"));
                if (scorecard.disqualified) {
                    leftValue = "DNF";
                    textColor = Color.GREEN;
                    enableColor = true;
                } else {
                    switch (stage.scoreType) {
                        case ScoreType_Comstock:
                        case ScoreType_Comstock2:
                        case ScoreType_Virginia:
                        case ScoreType_Fixed:
                            double hitFactor = scorecard.hitFactor;
                            // The hit factor is shown to four decimals, so 5.123456 becomes "HF:
                            // 5.1235". Score types not listed here leave the left value empty.
                            leftValue = String.format(Locale.US, "HF: %.4f", hitFactor);
                            break;
                        case ScoreType_RawPoints: {
                            int points = scorecard.totalPoints;
                            leftValue = String.format(Locale.US, "Points: %s", points);
                            break;
                        }
                    }
                    // Time is omitted for fixed and raw-points stages.
                    if (stage.scoreType != Stage.ScoreType.ScoreType_Fixed && stage.scoreType != Stage.ScoreType.ScoreType_RawPoints)
                        rightValue.append(String.format(Locale.US, "Time: %.2f", NumberFormatter.roundToTwoDecimals(scorecard.timeValue)));
                    textColor = Color.GREEN;
                    enableColor = true;
                }
            } else {
                leftValue = scorecard.getCompletionLabel();
                textColor = Color.RED;
                enableColor = true;
            }
        } else {
            leftValue = "Incomplete";
            textColor = Color.WHITE;
            enableColor = false;
        }
        // Show the flag count as a highlighted badge
        int flags = shooter.countsFor(stage, match)[1];
        if (flags > 0) {
            // The three leading spaces keep the badge apart from the time, and the span starts two
            // characters in so the badge keeps one space of padding on each side. After "Time:
            // 12.34" (11 characters), the span starts at 13 and covers " 3 " for 3 flags.
            int start = rightValue.length() + 2;
            rightValue.append("   ").append(Integer.toString(flags)).append(" ");
            rightValue.setSpan(new BackgroundColorSpan(Color.RED), start, rightValue.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            rightValue.setSpan(new ForegroundColorSpan(Color.WHITE), start, rightValue.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            rightValue.setSpan(new StyleSpan(Typeface.BOLD), start, rightValue.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        viewHolder.mainLabel.setText(StageTextFormatter.buildShooterLabel(shooter, match));
        viewHolder.leftLabel.setText(leftValue);
        viewHolder.rightLabel.setText(rightValue);
        // The colour strip is set only when a status colour applies; otherwise it keeps its layout
        // default.
        if (enableColor) {
            viewHolder.mainColor.setBackgroundColor(textColor);
        }

        Display display = activity.getWindowManager().getDefaultDisplay();
        // The squad column is filled only on Nook devices, on tablets, and on big phones in
        // landscape.
        if (DisplayUtils.isNookDevice() || DisplayUtils.getScreenSize(display) == DisplayUtils.ScreenSize.tablet
                || (DisplayUtils.getScreenSize(display) == DisplayUtils.ScreenSize.bigphone
                && DisplayUtils.getOrientation(display) == Configuration.ORIENTATION_LANDSCAPE)) {
            String left = "Squad: " + shooter.squad;
            viewHolder.centerLabel.setText(left);
        }

        return parentView;
    }
}
