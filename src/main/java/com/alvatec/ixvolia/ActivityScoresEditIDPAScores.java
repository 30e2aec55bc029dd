/*
 * Provides the score-editing screen for IDPA-style stages: string time fields, per-target
 * points-down counters, plate and miss buttons, and bonus and penalty dialogs. initLayout builds
 * the views from the stage, match and stored score, and each edit then goes back through
 * updateTotals. updateTotals calls persistScore, which copies the arrays and button values into
 * the StageResult and recalculates it, then saves the scores and refreshes the status and
 * total-time labels. The arrays pointsDown, bonuses and penalties are shared by reference with the
 * listeners and watchers, which write into them directly. setupPlatesAndMisses must run before the
 * first updateTotals, because persistScore reads the plates and misses buttons.
 */
package com.alvatec.ixvolia;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.base.DisplayUtils;
import app.base.AppState;
import app.model.ScoringItem;
import app.model.StageResult;
import app.res.ViewIds;
import app.util.ArrayUtils;
import app.util.NumberFormatter;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ActivityScoresEditIDPAScores extends ScoresEditActivity {
   /**
    * Points down per target, indexed by target number; the watchers and plus/minus listeners of
    * each row write into this same array, and persistScore stores it as shotCodes.
    */
   public int[] pointsDown;
   /**
    * Bonus selections, indexed by each item's key in match.bonuses; a cell holds 0/1 for checkbox
    * items or a count for counter items.
    */
   public int[] bonuses;
   public int[] penalties;
   public int stringCount;
   /**
    * Time fields in string order, added only for rows that setupTimeRow found; it runs parallel to
    * icons, and its size decides how many entries persistScore writes to times.
    */
   public ArrayList<EditText> stringTimes = new ArrayList<EditText>();
   public ArrayList<ImageView> icons = new ArrayList<ImageView>();
   public TextView status;
   public Button plates;
   public Button misses;
   public TextView totalTime;

   @Override
   public int getVerifyTimeMessageId() {  // Override the parent version for this unique page
      // Time checks apply only while neither the score nor the shooter is disqualified; otherwise
      // the method falls through to -1.
      if(!score.disqualified && !shooter.disqualifiedFlag) {
         // Counts blank or zero strings; a blank field parses to 0.0. Example: times "", "", "5"
         // return the message on the second blank.
         int num0 = 0;  // Absent time
         for (int i = 0; i < stringTimes.size(); i++) {
            EditText t = stringTimes.get(i);
            if (t != null) {
               double stringTime = NumberFormatter.parseDoubleOrDefault(t.getText().toString(), 0.0);
               if (stringTime == 0) {
                  num0++;
                  if (num0 > 1) {
                     return R.string.scores_edit_verify_time_message;
                  }
               }
            }
         }
         // Second pass: a lone string must be non-zero, and any non-zero time must lie in 1..600
         // seconds. For example 0.5 or 700 returns the message, while 12.3 passes.
         for (int i = 0; i < stringTimes.size(); i++) {
            EditText t = stringTimes.get(i);
            if (t != null) {
               double stringTime = NumberFormatter.parseDoubleOrDefault(t.getText().toString(), 0.0);
               if ((stringTimes.size() == 1 && stringTime == 0) || (stringTime != 0 && (stringTime < 1 || stringTime > 600)))
                  return R.string.scores_edit_verify_time_message;
            }
         }
      }
      return -1;
   }

   public void updateTotals() {
      // Must run first so the status and time labels below read the freshly recalculated score.
      persistScore(score);
      status.setText(score.getCompletionLabel());

      AppState.saveScores(score, stage);

      // Update total time
      if (score.completionState == 1) {
         totalTime.setText(getString(R.string.scores_edit_total_time, NumberFormatter.roundToTwoDecimals(score.timeValue)));
      } else {
         totalTime.setText(R.string.scores_edit_total_time_na);
      }
   }

   // Display the "how many points down" lines for this stage
   public void addPointsRows() {
      LayoutInflater inflater = getLayoutInflater();
      LinearLayout pdLayout = (LinearLayout) findViewByIdGeneric(ViewIds.targetsLayout);
      // Both bounds are checked, so a stored array shorter than shotCount cannot cause an
      // out-of-range index.
      for (int i = 0; i < stage.shotCount && i < pointsDown.length; i++) {
         // Create a new row for this target's points down
         LinearLayout pdRow = (LinearLayout) inflater.inflate(R.layout.points_down_row, null);
         final EditText numText = (EditText) pdRow.findViewById(ViewIds.text);

         int points = pointsDown[i];
         // Zero or negative stored values both display as "0".
         if (points > 0) {
            numText.setText(Integer.toString(points));
         } else {
            numText.setText("0");
         }

         // The watcher holds the array and index, so typing updates pointsDown[i] and then
         // recomputes totals on every change.
         numText.addTextChangedListener(new PointsTextWatcher(numText, pointsDown, i));
         numText.setSelectAllOnFocus(true);
         numText.setImeOptions(EditorInfo.IME_ACTION_NEXT);

         if (DisplayUtils.isNookDevice()) {
            numText.setInputType(InputType.TYPE_CLASS_PHONE);
         }

         Button b = (Button) pdRow.findViewById(ViewIds.plus);
         b.setOnClickListener(new PlusClickListener(numText, pointsDown, i));
         b = (Button) pdRow.findViewById(ViewIds.minus);
         b.setOnClickListener(new MinusClickListener(numText, pointsDown, i));

         ((TextView) pdRow.findViewById(ViewIds.name)).setText(getString(R.string.scores_edit_target_pd, Integer.toString(i + 1)));
         pdLayout.addView(pdRow);
      }

      // When you hit the "Next" button on the keyboard configure the last field to do something that makes sense.
      LinearLayout pdRow = (LinearLayout) pdLayout.getChildAt(pdLayout.getChildCount() - 1);  // the last row
      if (pdRow != null) {
         final EditText numText = (EditText) pdRow.findViewById(ViewIds.text);
         numText.setImeOptions(EditorInfo.IME_ACTION_DONE);

         if (DisplayUtils.isNookDevice()) {
            numText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
               // Returning true consumes the action after hiding the keyboard explicitly.
               public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                  InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                  imm.hideSoftInputFromWindow(numText.getWindowToken(), 0);
                  return true;
               }
            });
         }
      }
   }

   // Setup the plates and misses row
   public void setupPlatesAndMisses() {
      LinearLayout poppersView = (LinearLayout) findViewByIdGeneric(ViewIds.poppersLayout);
      plates = (Button) findViewByIdGeneric(ViewIds.edit_scores_plates);
      misses = (Button) findViewByIdGeneric(ViewIds.edit_scores_misses);

      // With no poppers the row is hidden, but plates and misses are still assigned above, so
      // persistScore can still read them.
      if (stage.position == 0) {
         // Hide the plates and misses when there are no poppers
         poppersView.setVisibility(View.GONE);
         return;
      }

      // The stored score keeps only misses (hitsSecond); plates are derived as position minus
      // misses, so for example position 5 with 2 misses shows 3.
      plates.setText(Integer.toString(stage.position - score.hitsSecond));
      plates.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            String platesStr = plates.getText().toString();
            int platesCount = NumberFormatter.parseIntOrDefault(platesStr, 0);
            String missesStr = misses.getText().toString();
            int missesCount = NumberFormatter.parseIntOrDefault(missesStr, 0);
            // Each tap moves one from misses to plates, keeping their sum constant. For example,
            // with position 4, plates 2 and misses 2 become 3 and 1, and the tap does nothing once
            // plates reach 4. No score update happens here; the new values are read on the next
            // persistScore.
            if (platesCount < stage.position) {
               platesCount = platesCount + 1;
               missesCount = missesCount - 1;
               plates.setText(Integer.toString(platesCount));
               misses.setText(Integer.toString(missesCount));
            }
         }
      });
      misses.setText(Integer.toString(score.hitsSecond));
      misses.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            String platesStr = plates.getText().toString();
            int platesCount = NumberFormatter.parseIntOrDefault(platesStr, 0);
            String missesStr = misses.getText().toString();
            int missesCount = NumberFormatter.parseIntOrDefault(missesStr, 0);
            // Mirror of the plates button: one plate becomes a miss while misses are below
            // position.
            if (missesCount < stage.position) {
               platesCount = platesCount - 1;
               missesCount = missesCount + 1;
               plates.setText(Integer.toString(platesCount));
               misses.setText(Integer.toString(missesCount));
            }
         }
      });
   }

   // Returns true when a stored time was loaded into the row
   public boolean setupTimeRow(int stringTimeId, int stringNameId, final int i, final int iconResourceId) {
      EditText t = (EditText) findViewByIdGeneric(stringTimeId);
      boolean result = false;
      // A row whose time field lookup yields null is skipped, so the stringTimes and icons lists
      // stay index-aligned only with the rows that exist.
      if (t != null) {
         stringTimes.add(t);
         final ImageView icon = (ImageView) findViewByIdGeneric(iconResourceId);
         icons.add(icon);

         bindStringField(i, t, (TextView) findViewByIdGeneric(stringNameId), icon);

         LinearLayout layout = (LinearLayout) t.getParent();
         layout.setVisibility(View.VISIBLE);

         t.setSelectAllOnFocus(true);
         t.setImeOptions(EditorInfo.IME_ACTION_NEXT);

         if (DisplayUtils.isNookDevice()) {
            t.setInputType(InputType.TYPE_CLASS_PHONE);
         }

         double[] times = score.times;
         // A stored time that rounds to 0 leaves the field empty and does not count as loaded.
         if (times != null && times.length > i) {
            double val = NumberFormatter.roundToTwoDecimals(times[i]);
            if (val != 0) {
               String str = formatTime(val);
               t.setText(str);
               // The cursor goes to the end of the loaded text.
               t.setSelection(str.length());

               // The icon shows only when the score holds separate per-string detail stored under
               // "string" plus the index.
               double[] strings = score.getTimesFromField("string" + i);
               icon.setVisibility(strings.length > 0 ? View.VISIBLE : View.GONE);

               result = true;
            }
         }

         // The watcher is attached after the stored time is filled in, so loading does not fire
         // it. A manual edit discards the per-string detail and hides its icon, because that
         // detail no longer matches the typed time.
         t.addTextChangedListener(new PrsTimeTextWatcher(t, this) {
            @Override
            public void onTimeChanged() {
               score.removeField("string" + i);
               icon.setVisibility(View.GONE);
               updateTotals();
            }
         });
      }

      return result;
   }

   public void onBonusesClick(View view) {
      // The dialog edits this array, not bonuses itself; only OK assigns it to bonuses, and Cancel
      // only closes the dialog.
      final int[] selected = ArrayUtils.resizeInts(bonuses, match.bonuses.size());
      AlertDialog dialog = new AlertDialog.Builder(this)
         .setTitle(R.string.scores_edit_bonuses)
         .setAdapter(new PenaltyBonusAdapter(selected, stage.scoreType.filterAlternates(match.bonuses, stage.dnfTargets)), null)
         .setNegativeButton(R.string.dialogs_cancel, null)
         .setPositiveButton(R.string.dialogs_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
               bonuses = selected;
               // persistScore must run before the label update, because updateSelectionLabel reads
               // score.zoneMisses, which is set here from bonuses; -1 signs bonuses as time off.
               persistScore(score);
               updateSelectionLabel(ViewIds.bonusesSelect, match.bonuses, score.zoneMisses, -1);
               d.dismiss();
            }
         })
         .create();

      dialog.getListView().setPadding(30, 0, 30, 0);

      dialog.show();
   }

   public void onPenaltiesClick(View view) {
      // Same flow as onBonusesClick, but the items come from filterPenalties and the multiplier is
      // +1.
      final int[] selected = ArrayUtils.resizeInts(penalties, match.penalties.size());
      AlertDialog dialog = new AlertDialog.Builder(this)
         .setTitle(R.string.scores_edit_penalties)
         .setAdapter(new PenaltyBonusAdapter(selected, stage.scoreType.filterPenalties(match.penalties, stage.excludedTargets)), null)
         .setNegativeButton(R.string.dialogs_cancel, null)
         .setPositiveButton(R.string.dialogs_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
               penalties = selected;
               persistScore(score);
               updateSelectionLabel(ViewIds.penaltiesSelect, match.penalties, score.zoneHits, 1);
               d.dismiss();
            }
         })
         .create();

      dialog.getListView().setPadding(30, 0, 30, 0);

      dialog.show();
   }

   @Override
   public List<EditText> getEditFields() {
      return stringTimes;
   }

   @Override
   public List<ImageView> getIndicatorViews() {
      return icons;
   }

   @Override
   public int getLayoutId() {
      return R.layout.edit_scores_idpa;
   }

   @Override
   public void initLayout(Bundle state) {
      // Make sure we have enough records for what is expected
      stringCount = stage.roundCount;

      // Sizes the working arrays to the stage's targets and the match's bonus and penalty lists
      // before any row is built.
      pointsDown = ArrayUtils.resizeInts(score.shotCodes, stage.shotCount);
      bonuses = ArrayUtils.resizeInts(score.zoneMisses, match.bonuses.size());
      penalties = ArrayUtils.resizeInts(score.zoneHits, match.penalties.size());

      if (stage.roundCount == 1) {
         ((TextView) findViewByIdGeneric(ViewIds.string0)).setText(R.string.scores_edit_string_time);
      }

      status = (TextView) findViewByIdGeneric(ViewIds.edit_scores_status);
      status.setText(score.getCompletionLabel());

      totalTime = (TextView) findViewByIdGeneric(ViewIds.totalTime);

      LinearLayout layout = (LinearLayout) findViewByIdGeneric(ViewIds.stringsLayout);

      // Remove all of the extra strings based on how few we actually need
      layout.removeViews(stringCount, 10 - stringCount);

      boolean hideKeyboard = setupTimeRow(ViewIds.edit_scores_time0, ViewIds.string0, 0, ViewIds.imgTime0);
      // The non-short-circuit |= still calls setupTimeRow for every slot, so every remaining row
      // is wired; the flag becomes true if any row loaded a stored time.
      hideKeyboard |= setupTimeRow(ViewIds.edit_scores_time1, ViewIds.string1, 1, ViewIds.imgTime1);
      hideKeyboard |= setupTimeRow(ViewIds.edit_scores_time2, ViewIds.string2, 2, ViewIds.imgTime2);
      hideKeyboard |= setupTimeRow(ViewIds.edit_scores_time3, ViewIds.string3, 3, ViewIds.imgTime3);
      hideKeyboard |= setupTimeRow(ViewIds.edit_scores_time4, ViewIds.string4, 4, ViewIds.imgTime4);
      hideKeyboard |= setupTimeRow(ViewIds.edit_scores_time5, ViewIds.string5, 5, ViewIds.imgTime5);
      hideKeyboard |= setupTimeRow(ViewIds.edit_scores_time6, ViewIds.string6, 6, ViewIds.imgTime6);
      hideKeyboard |= setupTimeRow(ViewIds.edit_scores_time7, ViewIds.string7, 7, ViewIds.imgTime7);
      hideKeyboard |= setupTimeRow(ViewIds.edit_scores_time8, ViewIds.string8, 8, ViewIds.imgTime8);
      hideKeyboard |= setupTimeRow(ViewIds.edit_scores_time9, ViewIds.string9, 9, ViewIds.imgTime9);

      // Keep the keyboard hidden when a time has already been entered
      getWindow().setSoftInputMode((hideKeyboard ? WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN : WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

      // Must precede updateTotals, since persistScore reads the plates and misses buttons.
      setupPlatesAndMisses();

      addPointsRows();

      // A penalty or bonus row is shown only when its filter leaves at least one item for this
      // stage.
      boolean showPenalties = !stage.scoreType.filterPenalties(match.penalties, stage.excludedTargets).isEmpty();
      View line = findViewByIdGeneric(ViewIds.penaltiesRow);
      line.setVisibility(showPenalties ? View.VISIBLE : View.GONE);
      updateSelectionLabel(ViewIds.penaltiesSelect, match.penalties, score.zoneHits, 1);

      boolean showBonuses = !stage.scoreType.filterAlternates(match.bonuses, stage.dnfTargets).isEmpty();
      line = findViewByIdGeneric(ViewIds.bonusesRow);
      line.setVisibility(showBonuses ? View.VISIBLE : View.GONE);
      updateSelectionLabel(ViewIds.bonusesSelect, match.bonuses, score.zoneMisses, -1);

      // Make sure we have the correct label for the DNF
      Button b = (Button) findViewById(ViewIds.dnf);
      b.setText(R.string.scores_edit_dnf);

      // First recalculation, once status, totalTime, the time fields and the buttons all exist.
      updateTotals();

      onConfigurationChanged(getResources().getConfiguration());
   }

   @Override
   public void persistScore(StageResult scores) {
      scores.name = shooter.getEffectiveName();
      // Every persist stamps a new uid from the current time.
      scores.uid = StringUtils.nowTimestamp();
      scores.shotCodes = pointsDown;
      scores.zoneMisses = bonuses;
      scores.zoneHits = penalties;
      // Reset to 0 before recalculate, which derives the score from the fields set here.
      scores.totalPoints = 0;

      String val = plates.getText().toString();
      scores.hitsFirst = NumberFormatter.parseIntOrDefault(val, 0);
      val = misses.getText().toString();
      scores.hitsSecond = NumberFormatter.parseIntOrDefault(val, 0);

      // A new array is allocated on each call, one entry per found time field; blank or unparsable
      // text becomes 0.0.
      scores.times = new double[stringTimes.size()];
      for (int i = 0; i < stringTimes.size(); i++) {
         scores.times[i] = NumberFormatter.parseDoubleOrDefault(stringTimes.get(i).getText().toString(), 0.0);
      }
      scores.recalculate(AppState.currentMatch, shooter, stage, false);
      status.setText(scores.getCompletionLabel());
   }

   public void updateSelectionLabel(int id, ArrayList<ScoringItem> items, int[] selections, int mult) {
      Button b = (Button) findViewByIdGeneric(id);
      // Shows the weighted total of the selected items formatted like a time; the multiplier is -1
      // for bonuses and 1 for penalties.
      b.setText(formatTime(StageResult.weightedTotal(items, selections, mult)));
   }

   public final class PointsTextWatcher implements TextWatcher {
      public final int[] textStorage;
      public final int lineNum;
      public final TextView text;

      public PointsTextWatcher(TextView numText, int[] textStorage, int lineNum) {
         text = numText;
         this.textStorage = textStorage;
         this.lineNum = lineNum;
      }

      @Override
      public void afterTextChanged(Editable s) {
         // Unparsable or empty text stores 0, so clearing the field counts as zero points down.
         textStorage[lineNum] = NumberFormatter.parseIntOrDefault(text.getText().toString(), 0);
         updateTotals();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
   }

   public final class CheckBoxListener implements CompoundButton.OnCheckedChangeListener {
      public final int[] selections;
      public final int key;

      public CheckBoxListener(int[] selections, int key) {
         this.selections = selections;
         this.key = key;
      }

      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
         // Binary items are stored as 1 when checked and 0 when unchecked in the key's cell.
         selections[key] = isChecked ? 1 : 0;
         updateTotals();
      }
   }

   public final class PlusClickListener implements View.OnClickListener {
      public final TextView text;
      public final int[] numbers;
      public final int i;

      public PlusClickListener(TextView numText, int[] numbers, int i) {
         this.text = numText;
         this.numbers = numbers;
         this.i = i;
      }

      @Override
      public void onClick(View view) {
         // Empty or non-numeric text counts as 0, so the first tap gives 1.
         int num = NumberFormatter.parseIntOrDefault(text.getText().toString(), 0) + 1;

         numbers[i] = num;
         String str = Integer.toString(num);
         // On a points-down field this setText also fires its PointsTextWatcher, which writes the
         // same value and recomputes totals again.
         text.setText(str);

         // Selecting the whole value lets the next keystroke replace it; dialog counter rows use a
         // plain TextView and skip this.
         if (text instanceof EditText) {
            ((EditText) text).setSelection(0, str.length());
         }

         updateTotals();
      }
   }

   public final class MinusClickListener implements View.OnClickListener {
      public final TextView text;
      public final int[] numbers;
      public final int i;

      public MinusClickListener(TextView numText, int[] numbers, int i) {
         this.text = numText;
         this.numbers = numbers;
         this.i = i;
      }

      @Override
      public void onClick(View view) {
         int num = NumberFormatter.parseIntOrDefault(text.getText().toString(), 0) - 1;
         // Clamped at zero, so for example "0" minus one stays 0.
         if (num < 0) {
            num = 0;
         }

         numbers[i] = num;
         String str = Integer.toString(num);
         text.setText(str);

         if (text instanceof EditText) {
            ((EditText) text).setSelection(0, str.length());
         }

         updateTotals();
      }
   }

   public class PenaltyBonusAdapter extends BaseAdapter {
      public final LinkedHashMap<Integer, ScoringItem> items;
      public final ArrayList<Integer> keys;
      public final int[] selections;

      public PenaltyBonusAdapter(int[] selections, LinkedHashMap<Integer, ScoringItem> items) {
         this.items = items;
         // Keys keep the map's insertion order; each key is also the index into selections, so
         // filtered lists still update the right cell of the full array.
         this.keys = new ArrayList<Integer>(items.keySet());
         this.selections = selections;
      }

      @Override
      public int getCount() {
         return keys.size();
      }

      @Override
      public Object getItem(int i) {
         return items.get(keys.get(i));
      }

      @Override
      public long getItemId(int i) {
         return i;
      }

      @Override
      public View getView(int i, View view, ViewGroup viewGroup) {
         // Rows are inflated on every call and the recycled view is ignored, so each row reflects
         // the current selections.
         int key = keys.get(i);
         ScoringItem item = items.get(key);

         // Binary items get a checkbox; other items get a counter row with the count at child 1,
         // minus at child 2 and plus at child 3, following the layout's child order.
         if (item.binary) {
            LinearLayout l = (LinearLayout) getLayoutInflater().inflate(R.layout.penbon_score_row_cb, null);
            CheckBox t = (CheckBox) l.getChildAt(0);
            t.setText(item.name + " (+" + item.points + ")");

            t.setChecked(selections[key] == 1);
            t.setOnCheckedChangeListener(new CheckBoxListener(selections, key));
            return l;
         } else {
            LinearLayout l = (LinearLayout) getLayoutInflater().inflate(R.layout.penbon_score_row_button, null);
            TextView t = (TextView) l.getChildAt(0);
            t.setText(item.name + " (+" + item.points + ")");

            t = (TextView) l.getChildAt(1);
            int count = selections[key];
            // Zero or negative counts display as "0".
            t.setText(count > 0 ? Integer.toString(count) : "0");

            Button b = (Button) l.getChildAt(2);
            b.setOnClickListener(new MinusClickListener(t, selections, key));
            b = (Button) l.getChildAt(3);
            b.setOnClickListener(new PlusClickListener(t, selections, key));
            return l;
         }

      }
   }
}
