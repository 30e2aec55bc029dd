/*
 * Builds and runs the score-entry screen for one competitor on one stage. The screen holds string
 * times, a steel row, per-target hit rows, procedurals, additional penalties, and bonus and
 * penalty tables. initLayout chooses the header set and hides sections by match type and score
 * type. It then runs the setup methods, and only after those refreshViews copies the stored
 * StageResult into the widgets, because it reads procText, addPenText, timeEdits, targetRows and
 * the tables that the setup methods create. Edits write back into the shared score object, either
 * through setPacked on a target's packed slots or through persistScore, and refreshStatus then
 * recalculates and saves it through AppState.
 */
package com.alvatec.ixvolia;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.base.Dialogs;
import app.base.DisplayUtils;
import app.base.AppState;
import app.model.Attribute;
import app.model.Match;
import app.model.Match.MatchType;
import app.model.PackedScoreBits;
import app.model.ScoringItem;
import app.model.Setting;
import app.model.Stage.ScoreType;
import app.model.StageResult;
import app.model.StageScore;
import app.res.DrawableIds;
import app.res.ViewIds;
import app.util.ActivityHelper;
import app.util.ArrayUtils;
import app.util.NumberFormatter;
import app.util.StringUtils;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class ActivityScoresEditScores extends ScoresEditActivity {
	/**
	 * Column labels for a target row. Index i is the child index in the row layout and the column
	 * number passed to getPacked and setPacked, so the position of each label matters. Position 0
	 * is the target label, and 5, 6 and 7 get special handling throughout.
	 */
	public static final String[] DEFAULT_HEADERS = {"T#", "A", "B", "C", "D", "M", "NS", "NPM"};
	/**
	 * Same eight positions with a "-" at column 2; initLayout uses this set when the match has the
	 * "ssaa" tag.
	 */
	public static final String[] SSAA_HEADERS = {"T#", "A", "-", "B", "C", "M", "NS", "NPM"};

	/**
	 * Set once in initLayout, before any setup method loops over headers.length.
	 */
	public String[] headers;

	public TextView totalTimeText;
	public TextView statusText;
	public TextView procText;
	public TextView otsText;
	public EditText addPenText;
	
	public TableLayout penaltiesTable;
	public TableLayout bonusesTable;

	/**
	 * Holds the string-time fields still found in the layout after setupTimeFields removes surplus
	 * rows, in string order, so list index equals the index into score.times.
	 */
	public ArrayList<EditText> timeEdits;
	public ArrayList<ImageView> timeImages;

	/**
	 * Parallel to targets: refreshTargetRow, clearTargetRow and refreshViews use the same index t
	 * for the view row, the StageScore and the packed shot slot.
	 */
	public ArrayList<LinearLayout> targetRows;
	public ArrayList<StageScore> targets;

	@Override
	public int getLayoutId() {
		return R.layout.edit_scores;
	}

	@Override
	public int getVerifyTimeMessageId() {
		if (stage.scoreType == ScoreType.ScoreType_Fixed || score.disqualified || shooter.disqualifiedFlag)
			return -1;

		double timeSum = 0;
		int zeroTimeCount = 0;
		// Per string: a second zero time, or a zero on a one-string stage, flags the entry.
		// Nonzero times outside 1..600 also flag, as do whole numbers above 99. For example, 150
		// flags while 150.25 passes and is added to timeSum.
		for (int t = 0; t < timeEdits.size(); t++) {
			EditText timeField = timeEdits.get(t);
			if (timeField != null) {
				double time = NumberFormatter.parseDoubleOrDefault(timeField.getText().toString(), 0);
				if (time == 0) {
					zeroTimeCount++;
				}
				if (zeroTimeCount > 1 || (timeEdits.size() == 1 && time == 0)) {
					return R.string.scores_edit_verify_time_message;
				} else if (time != 0 && (time < 1 || time > 600)) {
					return R.string.scores_edit_verify_time_message;
				} else if (time > 99 && Math.floor(time) == time) {
					return R.string.scores_edit_verify_time_message;
				} else {
					timeSum += time;
				}
			}
		}

		// On Comstock, Comstock2 and Virginia stages the minimum round count is stage.position
		// plus scoringType of each unscored target. The summed time must reach 0.325 s per round;
		// for example, 20 rounds need at least 6.5 s. A hit factor above 16 gives its own message.
		int minRounds = 0;
		if ((stage.scoreType == ScoreType.ScoreType_Comstock) || (stage.scoreType == ScoreType.ScoreType_Comstock2) || (stage.scoreType == ScoreType.ScoreType_Virginia)) {
			minRounds = stage.position;
			if (stage.targets != null) {
				for (StageScore t : stage.targets) {
					if (!t.scored) {
						minRounds += t.scoringType;
					}
				}
			}
			if (timeSum < minRounds * .325) {
				return R.string.scores_edit_verify_time_message;
			}
			if (score.hitFactor > 16.0) {
				return R.string.scores_edit_verify_hf_message;
			}
		}

		return -1;
	}

	public final void setupHeader(boolean havePartialHits) {
		// Header children line up with headers by index. Column 2 is removed (GONE) when partial
		// hits are in effect, which keeps the header aligned with target rows that also drop
		// column 2.
		ViewGroup scoresHeader = (ViewGroup) findViewByIdGeneric(ViewIds.score_header);
		scoresHeader.setTag("sticky-nonconstant-hastransparancy");
		for (int hdr = 0; hdr < headers.length; hdr ++) {
			TextView headerText = (TextView) scoresHeader.getChildAt(hdr);
			if (hdr == 2 && havePartialHits) {
				headerText.setVisibility(View.GONE);
			} else {
				headerText.setText(headers[hdr]);
				headerText.setBackgroundColor(Color.WHITE);
				headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			}
		}
	}

	/**
	 * Two modes. With no match attributes, plus and minus buttons edit score.procedurals directly
	 * and persist on each click, and minus stops at 0. Otherwise the plus/minus layout is hidden
	 * and a selector text opens the Listener dialog.
	 */
	public final void setupProcedurals() {
		LinkedHashMap<String, Attribute> procedurals = match.attributes;
		if (procedurals == null || procedurals.isEmpty()) { // Do fallback procedurals
			procText = (TextView) findViewByIdGeneric(ViewIds.procText);
			findViewByIdGeneric(ViewIds.procPlus).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					int proc = NumberFormatter.parseIntOrDefault(procText.getText().toString(), 0);
					proc++;
					procText.setText(Integer.toString(proc));
					score.procedurals = proc;
					persistScore(score);
				}
			});
			findViewByIdGeneric(ViewIds.procMinus).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					int proc = NumberFormatter.parseIntOrDefault(procText.getText().toString(), 0) - 1;
					if (proc < 0) proc = 0;
					procText.setText(Integer.toString(proc));
					score.procedurals = proc;
					persistScore(score);
				}
			});
			return;
		}
		if (match.hasTag("ipsc")) {
			TextView procLabel = (TextView) findViewByIdGeneric(ViewIds.procLabel);
			procLabel.setText(R.string.scores_edit_procedurals_warnings);
		}

		findViewByIdGeneric(ViewIds.procLayout).setVisibility(View.GONE);
		Listener proceduralsListener = new Listener(procedurals);
		procText = (TextView) findViewByIdGeneric(ViewIds.procSelect);
		procText.setVisibility(View.VISIBLE);
		procText.setOnClickListener(proceduralsListener);
		// The whole procedural row opens the same dialog as the selector text, so a tap anywhere
		// on the row works.
		findViewByIdGeneric(ViewIds.proceduralRow).setOnClickListener(proceduralsListener);
	}

	public final void setupPenaltiesBonuses() {
		// minusCounts is sized to the bonus list and plusCounts to the penalty list. refreshViews
		// indexes them by item position, and persistScore writes them back as zoneMisses and
		// zoneHits.
		minusCounts = ArrayUtils.resizeInts(score.zoneMisses, match.bonuses.size());
		plusCounts = ArrayUtils.resizeInts(score.zoneHits, match.penalties.size());

		bonusesTable = (TableLayout) findViewByIdGeneric(ViewIds.bonusesList);
		addScoreRows(bonusesTable, match.bonuses, stage.dnfTargets, false);
		penaltiesTable = (TableLayout) findViewByIdGeneric(ViewIds.penaltiesList);
		addScoreRows(penaltiesTable, match.penalties, stage.excludedTargets, true);
	}

	/**
	 * The additional-penalty field starts non-focusable, so a tap only opens a confirmation
	 * dialog. Choosing enable makes it focusable, focuses it, selects all its text and shows the
	 * soft keyboard. Later taps just select all. The suffix view is shown only when
	 * hasProcedurals, which initLayout derives from the "ipsc" tag.
	 */
	public final void setupAddPen(final boolean hasProcedurals) {
		View timeAddText = findViewByIdGeneric(ViewIds.addPenTextSuffix);
		timeAddText.setVisibility(hasProcedurals ? View.VISIBLE : View.GONE);

		addPenText = (EditText) findViewByIdGeneric(ViewIds.addPenText);
		addPenText.setFocusable(false);
		addPenText.setFocusableInTouchMode(false);
		addPenText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!addPenText.isFocusable()) {
					Dialogs.showNeutralDialog(ActivityScoresEditScores.this,
						R.string.scores_edit_apens_title,
						R.string.scores_edit_apens_message,
						R.string.dialogs_cancel,
						R.string.dialogs_enable,
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								addPenText.setFocusable(true);
								addPenText.setFocusableInTouchMode(true);
								addPenText.requestFocusFromTouch();
								String text = addPenText.getText().toString();
								addPenText.setSelection(0, text.length());
								InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
								imm.showSoftInput(addPenText, 0);
							}
						}
					);
				} else {
					String text = addPenText.getText().toString();
					addPenText.setSelection(0, text.length());
				}
			}
		});
		// When isNookDevice reports true, the field takes phone-style input, and any editor action
		// hides the keyboard and is consumed.
		if (DisplayUtils.isNookDevice()) {
			addPenText.setInputType(InputType.TYPE_CLASS_PHONE);
			addPenText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					hideKeyboard(addPenText);
					return true;
				}
			});
		}
	}

	/**
	 * targetRows and targets are reset before the early return, so a stage without targets never
	 * leaves rows from an earlier call. On Comstock2, a first pass counts how many targets share
	 * each label.
	 */
	public final void setupTargets(Match match, boolean havePartialHits) {
		targetRows = new ArrayList<>();
		targets = stage.getActiveTargets();
		if (stage.getTargets() == null || stage.getTargets().isEmpty()) return;

		LinearLayout targetList = (LinearLayout) findViewByIdGeneric(ViewIds.target_list);

		ScoreType pst = stage.scoreType;
		HashMap<String,Integer> labelCounts = new HashMap<>();
		boolean comstock2 = pst==ScoreType.ScoreType_Comstock2;
		if (comstock2) {
			for (int i = 0; i < targets.size(); i++) {
				incrementCount(labelCounts, targets.get(i).label);
			}
		}
		HashMap<String,Integer> labelIndices = new HashMap<>();

		for (int t = 0; t < targets.size(); t++) {
			StageScore target = targets.get(t);

			// A compact row is used only for a single target with more than six shots on a
			// non-Comstock2 stage; every other case gets a tap-counter row.
			if (target.scoringType > 6 && targets.size() == 1 && pst != ScoreType.ScoreType_Comstock2) {
				addCompactTargetRow(targetList, target, pst, t, havePartialHits);
			} else {
				String label = String.valueOf(target.count);
				// Labels that occur once are shown alone; repeated labels get a newline and a
				// running index. For example, labels P, P, Q become "P\n1", "P\n2" and "Q".
				if (comstock2) {
					int labelCount = labelCounts.get(target.label);
					label = target.label + (labelCount==1?"" : "\n"+incrementCount(labelIndices, target.label));
				}
				addTargetRow(targetList, match, target, pst, t, havePartialHits, label);
			}
		}
	}

	/**
	 * Builds a row of EditText cells for direct number entry, using the edit_scores_item2 layout.
	 * Columns are greyed and skipped under the same rules that refreshTargetRow and refreshViews
	 * apply: 2 with partial hits, 5 on fixed stages, 6 without a tie-break, and 7 when the target
	 * has no penalty shots.
	 */
	public final void addCompactTargetRow(LinearLayout targetList, final StageScore target, ScoreType pst, final int t, boolean havePartialHits) {
		LayoutInflater layoutInflater = getLayoutInflater();
		final LinearLayout row = (LinearLayout) layoutInflater.inflate(R.layout.edit_scores_item2, null, false);
		row.setClickable(false);
		row.setFocusable(false);
		if (havePartialHits) {
			View view1 = row.getChildAt(2);
			view1.setVisibility(View.GONE);
		}
		if (target.penalties == 0 && pst != ScoreType.ScoreType_Fixed) {
			View view7 = row.getChildAt(7);
			if (view7 != null) {
				view7.setBackgroundColor(Color.DKGRAY);
				view7.setEnabled(false);
			}
		}
		if (pst == ScoreType.ScoreType_Fixed) {
			View view5 = row.getChildAt(5);
			if (view5 != null) {
				view5.setBackgroundColor(Color.DKGRAY);
				view5.setEnabled(false);
			}
		}
		if (!stage.tieBreak) {
			View view6 = row.getChildAt(6);
			if (view6 != null) {
				view6.setBackgroundColor(Color.DKGRAY);
				view6.setEnabled(false);
			}
		}
		TextView targetNumberField = (TextView) row.getChildAt(0);
		targetNumberField.setText(String.valueOf(target.count));
		targetNumberField.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				clearTargetRow(t);
			}
		});

		for (int i = 1; i < headers.length; i++) {
			if ((i == 2 && havePartialHits) || (i == 6 && !stage.tieBreak)) continue;
			if (i == 5 && pst == ScoreType.ScoreType_Fixed) continue;
			if (i == 7 && target.penalties == 0 && pst != ScoreType.ScoreType_Fixed) continue;

			// A stored 0 is shown as empty text so the header hint stays visible.
			final int value = score.getPacked(t, i);
			final EditText targetField = (EditText) row.getChildAt(i);
			targetField.setHint(headers[i]);
			targetField.setText(value == 0? "" : Integer.toString(value));
			targetField.setTypeface(null, Typeface.BOLD);
			targetField.setTextColor(Color.BLACK);
			targetField.setHintTextColor(LIGHT_GREY);
			final int column = i;
			// Each watcher parses the cell (default 0), writes it into packed slot (t, column),
			// then recolors the row and recalculates. previousText is captured in
			// beforeTextChanged, so a setText that repeats the same text, as refreshViews does,
			// stores nothing.
			targetField.addTextChangedListener(new TextWatcher() {
				String previousText;
				public void onTextChanged( CharSequence s, int start, int before, int count) {
					if (previousText.equals(s.toString())) return;
					int newValue = NumberFormatter.parseIntOrDefault(targetField.getText().toString(), 0);
					score.setPacked(t, column, newValue);
					refreshTargetRow(t);
					refreshStatus(score);
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					previousText = s.toString();
				}
				public void afterTextChanged(Editable s) {
				}
			});
		}

		// The row must be in targetRows before refreshTargetRow(t), which looks it up by index;
		// rows are therefore added strictly in target order.
		targetRows.add(row);
		targetList.addView(row);
		refreshTargetRow(t);
	}

	/**
	 * Builds a tap-counter row. The simple Comstock2 mode applies when containsCode reports none
	 * of B, C or D for the target label; it uses move-shot buttons. Otherwise each active column
	 * counts up on tap and clears on long press.
	 */
	public final void addTargetRow(LinearLayout targetList, Match match, final StageScore target, ScoreType pst, final int t, boolean havePartialHits, String label) {
		boolean comstock2 = pst==ScoreType.ScoreType_Comstock2;
		boolean comstock2simple = comstock2 && (!match.containsCode(target.label,"B") && !match.containsCode(target.label,"C") && !match.containsCode(target.label,"D"));

		LayoutInflater layoutInflater = getLayoutInflater();
		final LinearLayout row = (LinearLayout) layoutInflater.inflate(R.layout.edit_scores_item, null, false);
		row.setClickable(false);
		row.setFocusable(false);
		TextView targetNumberField = (TextView) row.getChildAt(0);

		// Simple Comstock uses interactive buttons and a simplified display, otherwise switch to normal target row handling
		if (comstock2simple) {
			TextView nsField = (TextView) row.getChildAt(6);

			int ptsa = score.getPacked(t, 1);
			int ptsnpm = score.getPacked(t, 7);
			int ptsns = score.getPacked(t, 6);

			// If stored A plus NPM falls short of the target's shot count, A is raised to cover
			// the rest and slot 5 is reset to 0. For example, with 6 shots, A 2 and NPM 1, A
			// becomes 5, C becomes 0 and NPM stays 1.
			if (target.scoringType > ptsa+ptsnpm) {
				if (ptsnpm > 0) ptsa = target.scoringType - ptsnpm;
				else ptsa = target.scoringType;
				score.setPacked(t, 1, ptsa);
				score.setPacked(t, 5, target.scoringType-ptsa-ptsnpm);
				score.setPacked(t, 7, ptsnpm);
			}

			OnClickListener clickA = new OnClickListener() {
				public void onClick(View v) {
					hideKeyboard(row);
					boolean success = score.moveShotToAlpha(target, t);
					if (success) {
						refreshRow(row, t);
					}
				}
			};
			// The C button is null, and so hidden by bindTargetRow, when every shot on the target
			// is a penalty shot. The NPM button is null when the target has no penalty shots.
			OnClickListener clickC = target.scoringType==target.penalties?null : new OnClickListener() {
				public void onClick(View v) {
					hideKeyboard(row);
					boolean success = score.moveShotToCharlie(target, t);
					if (success) {
						refreshRow(row, t);
					}
				}
			};
			OnClickListener clickPOM = target.penalties==0?null : new OnClickListener() {
				public void onClick(View v) {
					hideKeyboard(row);
					boolean success = score.moveShotToDelta(target, t);
					if (success) {
						refreshRow(row, t);
					}
				}
			};
			// NS gets a maximum of 0 because ScoreIncrementListener skips the limit check for
			// column 6; NS exists only on tie-break stages.
			ScoreIncrementListener incNS = stage.tieBreak?new ScoreIncrementListener(nsField,t,6,0) : null;
			ScoreClearListener clearNS = stage.tieBreak?new ScoreClearListener(nsField,t,6) : null;
			bindTargetRow(row, havePartialHits, label, target.scoringType, ptsa, ptsnpm, ptsns, clickA, clickC, clickPOM, incNS, clearNS);
		} else {
			if (comstock2) {
				targetNumberField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				targetNumberField.setSingleLine(false);
				targetNumberField.setPadding(2,2,2,2);
			}
			targetNumberField.setText(label);
			targetNumberField.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					clearTargetRow(t);
				}
			});

			for (int i = 1; i < headers.length; i++) {
				final TextView targetField = (TextView) row.getChildAt(i);
				boolean isActive = match.containsCode(target.label,headers[i]);
				if (i == 2 && havePartialHits) {
					if (havePartialHits) {
						targetField.setVisibility(View.GONE);
					} else if (!isActive) {
						targetField.setVisibility(View.INVISIBLE);
					}
				} else if (i == 6 && !stage.tieBreak) {
					targetField.setBackgroundColor(Color.DKGRAY);
				} else if (i == 5 && (pst == ScoreType.ScoreType_Fixed || target.penalties==target.scoringType)) {
					targetField.setBackgroundColor(Color.DKGRAY);
				} else if (i == 7 && target.penalties == 0 && pst != ScoreType.ScoreType_Fixed) {
					targetField.setBackgroundColor(Color.DKGRAY);
				} else if (!isActive) {
					targetField.setVisibility(View.INVISIBLE);
				} else {
					// Each column's tap limit: column 7 allows target.penalties, column 5 allows
					// the non-penalty shots, and other columns allow all shots. The A hint shows
					// the shot count, for example "A4" for a four-shot target.
					final int value = i==7 ? target.penalties : (i==5 ? target.scoringType-target.penalties : target.scoringType);
					targetField.setHint((i==1) ? headers[i]+target.scoringType : headers[i]);
					targetField.setTypeface(null, Typeface.BOLD);
					targetField.setTextColor(Color.BLACK);
					targetField.setHintTextColor(LIGHT_GREY);
					ScoreIncrementListener incListener = new ScoreIncrementListener(targetField, t, i, value);
					targetField.setOnClickListener(incListener);
					ScoreClearListener clearListener = new ScoreClearListener(targetField, t, i);
					targetField.setOnLongClickListener(clearListener);
				}
			}
		}

		// When isNookDevice reports true, rows at index lowest and at each tabsHeight step after
		// it get 45dp of bottom padding. For example, with roundCount 3, a steel row and tabs
		// present, lowest is 9 - 2 - 1 - 1 = 5, so rows 5, 16, 27 and 38 are padded.
		if (DisplayUtils.isNookDevice()) {
			int lowest = 9 - (stage.roundCount - 1);
			if (stage.position > 0) {
				lowest--;
			}
			TabLayout tabs = (TabLayout) findViewByIdGeneric(ViewIds.tabs);
			int tabsHeight = 12;
			if (tabs != null && tabs.getTabCount() > 0) {
				lowest--;
				tabsHeight = 11;
			}
			if (t == lowest || t == lowest + tabsHeight ||t == lowest + 2 * tabsHeight || t == lowest + 3 * tabsHeight) {
				int dips = 45;
				int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, getResources().getDisplayMetrics()); // multiplied by density internally
				int left = row.getPaddingLeft();
				int right = row.getPaddingRight();
				row.setPadding(left, 0, right, pixels);
			}
		}

		targetRows.add(row);
		targetList.addView(row);
		refreshTargetRow(t);
	}

	/**
	 * Shared by simple Comstock2 rows and the steel row. It fills A, C, NPM and NS, and shows C as
	 * the remainder of the total after A and NPM. Column 2 is GONE with partial hits, to match the
	 * header, and INVISIBLE otherwise so it keeps its width. Columns 3 and 4 are INVISIBLE. A null
	 * listener hides its cell.
	 */
	public void bindTargetRow(LinearLayout row, boolean havePartialHits, String label, int total, int ptsa, int ptsnpm, int ptsns,
			OnClickListener clickA, OnClickListener clickC, OnClickListener clickNpm, OnClickListener incNS, OnLongClickListener clearNS) {
		TextView labelField = (TextView) row.getChildAt(0);
		labelField.setText(label);
		labelField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		labelField.setSingleLine(false);
		labelField.setPadding(2, 2, 2, 2);
		TextView textA = (TextView) row.getChildAt(1);
		textA.setTypeface(null, Typeface.BOLD);
		int background = DrawableIds.customcomplete;
		textA.setBackgroundResource(background);
		textA.setHint(headers[1]);
		int hintColor = LIGHT_GREY;
		textA.setHintTextColor(hintColor);
		TextView textC = (TextView) row.getChildAt(5);
		textC.setTypeface(null, Typeface.BOLD);
		textC.setBackgroundResource(background);
		textC.setHint(headers[5]);
		textC.setHintTextColor(hintColor);
		TextView textNPM = (TextView) row.getChildAt(7);
		textNPM.setTypeface(null, Typeface.BOLD);
		textNPM.setBackgroundResource(background);
		textNPM.setHint(headers[7]);
		textNPM.setHintTextColor(hintColor);
		TextView textNS = (TextView) row.getChildAt(6);
		textNS.setTypeface(null, Typeface.BOLD);
		textNS.setBackgroundResource(background);
		textNS.setHint(headers[6]);
		textNS.setHintTextColor(hintColor);
		row.getChildAt(2).setVisibility(havePartialHits ? View.GONE : View.INVISIBLE);
		row.getChildAt(3).setVisibility(View.INVISIBLE);
		row.getChildAt(4).setVisibility(View.INVISIBLE);
		// clamp the A and NPM counts to the total number of shots
		if (total < ptsa + ptsnpm) {
			// For example, total 5 with A 4 and NPM 3 gives NPM 1; total 3 with A 4 gives A 3 and
			// NPM 0.
			if (total <= ptsa) {
				ptsa = total;
				ptsnpm = 0;
			} else {
				ptsnpm = total - ptsa;
			}
		}
		textA.setText(ptsa == 0 ? "" : Integer.toString(ptsa));
		textNPM.setText(ptsnpm == 0 ? "" : Integer.toString(ptsnpm));
		textNS.setText(ptsns == 0 ? "" : Integer.toString(ptsns));
		int ptsc = total - ptsa - ptsnpm;
		textC.setText(ptsc != 0 ? Integer.toString(ptsc) : "");
		textA.setOnClickListener(clickA);
		if (clickC == null) {
			textC.setVisibility(View.INVISIBLE);
		} else {
			textC.setOnClickListener(clickC);
		}
		if (clickNpm == null) {
			textNPM.setVisibility(View.INVISIBLE);
		} else {
			textNPM.setOnClickListener(clickNpm);
		}
		if (incNS == null) {
			textNS.setVisibility(View.INVISIBLE);
		} else {
			textNS.setOnClickListener(incNS);
			textNS.setOnLongClickListener(clearNS);
		}
	}

	/**
	 * The steel row uses stage.position as its shot total and is hidden when that is 0. A is
	 * hitsFirst, NPM is hitsFourth and NS is hitsThird. After a click, setRowValues shows
	 * hitsSecond in the C cell.
	 */
	public final void setupPoppers(boolean havePartialHits) {
		final LinearLayout poppers = (LinearLayout) findViewByIdGeneric(ViewIds.poppersLayout);
		if (stage.position == 0) {
			poppers.setVisibility(View.GONE);
			return;
		}

		String label = getString(R.string.scores_edit_steel_label);
		int ptsa = score.hitsFirst;
		int ptsnpm = score.hitsFourth;
		int ptsns = score.hitsThird;

		OnClickListener clickA = new OnClickListener() {
			public void onClick(View v) {
				hideKeyboard(poppers);
				if (score.addAlphaHit(stage.position)) {
					setRowValues(poppers, score.hitsFirst, score.hitsFourth, score.hitsSecond, score.hitsThird);
				}
			}
		};
		// C is offered only when stage.position differs from stage.shotsLimit, and NPM (clickD)
		// only when shotsLimit is nonzero.
		OnClickListener clickC = stage.position==stage.shotsLimit?null : new OnClickListener() {
			public void onClick(View v) {
				hideKeyboard(poppers);
				if (score.addCharlieHit(stage.position,stage.shotsLimit)) {
					setRowValues(poppers, score.hitsFirst, score.hitsFourth, score.hitsSecond, score.hitsThird);
				}
			}
		};
		OnClickListener clickD = stage.shotsLimit==0?null : new OnClickListener() {
			public void onClick(View v) {
				hideKeyboard(poppers);
				if (score.addDeltaHit(stage.shotsLimit)) {
					setRowValues(poppers, score.hitsFirst, score.hitsFourth, score.hitsSecond, score.hitsThird);
				}
			}
		};
		// NS counting up and clearing exist only on tie-break stages; these handlers change
		// hitsThird directly and rely on setRowValues to save.
		OnClickListener incNS = !stage.tieBreak?null : new OnClickListener() {
			public void onClick(View v) {
				hideKeyboard(poppers);
				score.hitsThird++;
				setRowValues(poppers, score.hitsFirst, score.hitsFourth, score.hitsSecond, score.hitsThird);
			}
		};
		OnLongClickListener clearNS = !stage.tieBreak?null : new OnLongClickListener() {
			public boolean onLongClick(View v) {
				hideKeyboard(poppers);
				score.hitsThird = 0;
				setRowValues(poppers, score.hitsFirst, score.hitsFourth, score.hitsSecond, score.hitsThird);
				return true;
			}
		};
		bindTargetRow(poppers, havePartialHits, label, stage.position, ptsa, ptsnpm, ptsns, clickA, clickC, clickD, incNS, clearNS);
	}

	/**
	 * The layout holds ten string rows. Those from index roundCount on are removed; for example,
	 * roundCount 3 removes 7 rows starting at index 3. The ten setupTimeField calls then skip ids
	 * whose views are no longer found.
	 */
	public final void setupTimeFields() {
		ViewGroup stringsLayout = (LinearLayout) findViewByIdGeneric(ViewIds.stringsLayout);
		int index = stage.roundCount;
		int count = 10 - stage.roundCount;
		stringsLayout.removeViews(index, count);
		if (stage.roundCount == 1) ((TextView)findViewByIdGeneric(ViewIds.string0)).setText(R.string.scores_edit_string_time);

		timeEdits = new ArrayList<>();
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

		// show keyboard only if times can be entered and none exist yet
		boolean hasScores = true;
		// Fixed-time stages count as having scores, so the keyboard stays hidden; otherwise any
		// time that rounds to nonzero hides it.
		if (stage.scoreType != ScoreType.ScoreType_Fixed) {
			hasScores = false;
			for (int t = 0; t < score.times.length; t++) {
				if (NumberFormatter.roundToTwoDecimals(score.times[t]) != 0) {
					hasScores = true;
					break;
				}
			}
		}
		int inputEvent = hasScores? WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN : WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
		getWindow().setSoftInputMode(inputEvent | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	/**
	 * Wires one string-time field. On fixed stages it shows stage.fixedTime in grey, and the null
	 * key listener leaves it uneditable. Otherwise it preloads the stored time and shows the
	 * indicator when the score holds recorded times for field "string"+index. Any time change
	 * drops that record, hides the indicator and persists.
	 */
	public final void setupTimeField(final int textEditResourceId, final int scoreStringResourceId, final int index, final int imgResourceId) {
		final EditText edit = (EditText) findViewByIdGeneric(textEditResourceId);
		if (edit == null) return;
		timeEdits.add(edit);
		final ImageView image = (ImageView) findViewByIdGeneric(imgResourceId);
		timeImages.add(image);
		// set up label
		TextView scoreString = (TextView) findViewByIdGeneric(scoreStringResourceId);
		bindStringField(index, edit, scoreString, image);

		if (DisplayUtils.isNookDevice()) {
			edit.setInputType(InputType.TYPE_CLASS_PHONE);
		}
		edit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		if (stage.scoreType == ScoreType.ScoreType_Fixed) {
			edit.setText(formatTime(stage.fixedTime));
			edit.setTextColor(Color.GRAY);
			edit.setKeyListener(null);
		} else {
			if (score.times.length >= index+1) {
				double time = NumberFormatter.roundToTwoDecimals(score.times[index]);
				if (time != 0) {
					edit.setText(formatTime(time));
					String key = "string"+index;
					image.setVisibility(score.getTimesFromField(key).length > 0 ? View.VISIBLE : View.GONE);
				}
			}

			edit.addTextChangedListener(new PrsTimeTextWatcher(edit, this) {
				@Override
				public void onTimeChanged() {
					score.removeField("string"+index);
					image.setVisibility(View.GONE);
					persistScore(score);
				}
			});
		}

		// Leaving a field speaks its string number and text.
		edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String text = ((TextView) v).getText().toString();
					speak(speakTitle(index + 1, text));
				}
			}
		});
		// Fields before the last return false from the editor action, so the default NEXT action
		// still moves focus. The last field uses DONE, hides the keyboard and consumes the action.
		if (index < stage.roundCount-1) {
			edit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					final String text = v.getText().toString();
					speak(speakTitle(index + 1, text));
					return false;
				}
			});
		} else {
			edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
			edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					hideKeyboard(edit);

					final String text = v.getText().toString();
					speak(speakTitle(index + 1, text));
					return true;
				}
			});
		}
	}

	@Override
	public void initLayout(Bundle savedInstanceState) {
		totalTimeText = (TextView) findViewByIdGeneric(ViewIds.totalTime);
		statusText = (TextView) findViewByIdGeneric(ViewIds.edit_scores_status);
		headers = match.hasTag("ssaa") ? SSAA_HEADERS : DEFAULT_HEADERS;

		MatchType mt = match.type;
		if (mt == MatchType.Time_Plus || mt == MatchType.Time_Plus_Points || mt == MatchType.Steel_Challenge) {
			findViewByIdGeneric(ViewIds.proceduralRow).setVisibility(View.GONE);
			findViewByIdGeneric(ViewIds.procedurals).setVisibility(View.GONE);
			findViewByIdGeneric(ViewIds.additionalPensRow).setVisibility(View.GONE);
			findViewByIdGeneric(ViewIds.ots_ll).setVisibility(View.GONE);
			findViewByIdGeneric(ViewIds.target_list).setVisibility(View.GONE);
			if (!stage.scoreType.filterPenalties(match.penalties, stage.excludedTargets).isEmpty()) findViewByIdGeneric(ViewIds.penalties).setVisibility(View.VISIBLE);
			if (!stage.scoreType.filterAlternates(match.bonuses, stage.dnfTargets).isEmpty()) findViewByIdGeneric(ViewIds.bonuses).setVisibility(View.VISIBLE);
			totalTimeText.setVisibility(View.VISIBLE);
		}
		findViewByIdGeneric(ViewIds.disqualifyStage).setVisibility((mt == MatchType.Time_Plus || mt == MatchType.Time_Plus_Points)?View.VISIBLE:View.GONE);

		// Fixed-time stages show the OTS counter, and its text is what persistScore reads back.
		// The string times are hidden when fixedTime is 0.
		if (stage.scoreType == ScoreType.ScoreType_Fixed) {
			if (stage.fixedTime == 0)
				findViewByIdGeneric(ViewIds.stringsLayout).setVisibility(View.GONE);
			findViewByIdGeneric(ViewIds.ots_ll).setVisibility(View.VISIBLE);
			otsText = (TextView) findViewByIdGeneric(ViewIds.otsText);
			findViewByIdGeneric(ViewIds.otsPlus).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					int ots = NumberFormatter.parseIntOrDefault(otsText.getText().toString(),0)+1;
					otsText.setText(Integer.toString(ots));
					persistScore(score);
				}
			});
			findViewByIdGeneric(ViewIds.otsMinus).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					int ots = NumberFormatter.parseIntOrDefault(otsText.getText().toString(),0)-1;
					if (ots < 0) ots = 0;
					otsText.setText(Integer.toString(ots));
					persistScore(score);
				}
			});
		} else  if (stage.scoreType == ScoreType.ScoreType_Virginia) {
			findViewByIdGeneric(ViewIds.poppersLayout).setVisibility(View.GONE);
		}
		// Partial hits hide column 2 in the header, the target rows and the steel row.
		boolean havePartialHits = stage.scoringEnabled || match.hasTag("ssaa");
		boolean hasProcedurals = match.hasTag("ipsc");
		setupTimeFields();
		setupProcedurals();
		setupHeader(havePartialHits);
		setupPoppers(havePartialHits);
		setupTargets(match, havePartialHits);
		setupAddPen(hasProcedurals);
		setupPenaltiesBonuses();

		// Runs after every setup method, because it reads the widgets and count arrays those
		// methods create.
		refreshViews();
		onConfigurationChanged(getResources().getConfiguration());

		if (!DisplayUtils.isNookDevice()) {
			// Text-to-speech starts only when isNookDevice reports false and the "scoresEditTTS"
			// preference is on; the activity serves as the init listener.
			SharedPreferences appPrefs = getSharedPreferences("applicationPREFS", MODE_PRIVATE);
			ttsEnabled = appPrefs.getBoolean("scoresEditTTS", false);
			if (ttsEnabled) {
				tts = new TextToSpeech(this, this);
			}
		}
	}

	/**
	 * Copies the stored score into every widget. Target cells are written with the same column
	 * skip rules used when the rows were built. Setting the same text on a compact row leaves its
	 * watcher with nothing to store.
	 */
	public void refreshViews() {
		applyProcedurals(match.attributes, score.fieldCounts, score);
		addPenText.setText(Integer.toString(score.apenValue));
		if (stage.scoreType == ScoreType.ScoreType_Fixed) otsText.setText(Integer.toString(score.otsCount));

		int t = 0;
		for (EditText timeField : timeEdits) {
			if (score.times.length >= t + 1) {
				double time = NumberFormatter.roundToTwoDecimals(score.times[t]);
				if (time != 0) {
					String text = formatTime(time);
					timeField.setText(text);
					timeField.setSelection(text.length());
				}
			}
			t++;
		}

		ScoreType pst = stage.scoreType;
		for (t = 0; t < targets.size(); t++) {
			LinearLayout row = targetRows.get(t);
			StageScore target = targets.get(t);
			for (int i = 1; i < headers.length; i++) {
				TextView tslot = (TextView) row.getChildAt(i);
				boolean useSlot = false;
				if (i == 7) {
					useSlot = target.penalties != 0 || pst == ScoreType.ScoreType_Fixed;
				} else if (i == 5) {
					useSlot = pst != ScoreType.ScoreType_Fixed;
				} else if (i == 6) {
					useSlot = stage.tieBreak;
				} else {
					useSlot = true;
				}
				if (useSlot) {
					int value = score.getPacked(t, i);
					tslot.setText(value == 0 ? "" : Integer.toString(value));
				}
			}
		}

		// Bonus and penalty rows sit at even child indexes (i * 2) of their tables. A binary item
		// is checked only when its count is exactly 1. Other items show the count, or "0" when it
		// is 0 or below.
		ArrayList<ScoringItem> scoreBonuses = match.bonuses;
		for (int i = 0; i < scoreBonuses.size(); i++) {
			LinearLayout bonusRow = (LinearLayout) bonusesTable.getChildAt(i * 2);
			if (scoreBonuses.get(i).binary) {
				CheckBox checkbox = (CheckBox) bonusRow.getChildAt(0);
				checkbox.setChecked(minusCounts[i] == 1);
			} else {
				TextView timesHit = (TextView) bonusRow.getChildAt(1);
				timesHit.setText(minusCounts[i] > 0 ? Integer.toString(minusCounts[i]) : "0");
			}
		}

		ArrayList<ScoringItem> scorePenalties = match.penalties;
		for (int i = 0; i < scorePenalties.size(); i++) {
			LinearLayout penaltyRow = (LinearLayout) penaltiesTable.getChildAt(i * 2);
			if (scorePenalties.get(i).binary) {
				CheckBox checkbox = (CheckBox) penaltyRow.getChildAt(0);
				checkbox.setChecked(plusCounts[i] == 1);
			} else {
				TextView timesHit = (TextView) penaltyRow.getChildAt(1);
				timesHit.setText(plusCounts[i] > 0 ? Integer.toString(plusCounts[i]) : "0");
			}
		}

		refreshStatus(score);
		totalTimeText.setText(getString(R.string.scores_edit_total_time, NumberFormatter.roundToTwoDecimals(score.timeValue)));

		Button dnfButton = (Button) findViewByIdGeneric(ViewIds.dnf);
		dnfButton.setText(R.string.scores_edit_dnf);
	}

	/**
	 * splitByScoring yields two sums: sum[0] becomes score.procedurals, and a positive sum[1] is
	 * shown as a warning suffix, for example "2 / W1". The counts are copied into a new map so
	 * later dialog edits don't touch score.fieldCounts, and an empty map is stored as null.
	 */
	public void applyProcedurals(LinkedHashMap<String, Attribute> procedurals, LinkedHashMap<String, Integer> counts, StageResult score) {
		int[] sum = score.splitByScoring(procedurals, counts);
		score.procedurals = sum[0];
		if (counts == null || counts.isEmpty()) {
			score.fieldCounts = null;
		} else {
			score.fieldCounts = new LinkedHashMap<>(counts);
		}
		if (sum[1] > 0) {
			procText.setText(sum[0] + " / W" + sum[1]);
		} else {
			procText.setText(Integer.toString(sum[0]));
		}
	}

	@Override
	public void persistScore(StageResult score) {
		score.zoneMisses = minusCounts;
		score.zoneHits = plusCounts;
		score.totalPoints = 0;

		score.apenValue = NumberFormatter.parseIntOrDefault(addPenText.getText().toString(),0);
		score.apenPercent = score.apenValue != 0 && match.hasTag("ipsc");

		// otsText is assigned only on fixed stages, so it is read only under that condition.
		score.otsCount = stage.scoreType==ScoreType.ScoreType_Fixed?NumberFormatter.parseIntOrDefault(otsText.getText().toString(),0) : 0;

		if (stage.scoreType != ScoreType.ScoreType_Fixed) {
			// times is rebuilt with one entry per time field, so its length follows the number of
			// strings kept in the layout.
			score.times = new double[timeEdits.size()];
			for (int t = 0; t < timeEdits.size(); t++) {
				EditText timeField = timeEdits.get(t);
				score.times[t] = NumberFormatter.parseDoubleOrDefault(timeField.getText().toString(), 0);
			}
		}

		refreshStatus(score);
		totalTimeText.setText(getString(R.string.scores_edit_total_time, NumberFormatter.roundToTwoDecimals(score.timeValue)));
	}

	@Override
	public List<EditText> getEditFields() {
		return timeEdits;
	}

	@Override
	public List<ImageView> getIndicatorViews() {
		return timeImages;
	}

	@Override
	public boolean supportsTts() {
		return !DisplayUtils.isNookDevice();
	}

	/**
	 * Stamps the shooter name and a fresh timestamp uid, recalculates with the ipsc flag, updates
	 * the status line, then saves. Each edit path ends here, so the saved copy tracks the screen.
	 */
	public void refreshStatus(StageResult score) {
		score.name = shooter.getEffectiveName();
		score.uid = StringUtils.nowTimestamp();
		score.recalculate(match, shooter, stage, match.hasTag("ipsc"));
		statusText.setText(getString(R.string.scores_edit_status, score.getCompletionLabel()));
		AppState.saveScores(this.score, stage);
	}

	public void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Returns the new count for key, starting at 1 when absent; counting "P" three times returns
	 * 1, 2 and 3.
	 */
	public int incrementCount(HashMap<String, Integer> counts, String key) {
		Integer current = counts.get(key);
		int count = 1;
		if (current != null) {
			count = 1 + current.intValue();
		}
		counts.put(key, count);
		return count;
	}

	/**
	 * computeShotScore gives the row status, which getRowBackground maps: 1 is complete, 2 is
	 * excess, and anything else is incomplete. Disabled columns are repainted dark grey. A
	 * complete target is spoken each time a refresh finds it complete.
	 */
	public void refreshTargetRow(int t) {
		StageScore target = targets.get(t);
		int status = score.computeShotScore(stage.scoreType, target, t);
		int background = getRowBackground(status);
		ViewGroup row = targetRows.get(t);
		int columns = row.getChildCount();
		for (int i = 1; i < columns; i++) {
			View view = row.getChildAt(i);
			if ((i == 7 && stage.scoreType != ScoreType.ScoreType_Fixed && target.penalties == 0) ||
				(i == 5 && (stage.scoreType == ScoreType.ScoreType_Fixed || target.penalties == target.scoringType)) ||
				(i == 6 && !stage.tieBreak)) {
				view.setBackgroundColor(Color.DKGRAY);
			} else {
				view.setBackgroundResource(background);
			}
		}
		if (status == 1) { // Complete
			speak(buildSpeechText(t));
		}
	}

	public int getRowBackground(int status) {
		if (status == 1) {
			return DrawableIds.customcomplete;
		} else if (status == 2) {
			return DrawableIds.customexcess;
		} else {
			return DrawableIds.customincomplete;
		}
	}

	/**
	 * Builds the spoken summary for target t from its packed long, reading slots 1 to 5, then 7
	 * (NPM) and 6 (NS); zero counts are left out.
	 */
	public final String buildSpeechText(int t) {
		StringBuilder ttsText = new StringBuilder();

		ttsText.append(getString(R.string.scores_edit_speak_target_hits, Integer.toString(t + 1)));
		ttsText.append(". ");
		long packedScores = score.packedShots[t];
		appendCount(ttsText, PackedScoreBits.getSlot1(packedScores), R.plurals.scores_edit_speak_alpha, false);
		appendCount(ttsText, PackedScoreBits.getSlot2(packedScores), R.plurals.scores_edit_speak_bravo, false);
		appendCount(ttsText, PackedScoreBits.getSlot3(packedScores), R.plurals.scores_edit_speak_charlie, false);
		appendCount(ttsText, PackedScoreBits.getSlot4(packedScores), R.plurals.scores_edit_speak_delta, false);
		appendCount(ttsText, PackedScoreBits.getSlot5(packedScores), R.plurals.scores_edit_speak_mike, false);
		appendCount(ttsText, PackedScoreBits.getSlot7(packedScores), R.plurals.scores_edit_speak_npm, true);
		appendCount(ttsText, PackedScoreBits.getSlot6(packedScores), R.plurals.scores_edit_speak_ns, true);

		return ttsText.toString();
	}

	/**
	 * The same count selects the plural form and fills the format argument. With many set, a ". "
	 * separator comes first.
	 */
	public void appendCount(StringBuilder ttsText, int count, int pluralResourceId, boolean many) {
		if (count == 0) return;
		if (many) ttsText.append(". ");
		ttsText.append(getResources().getQuantityString(pluralResourceId, count, count));
	}

	/**
	 * Blanks every cell of the row, then applies withSlot with 0 to slots 1 through 7 of the
	 * target's packed value, stores it back, recolors the row and saves.
	 */
	public void clearTargetRow(int t) {
		ViewGroup row = targetRows.get(t);
		for (int i = 1; i < row.getChildCount(); i++) {
			TextView targetText = (TextView) row.getChildAt(i);
			targetText.setText("");
		}
		long packedValues = score.packedShots[t];
		packedValues = PackedScoreBits.withSlot1(0, packedValues);
		packedValues = PackedScoreBits.withSlot2(0, packedValues);
		packedValues = PackedScoreBits.withSlot3(0, packedValues);
		packedValues = PackedScoreBits.withSlot4(0, packedValues);
		packedValues = PackedScoreBits.withSlot5(0, packedValues);
		packedValues = PackedScoreBits.withSlot7(0, packedValues);
		packedValues = PackedScoreBits.withSlot6(0, packedValues);
		score.packedShots[t] = packedValues;
		refreshTargetRow(t);
		refreshStatus(score);
	}

	/**
	 * Reads the four slots used by simple rows. Note that setRowValues takes them in the order A,
	 * NPM, C (slot 5), NS.
	 */
	public void refreshRow(LinearLayout row, int t) {
		int values[] = new int[8];
		values[1] = score.getPacked(t, 1);
		values[7] = score.getPacked(t, 7);
		values[5] = score.getPacked(t, 5);
		values[6] = score.getPacked(t, 6);

		setRowValues(row, values[1], values[7], values[5], values[6]);
	}

	/**
	 * Writes A, C, NPM and NS to children 1, 5, 7 and 6, showing 0 as empty, then recalculates and
	 * saves.
	 */
	public void setRowValues(LinearLayout row, int a, int npm, int c, int ns) {
		TextView textA = (TextView) row.getChildAt(1);
		setCountText(textA, a);
		TextView textC = (TextView) row.getChildAt(5);
		setCountText(textC, c);
		TextView textNPM = (TextView) row.getChildAt(7);
		setCountText(textNPM, npm);
		TextView textNS = (TextView) row.getChildAt(6);
		setCountText(textNS, ns);
		refreshStatus(score);
	}

	public final void setCountText(TextView textView, int count) {
		textView.setText(count == 0 ? "" : Integer.toString(count));
	}

	/**
	 * Opens the procedural picker on a working copy of score.fieldCounts. Cancel discards the
	 * copy; OK applies it through applyProcedurals and persists. A Rules button appears when the
	 * current match book has a rules section and opens it through ActivityHelper.
	 */
	public class Listener implements OnClickListener {
		public final LinkedHashMap<String, Attribute> procedurals;

		public Listener(LinkedHashMap<String, Attribute> procedurals) {
			this.procedurals = procedurals;
		}

		@Override
		public void onClick(View v) {
			final LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
			if (score.fieldCounts != null) {
				counts.putAll(score.fieldCounts);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityScoresEditScores.this)
				.setTitle(R.string.scores_edit_procedurals_title)
				.setAdapter(new ProceduralsAdapter(ActivityScoresEditScores.this, procedurals, counts),null)
				.setNegativeButton(R.string.dialogs_cancel, null)
				.setPositiveButton(R.string.dialogs_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						applyProcedurals(procedurals, counts, score);
						persistScore(score);
						dialog.dismiss();
					}
				});
			final Setting rules = AppState.currentMatch.getMatchBook(Setting.rulesSection);
			if (rules != null) {
				builder.setNeutralButton("Rules", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ActivityHelper.downloadAndOpen(ActivityScoresEditScores.this, AppState.currentMatch, rules);
					}
				});
			}
			builder.create().show();
		}
	}

	/**
	 * Lists attributes in map insertion order. Counts are keyed by Attribute.value, and the map is
	 * the Listener's working copy, so edits here take effect only on OK. getView inflates a new
	 * row on every call.
	 */
	public static class ProceduralsAdapter extends BaseAdapter {
		public final Activity activity;
		public final ArrayList<Attribute> procedurals;
		public LinkedHashMap<String, Integer> counts;

		public ProceduralsAdapter(Activity activity, LinkedHashMap<String, Attribute> procedurals, LinkedHashMap<String, Integer> counts) {
			this.activity = activity;
			this.procedurals = new ArrayList<>(procedurals.values());
			this.counts = counts;
		}

		@Override
		public int getCount() {
			return procedurals.size();
		}

		@Override
		public Object getItem(int position) {
			return procedurals.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			final Attribute procedural = procedurals.get(position);
			LinearLayout row = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.procedurals_row, null);
			final TextView countView = (TextView) row.getChildAt(1);

			SpannableStringBuilder label = new SpannableStringBuilder();
			if (procedural.readOnly) {
				label.append(activity.getString(R.string.scores_edit_warning_pen));
				label.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			label.append(procedural.name);
			((TextView) row.getChildAt(0)).setText(label);

			// A missing count shows as empty text.
			Integer count = counts.get(procedural.value);
			countView.setText(count == null ? "" : count.toString());
			Button minus = (Button) row.getChildAt(2);
			minus.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					int count = NumberFormatter.parseIntOrDefault(countView.getText().toString(), 0);
					// Decrementing to 0 removes the key, so clearing every item leaves an empty
					// map, which applyProcedurals stores as null.
					if (count > 0) {
						count--;
						if (count == 0) {
							countView.setText("");
							counts.remove(procedural.value);
						} else {
							countView.setText(Integer.toString(count));
							counts.put(procedural.value, count);
						}
					}
				}
			});
			Button plus = (Button) row.getChildAt(3);
			plus.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					int count = NumberFormatter.parseIntOrDefault(countView.getText().toString(), 0)+1;
					countView.setText(Integer.toString(count));
					counts.put(procedural.value, count);
				}
			});
			return row;
		}
	}

	/**
	 * Tap handler that counts a cell up by one. It refuses with a toast once the cell reaches
	 * value; for example, with value 2 and text "2", nothing changes. Column 6 (NS) has no limit.
	 * Each accepted tap writes the packed slot, recolors the row and saves.
	 */
	public class ScoreIncrementListener implements OnClickListener
	{
		public final int value;
		public final TextView view;
		public final int row;
		public final int column;

		public ScoreIncrementListener(TextView view, int row, int column, int value) {
			this.row = row;
			this.view = view;
			this.column = column;
			this.value = value;
		}

		@Override
		public void onClick(View v) {
			hideKeyboard(view);
			int count = NumberFormatter.parseIntOrDefault(view.getText().toString(),0);
			if (column != 6 && count >= value) {
				Toast.makeText(ActivityScoresEditScores.this, getString(R.string.scores_edit_max_hits,Integer.toString(value)), Toast.LENGTH_SHORT).show();
				return;
			}
			count++;
			view.setText(String.valueOf(count));
			score.setPacked(row, column, count);
			refreshTargetRow(row);
			refreshStatus(score);
		}
	}

	/**
	 * Long-press handler that zeroes a cell and its packed slot, then recolors and saves. It
	 * returns true so the long press is consumed and no click follows.
	 */
	public class ScoreClearListener implements OnLongClickListener
	{
		public final TextView view;
		public final int row;
		public final int column;

		public ScoreClearListener(TextView view, int row, int column) {
			this.view = view;
			this.row = row;
			this.column = column;
		}

		@Override
		public boolean onLongClick(View v) {
			hideKeyboard(view);
			view.setText("");
			score.setPacked(row, column, 0);
			refreshTargetRow(row);
			refreshStatus(score);
			return true;
		}
	}
}
