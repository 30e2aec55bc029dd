/*
 * Drives a score-entry screen for one shooter on one stage, with per-string time fields, a
 * procedural counter, plate and miss buttons, a table of per-target hit counts and optional bonus
 * and penalty rows. initLayout builds these in a fixed order, and refreshAllFields then reads the
 * fields, buttons and rows that the earlier steps created. Hit cells write straight into the
 * packed per-target values of score. Times, procedurals and plate and miss counts live in the
 * widgets' text until persistScore copies them into score. The edit handlers set up here end in
 * updateStatus, either directly or through persistScore; it recalculates the result, refreshes the
 * status and total time, and saves through AppState.
 */
package com.alvatec.ixvolia;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.base.DisplayUtils;
import app.base.AppState;
import app.model.PackedScoreBits;
import app.model.ScoringItem;
import app.model.StageResult;
import app.model.StageScore;
import app.res.DrawableIds;
import app.res.ViewIds;
import app.util.ArrayUtils;
import app.util.NumberFormatter;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ActivityScoresEditUplScores extends ScoresEditActivity {
    public TextView procView;
    public Button platesButton;
    public Button missesButton;
    public TextView totalTimeView;
    public TextView statusView;
    public TableLayout penaltiesTable;
    public TableLayout bonusesTable;
    /**
     * Holds only the time fields that remain after setupStringFields trims the string layout, in
     * string order; persistScore sizes score.times to this list.
     */
    public ArrayList<EditText> timeInputs;
    public ArrayList<ImageView> timeImages;
    /**
     * Row views indexed like targets, so a target index is also a row index and the row argument
     * to score's packed accessors.
     */
    public ArrayList<LinearLayout> targetRows;
    public ArrayList<StageScore> targets;
    /**
     * Six labels, written into the first six children of the header row, matching each target
     * row's label cell plus its five hit cells.
     */
    public static final String[] columnHeaders = new String[]{"T#", "A", "C", "D", "M", "PT"};

    @Override
    public int getLayoutId() {
      return R.layout.edit_scores_upl;
    }

    /**
     * Inflates one target row: child 0 is the label, which clears the whole target when tapped,
     * and children 1 to 5 are hit cells for hit types 1, 3, 4, 5 and 7. rowIndex must equal the
     * row's position in targetRows, which holds because buildTargetRows calls this in order on a
     * fresh list.
     */
    public final void createHitRow(LinearLayout parent, final StageScore t, final int rowIndex) {
        LinearLayout s = (LinearLayout) getLayoutInflater().inflate(R.layout.edit_scores_item_upl, null, false);
        LinearLayout p = parent;
        s.setClickable(false);
        s.setFocusable(false);
        final TextView f0 = (TextView) s.getChildAt(0);
        f0.setText(String.valueOf(t.count)); // This is the TARGET LABEL (idx 0)
        f0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(f0.getWindowToken(), 0);
                clearTarget(rowIndex);
            }
        });

        // Assigned IDs are 1, 3, 4, 5, 7
        setupHitCell(t, rowIndex, 1, (TextView) s.getChildAt(1)); // alpha (cell idx 1)
        setupHitCell(t, rowIndex, 3, (TextView) s.getChildAt(2)); // charlie (cell idx 2)
        setupHitCell(t, rowIndex, 4, (TextView) s.getChildAt(3)); // delta (cell idx 3)
        setupHitCell(t, rowIndex, 5, (TextView) s.getChildAt(4)); // mike/misses (cell idx 4)
        setupHitCell(t, rowIndex, 7, (TextView) s.getChildAt(5)); // ns (cell idx 5)

        if (DisplayUtils.isNookDevice()) {
            // On Nook devices, rows d, d+12 and d+24 get 45dp of bottom padding; d starts at 10,
            // drops by one for each string beyond the first, and drops by one more when
            // stage.position is positive. Example: three strings and position 2 give d = 10 - 2 -
            // 1 = 7, so rows 7, 19 and 31 are padded.
            int d = 10 - (stage.roundCount - 1);
            if (stage.position > 0) {
                d -= 1;
            }
            if ((rowIndex == d) || (rowIndex == d + 12)) {
                int dpValue = 45;
                int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getResources().getDisplayMetrics());
                s.setPadding(s.getPaddingLeft(), 0, s.getPaddingRight(), pixel);
            } else if (rowIndex == d + 24) {
                int dpValue = 45;
                int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getResources().getDisplayMetrics());
                s.setPadding(s.getPaddingLeft(), 0, s.getPaddingRight(), pixel);
            }
        }
        // The row must be in targetRows before refreshTargetRow runs, because that method looks it
        // up by index.
        targetRows.add(s);
        p.addView(s);
        refreshTargetRow(rowIndex);
    }

    /**
     * Wires one hit cell: a tap adds one to the count and a long press resets it to zero. Both
     * write through score.setPacked for row r and hit type h before recomputing the status and the
     * row colour.
     */
    public void setupHitCell(final StageScore t, final int r, final int h, final TextView cell) {
        cell.setTypeface(null, Typeface.BOLD);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(cell.getWindowToken(), 0);
                
                // The count comes from the cell's text, so an empty cell counts as zero.
                int currentPackedVal = NumberFormatter.parseIntOrDefault(cell.getText().toString(), 0);

                // Every hit type except mike (5) is capped at the target's maximum hit count
                if (h != 5) {
                    // Example: with scoringType 2, a cell showing 2 only shows the max-hits toast,
                    // while a cell showing 1 goes to 2.
                    if (currentPackedVal >= t.scoringType) {
                        Toast.makeText(ActivityScoresEditUplScores.this,
                                getString(R.string.scores_edit_max_hits, Integer.toString(t.scoringType)),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                int newVal = currentPackedVal + 1;
                score.setPacked(r, h, newVal);

                cell.setText(String.valueOf(newVal));
                updateStatus(score);
                refreshTargetRow(r);
            }
        });
        cell.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(cell.getWindowToken(), 0);
                cell.setText("");
                score.setPacked(r, h, 0);
                updateStatus(score);
                refreshTargetRow(r);
                return true;
            }
        });
        // Zero is shown as an empty cell, here and in updateHitCount.
        int v = score.getPacked(r, h);
        cell.setText(v == 0 ? "" : Integer.toString(v));
    }


    /**
     * Colours the hit cells of one row by the status that score.computeShotScore gives for that
     * target, skipping the label at child 0. It runs when each row is built as well as after every
     * edit, so speak is also called at build time for a row that is already complete.
     */
    public void refreshTargetRow(int idx) {
        StageScore t = targets.get(idx);

        int status = score.computeShotScore(stage.scoreType, t, idx);
        int bg = rowStyleFor(status);

        ViewGroup c = targetRows.get(idx);
        int childCount = c.getChildCount();
        for (int i = 1; i < childCount; i++) {
            c.getChildAt(i).setBackgroundResource(bg);
        }
        if (status == 1) {
            speak(speakTargetText(idx));
        }
    }

    public void clearTarget(int r) {
        ViewGroup c = targetRows.get(r);
        for (int i = 1; i < c.getChildCount(); i++) {
            ((TextView) c.getChildAt(i)).setText("");
        }
        // Each withSlot call takes the value returned by the previous one, so all seven slots are
        // zeroed in turn starting from the stored value, including slots 2 and 6, which have no
        // cell in this row.
        long cleared = score.packedShots[r];
        cleared = PackedScoreBits.withSlot1(0, cleared);
        cleared = PackedScoreBits.withSlot2(0, cleared);
        cleared = PackedScoreBits.withSlot3(0, cleared);
        cleared = PackedScoreBits.withSlot4(0, cleared);
        cleared = PackedScoreBits.withSlot6(0, cleared);
        cleared = PackedScoreBits.withSlot5(0, cleared);
        cleared = PackedScoreBits.withSlot7(0, cleared);
        score.packedShots[r] = cleared;

        refreshTargetRow(r);
        updateStatus(score);
    }

    /**
     * Maps 0 to incomplete, 1 to complete and 2 to excess; any other status falls back to the
     * incomplete drawable.
     */
    public int rowStyleFor(int status) {
        if (status == 0) {
            return DrawableIds.customincomplete;
        } else if (status == 1) {
            return DrawableIds.customcomplete;
        } else if (status == 2) {
            return DrawableIds.customexcess;
        } else {
            return DrawableIds.customincomplete;
        }
    }

    /**
     * Builds the spoken summary: a 1-based target heading, then a plural phrase for each non-zero
     * count among slots 1, 3, 4, 5 and 7, with the last phrase preceded by another ". ". Example:
     * two alphas and one no-shoot give the heading, ". ", the alpha phrase, ". ", then the
     * no-shoot phrase.
     */
    public final String speakTargetText(int targetIdx) {
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.scores_edit_speak_target_hits, Integer.toString(targetIdx + 1)));
        sb.append(". ");
        long v = score.packedShots[targetIdx];

        appendCount(sb, PackedScoreBits.getSlot1(v), R.plurals.scores_edit_speak_alpha, false);  // a
        appendCount(sb, PackedScoreBits.getSlot3(v), R.plurals.scores_edit_speak_charlie, false);  // c
        appendCount(sb, PackedScoreBits.getSlot4(v), R.plurals.scores_edit_speak_delta, false);  // d
        appendCount(sb, PackedScoreBits.getSlot5(v), R.plurals.scores_edit_speak_mike, false);    // m (misses)
        appendCount(sb, PackedScoreBits.getSlot7(v), R.plurals.scores_edit_speak_ns, true);     // No Shoot (PT)

        return sb.toString();
    }

    @Override
    public boolean supportsTts() {
        // Speech is turned off on Nook devices.
        return !DisplayUtils.isNookDevice();
    }

    /**
     * Zero counts add nothing; the count is passed both to pick the plural form and as its format
     * argument.
     */
    public void appendCount(StringBuilder sb, int count, int pluralId, boolean countPoints) {
        if (count != 0) {
            if (countPoints) sb.append(". ");
            sb.append(getResources().getQuantityString(pluralId, count, count));
        }
    }

    /**
     * Builds minusCounts from zoneMisses and the bonus count, and plusCounts from zoneHits and the
     * penalty count. Each section is made visible only when the stage's filter leaves items in it
     * and is never hidden here. One row is then added per match item.
     */
    public final void populatePenaltiesAndBonuses() {
        this.minusCounts = ArrayUtils.resizeInts(score.zoneMisses, match.bonuses.size());
        this.plusCounts = ArrayUtils.resizeInts(score.zoneHits, match.penalties.size());

        if (!stage.scoreType.filterPenalties(match.penalties, stage.excludedTargets).isEmpty()) { 
            findViewByIdGeneric(ViewIds.penalties).setVisibility(View.VISIBLE);
        }

        if (!stage.scoreType.filterAlternates(match.bonuses, stage.dnfTargets).isEmpty()) {
           findViewByIdGeneric(ViewIds.bonuses).setVisibility(View.VISIBLE);
        }

        // Bonuses
        bonusesTable = (TableLayout) findViewByIdGeneric(ViewIds.bonusesList); 
        
        ArrayList<ScoringItem> bonuses = match.bonuses; 

        for(int i = 0 ; i < bonuses.size(); i++) {
            // Bonuses whose match index is listed in stage.dnfTargets are still created, only
            // hidden, so row positions keep following the match list.
            boolean isScoredTarget = stage.dnfTargets.contains(i);

            View v = createScoreRow(bonuses, false, i);

            v.setVisibility(isScoredTarget ? View.GONE : View.VISIBLE); 
            
            addDivider(bonusesTable, isScoredTarget); 
            bonusesTable.addView(v);
        }

        // Penalties
        penaltiesTable = (TableLayout) findViewByIdGeneric(ViewIds.penaltiesList);
        
        ArrayList<ScoringItem> penalties = match.penalties; 
        
        for(int i = 0 ; i < penalties.size(); i++) {
            // Penalties whose index is in stage.excludedTargets are likewise hidden rather than
            // skipped.
            boolean isExcluded = stage.excludedTargets.contains(i);
            
            View v = createScoreRow(penalties, true, i);
            
            v.setVisibility(isExcluded ? View.GONE : View.VISIBLE);
            addDivider(penaltiesTable, isExcluded);
            penaltiesTable.addView(v);
        }
    }

    /**
     * Once either button is tapped, plates plus misses add up to stage.position. With position 0
     * the block is hidden and no listeners are set, but both button fields are still assigned for
     * refreshAllFields.
     */
    public final void setupPlateMissButtons() {
        platesButton = (Button) findViewByIdGeneric(ViewIds.edit_scores_plates);
        missesButton = (Button) findViewByIdGeneric(ViewIds.edit_scores_misses);

        LinearLayout wrapper = (LinearLayout) findViewByIdGeneric(ViewIds.poppersLayout);
        if (stage.position == 0) {
            wrapper.setVisibility(View.GONE);
            return;
        }

        platesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(platesButton.getWindowToken(), 0);
                int plates = NumberFormatter.parseIntOrDefault(platesButton.getText().toString(), 0);
                // Example: position 4 with plates showing 1 gives plates 2 and misses 2; at 4
                // plates the tap does nothing, so plates can only go back down through the misses
                // button.
                if (plates < stage.position) {
                    plates++;
                    int misses = stage.position - plates;
                    setPlateMissCounts(plates, misses);
                }
            }
        });

        missesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(missesButton.getWindowToken(), 0);
                int misses = NumberFormatter.parseIntOrDefault(missesButton.getText().toString(), 0);
                if (misses < stage.position) {
                    misses++;
                    int plates = stage.position - misses;
                    setPlateMissCounts(plates, misses);
                }
            }
        });
    }

    /**
     * The procedural count lives in procView's text, and persistScore reads it back, so each tap
     * writes the text first and then persists.
     */
    public final void setupProcButtons() {
        procView = (TextView) findViewByIdGeneric(ViewIds.procText);
        procView.setText(Integer.toString(score.procedurals));

        Button plus = (Button) findViewByIdGeneric(ViewIds.procPlus);
        Button minus = (Button) findViewByIdGeneric(ViewIds.procMinus);

        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int procs = NumberFormatter.parseIntOrDefault(procView.getText().toString(), 0);
                procs++;
                procView.setText(Integer.toString(procs));
                persistScore(score);
            }
        });

        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int procs = NumberFormatter.parseIntOrDefault(procView.getText().toString(), 0);
                // The count never goes below zero.
                if (procs > 0) {
                    procs--;
                    procView.setText(Integer.toString(procs));
                    persistScore(score);
                }
            }
        });
    }

    public final void setupHeaderRow() {
        ViewGroup idViewGroup = (ViewGroup) findViewByIdGeneric(ViewIds.score_header);
        // On Nook devices the header is tagged only when the strings, the active targets and one
        // more for the plate and miss block exceed 12 inputs; elsewhere it is always tagged.
        // Example: 2 strings, 10 targets and position 3 give 13, so the tag is set.
        if (DisplayUtils.isNookDevice()) {
            int totalInputs = stage.roundCount + stage.getActiveTargets().size();
            if (stage.position > 0) {
                totalInputs += 1;
            }
            if (totalInputs > 12) {
                idViewGroup.setTag("sticky-nonconstant-hastransparancy");
            }
        } else  {
            idViewGroup.setTag("sticky-nonconstant-hastransparancy");
        }
        // The header group needs at least six children for this loop.
        for (int i = 0; i < columnHeaders.length; i++) {
            TextView textId = (TextView) idViewGroup.getChildAt(i);
            textId.setText(columnHeaders[i]);
            textId.setBackgroundColor(Color.WHITE);
            textId.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
    }

    public final void buildTargetRows() {
        targetRows = new ArrayList<>();
        targets = stage.getActiveTargets();

        // Rows are built only when the stage's full target list is non-empty, but then one row is
        // built for each active target.
        if (stage.getTargets() != null && !stage.getTargets().isEmpty()) {
            LinearLayout r = (LinearLayout) findViewByIdGeneric(ViewIds.target_list);
            for (int i = 0; i < targets.size(); i++) {
                createHitRow(r, targets.get(i), i);
            }
        }
    }

    public final void setupStringFields() {
        LinearLayout stringLayout = (LinearLayout) findViewByIdGeneric(ViewIds.stringsLayout);
        
        // The string layout holds ten string children, and those from roundCount on are removed.
        // Example: roundCount 3 removes the seven children at positions 3 to 9.
        int removePoint = stage.roundCount;
        stringLayout.removeViews(removePoint, 10 - removePoint);

        if (stage.roundCount == 1) {
            TextView stringHeading = (TextView) findViewByIdGeneric(ViewIds.string0);
            stringHeading.setText(R.string.scores_edit_string_time);
        }

        // setupTimeField is called for all ten ids and skips any field it cannot find, so
        // timeInputs holds only the fields still present, in order.
        timeInputs = new ArrayList<>();
        timeImages = new ArrayList<>();
        setupTimeField(ViewIds.edit_scores_time0, ViewIds.string0, 0, ViewIds.imgTime0);
        setupTimeField(ViewIds.edit_scores_time1, ViewIds.string1, 1, ViewIds.imgTime1);
        setupTimeField(ViewIds.edit_scores_time2, ViewIds.string2, 2, ViewIds.imgTime2);
        setupTimeField(ViewIds.edit_scores_time3, ViewIds.string3, 3, ViewIds.imgTime3);
        setupTimeField(ViewIds.edit_scores_time4, ViewIds.string4, 4, ViewIds.imgTime4);
        setupTimeField(ViewIds.edit_scores_time5, ViewIds.string5, 5, ViewIds.imgTime5);
        setupTimeField(ViewIds.edit_scores_time6, ViewIds.string6, 6, ViewIds.imgTime6);
        setupTimeField(ViewIds.edit_scores_time7, ViewIds.string7, 7, ViewIds.imgTime7);
        setupTimeField(ViewIds.edit_scores_time8, ViewIds.string8, 8, ViewIds.imgTime8);
        setupTimeField(ViewIds.edit_scores_time9, ViewIds.string9, 9, ViewIds.imgTime9);

        // Show the keyboard only while no time has been entered yet
        boolean popupKeyboard = true;
        for (int i = 0; i < score.times.length; i++) {
            double time = NumberFormatter.roundToTwoDecimals(score.times[i]);
            if (time != 0) {
                popupKeyboard = false;
                break;
            }
        }
        // The window resizes for the keyboard in both cases; only the keyboard's initial
        // visibility depends on the saved times.
        int initialSoftMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
        if (!popupKeyboard) {
            initialSoftMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | initialSoftMode);
    }

    /**
     * Binds one string's time field, its indicator image and its heading, fills in the saved time,
     * and sets up speech and keyboard navigation; index is the string number, counted from 0.
     */
    public final void setupTimeField(int timeFieldId, final int timeStringId, final int index, int timeImageId) {
        final EditText timeField = (EditText) findViewByIdGeneric(timeFieldId);
        if (timeField == null) {
            return;
        }
        timeInputs.add(timeField);

        final ImageView image = (ImageView) findViewByIdGeneric(timeImageId);
        timeImages.add(image);

        final TextView stringView = (TextView) findViewByIdGeneric(timeStringId);
        
        bindStringField(index, timeField, stringView, image);

        // The saved time is written before the text watcher is added below, so this initial text
        // does not trigger the watcher.
        if (score.times.length >= (index + 1)) {
             double time = NumberFormatter.roundToTwoDecimals(score.times[index]);
             if (time != 0) {
                 String displayTime = formatTime(time);
                 timeField.setText(displayTime);

                 // The image is visible if the time string has data.
                 image.setVisibility(score.getTimesFromField("string" + index).length > 0 ? View.VISIBLE : View.GONE);
             }
        }

        if (DisplayUtils.isNookDevice()) {
            timeField.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        timeField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        timeField.addTextChangedListener(new PrsTimeTextWatcher(timeField, this) {
            @Override
            public void onTimeChanged() {
                // Editing a time drops the data stored under "string" plus the index, hides its
                // image, then saves.
                score.removeField("string" + index);
                image.setVisibility(View.GONE);
                persistScore(score);
            }
        });
        timeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    speak(speakTitle(index + 1, ((TextView) v).getText().toString()));
                }
            }
        });
        // Every string but the last moves focus to the next field, and the last one hides the
        // keyboard; index + 1 exists because roundCount fields remain in timeInputs.
        if (index < stage.roundCount - 1) {
            timeField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            timeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    timeInputs.get(index + 1).requestFocus();
                    speak(speakTitle(index + 1, v.getText().toString()));
                    return true;
                }
            });
        } else {
            timeField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            timeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(timeField.getWindowToken(), 0);
                    speak(speakTitle(index + 1, v.getText().toString()));
                    return true;
                }
            });
        }
    }

    /**
     * Returns the verify-time message when the entered times look doubtful, otherwise -1, and
     * always -1 for a disqualified score or shooter. Fields are checked in order and the first
     * failing rule decides.
     */
    @Override
    public int getVerifyTimeMessageId() {
        if (score.disqualified || shooter.disqualifiedFlag) {
            return -1;
        }

        // Empty or unparseable text counts as zero. One zero field is tolerated among several, but
        // a second zero is flagged, and a lone field may not be zero. Example: 12.3, 0, 0 is
        // flagged at the third field.
        int zeroFields = 0;
        for (int i = 0; i < timeInputs.size(); i++) {
            EditText field = timeInputs.get(i);
            
            if (field == null) {
                continue; 
            }
            
            double time = NumberFormatter.parseDoubleOrDefault(field.getText().toString(), 0);
            if (time == 0) {
               zeroFields++;
            }
            if (zeroFields > 1) {
                return R.string.scores_edit_verify_time_message;
            }
            if ((timeInputs.size() == 1) && (time == 0)) {
                return R.string.scores_edit_verify_time_message;
            }
            // Non-zero times must lie between 1 and 600 inclusive, and whole numbers above 99 are
            // also flagged, so 150 is flagged but 150.5 passes.
            if ((time != 0) && ((time < 1.0) || (time > 600.00))) {
                return R.string.scores_edit_verify_time_message;
            }
            if ((time > 99.00) && (Math.floor(time) == time)) {
                return R.string.scores_edit_verify_time_message;
            }
        }
        return -1;
    }

    /**
     * Pushes score back into the widgets: saved non-zero times with the cursor at the end (a zero
     * leaves the field's text as is), procedurals, plate and miss counts, and every hit cell. It
     * then rebuilds the bonus and penalty tables and the status.
     */
    public void refreshAllFields() {
        int i = 0;
        for (EditText v : timeInputs) {
            if (score.times.length >= (i + 1)) {
                double time = NumberFormatter.roundToTwoDecimals(score.times[i]);
                if (time != 0) {
                    String s = formatTime(time);
                    v.setText(s);
                    v.setSelection(s.length());
                }
            }
            i++;
        }

        procView.setText(Integer.toString(score.procedurals));

        // Misses are derived rather than read from hitsSecond, and plates are capped at
        // stage.position. Example: position 3 and hitsFirst 5 show 3 plates and 0 misses.
        int plates = Math.min(stage.position, score.hitsFirst);
        int misses = stage.position - plates;
        platesButton.setText(Integer.toString(plates));
        missesButton.setText(Integer.toString(misses));

        for (i = 0; i < targets.size(); i++) {
            ViewGroup r = targetRows.get(i);
            updateHitCount(i, 1, r.getChildAt(1)); // Alpha
            updateHitCount(i, 3, r.getChildAt(2)); // Charlie
            updateHitCount(i, 4, r.getChildAt(3)); // Delta
            updateHitCount(i, 5, r.getChildAt(4)); // Mike/Misses
            updateHitCount(i, 7, r.getChildAt(5)); // NS/PT
        }

        populatePenaltiesAndBonuses();
        updateStatus(score);
    }

    /**
     * Recalculates the result against the current match, shooter and stage, shows the completion
     * label and the total time to two decimals, then saves this.score for the stage.
     */
    public void updateStatus(StageResult score) {
        score.recalculate(AppState.currentMatch, shooter, stage, false);
        statusView.setText(getString(R.string.scores_edit_status, score.getCompletionLabel()));
        totalTimeView.setText(getString(R.string.scores_edit_total_time,
                Double.valueOf(NumberFormatter.roundToTwoDecimals(score.timeValue))));
        AppState.saveScores(this.score, stage);
    }

    /**
     * persistScore reads both button texts back, so the texts must be set before it runs.
     */
    public void setPlateMissCounts(int plates, int misses) {
        platesButton.setText(Integer.toString(plates));
        missesButton.setText(Integer.toString(misses));
        persistScore(score);
    }
    
    public final void updateHitCount(int row, int h, View v) {
        int val = score.getPacked(row, h);
        TextView t = (TextView) v;
        t.setText(val == 0 ? "" : Integer.toString(val));
    }

    /**
     * The order matters: refreshAllFields uses the time fields, procView, the plate and miss
     * buttons and the target rows that the earlier calls create, and every status update needs
     * totalTimeView and statusView set first.
     */
    @Override
    public void initLayout(Bundle savedInstanceState) {
        totalTimeView = (TextView) findViewByIdGeneric(ViewIds.totalTime);
        statusView = (TextView) findViewByIdGeneric(ViewIds.edit_scores_status);

        setupStringFields();
        setupProcButtons();
        setupPlateMissButtons();
        setupHeaderRow();
        buildTargetRows();
        refreshAllFields();
        onConfigurationChanged(getResources().getConfiguration());
    }

    @Override
    public void persistScore(StageResult score) {
        // Copies widget state into score: a fresh timestamp uid, the shooter's name, one time per
        // field (unparseable text gives 0), and procedurals, plates and misses from the view text.
        // Hit counts are not read here because the hit cells already write them into score.
        score.uid = StringUtils.nowTimestamp();
        score.name = shooter.getEffectiveName();

        score.times = new double[timeInputs.size()];
        for (int i = 0; i < timeInputs.size(); i++) {
            score.times[i] = NumberFormatter.parseDoubleOrDefault(timeInputs.get(i).getText().toString(), 0);
        }

        score.procedurals = NumberFormatter.parseIntOrDefault(procView.getText().toString(), 0);
        score.hitsFirst = NumberFormatter.parseIntOrDefault(platesButton.getText().toString(), 0);
        score.hitsSecond = NumberFormatter.parseIntOrDefault(missesButton.getText().toString(), 0);

        // Plain array assignment, so score shares the same minusCounts and plusCounts arrays with
        // this activity.
        score.zoneMisses = this.minusCounts;
        score.zoneHits = this.plusCounts;

        updateStatus(score);
    }

    @Override
    public List<EditText> getEditFields() {
        return timeInputs;
    }

    @Override
    public List<ImageView> getIndicatorViews() {
        return timeImages;
    }
}
