/*
 * Edits one competitor's chronograph result: lists of entered weights and velocities, a gear
 * choice, notes, division and power factor, plus an optional penalty table. Each edit, deletion or
 * dialog choice goes through updateScores, which first calls saveScoreEdits to copy the views into
 * score.stageInfo, recalculate and save, and then redraws the weight total and the power factor
 * labels. Up to two chronograph devices listed in shared preferences are connected on background
 * threads and report through ChronoCallback, which posts to the handler. onResume starts them
 * through refreshChronographs and onPause stops them, so a connection lives only while the screen
 * is in the foreground.
 */
package com.alvatec.ixvolia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.base.AccessGate;
import app.base.Dialogs;
import app.base.DisplayUtils;
import app.base.AppState;
import app.base.TextChangeWatcher;

import app.chrono.ChronoDevice;
import app.chrono.ChronoListener;

import app.model.ChronoCalculator;
import app.model.Division;
import app.model.Match;
import app.model.ScoringItem;
import app.model.StageResult;

import app.res.ViewIds;

import app.util.ArrayUtils;
import app.util.NumberFormatter;
import app.util.StringUtils;

import app.report.ErrorReporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;

public class ActivityScoresEditChrono extends ScoresEditActivity {
  /**
   * Assigned only in initLayout, and only when the match type is special and has penalties;
   * otherwise it stays null.
   */
  public TableLayout penaltiesTable;
  /**
   * Created when the activity is constructed, so it posts to the thread that owns the views;
   * ChronoCallback relies on it.
   */
  public android.os.Handler handler = new Handler();
  /**
   * Null until the first refreshChronographs call. After that it holds every device parsed from
   * preferences, though only the first two are started or stopped.
   */
  public ArrayList<ChronoDevice> chronographs;

  @Override
  public int getLayoutId() {
    return R.layout.edit_scores_chrono;
  }

  /**
   * Each inflated row is read by position: child 0 is the delete icon, 1 the row number, 2 the
   * value field and 3 the optional label. The number is the child count before adding, so the
   * third row gets 3. A null label hides the label view, while an empty string keeps it visible
   * for a later power factor. The text is set before the watcher is attached, so a prefilled value
   * does not call updateScores by itself.
   */
  public EditText addEntryRow(final LinearLayout layout, double value, CharSequence defLabel) {
    final LinearLayout row = (LinearLayout)getLayoutInflater().inflate(R.layout.edit_scores_chrono_item, layout, false);
    ((TextView)row.getChildAt(1)).setText(Integer.toString(layout.getChildCount() + 1));
    TextView label = (TextView)row.getChildAt(3);
    if (defLabel == null) {
      label.setVisibility(View.GONE);
    } else {
      label.setText(defLabel);
    }
    final EditText edit = (EditText)row.getChildAt(2);
    if (value > 0)
      edit.setText(NumberFormatter.toTenthsString(value));
    edit.addTextChangedListener(new TextChangeWatcher() {
      @Override
      public void onTextUpdated() {
        updateScores();
      }
    });
    ImageView delete = (ImageView)row.getChildAt(0);
    delete.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // After removal, the next updateScores runs readWeights or readVelocities, which renumber
        // the rows that remain.
        layout.removeView(row);
        updateScores();
      }
    });
    layout.addView(row);
    return edit;
  }

  /**
   * actionId is not checked, so any editor action, not just Next, adds a new velocity row.
   * Returning true consumes the action.
   */
  public void bindVelocityEnterListener(final EditText edit) {
    edit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        onVelocityAdd(edit);
        return true;
      }
    });
  }

  public void bindWeightEnterListener(final EditText edit) {
    edit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        onWeightAdd(edit);
        return true;
      }
    });
  }

  /**
   * Returns an empty label unless both inputs are positive. The text is a leading space, the
   * rating's display name, two spaces and then the factor in tenths. For a name of five characters
   * the buffer is eight characters long before the factor is added. A passing factor colours
   * characters 0 to 6, which leaves out the two trailing spaces. A failing one puts white on red
   * over characters 0 to 7, which leaves out only the last space.
   */
  public CharSequence buildPowerFactorLabel(double weight, double velocity) {
    if (weight <= 0 || velocity <= 0)
      return "";

    double pf = ChronoCalculator.calculateFactor(weight, velocity);
    Division div = score.stageInfo.ratingFor(pf, shooter, match);

    SpannableStringBuilder buf = new SpannableStringBuilder();
    buf.append(" ").append(div.displayName).append("  ");

    if (score.stageInfo.meetsFloor(pf, shooter, match)) {
      buf.setSpan(new ForegroundColorSpan(AccessGate.highlightColor),
                  0, buf.length() - 2, SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);
    } else {
      buf.setSpan(new BackgroundColorSpan(0xffff0000),
                  0, buf.length() - 1, SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);
      buf.setSpan(new ForegroundColorSpan(0xffffffff),
                  0, buf.length() - 1, SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);
    }
    buf.append(NumberFormatter.toTenthsString(pf));
    return buf;
  }

  /**
   * Besides reading, this renumbers each row's label from 1 so that gaps left by deleted rows
   * close. Empty, unparsable and non-positive entries parse to 0 and are left out: rows "950", ""
   * and "abc" give [950.0].
   */
  public final ArrayList<Double> readVelocities() {
    LinearLayout velocityList = (LinearLayout)findViewByIdGeneric(ViewIds.chronoVelocityList);
    ArrayList<Double> rv = new ArrayList<>();
    for (int i = 0; i < velocityList.getChildCount(); i++) {
      LinearLayout velocityRow = (LinearLayout)velocityList.getChildAt(i);
      TextView label = (TextView)velocityRow.getChildAt(1);
      label.setText(Integer.toString(i + 1));
      EditText edit = (EditText)velocityRow.getChildAt(2);
      double velocity = NumberFormatter.parseDoubleOrDefault(edit.getText().toString(), 0);
      if (velocity > 0) {
        rv.add(velocity);
      }
    }

    return rv;
  }

  /**
   * Has the same renumbering and filtering as readVelocities, applied to the weight list.
   */
  public final ArrayList<Double> readWeights() {
    LinearLayout weightList = (LinearLayout)findViewByIdGeneric(ViewIds.chronoWeightList);
    ArrayList<Double> rv = new ArrayList<>();
    for (int i = 0; i < weightList.getChildCount(); i++) {
      LinearLayout weightRow = (LinearLayout)weightList.getChildAt(i);
      TextView label = (TextView)weightRow.getChildAt(1);
      label.setText(Integer.toString(i + 1));
      EditText edit = (EditText)weightRow.getChildAt(2);
      double weight = NumberFormatter.parseDoubleOrDefault(edit.getText().toString(), 0);
      if (weight > 0) {
        rv.add(weight);
      }
    }

    return rv;
  }

  /**
   * The listener is set before connect starts, so status updates sent early still reach the views.
   * A long press puts the "CHn" caption back, clears the shot text and resets the device.
   */
  public void startChronograph(final int chronoNumber, final TextView velocityView, final TextView shotView) {
    final ChronoDevice device = chronographs.get(chronoNumber);
    device.setListener(new ChronoCallback(velocityView, shotView));
    velocityView.setText("CH" + (chronoNumber + 1));
    velocityView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        velocityView.setText("CH" + (chronoNumber + 1));
        shotView.setText(null);
        device.reset();
        return true;
      }
    });

    // This catch sees only failures to create or start the thread. Anything thrown inside connect
    // does not reach it.
    try {
      // connect runs off the main thread. Every ChronoCallback method posts to the handler,
      // because views may only be touched on the thread that owns them.
      Thread t = new Thread(new Runnable() {
        @Override
        public void run() {
          device.connect(ActivityScoresEditChrono.this);
        }
      });
      t.start();
    }
    catch(Exception ex) {
      ErrorReporter.getInstance().report(ex);
    }
  }

  /**
   * Receives device events on the connecting thread and passes each one to the main thread through
   * the handler. The two views it gets are the ones startChronograph was given.
   */
  public class ChronoCallback implements ChronoListener {
    public final TextView velocityView;
    public final TextView shotView;

    public ChronoCallback(TextView velocityView, TextView shotView) {
      this.velocityView = velocityView;
      this.shotView = shotView;
    }

    @Override
    public void onStatus(final String status, final String hint) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          velocityView.setText(status);
          if (hint != null) {
            Toast.makeText(ActivityScoresEditChrono.this, hint, Toast.LENGTH_LONG).show();
          }
        }
      });
    }

    @Override
    public void onValue(final int fps, final int shot) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          velocityView.setText(Integer.toString(fps));
          shotView.setText("Shot " + shot);
        }
      });
    }

    @Override
    public void onError(Throwable ex) {
      // Shows "ERR" in the velocity view and puts the exception's message in a toast, or its
      // toString when the message is null.
      onStatus("ERR", ex.getMessage() != null? ex.getMessage() : ex.toString());
    }
  }

  /**
   * A restricted application hides the chronograph row and starts nothing. Devices already running
   * are stopped before the list is parsed again, so old connections do not keep writing into the
   * same views. A missing preference gives parseList a null string. An empty result hides the row,
   * and devices after the second are never started.
   */
  public void refreshChronographs() {
    View chronoRow = findViewById(ViewIds.chronoRow);
    if (((AccessGate)getApplication()).isRestricted()) {
      chronoRow.setVisibility(View.GONE);
      return;
    }
    SharedPreferences prefs = getSharedPreferences("applicationPREFS", Context.MODE_PRIVATE);
    if (chronographs != null && !chronographs.isEmpty()) {
      stopChronograph(findViewById(ViewIds.chronoVelocity1), chronographs.get(0));
      if (chronographs.size() > 1)
        stopChronograph(findViewById(ViewIds.chronoVelocity2), chronographs.get(1));
    }
    chronographs = ChronoDevice.parseList(prefs.getString("chronographs", null));
    if (chronographs.isEmpty()) {
      chronoRow.setVisibility(View.GONE);
      return;
    }

    chronoRow.setVisibility(View.VISIBLE);
    startChronograph(0, (TextView)findViewByIdGeneric(ViewIds.chronoVelocity1),
                        (TextView)findViewByIdGeneric(ViewIds.chronoText1));
    if (chronographs.size() > 1) {
      startChronograph(1, (TextView)findViewByIdGeneric(ViewIds.chronoVelocity2),
          (TextView)findViewByIdGeneric(ViewIds.chronoText2));
    }
  }

  /**
   * Any exception from disconnect or clearing the listener is swallowed, so onPause and
   * refreshChronographs go on to the second device.
   */
  public void stopChronograph(View view, ChronoDevice device) {
    view.setOnLongClickListener(null);
    try {
      device.disconnect();
      device.setListener(null);
    } catch(Exception ex) {
      /* ignored completely */
    }
  }

  /**
   * A new ChronoCalculator is created only when at least one weight, velocity, gear name or note
   * is present, so a score that was never edited keeps a null stageInfo. A blank gear is stored as
   * DEFAULT_GEAR and blank notes as null. The score is then recalculated and saved, and the status
   * title is refreshed from its completion label.
   */
  public final void saveScoreEdits() {
    ArrayList<Double> weights = readWeights();
    ArrayList<Double> velocities = readVelocities();
    Button gearButton = (Button)findViewById(ViewIds.chronoGearButton);
    String gearName = gearButton.getText().toString();
    TextView notesEdit = (TextView)findViewById(ViewIds.chronoNotes);
    String notes = notesEdit.getText().toString();

    ChronoCalculator stageInfo = score.stageInfo;
    if (stageInfo == null &&
        (!weights.isEmpty() || !velocities.isEmpty() || !StringUtils.isBlank(gearName) || !StringUtils.isBlank(notes))) {
      stageInfo = new ChronoCalculator();
      score.stageInfo = stageInfo;
    }

    if (stageInfo != null) {
    stageInfo.weights = ArrayUtils.toDoubleArray(weights);
    stageInfo.scores = ArrayUtils.toDoubleArray(velocities);
    stageInfo.label = StringUtils.isBlank(gearName)? ChronoCalculator.DEFAULT_GEAR : gearName;
    stageInfo.notes = StringUtils.isBlank(notes)? null : notes;
    }
    score.recalculate(match, shooter, stage, false);

    TextView title = (TextView)findViewByIdGeneric(ViewIds.edit_scores_status);
    title.setText(getString(R.string.scores_edit_status, score.getCompletionLabel()));
    AppState.saveScores(score, stage);
  }

  /**
   * Saving runs first so that the total and average are taken from what the views show now. The
   * value passed as the weight to every power factor label is score.getTotalTime().
   */
  public void updateScores() {
    saveScoreEdits();

    double sumw = score.getTotalTime();
    TextView weightText = (TextView)findViewByIdGeneric(ViewIds.chronoWeightText);
    weightText.setText(NumberFormatter.toTenthsString(sumw));

    LinearLayout velocityList = (LinearLayout)findViewByIdGeneric(ViewIds.chronoVelocityList);
    for (int i = 0; i < velocityList.getChildCount(); i++) {
      LinearLayout velocityRow = (LinearLayout)velocityList.getChildAt(i);
      EditText edit = (EditText)velocityRow.getChildAt(2);
      double velocity = NumberFormatter.parseDoubleOrDefault(edit.getText().toString(), 0);
      // A row with no usable velocity, or any row while the total is not positive, keeps whatever
      // label it already showed.
      if (!(velocity > 0) || !(sumw > 0))
        continue;
      TextView velocityLabel = (TextView)velocityRow.getChildAt(3);
      velocityLabel.setText(buildPowerFactorLabel(sumw, velocity));
    }

    // When this average is not positive, the summary text is cleared and the PF view is hidden.
    double avgVelocity = score.computeTopThreeAverage(match);

    TextView velocityText = (TextView)findViewByIdGeneric(ViewIds.chronoVelocityText);
    if (avgVelocity > 0.0) {
      velocityText.setText(buildPowerFactorLabel(sumw, avgVelocity));
      findViewById(ViewIds.chronoPF).setVisibility(View.VISIBLE);
    } else {
      velocityText.setText("");
      findViewById(ViewIds.chronoPF).setVisibility(View.GONE);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Result code 0xb1 reconnects the devices after the device settings screen; every other result
    // goes to the superclass.
    if (resultCode == 0xb1) {
      refreshChronographs();
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stops the first two devices, matching the two that refreshChronographs starts.
    if (chronographs != null) {
      if (!chronographs.isEmpty()) {
        stopChronograph(findViewById(ViewIds.chronoVelocity1), chronographs.get(0));
      }
      if (chronographs.size() > 1) {
        stopChronograph(findViewById(ViewIds.chronoVelocity2), chronographs.get(1));
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs after initLayout on a fresh start and restarts the devices that onPause stopped.
    refreshChronographs();
  }

  @Override
  public void initLayout(Bundle savedInstanceState) {
    TextView dnfText = (TextView)findViewById(ViewIds.dnf);
    dnfText.setText(R.string.scores_edit_dnf);

    Button divBtn = (Button)findViewByIdGeneric(ViewIds.shooter_division_spinner);
    // The division button shows shooter.name, and onClickDivision compares its choice against that
    // same field.
    divBtn.setText(shooter.name);
    TextView divLabel = (TextView)findViewById(ViewIds.shooter_division_label);
    divLabel.setText(getString(R.string.scores_edit_chrono_edit_division, shooter.getEffectiveName()));
    Division pf = shooter.getEffectiveDivision();
    if (pf == null) pf = Division.INVALID;
    divLabel = (TextView)findViewById(ViewIds.shooter_pf_label);
    divLabel.setText(getString(R.string.scores_edit_chrono_edit_pf, pf.name));

    Button pfBtn = (Button)findViewByIdGeneric(ViewIds.shooter_power_factor_spinner);
    // For any match type other than USPSA_Pistol, the power factor button shows the match's MAJOR
    // division and its row is hidden.
    if (match.type != Match.MatchType.USPSA_Pistol) {
      pfBtn.setText(match.findDivision("MAJOR").name);
      findViewById(ViewIds.shooter_pf_row).setVisibility(View.GONE);
    } else {
      pfBtn.setText(shooter.division == null? Division.INVALID.name : shooter.division.name);
    }

    if (!DisplayUtils.isNookDevice()) {
      findViewById(ViewIds.chronoWeightsRow).setTag("sticky-nonconstant-hastransparancy");
      findViewById(ViewIds.chronoVelocitiesRow).setTag("sticky-nonconstant-hastransparancy");
    }

    // Rows are rebuilt from the stored arrays. Velocity labels here use the largest stored weight,
    // so weights 230 and 231 give 231; the updateScores call at the end of this method then
    // replaces them with labels based on getTotalTime().
    ChronoCalculator stageInfo = score.stageInfo;
    if (stageInfo != null) {
      double maxWeight = 0;
      if (stageInfo.weights != null) {
        LinearLayout weightList = (LinearLayout)findViewByIdGeneric(ViewIds.chronoWeightList);
        for (double w : score.stageInfo.weights) {
          EditText edit = addEntryRow(weightList, w, null);
          bindWeightEnterListener(edit);
          if (w > maxWeight)
            maxWeight = w;
        }
      }

      if (score.stageInfo.scores != null) {
        LinearLayout velocityList = (LinearLayout)findViewByIdGeneric(ViewIds.chronoVelocityList);
        for (double velocity : score.stageInfo.scores) {
          CharSequence pfl = buildPowerFactorLabel(maxWeight, velocity);
          EditText edit = addEntryRow(velocityList, velocity, pfl);
          bindVelocityEnterListener(edit);
        }
      }

      String gearName = StringUtils.isBlank(score.stageInfo.label)?
          ChronoCalculator.DEFAULT_GEAR : score.stageInfo.label;
      Button gearButton = (Button)findViewById(ViewIds.chronoGearButton);
      gearButton.setText(gearName);

      if (!StringUtils.isBlank(score.stageInfo.notes)) {
        TextView notesEdit = (TextView)findViewById(ViewIds.chronoNotes);
        notesEdit.setText(score.stageInfo.notes);
      }
    }

    // Keeps the keyboard closed at start and lets the layout resize when it opens.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                                 WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    if (match.type.special && !match.penalties.isEmpty()) {
      // plusCounts is resized to the penalty count, and persistScore copies it back into
      // score.zoneHits. Each penalty row is added with its index from filterPenalties.
      plusCounts = ArrayUtils.resizeInts(score.zoneHits, match.penalties.size());
      penaltiesTable = (TableLayout)findViewByIdGeneric(ViewIds.penaltiesList);

      Map<Integer, ScoringItem> items = stage.scoreType.filterPenalties(match.penalties, stage.excludedTargets);
      for (Map.Entry<Integer, ScoringItem> entry: items.entrySet()) {
        addScoreRow(penaltiesTable, entry.getValue(), true, entry.getKey());
      }
    }

    updateScores();
  }

  /**
   * Takes the larger of the two chronograph readings. A caption such as "CH2" or "ERR" parses to
   * 0, so 1045 on the first device and "CH2" on the second gives 1045. When both are 0 an empty
   * row gets focus and the keyboard; otherwise the prefilled row needs this explicit updateScores,
   * because addEntryRow sets its text before the watcher is attached.
   */
  public void onVelocityAdd(View view) {
    LinearLayout velocityList = (LinearLayout)findViewByIdGeneric(ViewIds.chronoVelocityList);
    TextView velocityText1 = (TextView)findViewById(ViewIds.chronoVelocity1);
    int velocity1 = NumberFormatter.parseIntOrDefault(velocityText1.getText().toString(), 0);
    TextView velocityText2 = (TextView)findViewById(ViewIds.chronoVelocity2);
    int velocity2 = NumberFormatter.parseIntOrDefault(velocityText2.getText().toString(), 0);
    int velocity = Math.max(velocity1, velocity2);
    EditText edit = addEntryRow(velocityList, velocity, "");
    if (velocity == 0) {
      edit.requestFocus();
      bindVelocityEnterListener(edit);
      InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
    } else {
      updateScores();
    }
  }

  /**
   * Weight rows are always added empty with a null label, so they show no power factor text.
   */
  public void onWeightAdd(View view) {
    LinearLayout weightList = (LinearLayout)findViewByIdGeneric(ViewIds.chronoWeightList);
    EditText edit = addEntryRow(weightList, 0, null);
    edit.requestFocus();
    bindWeightEnterListener(edit);
    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
  }

  public void onClickDivision(View view) {
    // A LinkedHashSet keeps the match's order and drops duplicate names. When the match lists
    // none, getDivisionChoices(false) supplies the choices.
    Collection<CharSequence> items = new LinkedHashSet<>();
    items.addAll(match.divisions);
    if (items.isEmpty())
      items = match.getDivisionChoices(false);

    final Button divBtn = (Button)findViewByIdGeneric(ViewIds.shooter_division_spinner);
    final Button pfBtn = (Button)findViewByIdGeneric(ViewIds.shooter_power_factor_spinner);
    Dialogs.createRadioDialogFromCollection(this, null, items, divBtn.getText().toString(),
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          String name = ((RadioButton)v).getText().toString();
          divBtn.setText(name);

          boolean updated = false;
          if (!name.equals(shooter.name)) {
            shooter.setName(name);
            updated = true;
          }

          String pfName = pfBtn.getText().toString();
          Division pf = match.findDivision(pfName);
          // When the shown power factor is not eligible for the new division, it is swapped for
          // that division's default and the shooter is updated if the division differs.
          if (!pf.isEligible(name, match.nameFormat)) {
            pf = match.getDefaultPowerFactor(name);
            pfBtn.setText(pf.name);
            if (!pf.equals(shooter.division)) {
              shooter.setDivision(pf);
              updated = true;
            }
          }

          // The match is saved and scores recalculated only when the division or the power
          // factor actually changed.
          if (updated) {
            saveMatchSafely(ActivityScoresEditChrono.this);
            updateScores();
          }
        }
      }
    ).show();
  }

  public void onClickPowerFactor(View view) {
    Button divBtn = (Button)findViewByIdGeneric(ViewIds.shooter_division_spinner);
    final Button pfBtn = (Button)findViewByIdGeneric(ViewIds.shooter_power_factor_spinner);
    // The choices depend on the division currently shown on the division button, not on the
    // shooter object.
    Collection<CharSequence> items = match.getPowerFactorNames(divBtn.getText().toString());

    Dialogs.createRadioDialogFromCollection(this, null, items, pfBtn.getText().toString(),
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          String name = ((RadioButton)v).getText().toString();
          pfBtn.setText(name);

          Division pf = match.findDivision(name);
          if (!pf.equals(shooter.division)) {
            shooter.setDivision(pf);
            saveMatchSafely(ActivityScoresEditChrono.this);
            updateScores();
          }
        }
      }
    ).show();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Offered only in an unrestricted application when at least one device type is available. The
    // settings screen starts with request code 0xb1.
    if (!((AccessGate)getApplication()).isRestricted() && !ChronoDevice.availableTypes(this).isEmpty()) {
      MenuItem addItem = menu.add(R.string.stage_edit_chrono_devices);

      addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      addItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          Intent i = new Intent(ActivityScoresEditChrono.this, ActivityModifyChrono.class);
          startActivityForResult(i, 0xb1);
          return false;
        }
      });
    }
    return true;
  }

  /**
   * The three gear options are fixed. The button text must be set before updateScores, because
   * saveScoreEdits reads the gear name back from this button.
   */
  public void onGearButton(final View view) {
    java.util.Collection<CharSequence> items = new ArrayList<>(Arrays.asList(new String[] {
            ChronoCalculator.DEFAULT_GEAR,
            ChronoCalculator.GEAR_OPTION_ONE,
            ChronoCalculator.GEAR_OPTION_TWO }));

    final Button gearButton = (Button)view;
    Dialogs.createRadioDialogFromCollection(this, null, items, gearButton.getText().toString(),
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            CharSequence label = ((RadioButton)v).getText();
            gearButton.setText(label);
            updateScores();
          }
        }
    ).show();
  }

  @Override
  public void persistScore(StageResult score) {
    // The penalty counts are copied before saveScoreEdits recalculates and saves, and the name and
    // timestamp are set before the final recalculation.
    score.zoneHits = plusCounts;
    saveScoreEdits();
    score.name = shooter.getEffectiveName();
    score.uid = StringUtils.nowTimestamp();
    score.recalculate(match, shooter, stage, false);
  }
}
