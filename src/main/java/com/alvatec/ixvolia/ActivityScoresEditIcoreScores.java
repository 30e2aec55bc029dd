/*
 * Edits one competitor's result on an ICORE stage through a screen of string-time fields, a steel
 * counter strip, one row of hit-zone cells per active target, and bonus and penalty tables.
 * initLayout builds every part in a fixed order and ends with refreshViews, which copies the
 * stored result into the widgets. Target hit cells write straight into the score's packed
 * per-target counts. Steel counts and times are read back from their views by persistScore. Nearly
 * every edit ends in updateTotals, which recalculates the result, refreshes the status and
 * total-time labels, and saves through AppState.
 */
package com.alvatec.ixvolia;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.base.DisplayUtils;
import app.base.AppState;
import app.model.Match;
import app.model.PackedScoreBits;
import app.model.ScoringItem;
import app.model.Stage;
import app.model.StageResult;
import app.model.StageScore;
import app.util.ArrayUtils;
import app.util.NumberFormatter;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActivityScoresEditIcoreScores extends ScoresEditActivity {
    /**
     * Column labels for the target grid. The header shows them, and setupHitButton uses them as
     * per-cell hints, so index N here is child N of each target row: 0 is the target number, then
     * X, A, B, C, M, NS and NPM.
     */
    public static final String[] headerLabels = {"T#", "X", "A", "B", "C", "M", "NS", "NPM"};

    /**
     * Steel counter cells taken from fixed child positions of the poppers layout. Their displayed
     * text, with empty meaning zero, is what persistScore stores as the steel hit counts.
     */
    public TextView primaryCountView;
    public TextView remainingCountView;
    public TextView secondaryCountView;
    public TextView nsCountView;
    public TextView statusView;
    public TextView totalTimeView;

    /**
     * Built by populateScoreTables; refreshViews finds a bonus or penalty row by its child
     * position here.
     */
    public TableLayout bonusesTable;
    public TableLayout penaltiesTable;

    /**
     * Active targets, indexed in step with targetRows and with score.packedShots; position N in
     * all three is the same target.
     */
    public ArrayList<StageScore> targets;
    public ArrayList<LinearLayout> targetRows;
    /**
     * Time fields and their timer icons, appended together by addTimeField so index N in both
     * lists is string N.
     */
    public ArrayList<EditText> timeInputs;
    public ArrayList<ImageView> timeImages;

    /**
     * Returns a warning string id when the entered times look wrong, or -1 when they pass or the
     * stage is fixed-time or the shooter is disqualified. Text that does not parse counts as 0.
     */
    @Override
    public int getVerifyTimeMessageId()
    {
        if (stage.scoreType != Stage.ScoreType.ScoreType_IcoreFixedTime && !score.disqualified && !shooter.disqualifiedFlag)
        {
            int zeroTimes = 0;

            // More than one empty or zero string is rejected outright; for example "0", "0",
            // "12.5" trips this at the second field.
            for(int x = 0; x < timeInputs.size(); x++)
            {
                if (timeInputs.get(x) != null)
                {
                    double time = NumberFormatter.parseDoubleOrDefault(timeInputs.get(x).getText().toString(), 0.0);

                    if (time == 0.00) zeroTimes++;

                    if (zeroTimes > 1)
                        return R.string.scores_edit_verify_time_message;
                }
            }

            // A lone string that is still zero is rejected. Any non-zero time outside 1 to 600
            // seconds is rejected, so "0.5" fails while "0", "15" with two fields passes.
            for(int x = 0; x < timeInputs.size(); x++)
            {
                if (timeInputs.get(x) != null)
                {
                    double time = NumberFormatter.parseDoubleOrDefault(timeInputs.get(x).getText().toString(), 0.0);

                    if (timeInputs.size() == 1 && time == 0.00) return R.string.scores_edit_verify_time_message;

                    if (time != 0.00 && (time < 1 || time > 600))
                        return R.string.scores_edit_verify_time_message;
                }
            }
        }

        return -1;
    }

    /**
     * Appends a localized plural phrase for value, using it both to pick the plural form and as
     * the format argument. A zero count adds nothing, not even the separator.
     */
    public void appendCount(StringBuilder spokenHits, int value, int pluralId, boolean addPeriod)
    {
        if (value == 0)
        {
            return;
        }

        if (addPeriod)
        {
            spokenHits.append(". ");
        }

        spokenHits.append(getResources().getQuantityString(pluralId, value, value));
    }

    /**
     * Colours one target row from the status computeShotScore gives for its packed counts, and
     * announces the target once it reaches status 1.
     */
    public void refreshTargetRow(int targetNum)
    {
        StageScore target = targets.get(targetNum);
        int status = score.computeShotScore(stage.scoreType, target, targetNum);
        int backgroundResource = rowBackgroundFor(status);
        LinearLayout row = targetRows.get(targetNum);
        int height = row.getChildCount();

        // Child 0 is the target-number cell and keeps its own look; every other cell is coloured
        // here.
        for (int x = 1; x < height; x++)
        {
            TextView field = (TextView)row.getChildAt(x);

            // Three columns are painted dark grey on dark grey so any text becomes unreadable: NPM
            // when the target has no penalty allowance, NS when the stage has no tie-break, and X
            // when the target's totalValue is 0. All other cells take the status background.
            if (x != 7 || target.penalties != 0)
            {
                if (x != 6 || stage.tieBreak)
                {
                    if (x != 1 || target.totalValue != 0.00)
                    {
                        field.setBackgroundResource(backgroundResource);
                        continue;
                    }
                }
            }
            field.setBackgroundColor(Color.DKGRAY);
            field.setTextColor(Color.DKGRAY);
        }
        // status 1 = target complete
        if (status == 1)
        {
            speak(describeTarget(targetNum));
        }
    }

    /**
     * Clears every hit cell of one target and zeroes all seven packed slots, then recolours the
     * row and recalculates and saves the totals. It does not go through persistScore, so steel
     * counts and times are not re-read.
     */
    public void resetTarget(int targetNum)
    {
        LinearLayout row = targetRows.get(targetNum);
        int height = row.getChildCount();

        for (int x = 1; x < height; x++)
        {
            TextView field = (TextView)row.getChildAt(x);
            field.setText("");
        }

        // Slots are rewritten one at a time on a local copy, and the array entry is replaced only
        // after all seven are zero.
        long packed = score.packedShots[targetNum];
        packed = PackedScoreBits.withSlot1(0, packed);
        packed = PackedScoreBits.withSlot2(0, packed);
        packed = PackedScoreBits.withSlot3(0, packed);
        packed = PackedScoreBits.withSlot4(0, packed);
        packed = PackedScoreBits.withSlot5(0, packed);
        packed = PackedScoreBits.withSlot6(0, packed);
        packed = PackedScoreBits.withSlot7(0, packed);
        score.packedShots[targetNum] = packed;
        refreshTargetRow(targetNum);
        updateTotals(score);
    }

    // status 1 = complete, 2 = excess, anything else = incomplete
    public int rowBackgroundFor(int status)
    {
        if (status == 1)
            return R.drawable.customcomplete;
        else if (status == 2)
            return R.drawable.customexcess;
        else
            return R.drawable.customincomplete;
    }

    /**
     * Builds the spoken summary of one target: a header with the 1-based target number, then X, A,
     * B, C and M counts, then NPM and NS, each of the last two preceded by ". ". Zero counts are
     * left out, so a target with 3 A hits and 1 NS yields the header, the three-alpha phrase, ". "
     * and the one-NS phrase.
     */
    public final String describeTarget(int targetNum)
    {
        StringBuilder spokenHits = new StringBuilder();

        spokenHits.append(getString(R.string.scores_edit_speak_target_hits, Integer.toString(targetNum + 1)));
        spokenHits.append(". ");

        long packed = score.packedShots[targetNum];
        // The slot numbers read here are the same column numbers setupHitButton passes for each
        // zone, for example 4 for X and 7 for NPM.
        appendCount(spokenHits, PackedScoreBits.getSlot4(packed), R.plurals.scores_edit_speak_x, false);
        appendCount(spokenHits, PackedScoreBits.getSlot1(packed), R.plurals.scores_edit_speak_alpha, false);
        appendCount(spokenHits, PackedScoreBits.getSlot2(packed), R.plurals.scores_edit_speak_bravo, false);
        appendCount(spokenHits, PackedScoreBits.getSlot3(packed), R.plurals.scores_edit_speak_charlie, false);
        appendCount(spokenHits, PackedScoreBits.getSlot5(packed), R.plurals.scores_edit_speak_mike, false);
        appendCount(spokenHits, PackedScoreBits.getSlot7(packed), R.plurals.scores_edit_speak_npm, true);
        appendCount(spokenHits, PackedScoreBits.getSlot6(packed), R.plurals.scores_edit_speak_ns, true);

        return spokenHits.toString();
    }

    /**
     * Creates one row per bonus and per penalty that applies to this stage. The filtered map's key
     * travels with the row, and the boolean marks penalty rows.
     */
    public final void populateScoreTables(Match match, Stage stage)
    {
        findViewById(R.id.penbons).setTag("sticky-nonconstant-hastransparancy");

        bonusesTable = (TableLayout)findViewByIdGeneric(R.id.bonusesList);
        // refreshViews calls the same filters and matches entries to rows by position, so both
        // must walk the maps in the same order.
        Map<Integer, ScoringItem> alternates = stage.scoreType.filterAlternates(match.bonuses, stage.dnfTargets);
        for (Map.Entry<Integer, ScoringItem> entry : alternates.entrySet())
        {
            addScoreRow(bonusesTable, entry.getValue(), false, entry.getKey());
        }

        penaltiesTable = (TableLayout)findViewByIdGeneric(R.id.penaltiesList);
        Map<Integer, ScoringItem> penalties = stage.scoreType.filterPenalties(match.penalties, stage.excludedTargets);
        for (Map.Entry<Integer, ScoringItem> entry : penalties.entrySet())
        {
            addScoreRow(penaltiesTable, entry.getValue(), true, entry.getKey());
        }
    }

    /**
     * Wires the steel strip, where tapping a counter moves one hit into it from another counter.
     * With total steel taken from stage.position, the strip stays hidden when that is 0.
     */
    public final void setupPoppers()
    {
        // Poppers (steel)
        LinearLayout poppersLayout = (LinearLayout)findViewByIdGeneric(R.id.poppersLayout);

        TextView label = (TextView)poppersLayout.getChildAt(0);
        label.setText(R.string.scores_edit_steel_label);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        // Child positions are fixed by the layout: 2 primary, 5 remaining, 7 secondary, 6 NS.
        // Children 3 and 4 are hidden further down.
        primaryCountView = (TextView)poppersLayout.getChildAt(2);
        primaryCountView.setTypeface(null, Typeface.BOLD);
        primaryCountView.setBackgroundResource(R.drawable.customcomplete);

        remainingCountView = (TextView)poppersLayout.getChildAt(5);
        remainingCountView.setTypeface(null, Typeface.BOLD);
        remainingCountView.setBackgroundResource(R.drawable.customcomplete);

        secondaryCountView = (TextView)poppersLayout.getChildAt(7);
        secondaryCountView.setTypeface(null, Typeface.BOLD);
        secondaryCountView.setBackgroundResource(R.drawable.customcomplete);

        nsCountView = (TextView)poppersLayout.getChildAt(6);
        nsCountView.setTypeface(null, Typeface.BOLD);
        nsCountView.setBackgroundResource(R.drawable.customcomplete);

        if (stage.position == 0)
        {
            poppersLayout.setVisibility(View.GONE);
        }
        else
        {
            poppersLayout.getChildAt(3).setVisibility(View.INVISIBLE);
            poppersLayout.getChildAt(4).setVisibility(View.INVISIBLE);

            // Each tap on primary adds one, up to stage.position, and takes one from secondary if
            // it has any, otherwise from remaining. This keeps primary + secondary + remaining
            // equal to stage.position as seeded by refreshViews. For example, with position 5 and
            // counts 2/1/2, a tap gives 3/0/2.
            primaryCountView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(primaryCountView.getWindowToken(), 0);
                    int mask = NumberFormatter.parseIntOrDefault(primaryCountView.getText().toString(), 0);
                    if(mask < stage.position) {
                        mask++;
                        int newX = NumberFormatter.parseIntOrDefault(secondaryCountView.getText().toString(), 0);
                        int newY = NumberFormatter.parseIntOrDefault(remainingCountView.getText().toString(), 0);
                        if(newX > 0)
                            newX--;
                        else
                            newY--;
                        setCounts(mask, newX, newY);
                    }
                }
            });
            // Remaining is capped at position - shotsLimit, so it has no room and is hidden when
            // the two are equal. Its taps draw from secondary first, then primary.
            if(stage.position == stage.shotsLimit) {
                remainingCountView.setVisibility(View.INVISIBLE);
            } else {
                remainingCountView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(remainingCountView.getWindowToken(), 0);
                        int mask = NumberFormatter.parseIntOrDefault(remainingCountView.getText().toString(), 0);
                        if(mask < (stage.position - stage.shotsLimit)) {
                            mask++;
                            int newX = NumberFormatter.parseIntOrDefault(primaryCountView.getText().toString(), 0);
                            int newY = NumberFormatter.parseIntOrDefault(secondaryCountView.getText().toString(), 0);
                            if(newY > 0)
                                newY--;
                            else
                                newX--;
                            setCounts(newX, newY, mask);
                        }
                    }
                });
            }
            if(stage.shotsLimit == 0) {
                secondaryCountView.setVisibility(View.INVISIBLE);
            } else {
                secondaryCountView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(secondaryCountView.getWindowToken(), 0);
                        int mask = NumberFormatter.parseIntOrDefault(secondaryCountView.getText().toString(), 0);
                        // Secondary is capped at shotsLimit and draws from primary first, then
                        // remaining; a shotsLimit of 0 hides it above.
                        if(mask < stage.shotsLimit) {
                            mask++;
                            int newX = NumberFormatter.parseIntOrDefault(primaryCountView.getText().toString(), 0);
                            int newY = NumberFormatter.parseIntOrDefault(remainingCountView.getText().toString(), 0);
                            if(newX > 0)
                                newX--;
                            else
                                newY--;
                            setCounts(newX, mask, newY);
                        }
                    }
                });
            }
            // NS is a free counter used only with a tie-break: a tap adds one with no limit, and a
            // long press clears it. Neither touches the other three counts.
            if(!stage.tieBreak) {
                nsCountView.setVisibility(View.INVISIBLE);
            } else {
                nsCountView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(nsCountView.getWindowToken(), 0);
                        int mask = NumberFormatter.parseIntOrDefault(nsCountView.getText().toString(), 0);
                        nsCountView.setText(Integer.toString(mask+1));
                        persistScore(score);
                    }
                });
                nsCountView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(nsCountView.getWindowToken(), 0);
                        nsCountView.setText("");
                        persistScore(score);
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Inflates one target row and fills it. A tap on the number cell resets the whole target. Zone
     * cells the target cannot use are dimmed and left without listeners.
     */
    public final void addTargetRow(LinearLayout targetTable, final StageScore target, Stage.ScoreType scoreType, final int targetNum)
    {
        LayoutInflater inflater = getLayoutInflater();
        final LinearLayout row = (LinearLayout)inflater.inflate(R.layout.edit_scores_item, null, false);
        row.setClickable(false);
        row.setFocusable(false);

        final TextView countView = (TextView)row.getChildAt(0);
        countView.setText(String.valueOf(target.count));
        countView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(countView.getWindowToken(), 0);
                resetTarget(targetNum);
            }
        });

        // The X cell is wired only when the target has a positive totalValue; otherwise it only
        // gets a dark background.
        if (target.totalValue > 0)
        {
            setupHitButton(target, targetNum, 4, row, 1); //X
        }
        else dimView(row.getChildAt(1));

        setupHitButton(target, targetNum, 1, row, 2);//A
        setupHitButton(target, targetNum, 2, row, 3);//B
        setupHitButton(target, targetNum, 3, row, 4);//C
        setupHitButton(target, targetNum, 5, row, 5);//M
        if (stage.tieBreak)
        {
            setupHitButton(target, targetNum, 6, row, 6);
        }
        else
        {
            dimView(row.getChildAt(6));
        }

        // NPM is wired only when the target has a penalty allowance, which also becomes that
        // cell's tap limit.
        if (target.penalties > 0)
        {
            setupHitButton(target, targetNum, 7, row, 7);
        }
        else
        {
            dimView(row.getChildAt(7));
        }

        // make a visual break by increasing padding on specific rows...
        if (DisplayUtils.isNookDevice())
        {
            // On Nook devices bottom padding of 45dp is added after rows that depend on the string
            // count and steel. For example, 3 strings with steel give 10 - 2 - 1 = 7, so rows 7,
            // 19 and 31 are padded.
            int rowsAvailable = 10 - (stage.roundCount - 1);
            if (stage.position > 0)
            {
                rowsAvailable = rowsAvailable - 1;
            }

            if ((targetNum == rowsAvailable) || (targetNum == rowsAvailable + 12))
            {
                int padding = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics()));
                row.setPadding(row.getPaddingLeft(), 0, row.getPaddingRight(), padding);
            }
            if (targetNum == rowsAvailable + 24)
            {
                int padding = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics()));
                row.setPadding(row.getPaddingLeft(), 0, row.getPaddingRight(), padding);
            }
        }

        // The row must be in targetRows before refreshTargetRow, which looks it up by targetNum.
        // Rows are added in targetNum order from 0, so list position equals targetNum. Targets
        // already complete are announced during this build.
        targetRows.add(row);
        targetTable.addView(row);
        refreshTargetRow(targetNum);
    }

    /**
     * Wires one zone cell. columnNum picks the packed slot, and hitButtonNum picks the child view
     * and its header-label hint. The cell ends up showing the stored count, or blank for zero.
     */
    public void setupHitButton(final StageScore target, final int targetNum, final int columnNum, LinearLayout row, int hitButtonNum)
    {
        final TextView hitView = (TextView)row.getChildAt(hitButtonNum);
        hitView.setHint(headerLabels[hitButtonNum]);
        hitView.setHintTextColor(LIGHT_GREY);
        hitView.setTypeface(null, Typeface.BOLD);
        hitView.setTextColor(Color.BLACK);

        hitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(hitView.getWindowToken(), 0);

                int value = NumberFormatter.parseIntOrDefault(hitView.getText().toString(), 0);

                // NPM is limited by the target's penalties and every other zone by scoringType.
                // The limit applies to each cell on its own; overall excess shows up only as
                // status 2 in the row colour.
                int maxCount;
                if (columnNum == 7)
                {
                    maxCount = target.penalties;
                }
                else
                {
                    maxCount = target.scoringType;
                }

                // the NS column has no upper limit
                if (columnNum == 6 || value < maxCount)
                {
                    int newValue = value + 1;
                    score.setPacked(targetNum, columnNum, newValue);
                    hitView.setText(String.valueOf(newValue));
                    updateTotals(score);
                    refreshTargetRow(targetNum);
                }
                else
                {
                    // At the limit nothing changes and a toast names it, for example "2" when
                    // scoringType is 2 and the cell already shows 2.
                    Toast.makeText(ActivityScoresEditIcoreScores.this, getString(R.string.scores_edit_max_hits, Integer.toString(maxCount)), Toast.LENGTH_SHORT).show();
                }
            }
        });

        hitView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v)
            {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(hitView.getWindowToken(), 0);

                hitView.setText("");

                // A long press zeroes just this zone, then recalculates totals and the row colour
                // just as a tap does.
                score.setPacked(targetNum, columnNum, 0);
                updateTotals(score);
                refreshTargetRow(targetNum);
                return true;
            }
        });


        // The initial text comes from the packed counts, so it matches what refreshHitCell shows
        // later.
        int zonenum = score.getPacked(targetNum, columnNum);
        final String showThree;
        if(zonenum == 0)
        {
            showThree = "";
        }
        else
        {
            showThree = Integer.toString(zonenum);
        }
        hitView.setText(showThree);
    }

    /**
     * Labels the grid header and decides whether it gets the sticky tag. The header must have at
     * least as many children as headerLabels.
     */
    public final void setupHeader()
    {
        ViewGroup positionsHeaderLabel = (ViewGroup) findViewByIdGeneric(R.id.score_header);
        if (DisplayUtils.isNookDevice())
        {
            // On Nook the header is tagged only when strings + targets + the steel line exceed 12.
            // For example, 3 strings, 8 targets and steel give 12, which leaves it untagged, while
            // one more target tags it.
            int height = stage.roundCount + stage.getActiveTargets().size();
            if (stage.position > 0)
            {
                height = height + 1;
            }

            if (height > 12)
            {
                positionsHeaderLabel.setTag("sticky-nonconstant-hastransparancy");
            }
        }
        else
        {
            positionsHeaderLabel.setTag("sticky-nonconstant-hastransparancy");
        }

        for (int x = 0; x < headerLabels.length; x++)
        {
            final TextView headerLabel = (TextView)positionsHeaderLabel.getChildAt(x);
            headerLabel.setText(headerLabels[x]);

            headerLabel.setBackgroundColor(Color.WHITE);
            headerLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
    }

    /**
     * Creates targetRows and fills it with one row per active target. Rows are built only when
     * stage.getTargets() has entries, while refreshViews indexes targetRows for every entry of
     * targets.
     */
    public final void buildTargets()
    {
        targetRows = new ArrayList<LinearLayout>();

        targets = stage.getActiveTargets();
        if (stage.getTargets() != null && !stage.getTargets().isEmpty())
        {
            LinearLayout targetTable = (LinearLayout)findViewByIdGeneric(R.id.target_list);
            Stage.ScoreType scoreType = stage.scoreType;
            for (int targetNum = 0; targetNum < targets.size(); targetNum++)
            {
                addTargetRow(targetTable, targets.get(targetNum), scoreType, targetNum);
            }
        }
    }

    public final void setupTimeFields()
    {
        LinearLayout labelContainer = (LinearLayout)findViewByIdGeneric(R.id.stringsLayout);
        // The layout holds 10 string slots; those past roundCount are removed. For example,
        // roundCount 3 removes 7 views starting at index 3.
        labelContainer.removeViews(stage.roundCount, 10 - stage.roundCount);

        if (stage.roundCount == 1)
        {
            TextView repeatLabelField = (TextView)findViewByIdGeneric(R.id.string0);
            repeatLabelField.setText(R.string.scores_edit_string_time);
        }

        timeInputs = new ArrayList<EditText>();
        timeImages = new ArrayList<ImageView>();

        // Each id is offered in turn. addTimeField skips any field it cannot find, so timeInputs
        // holds only the fields that were found, in string order.
        addTimeField(R.id.edit_scores_time0, R.id.string0, 0, R.id.imgTime0);
        addTimeField(R.id.edit_scores_time1, R.id.string1, 1, R.id.imgTime1);
        addTimeField(R.id.edit_scores_time2, R.id.string2, 2, R.id.imgTime2);
        addTimeField(R.id.edit_scores_time3, R.id.string3, 3, R.id.imgTime3);
        addTimeField(R.id.edit_scores_time4, R.id.string4, 4, R.id.imgTime4);
        addTimeField(R.id.edit_scores_time5, R.id.string5, 5, R.id.imgTime5);
        addTimeField(R.id.edit_scores_time6, R.id.string6, 6, R.id.imgTime6);
        addTimeField(R.id.edit_scores_time7, R.id.string7, 7, R.id.imgTime7);
        addTimeField(R.id.edit_scores_time8, R.id.string8, 8, R.id.imgTime8);
        addTimeField(R.id.edit_scores_time9, R.id.string9, 9, R.id.imgTime9);

        // show the keyboard only when no time has been entered yet
        boolean showTimeField = false;
        // The keyboard opens on entry only for timed stages where every stored time rounds to 0;
        // any recorded time, or a fixed-time stage, starts with it hidden.
        if (stage.scoreType != Stage.ScoreType.ScoreType_IcoreFixedTime)
        {
            showTimeField = true;
            if (score.times != null)
            {
                for(int index=0; index<score.times.length; index++)
                {
                    double rounded = NumberFormatter.roundToTwoDecimals(score.times[index]);
                    if (rounded != 0.00)
                    {
                        showTimeField = false;
                        break;
                    }
                }
            }
        }

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | (showTimeField ? WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE : WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        );
    }

    /**
     * Registers and wires one string-time field together with its timer icon and label. A stored
     * non-zero time is shown, and the icon is shown when the score holds an entry for "string" +
     * index.
     */
    public final void addTimeField(int timeFieldId, int stringFieldId, final int index, int timerImageId)
    {
        final EditText timeField = (EditText)findViewByIdGeneric(timeFieldId);
        // Returning before the adds keeps timeInputs and timeImages the same length and in the
        // same order.
        if (timeField == null) return;

        timeInputs.add(timeField);

        final ImageView timeImage = (ImageView)findViewByIdGeneric(timerImageId);
        timeImages.add(timeImage);


        TextView stringField = (TextView)findViewByIdGeneric(stringFieldId);
        bindStringField(index, timeField, stringField, timeImage);

        // Guards against a stored times array shorter than the number of fields; missing entries
        // leave the field blank.
        if (score.times.length >= (index + 1))
        {
            double rounded = NumberFormatter.roundToTwoDecimals(score.times[index]);
            if (rounded != 0.00)
            {
                String timeString = formatTime(rounded);
                timeField.setText(timeString);

                timeImage.setVisibility(score.getTimesFromField("string" + index).length > 0 ? View.VISIBLE : View.GONE);
            }
        }

        if (DisplayUtils.isNookDevice())
        {
            timeField.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        timeField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Any edit drops the score's "string" + index entry and hides its icon before saving, so a
        // typed time replaces whatever that entry held.
        timeField.addTextChangedListener(new PrsTimeTextWatcher(timeField, this)
        {
            @Override
            public void onTimeChanged()
            {
                score.removeField("string" + index);
                timeImage.setVisibility(View.GONE);
                persistScore(score);
            }
        });

        // Losing focus announces the string number, counted from 1, with the field's text.
        timeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                {
                    TextView textView = (TextView)v;
                    speak(speakTitle(index + 1, textView.getText().toString()));
                }
            }
        });

        // All strings except the last move focus to the next field on the keyboard action. The
        // last one, and any field past roundCount, closes the keyboard instead; for example, with
        // 3 strings fields 0 and 1 use Next.
        if (index < stage.roundCount - 1)
        {
            timeField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            timeField.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
                {
                    timeInputs.get(index + 1).requestFocus();
                    speak(speakTitle(index + 1, textView.getText().toString()));
                    return true;
                }
            });
        }
        else
        {
            timeField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            timeField.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
                {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(timeField.getWindowToken(), 0);
                    speak(speakTitle(index + 1, textView.getText().toString()));
                    return true;
                }
            });
        }
    }

    /**
     * Copies the stored result into every widget: steel counts, non-zero times, target cells, and
     * bonus and penalty rows. It then recalculates totals. It expects all widgets and lists built
     * by initLayout.
     */
    public void refreshViews()
    {
        Match match = AppState.currentMatch;

        // Resizes the stored arrays to the match's bonus and penalty list sizes. The filtered map
        // keys below are used directly as indexes into these arrays.
        minusCounts = ArrayUtils.resizeInts(score.zoneMisses, match.bonuses.size());
        plusCounts = ArrayUtils.resizeInts(score.zoneHits, match.penalties.size());

        int firstSurplus = score.hitsFirst;
        int secondSurplus = score.hitsFourth;

        // Stored primary and secondary counts that exceed the steel total are clamped. With
        // position 5, first 4 and fourth 3, secondary becomes 1. With position 3, first 4 and
        // fourth 2, primary becomes 3 and secondary 0. Remaining then takes whatever is left.
        if (stage.position < (firstSurplus + secondSurplus))
        {
           if (stage.position > firstSurplus)
           {
               secondSurplus = stage.position - firstSurplus;
           }
           else
           {
               firstSurplus = stage.position;
               secondSurplus = 0;
           }
        }

        primaryCountView.setText(firstSurplus == 0 ? "" : Integer.toString(firstSurplus));
        secondaryCountView.setText(secondSurplus == 0 ? "" : Integer.toString(secondSurplus));
        nsCountView.setText(score.hitsThird == 0 ? "" : Integer.toString(score.hitsThird));
        int audit = stage.position - firstSurplus - secondSurplus;
        remainingCountView.setText(audit == 0 ? "" : Integer.toString(audit));

        // Zero times are skipped, so a field keeps any text it already had. The cursor is moved to
        // the end of each time it fills.
        int aindex = 0;
        for(EditText auditField : timeInputs)
        {
            if (score.times.length >= (aindex + 1))
            {
                double rounded = NumberFormatter.roundToTwoDecimals(score.times[aindex]);
                if (rounded != 0.00)
                {
                    String timeString = formatTime(rounded);
                    auditField.setText(timeString);
                    auditField.setSelection(timeString.length());
                }
            }
            aindex++;
        }

        // All seven zone cells are refilled, dimmed ones included; their text stays unreadable
        // because refreshTargetRow painted it dark grey.
        for (int t = 0; t < targets.size(); t++)
        {
            LinearLayout targetRow = targetRows.get(t);

            refreshHitCell(t, 4, targetRow, 1); //X
            refreshHitCell(t, 1, targetRow, 2); //A
            refreshHitCell(t, 2, targetRow, 3); //B
            refreshHitCell(t, 3, targetRow, 4); //C
            refreshHitCell(t, 5, targetRow, 5); //M
            refreshHitCell(t, 6, targetRow, 6); //NS
            refreshHitCell(t, 7, targetRow, 7); //NPM
        }

        // The filtered maps are walked again, and the Nth entry updates the Nth child row. Binary
        // items show as a checkbox ticked when the count is exactly 1, and the others show the
        // count or "0".
        Map<Integer, ScoringItem> alternates = stage.scoreType.filterAlternates(match.bonuses, stage.dnfTargets);

        int alternateIndex = 0;
        for (Map.Entry<Integer, ScoringItem> entry : alternates.entrySet())
        {
            int index = entry.getKey();
            LinearLayout rowView = (LinearLayout)bonusesTable.getChildAt(alternateIndex);
            if (entry.getValue().binary)
            {
                CheckBox plusCheckBox = (CheckBox)rowView.getChildAt(0);
                plusCheckBox.setChecked(minusCounts[index] == 1);
            }
            else
            {
                TextView plusCountView = (TextView)rowView.getChildAt(1);
                plusCountView.setText(minusCounts[index] > 0 ? Integer.toString(minusCounts[index]) : "0");
            }

            alternateIndex++;
        }

        int penaltyIndex = 0;
        Map<Integer, ScoringItem> penalties = stage.scoreType.filterPenalties(match.penalties, stage.excludedTargets);
        for (Map.Entry<Integer, ScoringItem> entry : penalties.entrySet())
        {
            int index = entry.getKey();
            LinearLayout rowView = (LinearLayout)penaltiesTable.getChildAt(penaltyIndex);
            if (entry.getValue().binary)
            {
                CheckBox minusCheckBox = (CheckBox)rowView.getChildAt(0);
                minusCheckBox.setChecked(plusCounts[index] == 1);
            }
            else
            {
                TextView minusCountView = (TextView)rowView.getChildAt(1);
                minusCountView.setText(plusCounts[index] > 0 ? Integer.toString(plusCounts[index]) : "0");
            }
            penaltyIndex++;
        }

        // Recalculation runs after the widgets are filled. The DNF button label is reset
        // afterwards.
        updateTotals(score);

        ((Button)findViewByIdGeneric(R.id.dnf)).setText(R.string.scores_edit_dnf);
    }

    /**
     * Recalculates the given result against the current match, shooter and stage, refreshes the
     * status and total-time labels, and saves. The save always uses the activity's own score,
     * whichever result was passed in.
     */
    public void updateTotals(StageResult stageScore)
    {
        stageScore.recalculate(AppState.currentMatch, shooter, stage, false);

        statusView.setText(getString(R.string.scores_edit_status, stageScore.getCompletionLabel()));
        totalTimeView.setText(getString(R.string.scores_edit_total_time, NumberFormatter.roundToTwoDecimals(stageScore.timeValue)));
        AppState.saveScores(score, stage);
    }

    /**
     * Writes the three steel counters, blank for zero, and saves. The argument order is primary,
     * secondary, remaining, which differs from the order of the writes.
     */
    public void setCounts(int firstSurplus, int secondSurplus, int hits)
    {
        primaryCountView.setText(firstSurplus == 0 ? "" : Integer.toString(firstSurplus));
        remainingCountView.setText(hits == 0 ? "" : Integer.toString(hits));
        secondaryCountView.setText(secondSurplus == 0 ? "" : Integer.toString(secondSurplus));
        persistScore(score);
    }

    /**
     * Shows one packed zone count in the given row cell, blank when 0.
     */
    public final void refreshHitCell(final int targetNum, final int cellNum, LinearLayout row, int hitButtonNum)
    {
        TextView tv = (TextView)row.getChildAt(hitButtonNum);

        int rem = score.getPacked(targetNum, cellNum);
        tv.setText(rem == 0 ? "" : Integer.toString(rem));
    }

    /**
     * Builds the screen. The order matters: the status views come first because updateTotals
     * writes to them. Time fields, steel views, target rows and score tables must all exist before
     * refreshViews reads and fills them.
     */
    @Override
    public void initLayout(Bundle savedInstanceState)
    {
        totalTimeView = (TextView) findViewByIdGeneric(R.id.totalTime);
        statusView = (TextView)findViewByIdGeneric(R.id.edit_scores_status);

        //Determine if any penalties or bonuses exist.  If they do, show the rows.
        Map<Integer, ScoringItem> penalties= stage.scoreType.filterPenalties(match.penalties, stage.excludedTargets);
        Map<Integer, ScoringItem> alternates = stage.scoreType.filterAlternates(match.bonuses, stage.dnfTargets);

        if (!penalties.isEmpty())
        {
            View penaltiesView = findViewById(R.id.penalties);
            penaltiesView.setVisibility(View.VISIBLE);
        }

        if (!alternates.isEmpty())
        {
            View bonusesView = findViewById(R.id.bonuses);
            bonusesView.setVisibility(View.VISIBLE);
        }

        // Steel-only stages hide the target grid and fixed-time stages hide the string times; any
        // other score type shows both.
        if (stage.scoreType == Stage.ScoreType.ScoreType_IcoreSteel) //No targets in steel only
        {
            View position = findViewById(R.id.target_list);
            position.setVisibility(View.GONE);
        } else if (stage.scoreType == Stage.ScoreType.ScoreType_IcoreFixedTime ) { //No time for fixed time
            View time = findViewById(R.id.stringsLayout);
            time.setVisibility(View.GONE);
        }

        setupTimeFields();
        setupHeader();
        setupPoppers();
        buildTargets();
        populateScoreTables(match, stage);
        refreshViews();

        // Runs the configuration handling once with the current configuration so the freshly built
        // layout gets the same adjustments a later rotation would.
        onConfigurationChanged(getResources().getConfiguration());
    }

    /**
     * Gathers the editable state into the result and recalculates it. Steel counts and times come
     * from the widget text, and zone counts come from the shared bonus and penalty arrays; target
     * hits are already in the packed array.
     */
    @Override
    public void persistScore(StageResult stageResult)
    {
        stageResult.uid = StringUtils.nowTimestamp();
        stageResult.name = shooter.getEffectiveName();

        // These are the arrays refreshViews sized and the tables edit, assigned by reference, so
        // later edits to them reach the result directly.
        stageResult.zoneMisses = minusCounts;
        stageResult.zoneHits = plusCounts;

        stageResult.totalPoints = 0;

        // Blank or unparsable counter text is stored as 0. Primary, remaining, secondary and NS
        // map to hitsFirst, hitsSecond, hitsFourth and hitsThird respectively.
        stageResult.hitsFirst = NumberFormatter.parseIntOrDefault(primaryCountView.getText().toString(), 0);
        stageResult.hitsSecond = NumberFormatter.parseIntOrDefault(remainingCountView.getText().toString(), 0);
        stageResult.hitsFourth = NumberFormatter.parseIntOrDefault(secondaryCountView.getText().toString(), 0);
        stageResult.hitsThird = NumberFormatter.parseIntOrDefault(nsCountView.getText().toString(), 0);
        // The times array is rebuilt to one entry per registered field, in field order, with
        // unparsable text stored as 0.
        stageResult.times = new double[timeInputs.size()];
        for(int j = 0; j < timeInputs.size(); j++)
        {
            EditText timeField = timeInputs.get(j);
            stageResult.times[j] = NumberFormatter.parseDoubleOrDefault(timeField.getText().toString(), 0);
        }
        updateTotals(stageResult);
    }

    public void dimView(View v)
    {
        if (v != null)
            v.setBackgroundColor(Color.DKGRAY);
    }

    /**
     * Returns the live list built by setupTimeFields, not a copy.
     */
    @Override
    public List<EditText> getEditFields()
    {
        return timeInputs;
    }

    @Override
    public List<ImageView> getIndicatorViews()
    {
        return timeImages;
    }

    /**
     * Text-to-speech is offered everywhere except Nook devices.
     */
    @Override
    public boolean supportsTts()
    {
        return !DisplayUtils.isNookDevice();
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.edit_scores_icore;
    }
}
