/*
 * Edits a stage result as up to ten string times, each with its own table of per-item adders.
 * initLayout first sizes score.hitsByTarget and score.missesByTarget to one row per string, trims
 * the unused string views, then addStringRow wires each time field and builds its adder rows
 * through addScoreRows. Focusing a time field sets currentString, which every adder listener
 * writes into, and refreshRows shows that string's table and reloads its states. Each change runs
 * updateStringTime and updateTotalTime, and the latter calls persistScore and saves through
 * AppState, so every edit is written as it happens.
 */
package com.alvatec.ixvolia;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import app.base.DisplayUtils;
import app.base.AppState;
import app.model.ScoringItem;
import app.model.Stage;
import app.model.StageResult;
import app.res.ViewIds;
import app.util.ArrayUtils;
import app.util.NumberFormatter;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ActivityScoresEditSCScores extends ScoresEditActivity {
	/**
	 * One entry per time field that addStringRow found, in call order; the index doubles as the
	 * string index elsewhere.
	 */
	public ArrayList<EditText> editList;
	public ArrayList<ImageView> imageList;
	public ArrayList<TextView> pointsViews;
	public ArrayList<LinearLayout> rowLayouts;
	/**
	 * Keyed by the adder table's layout id, not by string index, because refreshRows receives that
	 * id.
	 */
	public SparseArray<ArrayList<LinearLayout>> rowsByString;
	public TextView statusText;
	public TextView totalTimeText;
	public int stringCount;
	/**
	 * String that adder clicks write into; changed only when a time field gains focus.
	 */
	public int currentString = 0;

	/**
	 * Returns -1 when disqualified or when nothing is flagged, otherwise the message id for the
	 * first field whose time is 0 or lies outside 1 to 600; e.g. 0.5 and 601 are flagged, while 1
	 * and 600 pass.
	 */
	@Override
	public int getVerifyTimeMessageId() {
		if(score.disqualified || shooter.disqualifiedFlag) return -1;
		for(int i = 0; i < editList.size(); i++) {
			if(editList.get(i) != null) {
				double t = NumberFormatter.parseDoubleOrDefault(editList.get(i).getText().toString(), 0);
				if(t == 0) {
					if(stage.scoreType == Stage.ScoreType.ScoreType_SteelChallenge) {
						// A zero time is accepted when a counted item on this string already reaches the fixed time
						if(score.hitsByTarget != null && score.hitsByTarget.length > i) {
							int[] hitsByTargets = score.hitsByTarget[i];
							ArrayList<ScoringItem> targets = AppState.currentMatch.penalties;
							boolean foundMiss = false;
							for(int j = 0; j < targets.size() && j < hitsByTargets.length; j++)
							{
								ScoringItem thisTarget = targets.get(j);
								// In that scoring type a counted penalties item worth at least
								// fixedTime lets a zero time pass; e.g. fixedTime 30 and an item
								// worth 30 with count 1.
								if(hitsByTargets[j] > 0 && stage.fixedTime > 0 && thisTarget.points >= stage.fixedTime) {
									foundMiss = true;
									break;
								}
							}
							if(foundMiss) continue;
						}
					}
					return R.string.scores_edit_verify_time_message;
				} else {
					// Verify min and max bounds
					if(t != 0 && (t < 1 || t > 600))
						return R.string.scores_edit_verify_time_message;
				}
			}
		}
		return -1;
	}

	/**
	 * Adds one row per item to the table and to rows, in map iteration order, which refreshRows
	 * relies on to match rows back to items. Binary items get a checkbox storing 1 or 0, and the
	 * others get a counter. Handlers write to source[currentString][key], reading currentString at
	 * click time; plus_sign changes only the label.
	 */
	public final void addScoreRows(LayoutInflater inflater, TableLayout pens, ArrayList<LinearLayout> rows,
							 LinkedHashMap<Integer, ScoringItem> items, int[][] source, boolean plus_sign) {
		for(final Map.Entry<Integer, ScoringItem> item : items.entrySet()) {
			final int targetIndex = item.getKey();
			final ScoringItem target = item.getValue();
			if(target.binary) {
				LinearLayout pensRow = (LinearLayout)inflater.inflate(R.layout.penbon_score_row_cb, null);
				CheckBox penCb = (CheckBox)pensRow.getChildAt(0);
				penCb.setText(target.name + " (" + (plus_sign ? "+" : "-") + target.points + ")");

				penCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						source[currentString][targetIndex] = isChecked ? 1 : 0;
						updateStringTime(currentString);
						updateTotalTime();
					}
				});

				pens.addView(pensRow);
				rows.add(pensRow);
			} else if(!target.binary) {
				LinearLayout pensRow = (LinearLayout)inflater.inflate(R.layout.penbon_score_row_button, null);
				TextView addPenText = (TextView)pensRow.getChildAt(0);
				addPenText.setText(target.name + " (" + (plus_sign ? "+" : "-") + target.points + ")");

				final TextView countText = (TextView)pensRow.getChildAt(1);
				Button btAdd = (Button)pensRow.getChildAt(3);
				btAdd.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int count = NumberFormatter.parseIntOrDefault(countText.getText().toString(), 0);
						// The count comes from the displayed text, not from source, so refreshRows
						// has to keep the two in step.
						source[currentString][targetIndex] = ++count;
						countText.setText(Integer.toString(count));
						updateStringTime(currentString);
						updateTotalTime();
					}
				});
				Button btnRm = (Button)pensRow.getChildAt(2);
				btnRm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int count = NumberFormatter.parseIntOrDefault(countText.getText().toString(), 0);
						// Remove stops at 0 rather than storing a negative count.
						if(--count < 0)
							count = 0;
						source[currentString][targetIndex] = count;
						countText.setText(Integer.toString(count));
						updateStringTime(currentString);
						updateTotalTime();
					}
				});

				pens.addView(pensRow);
				rows.add(pensRow);
			}
		}
	}

	/**
	 * Wires one string's time field, marker, points view and adder table, and returns without
	 * adding to any list when the time field view is not found.
	 */
	public final void addStringRow(final int index, int editId, int statusId, int pointsId, final int pensRowId, int markerId) {
		final EditText sTimeEdit = (EditText)findViewByIdGeneric(editId);
		if(sTimeEdit == null)
			return;

		// Wire up the time input field
		final ImageView imgTime = (ImageView)findViewByIdGeneric(markerId);
		editList.add(sTimeEdit);
		imageList.add(imgTime);
		bindStringField(index, sTimeEdit, (TextView)findViewByIdGeneric(statusId), imgTime);

		TextView stringPointsText = (TextView)findViewByIdGeneric(pointsId);
		pointsViews.add(stringPointsText);

		if(DisplayUtils.isNookDevice()) {
			sTimeEdit.setInputType(InputType.TYPE_CLASS_PHONE);
			// Only the last field hides the keyboard on its editor action
			if(index >= stringCount-1) {
				sTimeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(sTimeEdit.getWindowToken(), 0);
						return true;
					}
				});
			}
		}
		if(stringCount > index) {
			// A stored 0 or a missing entry leaves the field empty; otherwise the time is shown
			// rounded to two decimals with the cursor at the end.
			double time = score.times.length <= index ? 0 : NumberFormatter.roundToTwoDecimals(score.times[index]);
			if(time != 0) {
				String displayTime = formatTime(time);
				sTimeEdit.setText(displayTime);
				sTimeEdit.setSelection(displayTime.length());
				// The marker shows only when the score holds recorded times under the field named
				// string plus the index.
				imgTime.setVisibility(score.getTimesFromField("string"+index).length > 0 ? View.VISIBLE : View.GONE);
			}
		}

		// Determine if a user clicked on the time edit field
		((LinearLayout)sTimeEdit.getParent()).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Select all text in the field to make it easy to replace
				sTimeEdit.setSelection(0, sTimeEdit.getText().toString().length());
				// User wants to change the time for this string, focus the field and bring up the keypad
				sTimeEdit.requestFocus();
				InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(sTimeEdit, 0);
				// Returning false lets the touch continue to normal handling after the field is
				// focused.
				return false;
			}
		});

		sTimeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					// Select all text in the field to make it easy to replace
					sTimeEdit.setSelection(0, sTimeEdit.getText().toString().length());

					// Focus decides both which string the adder handlers write to and which table
					// is visible.
					currentString = index;
					refreshRows(pensRowId);
				}
			}
		});

		sTimeEdit.addTextChangedListener(new PrsTimeTextWatcher(sTimeEdit, this) {
			@Override
			public void onTimeChanged() {
				// A typed time replaces any recorded times for this string, so their field is
				// dropped and the marker is hidden.
				ActivityScoresEditSCScores.this.score.removeField("string"+index);
				imgTime.setVisibility(View.GONE);
				updateTotalTime();
				updateStringTime(index);
			}
		});

		// Wire up the time adder fields
		LayoutInflater inflater = getLayoutInflater();
		TableLayout pens = (TableLayout)findViewByIdGeneric(pensRowId);
		rowLayouts.add(pens);

		ArrayList<LinearLayout> rows = new ArrayList<LinearLayout>();
		rowsByString.put(pensRowId, rows);

		// Penalties rows come first and bonuses rows second, with counts kept in hitsByTarget and
		// missesByTarget; refreshRows walks the same two filtered maps in the same order.
		addScoreRows(inflater, pens, rows, stage.scoreType.filterPenalties(AppState.currentMatch.penalties, stage.excludedTargets), score.hitsByTarget, true);
		addScoreRows(inflater, pens, rows, stage.scoreType.filterAlternates(AppState.currentMatch.bonuses, stage.dnfTargets), score.missesByTarget, false);
	}

	/**
	 * Negated sum of bonuses item points times the string's missesByTarget counts; e.g. items
	 * worth 2 and 3 with counts 1 and 2 give -(2 + 6) = -8. The loop stops at the shorter of the
	 * item list and the count row.
	 */
	public double getPenaltyPoints(int stringIndex) {
		double scoreCount = 0;
		ArrayList<ScoringItem> targets = AppState.currentMatch.bonuses;
		int[] scoresByTarget = score.missesByTarget[stringIndex];
		for(int i = 0; i < targets.size() && i < scoresByTarget.length; i++)
		{
			ScoringItem thisTarget = targets.get(i);
			scoreCount -= thisTarget.points*scoresByTarget[i];
		}
		return scoreCount;
	}

	/**
	 * Sum of penalties item points times the string's hitsByTarget counts, stopping at the shorter
	 * of the two lists.
	 */
	public double getHitPoints(int stringIndex) {
		double scoreCount = 0;
		ArrayList<ScoringItem> targets = AppState.currentMatch.penalties;
		int[] scoresByTarget = score.hitsByTarget[stringIndex];
		for(int i = 0; i < targets.size() && i < scoresByTarget.length; i++)
		{
			ScoringItem thisTarget = targets.get(i);
			scoreCount += thisTarget.points*scoresByTarget[i];
		}
		return scoreCount;
	}

	/**
	 * Gives the same value as getHitPoints plus getPenaltyPoints for the string.
	 */
	public double getStringScore(int stringIndex) {
		double scoreCount = 0;
		ArrayList<ScoringItem> targets = AppState.currentMatch.penalties;
		int[] scoresByTarget = score.hitsByTarget[stringIndex];
		for(int i = 0; i < targets.size() && i < scoresByTarget.length; i++)
		{
			ScoringItem thisTarget = targets.get(i);
			scoreCount += thisTarget.points*scoresByTarget[i];
		}
		targets = AppState.currentMatch.bonuses;
		scoresByTarget = score.missesByTarget[stringIndex];
		for(int i = 0; i < targets.size() && i < scoresByTarget.length; i++)
		{
			ScoringItem thisTarget = targets.get(i);
			scoreCount -= thisTarget.points*scoresByTarget[i];
		}
		return scoreCount;
	}

	/**
	 * Shows the typed time plus getStringScore, capped at fixedTime when that is positive; e.g.
	 * 12.5 with +3 and fixedTime 30 shows 15.5, while 28 with +3 shows 30.
	 */
	public void updateStringTime(int stringIndex) {
		EditText sTimeEdit = editList.get(stringIndex);
		double stringTime = NumberFormatter.parseDoubleOrDefault(sTimeEdit.getText().toString(), 0) + getStringScore(stringIndex);
		if(stage.fixedTime > 0 && stringTime > stage.fixedTime)
			stringTime = stage.fixedTime;
		TextView stringPointsText = pointsViews.get(stringIndex);
		stringPointsText.setText(formatTime(stringTime));
	}

	public void updateTotalTime() {
		persistScore(score); // Copy the entered values into the score before saving it
		// Saving runs on every recompute, so each keystroke or adder click is stored.
		AppState.saveScores(score, stage);

		// If the user hasn't entered all the times, just print that there isn't a total
		boolean missingTime = false;
		double[] times = new double[editList.size()];
		double[] bonusScores = new double[editList.size()];
		double[] penaltyScores = new double[editList.size()];
		for(int i = 0; i < editList.size(); i++) {
			times[i] = NumberFormatter.parseDoubleOrDefault(editList.get(i).getText().toString(), 0);
			bonusScores[i] = getHitPoints(i);
			penaltyScores[i] = getPenaltyPoints(i);

			// A string counts as missing only when its time is 0 and its hit points stay below
			// fixedTime; e.g. with fixedTime 30, hit points of 30 let a blank time count.
			if(times[i] == 0 && bonusScores[i] < stage.fixedTime)
				missingTime = true;
		}
		// The per-string slots from toScoreSlots are summed here, and the sum is rounded to two
		// decimals only when it is displayed.
		double totalTime = StageResult.sumSlots(StageResult.toScoreSlots(stage, times, bonusScores, penaltyScores));
		if(missingTime)
			totalTimeText.setText(R.string.scores_edit_total_time_na);
		else {
			totalTime = NumberFormatter.roundToTwoDecimals(totalTime);
			totalTimeText.setText(getString(R.string.scores_edit_total_time, totalTime));
		}
	}

	@Override
	public List<EditText> getEditFields() {
		return editList;
	}

	@Override
	public List<ImageView> getIndicatorViews() {
		return imageList;
	}

	/**
	 * Shows only the table whose id matches and reloads its rows from the score for currentString.
	 * Rows are matched to items by position, so both filtered maps must yield the entries
	 * addScoreRows used, in the same order; a checkbox is checked only for a stored value of
	 * exactly 1.
	 */
	public void refreshRows(int pensLayoutId)
	{
		// Figure out which table row should be visible
		for(int i = 0; i < rowLayouts.size(); i++) {
			LinearLayout penLayout = rowLayouts.get(i);
			penLayout.setVisibility(penLayout.getId() == pensLayoutId ? View.VISIBLE : View.GONE);
		}

		ArrayList<LinearLayout> rows = rowsByString.get(pensLayoutId);
		int i = 0;
		for(Map.Entry<Integer, ScoringItem> entry : stage.scoreType.filterPenalties(AppState.currentMatch.penalties, stage.excludedTargets).entrySet()) {
			final int targetIndex = entry.getKey();
			ScoringItem target = entry.getValue();
			LinearLayout row = rows.get(i++);
			if(target.binary) {
				((CheckBox)row.getChildAt(0)).setChecked(score.hitsByTarget[currentString][targetIndex] == 1);
			} else if(!target.binary) {
				TextView countText = (TextView)row.getChildAt(1);
				countText.setText(Integer.toString(score.hitsByTarget[currentString][targetIndex]));
			}
		}

		for(Map.Entry<Integer, ScoringItem> entry : stage.scoreType.filterAlternates(AppState.currentMatch.bonuses, stage.dnfTargets).entrySet()) {
			final int targetIndex = entry.getKey();
			ScoringItem target = entry.getValue();
			LinearLayout row = rows.get(i++);
			if(target.binary) {
				((CheckBox)row.getChildAt(0)).setChecked(score.missesByTarget[currentString][targetIndex] == 1);
			} else if(!target.binary) {
				TextView countText = (TextView)row.getChildAt(1);
				countText.setText(Integer.toString(score.missesByTarget[currentString][targetIndex]));
			}
		}
	}

	@Override
	public void initLayout(Bundle savedInstanceState) {
		// Each round is treated as one string; at most ten strings have views.
		stringCount = stage.roundCount;

		// Make sure the hitsByTarget and missesByTarget arrays are correct
		if(score.hitsByTarget == null || score.hitsByTarget.length < stringCount) {
			score.hitsByTarget = new int[stringCount][match.penalties.size()];
			if(existingScore != null)
				ArrayUtils.copyMatrixInto(existingScore.hitsByTarget, score.hitsByTarget);
		}

		if(score.missesByTarget == null || score.missesByTarget.length < stringCount) {
			score.missesByTarget = new int[stringCount][match.bonuses.size()];
			if(existingScore != null)
				ArrayUtils.copyMatrixInto(existingScore.missesByTarget, score.missesByTarget);
		}

		for(int i = 0; i < stringCount; i++) {
			if(score.hitsByTarget[i] == null)
				score.hitsByTarget[i] = new int[match.penalties.size()];
			else if (score.hitsByTarget[i].length < match.penalties.size())
				score.hitsByTarget[i] = ArrayUtils.resizeInts(score.hitsByTarget[i], match.penalties.size());
			
			if(score.missesByTarget[i] == null)
				score.missesByTarget[i] = new int[match.bonuses.size()];
			else if (score.missesByTarget[i].length < match.bonuses.size())
				score.missesByTarget[i] = ArrayUtils.resizeInts(score.missesByTarget[i], match.bonuses.size());
		}

		if(stage.roundCount == 1) {
			TextView stringTimeText = (TextView)findViewByIdGeneric(ViewIds.string0);
			stringTimeText.setText(R.string.scores_edit_string_time);
		}

		findViewById(ViewIds.totalTime).setVisibility(View.VISIBLE);

		// Removes (10 - stringCount) * 3 children from index stringCount * 3 - 1; e.g. stringCount
		// 4 removes 18 children from index 11, so the later addStringRow calls find no views for
		// the removed strings.
		if(stringCount < 10) {
			LinearLayout strings = (LinearLayout)findViewByIdGeneric(ViewIds.stringsLayout);
			strings.removeViews(stringCount*3-1, (10-stringCount)*3);
		}

		// These lists must exist before addStringRow runs, since it appends to them.
		editList = new ArrayList<EditText>();
		imageList = new ArrayList<ImageView>();
		pointsViews = new ArrayList<TextView>();
		rowLayouts = new ArrayList<LinearLayout>();
		rowsByString = new SparseArray<ArrayList<LinearLayout>>();
		
		// Initialize the time fields
		addStringRow(0, ViewIds.edit_scores_time0, ViewIds.string0, ViewIds.addTime0, ViewIds.pensRow1, ViewIds.imgTime0);
		addStringRow(1, ViewIds.edit_scores_time1, ViewIds.string1, ViewIds.addTime1, ViewIds.pensRow2, ViewIds.imgTime1);
		addStringRow(2, ViewIds.edit_scores_time2, ViewIds.string2, ViewIds.addTime2, ViewIds.pensRow3, ViewIds.imgTime2);
		addStringRow(3, ViewIds.edit_scores_time3, ViewIds.string3, ViewIds.addTime3, ViewIds.pensRow4, ViewIds.imgTime3);
		addStringRow(4, ViewIds.edit_scores_time4, ViewIds.string4, ViewIds.addTime4, ViewIds.pensRow5, ViewIds.imgTime4);
		addStringRow(5, ViewIds.edit_scores_time5, ViewIds.string5, ViewIds.addTime5, ViewIds.pensRow6, ViewIds.imgTime5);
		addStringRow(6, ViewIds.edit_scores_time6, ViewIds.string6, ViewIds.addTime6, ViewIds.pensRow7, ViewIds.imgTime6);
		addStringRow(7, ViewIds.edit_scores_time7, ViewIds.string7, ViewIds.addTime7, ViewIds.pensRow8, ViewIds.imgTime7);
		addStringRow(8, ViewIds.edit_scores_time8, ViewIds.string8, ViewIds.addTime8, ViewIds.pensRow9, ViewIds.imgTime8);
		addStringRow(9, ViewIds.edit_scores_time9, ViewIds.string9, ViewIds.addTime9, ViewIds.pensRow10, ViewIds.imgTime9);
		
		// Populate the string time fields from the stored times
		boolean firstStringNotZero = false;
		// firstStringNotZero records whether any stored time is nonzero, which chooses the
		// keyboard state below.
		for(int i = 0; i < editList.size(); i++) {
			EditText sTimeEdit = editList.get(i);
			if(sTimeEdit != null) {
				double time = score.times.length <= i ? 0 : NumberFormatter.roundToTwoDecimals(score.times[i]);
				if(time != 0) {
					firstStringNotZero = true;
					String displayTime = formatTime(time);
					sTimeEdit.setText(displayTime);
					sTimeEdit.setSelection(displayTime.length());
				}
				updateStringTime(i);

				final int stringIndex = i;
				sTimeEdit.addTextChangedListener(new PrsTimeTextWatcher(sTimeEdit, this) {
					@Override
					public void onTimeChanged() {
						ActivityScoresEditSCScores.this.score.removeField("string"+stringIndex);

						// Update total time field
						updateTotalTime();
						updateStringTime(stringIndex);
					}
				});
			}
		}

		// Keyboard pops up unless a string time is already filled in
		int softInputVisibility = firstStringNotZero ?
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN :
						WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
		getWindow().setSoftInputMode(softInputVisibility | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		statusText = (TextView)findViewByIdGeneric(ViewIds.edit_scores_status);
		statusText.setText(getString(R.string.scores_edit_status, score.getCompletionLabel()));

		totalTimeText = (TextView)findViewByIdGeneric(ViewIds.totalTime);

		Button btnDNF = (Button)findViewByIdGeneric(ViewIds.dnf);
		btnDNF.setText(R.string.scores_edit_dnf);

		// Set the layout resource to the first string
		refreshRows(ViewIds.pensRow1);
		updateStringTime(currentString);
		updateTotalTime();
		
		// Updates the view according to orientation
		onConfigurationChanged(getResources().getConfiguration());
	}

	/**
	 * Rebuilds times from the edit fields, with empty or unparsable text as 0, clears totalPoints,
	 * recalculates against the current match and refreshes the status line. Adder counts need no
	 * copying here because the listeners write straight into the score's arrays.
	 */
	@Override
	public void persistScore(StageResult score) {
		score.uid = StringUtils.nowTimestamp();
		score.totalPoints = 0;
		score.name = shooter.getEffectiveName();
		score.times = new double[editList.size()];
		for(int i = 0; i < editList.size(); i++) {
			score.times[i] = NumberFormatter.parseDoubleOrDefault(editList.get(i).getText().toString(), 0);
		}

		score.recalculate(AppState.currentMatch, shooter, stage, false);
		statusText.setText(getString(R.string.scores_edit_status, score.getCompletionLabel()));
	}

	@Override
	public boolean hasUnsavedChanges() {
		if (score == null) return false;
		// Builds the stored version from existingScore, then copies the edit fields into score
		// before comparing, so this check also updates score.
		StageResult onDiskScore = new StageResult(existingScore, shooter.getKey(), stage);
		persistScore(score);
		return !StageResult.sameResult(onDiskScore, score, stage);
	}

	@Override
	public int getLayoutId() {
		return R.layout.edit_scores_sc;
	}
}
