/*
 * Supplies rows for a list of a match's squads. The constructor builds the row list once from the
 * match's squad map. It can add placeholder squads for gaps in the numbering, add the special
 * squad numbered -2, and add up the stages each squad has finished. getView draws each row from
 * that list: a shooter count, a squad name or default label, a lock marker, and the stage progress
 * when enabled. toggleSquadSelection changes the shared selectedSquads set, saves it through
 * AppState and redraws the list.
 */
package app.base;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import app.model.Match;
import app.model.Squad;
import app.model.Stage;
import com.alvatec.ixvolia.R;
import app.res.ViewIds;
import app.util.StringUtils;

public class SquadListAdapter extends BaseAdapter {
    public final ArrayList<Squad> squads;
    public final Match match;
    public final Activity activity;
    public final boolean showStageCounts;

    /**
     * Holds the numbers of locked squads. getView reads it and toggleSquadSelection changes it;
     * the set comes from the caller, so the caller sees the same changes.
     */
    public HashSet<Integer> selectedSquads;

    /**
     * Holds squad names and locations looked up by squad number. A missing entry makes the row
     * fall back to the default numbered label.
     */
    public Map<Integer, Squad> squadsById;

    public SquadListAdapter(Activity activity, Match match, HashSet<Integer> selectedSquads, boolean showStageCounts, boolean showSpecialSquad, boolean fillGaps, Map<Integer, Squad> squadsById) {
        this.activity = activity;
        this.match = match;
        this.selectedSquads = selectedSquads;
        this.showStageCounts = showStageCounts;
        this.squadsById = squadsById;

        TreeMap<Integer, Squad> matchSquads = match.getSquads(true);
        // The match's map is copied, so the placeholder and special entries added below do not
        // alter it; the TreeMap keeps the rows in ascending squad-number order.
        TreeMap<Integer, Squad> allSquads = new TreeMap<>(matchSquads);
        if (fillGaps) {
            // Placeholders fill each missing number from 1 upward, plus one past the highest. For
            // squads 1 and 3: 1 moves lastSquad to 2, 3 adds placeholder 2 and moves lastSquad to
            // 4, and then 4 is added. With no squads, only placeholder 1 is added.
            int lastSquad = 1;
            for (Map.Entry<Integer, Squad> sq : matchSquads.entrySet()) {
                int sqid = sq.getValue().number;
                if (sqid > lastSquad) {
                    for (int i = lastSquad; i < sqid; i++) {
                        Squad virtualSquad = new Squad();
                        virtualSquad.number = i;
                        allSquads.put(i, virtualSquad);
                    }
                }
                lastSquad = sqid + 1;
            }
            Squad virtualSquad = new Squad();
            virtualSquad.number = lastSquad;
            allSquads.put(lastSquad, virtualSquad);
        }

        if (showSpecialSquad) {
            // The special squad is shown if it has shooters, or always when stage counts are
            // hidden; its key of -2 sorts ahead of the positive squad numbers.
            Squad special = match.getSquad(-2);
            if (special.shooters.size() > 0 || !showStageCounts) {
                allSquads.put(-2, special);
            }
        }

        // A stage counts as finished for a squad when the number of shooters counted for it equals
        // the squad's size. The total is added to completedStages on the match's own squad
        // objects, so placeholders and the special squad get no count.
        if (showStageCounts) {
            ArrayList<Stage> stages = match.getStages();
            for (Map.Entry<Integer, Squad> sq : matchSquads.entrySet()) {
                Squad sqd = sq.getValue();
                for (int i = 0; i < stages.size(); i++) {
                    Stage stage = stages.get(i);
                    int count = match.countShootersFor(stage, sqd);
                    if (count == sqd.shooters.size()) {
                        sqd.completedStages += 1;
                    }
                }
            }
        }
        squads = new ArrayList<>(allSquads.values());
    }

    /**
     * The position indexes the squads list, but the lock is stored by squad number and saved under
     * the match id before the list is redrawn.
     */
    public void toggleSquadSelection(int position) {
        Squad squad = squads.get(position);
        if (selectedSquads.contains(squad.number)) {
            selectedSquads.remove(squad.number);
        } else {
            selectedSquads.add(squad.number);
        }
        AppState.saveLockedSquads(match.id, selectedSquads);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return squads.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View reuse, ViewGroup viewGroup) {
        Squad squad = squads.get(i);
        int id = squad.number;

        LayoutInflater inflater = activity.getLayoutInflater();
        // A new row is inflated on every call and the reuse view is ignored.
        LinearLayout squadView = (LinearLayout) inflater.inflate(R.layout.shooter_list_item, null);

        SpannableStringBuilder mainLabel = new SpannableStringBuilder();

        int start = mainLabel.length();
        mainLabel.append(Integer.toString(squad.shooters.size()));
        mainLabel.setSpan(new ForegroundColorSpan(AccessGate.accentColor), start, mainLabel.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        mainLabel.append(" / ");

        // Numbers of 0 or less get the unsquadded label. Otherwise the default numbered label is
        // used only when both the name and the location are blank or there is no info, and in
        // every other case squadInfo.label() is used.
        if (id <= 0) {
            mainLabel.append(activity.getString(R.string.shooter_list_unsquadded));
        } else {
            boolean showDefaultName = false;
            Squad squadInfo = squadsById.get(id);
            if (squadInfo == null || StringUtils.isBlank(squadInfo.name)) {
                showDefaultName = true;
            }
            boolean showLocation = false;
            if (squadInfo == null || StringUtils.isBlank(squadInfo.location)) {
                showLocation = true;
            }
            if (showDefaultName && showLocation) {
                mainLabel.append(activity.getString(R.string.shooter_list_squad_label, Integer.toString(id)));
            } else {
                mainLabel.append(squadInfo.label());
            }
        }
        boolean isLocked = selectedSquads.contains(id);
        if (isLocked) {
            int pos = mainLabel.length();
            mainLabel.append(activity.getString(R.string.shooter_list_locked_squad));
            // The bold red spans start one character after the lock text begins, which leaves that
            // text's first character unstyled.
            mainLabel.setSpan(new StyleSpan(Typeface.BOLD), pos + 1, mainLabel.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            mainLabel.setSpan(new ForegroundColorSpan(Color.RED), pos + 1, mainLabel.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        TextView mainLabelView = (TextView) squadView.findViewById(ViewIds.mainLabel);
        mainLabelView.setText(mainLabel);

        // Progress is shown only for squads with shooters. The strip stays at its default when no
        // stage is finished, turns red when some are, and turns green when all are.
        if (showStageCounts && squad.shooters.size() > 0) {
            int completedStages = squad.completedStages;
            int totalStages = match.getStages().size();
            TextView stageLabel = (TextView) squadView.findViewById(ViewIds.leftLabel);
            stageLabel.setText(activity.getString(R.string.shooter_list_stages_label, Integer.toString(completedStages), Integer.toString(totalStages)));

            if (completedStages > 0) {
                View colorView = squadView.findViewById(ViewIds.mainColor);
                int color = Color.RED;
                if (completedStages == totalStages) {
                    color = Color.GREEN;
                }
                colorView.setBackgroundColor(color);
            }

            String timestamp = squad.timestamp;
            if (timestamp != null) {
                Date date = StringUtils.parseTimestamp(timestamp);
                // The squad timestamp is shown as an English weekday and time; if it cannot be
                // parsed, the label is left empty.
                SimpleDateFormat timeFormat = new SimpleDateFormat("EEE HH:mm", Locale.ENGLISH);
                TextView timeView = (TextView) squadView.findViewById(ViewIds.rightLabel);
                timeView.setText(date == null ? "" : timeFormat.format(date));
            }
        }
        return squadView;
    }
}
