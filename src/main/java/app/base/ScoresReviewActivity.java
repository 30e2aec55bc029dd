/*
 * Shows one shooter's score on one stage, either just entered (save mode) or already stored, and
 * lets the user sign, share, edit or reassign it before returning a result to the caller. onCreate
 * reads the shooter, stage, score and locked stages from the intent, renders them through the
 * subclass's fillResultSection, and adds stage tabs when two or more stages are locked. Edits
 * follow one order: build a new StageResult, log it with AppState.submitScoreLog, save the scores,
 * drop the cached score with deleteScore, then end through finishWithResult. The nested popup
 * listeners and the choice and confirm listeners reuse these static steps.
 */
package app.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.alvatec.ixvolia.ActivitySignature;
import com.squareup.picasso.Picasso;

import app.image.ImageLoader;
import app.image.PdfImageLoader;
import app.model.ClassifierCatalog;
import app.model.ErrorNote;
import app.model.Match;
import app.model.ResultNode;
import app.model.ScoreNote;
import app.model.Shooter;
import app.model.Stage;
import app.model.StageResult;
import com.alvatec.ixvolia.R;
import app.util.ArrayUtils;
import app.util.FileUtils;
import app.util.NfcHelper;
import app.util.NumberFormatter;
import app.util.StageTextFormatter;
import app.util.StringUtils;
import app.report.ErrorReporter;
import report.BriefingHtml;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Displays a review of just-entered scores.
 */
public abstract class ScoresReviewActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {
  /**
   * Position of the reviewed stage in match.getStages(); it goes back in the result, except for
   * reassignment, restore and SDQ removal, which return -1.
   */
  public int stageIndex;
  public String shooterId;
  /**
   * When not blank, written as the "ro" field of every new or changed score; addScoreHeader looks
   * it up as a shooter key.
   */
  public String roId;

  /**
   * If true the scores are being saved and a signature may be asked for. Otherwise the scores are just displayed with an edit button.
   */
  public boolean saveMode;
  /**
   * Taken from AppState.currentMatch rather than from the intent.
   */
  public Match match;
  public Stage stage;
  public Shooter shooter;
  /**
   * The score from the intent; it may be null, which several paths check before use.
   */
  public StageResult score;

  /**
   * Keys of the locked stages that are shown as tabs.
   */
  public HashSet<String> lockedStages;
  /**
   * Loaded from the scoresEditTTS preference and flipped by the speech menu item.
   */
  public boolean speechEnabled;
  /**
   * Created only when speech is enabled; onPause releases it through shutdownSpeech.
   */
  public TextToSpeech tts;
  public FirebaseAnalytics analytics;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.reviewresults);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // A blocked application stops setup right after the toolbar is set, leaving the rest of the
    // screen unfilled.
    if (AccessGate.isBlocked(getApplication())) {
      return;
    }

    Intent newIntent = getIntent();
    shooterId = newIntent.getStringExtra("shooterID");
    roId = newIntent.getStringExtra("roID");
    score = (StageResult) newIntent.getSerializableExtra("score");
    // Unchecked cast; null when the caller sends no locked stages, in which case no tabs are
    // shown.
    lockedStages = (HashSet<String>) newIntent.getSerializableExtra("lockedStages");
    // Defaults to the first stage when the extra is absent.
    stageIndex = newIntent.getIntExtra("indexStage", 0);
    saveMode = newIntent.getBooleanExtra("save", false);

    match = AppState.currentMatch;
    shooter = match.findShooter(shooterId);
    final ArrayList<Stage> stages = match.getStages();

    // Nothing to review without the shooter or any stages
    if (shooter == null || stages.isEmpty()) {
      finish();
      return;
    }

    String title = shooter.disqualifiedFlag || (score != null && score.noScoring) ? "(DQ) " : "";
    title += shooter.describe(match.type, match.nameFormat);

    // stageIndex is not range-checked, so it must be a valid index into stages or get throws.
    stage = stages.get(stageIndex);

    ActionBar supportActionBar = getSupportActionBar();
    supportActionBar.setDisplayHomeAsUpEnabled(true);
    supportActionBar.setDisplayShowHomeEnabled(true);
    ((TextView) findViewById(R.id.shooter_name)).setText(title);

    // Tabs appear only with at least two locked stages; with zero or one the stage title goes in
    // the subtitle instead.
    if (lockedStages != null && lockedStages.size() >= 2) {
      supportActionBar.setTitle(R.string.scores_review_title);

      final TabLayout tabLayout = findViewById(R.id.tabs);
      tabLayout.setVisibility(View.VISIBLE);
      final ArrayList<Stage> tabStages = new ArrayList<>();

      // tabStages is filled in tab order, so the listener below can index it by tab position.
      int selected = addStageTabs(tabLayout, stages, tabStages);

      // Scroll to the current stage's tab after a short delay
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          tabLayout.setSmoothScrollingEnabled(true);
          tabLayout.getTabAt(selected).select();
          tabLayout.setScrollPosition(selected, 0f, true);
        }
      }, 100);

      tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
          Stage newStage = tabStages.get(tabLayout.getSelectedTabPosition());
          // Switching away first settles the current score: if the stored scorecard has the same
          // result, only deleteScore is called; otherwise a non-null score is logged and saved as
          // a new entry.
          if (stage != newStage) {
            StageResult oldScore = stage.getScorecard(shooterId);
            if (oldScore != null && StageResult.sameResult(score, oldScore, stage)) {
              AppState.deleteScore(stage, shooterId);
            } else if (score != null) {
              // The "from" marker is removed before logging, and the ro field is added when an id
              // is known.
              score.removeField("from");
              if (!StringUtils.isBlank(roId)) {
                score.addField("ro", roId);
              }
              AppState.submitScoreLog(ScoresReviewActivity.this, shooterId, score, stage, StringUtils.nowTimestamp());
              // logScore, deleteScore and leaving match creation mode happen only when saving
              // succeeds; on failure saveScores shows a toast and the review still closes below.
              if (saveScores(ScoresReviewActivity.this)) {
                AppState.logScore(score, stage, false);
                AppState.deleteScore(stage, shooterId);
                AppState.setMatchCreationMode(false, match.id);
              }
            }
            // Closes with code 86 and the picked stage's index in the full stage list, not its tab
            // position. Example: tabs for stages at positions 1 and 4 with tab 1 picked return
            // indexStage 4.
            finishWithResult(ScoresReviewActivity.this, score, shooterId, roId, stages.indexOf(newStage), lockedStages, 86);
          }
        }
        @Override
        public void onTabUnselected(TabLayout.Tab tab) {}
        @Override
        public void onTabReselected(TabLayout.Tab tab) {}
      });
    } else {
      supportActionBar.setSubtitle(stage.title());
    }

    // Built once and passed to the rendering of both the current score and the history.
    final Map<String, Double> classifiers = ClassifierCatalog.classifierTable(match);
    setupOverallResults(match, shooter, stage, score, classifiers);
    loadStageImage(stage, match);

    ((Button) findViewById(R.id.editButton)).setText(saveMode ? R.string.scores_review_save : R.string.scores_review_edit);
    updateSignButtons();

    // isSpeechAvailable returns false in this class, so speech is only set up when a subclass
    // overrides it.
    if (isSpeechAvailable()) {
      if (!DisplayUtils.isNookDevice()) {
        SharedPreferences settings = getSharedPreferences("applicationPREFS", Context.MODE_PRIVATE);
        speechEnabled = settings.getBoolean("scoresEditTTS", false);
        // The engine is started only for a score being saved; onInit reads it aloud once the
        // engine is ready.
        if (speechEnabled && saveMode) {
          tts = new TextToSpeech(this, this);
        }
      }
    }

    analytics = FirebaseAnalytics.getInstance(this);
  }

  /**
   * Adds a tab for every locked stage and for the stage being reviewed.
   *
   * @param tabLayout The layout in the scores review to add the tab
   * @param stages All the stages in the match
   * @param tabStages Receives the stages that got a tab, in tab order
   *
   * @return the tab index of the stage that's currently being reviewed
   */
  public int addStageTabs(TabLayout tabLayout, ArrayList<Stage> stages, ArrayList<Stage> tabStages) {
    // Tab index of the current stage; stays 0 if no listed stage is the same object as stage.
    int selected = 0;
    int newIndex = 0;

    // Example: stages A, B, C, D with locked keys {A, C} and current stage C give tabs A and C and
    // return 1.
    for (int i = 0; i < stages.size(); i++) {
      Stage aMatchStage = stages.get(i);
      // A stage gets a tab when its key is locked or equals the current stage's key, so the
      // current stage has a tab even when it is not locked.
      if (lockedStages.contains(aMatchStage.key) || stage.key.equals(aMatchStage.key)) {
        tabStages.add(aMatchStage);
        String label = aMatchStage.label();
        StageResult result = aMatchStage.getScorecard(shooterId);
        // Stages with no scorecard for this shooter, or whose completionState is not 1, get a "[?]
        // " prefix on their tab label.
        if (result == null || result.completionState != 1) {
          label = "[?] " + label;
        }
        tabLayout.addTab(tabLayout.newTab().setText(label));
        // Identity comparison: stage was taken from the same list, so this finds its tab.
        if (aMatchStage == stage) {
          selected = newIndex;
        }
        newIndex++;
      }
    }

    return selected;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The share item passes promptPrint false, so only the current stage is shared, once, without
    // extra copies.
    MenuItem mi = menu.add(R.string.scores_review_share);
    mi.setTitle(R.string.scores_review_share_results_long);
    mi.setTitleCondensed(getString(R.string.scores_review_share));
    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        shareResults(false);
        return true;
      }
    });

    if (isSpeechAvailable()) {
      // Menu item to turn the spoken scores on and off
      if (!DisplayUtils.isNookDevice()) {
        // The speech toggle is added only where isSpeechAvailable holds and the device check
        // passes, matching the setup in onCreate.
        final SharedPreferences settings = getSharedPreferences("applicationPREFS", Context.MODE_PRIVATE);
        MenuItem ttsMenuItem = menu.add(R.string.scores_review_speak);
        ttsMenuItem.setIcon(speechEnabled ? R.drawable.ic_volume_high : R.drawable.ic_volume_off);
        ttsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        ttsMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            speechEnabled = !speechEnabled;
            item.setIcon(speechEnabled ? R.drawable.ic_volume_high : R.drawable.ic_volume_off);
            SharedPreferences.Editor edit = settings.edit();
            edit.putBoolean("scoresEditTTS", speechEnabled);
            // commit writes the preference synchronously, so the setting is stored before the
            // engine is created or shut down.
            edit.commit();
            if (speechEnabled) {
              // A new engine reads the current score aloud from onInit once it has started.
              tts = new TextToSpeech(ScoresReviewActivity.this, ScoresReviewActivity.this);
            } else {
              shutdownSpeech();
            }
            return true;
          }
        });
      }
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Top left actionbar button tapped, so this is 'back'
        finish();
        return true;
    }

    // Items added in onCreateOptionsMenu handle their clicks through their own listeners, so
    // anything else returns false.
    return false;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Replays the current configuration through onConfigurationChanged, which in this class only
    // defers to the superclass.
    onConfigurationChanged(getResources().getConfiguration());

    AccessGate appState = (AccessGate) getApplication();

    appState.showDeviceInfo((TextView) findViewById(R.id.deviceSyncCode), (TextView) findViewById(R.id.deviceSSID));
    // Paired with the disable call in onPause, both passing the negated lock state of the
    // application.
    NfcHelper.enableNfcForegroundDispatch(this, !appState.isLocked());
  }

  @Override
  @TargetApi(10)
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    try {
      // The tag id bytes become a hex string used to find the shooter; an intent without a tag
      // makes getId throw, and the catch below only logs it.
      String nfc = StringUtils.bytesToHex(((Tag) intent.getParcelableExtra("android.nfc.extra.TAG")).getId());
      final Shooter found = AppState.currentMatch.findByNfcTag(nfc);
      if (found == null) {
        Toast.makeText(this, R.string.match_unknown_nfc_tag, Toast.LENGTH_LONG).show();
      } else if (shooterId != null) {
        // Tapping the reviewed shooter's own tag finishes through finishReview, giving code 83 in
        // save mode and 84 otherwise.
        if (shooterId.equals(found.getKey())) {
          finishReview(this, score, shooterId, roId, saveMode, stageIndex, lockedStages);
        } else if (saveMode) {
          AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this)
            .setCancelable(true)
            .setIcon(android.R.drawable.alert_light_frame)
            .setTitle(R.string.scores_review_wrong_shooter_title)
            .setMessage(getString(R.string.scores_review_wrong_shooter_message, found.describe(AppState.currentMatch.type, AppState.currentMatch.nameFormat)))
            .setNegativeButton(R.string.dialogs_cancel, null)
            .setPositiveButton(R.string.dialogs_reassign, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The copy is cleared of disqualified and tags and loses its "from" marker before
                // it is logged under the tagged shooter's key.
                StageResult newScore = new StageResult(score);

                newScore.disqualified = false;
                newScore.tags = null;
                newScore.removeField("from");
                if (!StringUtils.isBlank(roId)) {
                  newScore.addField("ro", roId);
                }
                AppState.submitScoreLog(ScoresReviewActivity.this, found.getKey(), newScore, stage, StringUtils.nowTimestamp());
                saveScores(ScoresReviewActivity.this);
                // The original shooter's cached score is dropped after saving; the result keeps
                // the original shooterId and uses code 82.
                AppState.deleteScore(stage, shooterId);

                finishWithResult(ScoresReviewActivity.this, newScore, shooterId, roId, stageIndex, lockedStages, 82);
                dialog.dismiss();
              }
            });
          confirmDialog.create().show();
        }
      }
    } catch (Throwable e) {
      Log.e("Ixvolia", "NFC error or unsupported", e);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Speech stops on every pause; a new engine is only created in onCreate or by the menu toggle.
    shutdownSpeech();
    NfcHelper.disableNfcForegroundDispatch(this, !((AccessGate) getApplication()).isLocked());
  }

  /**
   * Save the match using the static routine.
   *
   * @return false if the match couldn't be saved
   */
  public static boolean saveMatch(Context context) {
    // Any exception becomes a short toast with its text and a false return instead of propagating.
    try {
      AppState.saveCurrentDefinition();
      return true;
    } catch (Exception e) {
      Toast.makeText(context, context.getString(R.string.error_save_match, e.toString()), Toast.LENGTH_SHORT).show();
      return false;
    }
  }

  /**
   * Saves the current scores.
   *
   * @return false if the scores couldn't be saved
   */
  public static boolean saveScores(Context context) {
    // Same handling as saveMatch: a failure shows a toast and returns false; callers that ignore
    // the value carry on regardless.
    try {
      AppState.saveCurrentScores();
      return true;
    } catch (Exception e) {
      Toast.makeText(context, context.getString(R.string.error_save_scores, e.toString()), Toast.LENGTH_SHORT).show();
      return false;
    }
  }

  /**
   * Uses result code 83 in save mode and 84 otherwise; everything else is passed through
   * unchanged.
   */
  public static void finishReview(Activity activity, StageResult newScore, String shooterID, String roID, boolean save, int stageIndex, HashSet<String> lockedStages) {
    int resultCode = 84;
    if (save) {
      resultCode = 83;
    }

    finishWithResult(activity, newScore, shooterID, roID, stageIndex, lockedStages, resultCode);
  }

  /**
   * Puts the values back under the same extra keys onCreate reads, then finishes. The
   * reassignment, restore and SDQ removal paths pass stageIndex -1.
   */
  public static void finishWithResult(Activity activity, StageResult newScore, String shooterID, String roID, int stageIndex, HashSet<String> lockedStages, int resultCode) {
    Intent data = new Intent();
    data.putExtra("shooterID", shooterID);
    data.putExtra("roID", roID);
    data.putExtra("indexStage", stageIndex);
    data.putExtra("score", newScore);
    data.putExtra("lockedStages", lockedStages);
    // When hosted inside a parent activity, the result is set on the parent instead.
    if (activity.getParent() == null) {
      activity.setResult(resultCode, data);
    } else {
      activity.getParent().setResult(resultCode, data);
    }

    activity.finish();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request 95 is the share started by shareResults; in save mode an OK or cancelled return ends
    // the review with code 83, whatever the share app did.
    if (saveMode && (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) && requestCode == 95) {
      // Coming back from sharing while saving
      finishWithResult(this, score, shooterId, roId, stageIndex, lockedStages, 83);
      return;
    }
    if (resultCode == Activity.RESULT_OK && data != null) {
      String fieldName = null;

      // 91 and 92 are shooter signatures, from the sign button and from the edit button; 93 is the
      // RO signature. Other request codes leave fieldName null.
      switch (requestCode) {
        case 91:
        case 92:
          fieldName = "ss";
          break;
        case 93:
          fieldName = "rs";
          break;
      }

      if (fieldName != null) {
        String sign = data.getStringExtra("sign");
        score.addField(fieldName, sign);
        // uid is refreshed to the current timestamp whenever a signature is added.
        score.uid = StringUtils.nowTimestamp();

        // Outside save mode the stored scorecard is signed and saved at once; in save mode only
        // the in-memory score changes and it travels back in the result.
        if (!saveMode) {
          StageResult actualScore = stage.getScorecard(shooterId);
          if (actualScore != null) {
            actualScore.addField(fieldName, sign);
            actualScore.uid = StringUtils.nowTimestamp();
            saveScores(ScoresReviewActivity.this);
          }
        }

        updateSignButtons();
      }

      // 92 continues the save flow that onEditButton paused to ask for the shooter's signature.
      if (requestCode == 92) {
        // Signed from the edit button while saving: share the copies if there are several, otherwise finish
        if (saveMode && match.copies > 1 && !shooter.ifPrefix) {
          if (shareResults(true)) {
            return;
          }
        }

        finishReview(this, score, shooterId, roId, saveMode, stageIndex, lockedStages);
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Opens the signature screen preloaded with any existing "ss" signature; its result arrives as
   * request 91.
   */
  public void onSignShooterButton(View view) {
    Intent signActivity = new Intent(this, ActivitySignature.class);
    signActivity.putExtra("sign", score.getFieldValue("ss"));
    signActivity.putExtra("name", shooter.describe(match.type, match.nameFormat));
    signActivity.putExtra("stage", stage.title());
    signActivity.putExtra("title", getString(R.string.signature_shooter));

    startActivityForResult(signActivity, 91);
  }

  /**
   * Same as the shooter button but for the "rs" field, returning as request 93.
   */
  public void onSignRoButton(View view) {
    Intent signActivity = new Intent(this, ActivitySignature.class);
    signActivity.putExtra("sign", score.getFieldValue("rs"));
    signActivity.putExtra("name", shooter.describe(match.type, match.nameFormat));
    signActivity.putExtra("stage", stage.title());
    signActivity.putExtra("title", getString(R.string.signature_ro));

    startActivityForResult(signActivity, 93);
  }

  /**
   * In save mode asks for the shooter's signature first, then shares or finishes. Otherwise shows the edit options, asking for the edit password if the match needs
   * one.
   *
   * @param view
   */
  public void onEditButton(View view) {
    Match m = match;
    // A signature is asked for first when saving a non-null score in a match that wants
    // signatures, the shooter has no ifPrefix and no "ss" field exists; the flow resumes in
    // onActivityResult as request 92.
    if (saveMode && score != null && m.sign && !shooter.ifPrefix && score.getFieldValue("ss") == null) {
      Intent signActivity = new Intent(this, ActivitySignature.class);
      signActivity.putExtra("sign", score.getFieldValue("ss"));
      signActivity.putExtra("name", shooter.describe(m.type, m.nameFormat));
      signActivity.putExtra("stage", stage.title());
      signActivity.putExtra("title", getString(R.string.signature_shooter));

      startActivityForResult(signActivity, 92);
    } else {
      // In save mode with at least one copy the text is shared first; the review then ends from
      // the share result, or directly below when nothing can share.
      if (saveMode && m.copies > 0 && !shooter.ifPrefix) {
        if (shareResults(true)) {
          return;
        }
      }

      // Review mode opens the edit paths; save mode and ifPrefix shooters go straight to
      // finishReview in the else branch.
      if (!saveMode && !shooter.ifPrefix) {
        if (score == null) {
          // Report the missing score instead of crashing
          ErrorReporter.getInstance().report(new Throwable("No scores in " + getClass().getName() + " for " + shooterId + " " + stageIndex + " " + m.id));
        } else {
          // A disqualified shooter's score is only marked as corrected
          if (shooter.disqualifiedFlag) {
            score.addField("from", getString(R.string.scores_review_edit_correction));
            if (!StringUtils.isBlank(roId)) {
              score.addField("ro", roId);
            }
            // No password or options dialog is shown for this case.
            finishReview(this, score, shooterId, roId, saveMode, stageIndex, lockedStages);
          } else {
            // The password prompt is skipped when AppState.isEditable() or the match needs no
            // password. A wrong password just closes the dialog.
            if (AppState.isEditable() || !m.requiresPassword()) {
              showEditOptions();
            } else {
              // Inflated without a parent because it becomes the dialog's content view.
              final View i = getLayoutInflater().inflate(R.layout.password, null);
              Dialogs.createViewDialog(this, getString(R.string.dialogs_edits_password), i, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                  EditText password = (EditText) i.findViewById(R.id.password);
                  if (m.checkPassword(password.getText().toString())) {
                    showEditOptions();
                  }
                }
              });
            }
          }
        }
      } else {
        finishReview(this, score, shooterId, roId, saveMode, stageIndex, lockedStages);
      }
    }
  }

  /**
   * Shows the list of ways that you can edit the score. This is invoked when it's known that either edits are enabled for the device or the edit password has already been
   * validated.
   */
  public void showEditOptions() {
    // The order here fixes the switch indexes below: 0 reassign shooter, 1 reassign stage, 2
    // reshoot, 3 correction.
    final ArrayList<String> options = new ArrayList<>();
    options.add(getString(R.string.scores_review_edit_reassign_shooter));
    options.add(getString(R.string.scores_review_edit_reassign_stage));
    options.add(getString(R.string.scores_review_edit_reshooot));
    options.add(getString(R.string.scores_review_edit_correction));

    Dialog d = Dialogs.createRadioDialogWithMessage(this, R.string.scores_review_edit_reason, getString(R.string.scores_review_edit_note), options, null, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        TextView tv = (TextView) v;
        String reason = tv.getText().toString();

        // The tapped view's text is matched back to its option index, so the four option texts
        // must differ.
        switch (options.indexOf(reason)) {
          case 0:
            // Both reassignments pass save true, so a moved placeholder is also written for the
            // source shooter or stage.
            showShooterPicker(ScoresReviewActivity.this, score, shooter, roId, stage, true, lockedStages);
            break;
          case 1:
            showStagePicker(ScoresReviewActivity.this, score, shooter, roId, stage, true, lockedStages);
            break;
          case 2:
            // createReshoot has already logged, saved and dropped the cached score; the returned
            // blank score gets the reason as "from" and closes with code 84 under the shooter's
            // key.
            StageResult newScore = createReshoot(ScoresReviewActivity.this, score, shooter, roId, stage, lockedStages);
            newScore.addField("from", reason);
            finishWithResult(ScoresReviewActivity.this, newScore, shooter.getKey(), roId, stageIndex, lockedStages, 84);
            break;

          case 3:
            // A correction keeps the score, only recording the reason, and finishes like a normal
            // review.
            score.addField("from", reason);
            finishReview(ScoresReviewActivity.this, score, shooterId, roId, saveMode, stageIndex, lockedStages);
            break;
        }
      }
    });
    d.show();
  }

  /**
   * Shows a list of the shooters in the match and prompts for a reassignment.
   */
  public static void showShooterPicker(final Activity activity, final StageResult score, final Shooter shooter, final String roId, final Stage stage, final boolean save, final HashSet<String> lockedStages) {
    // The picked row goes to ShooterChoiceListener, which asks for confirmation before
    // reassignShooter runs.
    Match match = AppState.currentMatch;
    final StickyShooterAdapter shooterAdapter = new StickyShooterAdapter(activity, match, match.getShooters(), stage, shooter);
    ShooterChoiceListener shooterChoiceListener = new ShooterChoiceListener(shooterAdapter, activity, match, score, stage, shooter, roId, save, lockedStages);
    Dialogs.showStickyListDialog(activity, R.string.scores_review_select_shooter, shooterAdapter, shooterChoiceListener, null);
  }

  /**
   * Lists the match's stages for the shooter; StageChoiceListener confirms the pick before
   * reassignStage runs.
   */
  public static void showStagePicker(final Activity activity, final StageResult score, final Shooter shooter, final String roId, final Stage stage, final boolean save, final HashSet<String> lockedStages) {
    ShooterChoiceAdapter stageAdapter = new ShooterChoiceAdapter(activity, AppState.currentMatch, shooter);
    DialogInterface.OnClickListener stageChoiceListener = new StageChoiceListener(activity, score, shooter, roId, stage, save, lockedStages);
    Dialogs.showListDialog(activity, R.string.scores_review_select_stage, stageAdapter, stageChoiceListener);
  }

  /**
   * Writes the score to the new shooter, saves the scores and finishes with the result.
   *
   * @param callingActivity The source of the reassignment
   * @param modifiedScore The scorecard changed from the original shooter
   * @param fromStage The stage being edited
   * @param oldShooter The shooter the scorecard was entered for
   * @param toShooter The new shooter assignment in the match
   * @param roId The person editing the result
   * @param saveMode If true a "moved" score is also written for the old shooter
   */
  public static void reassignShooter(Activity callingActivity, StageResult modifiedScore, Stage fromStage, Shooter oldShooter, Shooter toShooter, String roId, boolean saveMode, HashSet<String> lockedStages) {
    // The new shooter's score starts as a StageResult copy of the modified score, marked with the
    // source shooter in "from".
    StageResult newScoreForAssignee = new StageResult(modifiedScore);
    Match match = AppState.currentMatch;
    newScoreForAssignee.addField("from", "From Shooter " + oldShooter.describe(match.type, match.nameFormat));
    if (!StringUtils.isBlank(roId)) {
      newScoreForAssignee.addField("ro", roId);
    }
    // The copy is never marked disqualified, whatever the source said.
    newScoreForAssignee.disqualified = false;

    // Unless the new shooter is DQ or the score is an SDQ, the tags and comment stay behind
    if (!toShooter.disqualifiedFlag && !newScoreForAssignee.sdq) {
      newScoreForAssignee.tags = null;
      newScoreForAssignee.comment = null;
    }
    // Logged under the new shooter's key on the same stage with a fresh timestamp.
    AppState.submitScoreLog(callingActivity, toShooter.getKey(), newScoreForAssignee, fromStage, StringUtils.nowTimestamp());

    String origShooterReference = oldShooter.getKey();
    // In save mode the old shooter gets an empty result recording the move, and it inherits the
    // stored scorecard's sortedResults as its history.
    if (saveMode) {
      StageResult shooterMovedScore = new StageResult(null, origShooterReference, fromStage);
      shooterMovedScore.addField("from", "Moved to Shooter " + toShooter.describe(match.type, match.nameFormat));
      if (!StringUtils.isBlank(roId)) {
        shooterMovedScore.addField("ro", roId);
      }
      shooterMovedScore.disqualified = false;
      shooterMovedScore.tags = null;
      StageResult previousScore = fromStage.getScorecard(origShooterReference);
      if (previousScore != null) {
        shooterMovedScore.sortedResults = previousScore.sortedResults;
      }
      AppState.submitScoreLog(callingActivity, origShooterReference, shooterMovedScore, fromStage, StringUtils.nowTimestamp());
    }
    // Saving comes before deleteScore and finishing; a failed save shows a toast but the
    // reassignment still finishes.
    saveScores(callingActivity);

    AppState.deleteScore(fromStage, origShooterReference);

    // Returns under the old shooter's key with stageIndex -1 and code 82.
    finishWithResult(callingActivity, newScoreForAssignee, origShooterReference, roId, -1, lockedStages, 82);
  }

  public static void reassignStage(Activity callingActivity, StageResult modifiedScore, Shooter shooter, String roId, Stage oldStage, Stage newStage, boolean saveMode, HashSet<String> lockedStages) {
    Match match = AppState.currentMatch;
    String reference = shooter.getKey();
    StageResult newScoreForAssignee = new StageResult(modifiedScore);
    newScoreForAssignee.addField("from", "From Stage " + oldStage.label());
    if (!StringUtils.isBlank(roId)) {
      newScoreForAssignee.addField("ro", roId);
    }
    newScoreForAssignee.disqualified = false;
    // Unless the shooter is DQ or the score is an SDQ, the tags and comment stay behind
    if (!shooter.disqualifiedFlag && !newScoreForAssignee.sdq) {
      newScoreForAssignee.tags = null;
      newScoreForAssignee.comment = null;
    }
    // Recalculated for the new stage, with the match's ipsc tag passed as a flag, before it is
    // logged there.
    newScoreForAssignee.recalculate(match, shooter, newStage, match.hasTag("ipsc"));
    AppState.submitScoreLog(callingActivity, reference, newScoreForAssignee, newStage, StringUtils.nowTimestamp());

    // As in reassignShooter, save mode leaves a moved placeholder on the old stage that holds the
    // stored history.
    if (saveMode) {
      StageResult shooterMovedScore = new StageResult(null, reference, oldStage);
      shooterMovedScore.addField("from", "Moved to Stage " + newStage.label());
      if (!StringUtils.isBlank(roId)) {
        shooterMovedScore.addField("ro", roId);
      }
      shooterMovedScore.disqualified = false;
      shooterMovedScore.tags = null;

      StageResult nvScores = oldStage.getScorecard(reference);
      if (nvScores != null) {
        shooterMovedScore.sortedResults = nvScores.sortedResults;
      }

      AppState.submitScoreLog(callingActivity, reference, shooterMovedScore, oldStage, StringUtils.nowTimestamp());
    }
    saveScores(callingActivity);

    // The shooter's cached scores are dropped on both the old and the new stage.
    AppState.deleteScore(oldStage, reference);
    AppState.deleteScore(newStage, reference);

    finishWithResult(callingActivity, newScoreForAssignee, reference, roId, -1, lockedStages, 82);
  }

  public static StageResult createReshoot(Activity callingActivity, StageResult modifiedScore, Shooter shooter, String roId, Stage stage, HashSet<String> lockedStages) {
    String reference = shooter.getKey();
    // Starts from an empty result, not a copy; from the old score only its sortedResults history
    // is carried over, or none when modifiedScore is null.
    StageResult newScoreForShooter = new StageResult(null, reference, stage);
    newScoreForShooter.addField("from", "Reshoot");
    if (!StringUtils.isBlank(roId)) {
      newScoreForShooter.addField("ro", roId);
    }
    newScoreForShooter.disqualified = false;
    newScoreForShooter.tags = null;
    newScoreForShooter.sortedResults = modifiedScore != null ? modifiedScore.sortedResults : null;

    // Logged, saved and the cached score dropped before returning, so the caller only has to
    // finish.
    AppState.submitScoreLog(callingActivity, reference, newScoreForShooter, stage, StringUtils.nowTimestamp());
    saveScores(callingActivity);

    AppState.deleteScore(stage, reference);

    return newScoreForShooter;
  }

  /**
   * Sends an Intent to any activity that can handle text to share all the results for the current shooter.
   */
  public boolean shareResults(boolean promptPrint) {
    StringBuilder body = new StringBuilder();
    String firstLine = (shooter.disqualifiedFlag || (score != null && score.noScoring) ? "(DQ) " : "") + shooter.describe(match.type, match.nameFormat);
    body.append(firstLine).append("\n");

    // See if there are results being shared that are on other stages too
    ArrayList<Stage> stages = match.getStages(lockedStages);
    // More than one locked stage means the text can cover several stages.
    final boolean notOnlyStage = stages.size() > 1;
    final SharedPreferences settings = getSharedPreferences("applicationPREFS", Context.MODE_PRIVATE);
    final boolean stageScoring = settings.getBoolean("stageScoringPref", false);

    // Several stage sections are written only when printing copies, more than one stage is locked
    // and the stageScoringPref preference is off; otherwise only the current stage is shared.
    if (promptPrint && notOnlyStage && !stageScoring) {
      for (Stage stage : stages) {
        // The current stage uses the in-memory score; other stages use their stored scorecards.
        StageResult scoreCard = (stage == this.stage && score != null) ? score :  stage.getScorecard(shooter.getKey());
        if (scoreCard == null || scoreCard.completionState != 1) {
          // Only completed stages are shared
          continue;
        }
        body.append(getString(R.string.scores_review_stage_name, stage.title())).append("\n");
        // A null table layout asks fillResultSection for the text form only.
        fillResultSection(body, null, match, shooter, stage, scoreCard, !saveMode, true, ClassifierCatalog.classifierTable(match), null);
        body.append("\n\n\n");
      }
    } else {
      body.append(getString(R.string.scores_review_stage_name, stage.title())).append("\n");
      fillResultSection(body, null, match, shooter, stage, score,!saveMode, true, ClassifierCatalog.classifierTable(match), null);
      body.append("\n\n\n");
    }

    // The finished body is repeated until it appears copies times. Example: copies 3 appends the
    // text twice more, giving three identical blocks.
    if (promptPrint && match.copies > 1) {
      String scoreStr = body.toString();
      for (int i = 1; i < match.copies; i++) {
        body.append(scoreStr);
      }
    }

    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.setType("text/plain");
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, stage.title() + "; " + shooter.describe(match.type, match.nameFormat));
    sendIntent.putExtra(Intent.EXTRA_TEXT, body.toString());
    // The shooter's email address fills the recipient when known.
    if (shooter.email != null) {
      sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{shooter.email});
    }

    // Only share if some activity can handle the intent
    List<ResolveInfo> activities = getPackageManager().queryIntentActivities(sendIntent, 0);

    if (!activities.isEmpty()) {
      // The score is logged with the share flag set, then the share runs as request 95, which
      // onActivityResult handles.
      AppState.logScore(score, stage, true);

      startActivityForResult(sendIntent, 95);
      return true;
    }

    return false;
  }

  /**
   * Fills the overall results list and the history of earlier scores for this shooter and stage.
   */
  public final void setupOverallResults(Match match, Shooter shooter, Stage stage, StageResult stageScore, final Map<String, Double> theClassifiers) {
    final LinearLayout overallList = (LinearLayout) findViewById(R.id.overallList);
    StringBuilder overallResults = new StringBuilder();

    // The current score is rendered into overallList with a ReviewPopupListener, whose menu offers
    // reassignment and SDQ removal.
    fillResultSection(overallResults, overallList, match, shooter, stage, stageScore,!saveMode, true, theClassifiers, new ReviewPopupListener(this, stageScore, stage, shooter, roId, lockedStages));

    // The stored scorecard for this shooter and stage supplies the history; without one the
    // history views are left untouched.
    StageResult historic = (stage == null) ? null : stage.getScorecard(shooterId);
    if (historic != null) {
      TextView historyHeader = findViewById(R.id.results_history_header);
      LinearLayout historyList = (LinearLayout) findViewById(R.id.results_history);
      // The history is shown in save mode or when the stored scorecard has earlier results.
      if (saveMode || historic.sortedResults != null) {
        historyHeader.setVisibility(View.VISIBLE);
        historyList.setVisibility(View.VISIBLE);
      }
      int scoreTitleCount = 0;

      // In save mode the stored score is listed first in the history
      if (saveMode) {
        LinearLayout section = (LinearLayout) getLayoutInflater().inflate(R.layout.reviewresultssection, historyList, false);
        StringBuilder scoreResults = new StringBuilder();

        HistoryPopupListener listener = new HistoryPopupListener(this, historic, stage, shooter, roId, lockedStages);
        fillResultSection(scoreResults, section, match, shooter, stage, historic,true, false, theClassifiers, listener);
        scoreTitleCount++;

        historyList.addView(section);
      }
      if (historic.sortedResults != null) {
        // The header count covers the stored entry in save mode plus each earlier result. Example:
        // save mode with two earlier results shows (3).
        scoreTitleCount += historic.sortedResults.size();
        for (StageResult past : historic.sortedResults) {
          LinearLayout section = (LinearLayout) getLayoutInflater().inflate(R.layout.reviewresultssection, historyList, false);
          StringBuilder scoreResults = new StringBuilder();

          HistoryPopupListener listener = new HistoryPopupListener(this, past, stage, shooter, roId, lockedStages);
          // Earlier results render with saveMode and noStageScores both false, each with its own
          // popup for restore or reassignment.
          fillResultSection(scoreResults, section, match, shooter, stage, past, false, false, theClassifiers, listener);
          historyList.addView(section);
        }
      }

      historyHeader.setText(getString(R.string.scores_review_history) + " (" + scoreTitleCount + ")");
    }
  }

  /**
   * Popup for one history entry: reassign it to another stage or shooter without moved
   * placeholders, or restore it as the current score; all three items run behind
   * PasswordGuardListener.
   */
  public static class HistoryPopupListener extends ReassignMenuHelper implements View.OnClickListener {
    public Activity activity;
    public StageResult score;
    public Stage stage;
    public Shooter shooter;
    public String roId;
    public HashSet<String> lockedStages;

    public HistoryPopupListener(Activity activity, StageResult score, Stage stage, Shooter shooter, String roId, HashSet<String> lockedStages) {
      this.activity = activity;
      this.score = score;
      this.stage = stage;
      this.shooter = shooter;
      this.roId = roId;
      this.lockedStages = lockedStages;
    }

    @Override
    public void onClick(final View v) {
      final PopupMenu popup = new PopupMenu(activity, v);
      Menu menu = popup.getMenu();
      popup.getMenuInflater().inflate(R.menu.popup_history, menu);

      MenuItem reassignTo = menu.findItem(R.id.reassignToStage);
      // save false means the reassign helpers write no moved placeholder for the source.
      bindStageReassign(reassignTo, activity, score, shooter, roId, stage, false, lockedStages);
      MenuItem shooterTo = menu.findItem(R.id.reassignToShooter);
      bindShooterReassign(shooterTo, activity, score, shooter, roId, stage, false, lockedStages);

      // Restores this earlier score as the current one
      MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          String reference = shooter.getKey();

          // The restore copies the old entry and records its original uid, reformatted as a time,
          // in "from".
          StageResult restoredScore = new StageResult(score);
          restoredScore.addField("from", "Restored from " + StringUtils.reformatTimestamp(score.uid));
          if (!StringUtils.isBlank(roId)) {
            restoredScore.addField("ro", roId);
          }

          AppState.submitScoreLog(activity, reference, restoredScore, stage, StringUtils.nowTimestamp());
          // The DQ test is: not an sdq, and either a non-blank comment or a non-empty tag list.
          if (!restoredScore.sdq && (!StringUtils.isBlank(restoredScore.comment) || !ArrayUtils.isEmptyList(restoredScore.tags))) {
            // The restored score carries a DQ, so the shooter is disqualified again
            Shooter newOrExistingDQ = new Shooter(shooter);
            newOrExistingDQ.disqualifiedFlag = true;
            // The score's comment becomes the shooter's group, which addDisqualifiedRows shows as
            // the DQ reason.
            newOrExistingDQ.group = restoredScore.comment;
            newOrExistingDQ.squadUpdated = StringUtils.nowTimestamp();
            newOrExistingDQ.createdAt = StringUtils.nowTimestamp();
            AppState.currentMatch.updateShooter(newOrExistingDQ, null);
            // The match definition is saved because the shooter record changed; the scores are
            // saved separately below.
            saveMatch(activity);
          }

          saveScores(activity);
          AppState.deleteScore(stage, reference);
          // Finishes with code 82 and stageIndex -1 under the shooter's key.
          finishWithResult(activity, restoredScore, reference, roId, -1, lockedStages, 82);

          return true;
        }
      };
      MenuItem undo = menu.findItem(R.id.restore);
      undo.setOnMenuItemClickListener(new PasswordGuardListener(activity, AppState.currentMatch, listener));
      popup.show();
    }
  }

  /**
   * Popup for the score on screen: stage and shooter reassignment with save true, plus an undo
   * item for an SDQ score.
   */
  public static class ReviewPopupListener extends ReassignMenuHelper implements View.OnClickListener {
    public Activity activity;
    public StageResult score;
    public Stage stage;
    public Shooter shooter;
    public String roId;
    public HashSet<String> lockedStages;

    public ReviewPopupListener(Activity activity, StageResult score, Stage stage, Shooter shooter, String roId, HashSet<String> lockedStages) {
      this.activity = activity;
      this.score = score;
      this.stage = stage;
      this.shooter = shooter;
      this.roId = roId;
      this.lockedStages = lockedStages;
    }

    @Override
    public void onClick(final View v) {
      final PopupMenu popup = new PopupMenu(activity, v);
      Menu menu = popup.getMenu();
      popup.getMenuInflater().inflate(R.menu.popup_review, menu);

      MenuItem reassignStageTo = menu.findItem(R.id.reassignToStage);
      bindStageReassign(reassignStageTo, activity, score, shooter, roId, stage, true, lockedStages);

      MenuItem reassignShooterTo = menu.findItem(R.id.reassignToShooter);
      bindShooterReassign(reassignShooterTo, activity, score, shooter, roId, stage, true, lockedStages);

      // The undo SDQ item stays hidden unless the score is an SDQ.
      if (score != null && score.sdq) {
        MenuItem.OnMenuItemClickListener removeSdqListener = new MenuItem.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            String reference = shooter.getKey();

            // Removing an SDQ writes a fresh empty result with sdq false that keeps only the old
            // history, then saves, drops the cached score and finishes with code 82.
            StageResult newScoreForShooter = new StageResult(null, reference, stage);
            newScoreForShooter.addField("from", "Removed SDQ");
            if (!StringUtils.isBlank(roId)) {
              newScoreForShooter.addField("ro", roId);
            }
            newScoreForShooter.disqualified = false;
            newScoreForShooter.tags = null;
            newScoreForShooter.sdq = false;
            newScoreForShooter.sortedResults = score != null ? score.sortedResults : null;

            AppState.submitScoreLog(activity, reference, newScoreForShooter, stage, StringUtils.nowTimestamp());
            saveScores(activity);

            AppState.deleteScore(stage, reference);
            finishWithResult(activity, newScoreForShooter, reference, roId, -1, lockedStages, 82);
            return true;
          }
        };

        MenuItem removeSDQ = menu.findItem(R.id.undoSDQ);
        removeSDQ.setVisible(true);
        removeSDQ.setOnMenuItemClickListener(new PasswordGuardListener(activity, AppState.currentMatch, removeSdqListener));
      }
      popup.show();
    }
  }

  /**
   * Used by both popups to bind the two reassign items, each behind the password guard.
   */
  public static class ReassignMenuHelper {

    public void bindShooterReassign(MenuItem reassignShooterTo, final Activity activity, final StageResult score, final Shooter shooter, final String roId, final Stage stage, final boolean saveMode, final HashSet<String> lockedStages) {
      MenuItem.OnMenuItemClickListener shooterReassignListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          showShooterPicker(activity, score, shooter, roId, stage, saveMode, lockedStages);
          // PasswordGuardListener ignores this return value and reports the click handled itself.
          return false;
        }
      };
      reassignShooterTo.setOnMenuItemClickListener(new PasswordGuardListener(activity, AppState.currentMatch, shooterReassignListener));
    }

    public void bindStageReassign(MenuItem reassignStageTo, final Activity activity, final StageResult score, final Shooter shooter, final String roId, final Stage stage, final boolean saveMode, final HashSet<String> lockedStages) {
      MenuItem.OnMenuItemClickListener stageReassignListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          showStagePicker(activity, score, shooter, roId, stage, saveMode, lockedStages);
          return false;
        }
      };
      reassignStageTo.setOnMenuItemClickListener(new PasswordGuardListener(activity, AppState.currentMatch, stageReassignListener));
    }
  }

  public static class PasswordGuardListener implements MenuItem.OnMenuItemClickListener {
    public Activity activity;
    public Match match;
    public MenuItem.OnMenuItemClickListener listener;

    /**
     * Creates a listener that runs the given one, asking for the edit password first when the match requires it.
     *
     * @param match the match holding the edit password
     * @param l the listener to run
     */
    public PasswordGuardListener(Activity context, Match match, MenuItem.OnMenuItemClickListener l) {
      activity = context;
      this.match = match;
      listener = l;
    }

    @Override
    public boolean onMenuItemClick(final MenuItem menuItem) {
      // Editable devices and matches without a password skip the prompt; otherwise the wrapped
      // listener runs only after checkPassword accepts the entry, and a wrong entry just closes
      // the dialog.
      if (AppState.isEditable() || !match.requiresPassword()) {
        listener.onMenuItemClick(menuItem);
      } else {
        final View i = activity.getLayoutInflater().inflate(R.layout.password, null);
        Dialogs.createViewDialog(activity, activity.getString(R.string.dialogs_edits_password), i, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            EditText password = (EditText) i.findViewById(R.id.password);
            if (match.checkPassword(password.getText().toString())) {
              listener.onMenuItemClick(menuItem);
            }
          }
        });
      }
      // Returns true at once, even while the password dialog is still open.
      return true;
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // onResume also calls this with the current configuration.
    super.onConfigurationChanged(newConfig);
  }

  public void addScoreHeader(LinearLayout target, StageResult stageScore) {
    // Starts the header lines at row 0, so they take the white background.
    addScoreHeader(target, stageScore, 0);
  }

  /**
   * Adds the "from", RO and memo lines of the score.
   */
  public void addScoreHeader(LinearLayout target, StageResult stageScore, int rowCount) {
    if (stageScore != null) {
      String fc = stageScore.getFieldValue("from");
      if (fc != null) {
        addTextView(target, fc, rowCount);
      }
      String roField = stageScore.getFieldValue("ro");
      if (roField != null) {
        // Looked up as a shooter key in this.match; an unknown id adds no RO line.
        Shooter rightShooter = match.findShooter(roField);
        if (rightShooter != null) {
          addTextView(target, "RO: " + rightShooter.buildLabel(match.type, match.nameFormat), rowCount);
        }
      }

      String memo = stageScore.deviceName;
      // Device info is skipped when the name is null or the literal text "null".
      if (memo != null && !"null".equals(memo)) {
        addTextView(target, stageScore.deviceId + " / " + stageScore.deviceName, rowCount);
      }
    }
  }

  /**
   * Adds the result nodes of the score as one line.
   *
   * @return 1 if a line was added, else 0
   */
  public int addResultNodes(LinearLayout target, StageResult stageScore, int rowCount) {
    ArrayList<ResultNode> nodes = stageScore.buildSplitRows();
    if (nodes.isEmpty()) {
      return 0;
    }
    // All split rows are joined with spaces into one spanned line.
    addTextView(target, StageTextFormatter.appendTextNodes(new SpannableStringBuilder(), nodes, " "), rowCount);
    return 1;
  }

  /**
   * Adds the DQ information.
   *
   * @param stageScore the source of the DQ/edit reason
   * @param rowCount the current section count of rows
   * @return the new section count of rows
   */
  public int addDisqualifiedRows(StringBuilder target, LinearLayout tableLayout, Shooter theShooter, boolean saveMode, Stage stage, StageResult stageScore, ArrayList<ErrorNote> tagData, int rowCount) {
    // colorRow carries the row count so backgrounds keep alternating across calls. Example:
    // starting at 2 with an sdq score, a comment and one matching tag adds rows 2, 3 and 4 and
    // returns 5.
    int colorRow = rowCount;

    // A shooter DQ or a noScoring score takes precedence over stage-level rows and shows the
    // shooter's group as the reason.
    if (theShooter.disqualifiedFlag || stageScore.noScoring) {
      addMenuRow(target, tableLayout, getString(R.string.scores_review_disqualified), colorRow, true, null);
      colorRow++;
      if (!StringUtils.isBlank(theShooter.group)) {
        addMenuRow(target, tableLayout, theShooter.group, colorRow, false, null);
        colorRow++;
      }
    } else {
      if (stageScore.sdq) {
        String message = getString(R.string.scores_review_disqualified_stage);
        String pt = "";
        // The stage's extraScore appears in the points column only when positive, with two
        // decimals.
        if (stage.extraScore > 0) {
          pt = NumberFormatter.formatTwoDecimals(stage.extraScore);
        }

        Float largeText = null;
        if (saveMode) {
          // Save mode enlarges the points text to 45.
          largeText = 45f;
        }

        addSimpleTimeRow(target, tableLayout, message, "", pt, true, largeText, colorRow);
        colorRow++;

      } else if (!StringUtils.isBlank(stageScore.comment) || stageScore.hasTags()) {
        // Without sdq, a comment or tags still get the general disqualified heading.
        addMenuRow(target, tableLayout, getString(R.string.scores_review_disqualified), colorRow, true, null);
        colorRow++;
      }

      if (!StringUtils.isBlank(stageScore.comment)) {
        addMenuRow(target, tableLayout, stageScore.comment, colorRow, false, null);
        colorRow++;
      }
    }

    if (stageScore != null && stageScore.hasTags()) {
      // Rows follow the order of tagData, listing each note whose detail is in the score's tags.
      for (int i = 0; i < tagData.size(); i++) {
        ErrorNote note = tagData.get(i);
        if (stageScore.tags.contains(note.detail)) {
          addMenuRow(target, tableLayout, note.name, colorRow, false, null);
          colorRow++;
        }
      }
    }
    return colorRow;
  }

  /**
   * Adds a DNF row followed by the score's DNF notes.
   *
   * @param stageScore the source of the DNF notes
   * @param rowCount the current section count of rows
   * @return the new section count of rows
   */
  public int addDnfRows(StringBuilder target, LinearLayout tableLayout, StageResult stageScore, boolean saveMode, ArrayList<ScoreNote> tagData, int rowCount) {
    // The DNF heading always comes first; notes follow in tagData order, indented by two spaces,
    // for each note text found in altTags.
    addMenuRow(target, tableLayout, getString(R.string.scores_review_dnf), rowCount, true, null);
    rowCount++;

    if (stageScore != null && stageScore.hasAltTags()) {
      for (int i = 0; i < tagData.size(); i++) {
        ScoreNote note = tagData.get(i);
        if (stageScore.altTags.contains(note.note)) {
          addMenuRow(target, tableLayout, "  " + note.name, rowCount, false, null);
          rowCount++;
        }
      }
    }

    return rowCount;
  }

  /**
   * Adds the DQ and DNF rows of the score.
   *
   * @param hideDetails if true nothing is added
   * @return the new section count of rows, or -1 if nothing was added
   */
  public int addResultRows(LinearLayout tableLayout, Match m, Shooter theShooter, Stage stage, StageResult stageScore, boolean saveMode, boolean hideDetails, StringBuilder target, int rowCount) {
    boolean hadScores = false;

    // hideDetails or a null score adds nothing.
    if (!hideDetails && stageScore != null) {
      if (stageScore.sdq || stageScore.hasTags()) {
        // SDQ scores label their tags with the match's errorNotes, others with warnNotes.
        rowCount = addDisqualifiedRows(target, tableLayout, theShooter, saveMode, stage, stageScore, (stageScore.sdq) ? m.errorNotes : m.warnNotes, rowCount);
        hadScores = true;
      }
      if (stageScore.hasAltTags()) {
        rowCount = addDnfRows(target, tableLayout, stageScore, saveMode, m.scoreNotes, rowCount);
        hadScores = true;
      }
    }

    // -1 tells the caller nothing was added. Example: rowCount 0 with only altTags holding one
    // known note returns 2.
    return (hadScores) ? rowCount : -1;
  }

  public void onBackButton(View view) {
    finish();
  }

  /**
   * Add a label and contents row.
   */
  public int addSimpleRow(StringBuilder target, LinearLayout tableLayout, String rowLabel, String contents, int priority) {
    return addRow(target, tableLayout, rowLabel, contents, priority, 0, null);
  }

  /**
   * Add a label and contents row with flags.
   *
   * @param flags 1 for a bold label, 2 to allow several lines, 4 for red text
   */
  public int addFlaggedRow(StringBuilder target, LinearLayout tableLayout, String rowLabel, String contents, int priority, int flags) {
    return addRow(target, tableLayout, rowLabel, contents, priority, flags, null);
  }

  /**
   * Add a label and contents row.
   *
   * @param tableLayout the layout to add the row to
   * @param rowLabel the label that goes in the first column of the row
   * @param contents the text that goes in the second column of the row
   * @param priority the row position, used for the background color
   * @param flags 1 for a bold label, 2 to allow several lines, 4 for red text
   * @param fontSize text size for the contents, in sp
   * @return 1 if the row was added, else 0
   */
  public int addRow(StringBuilder target, LinearLayout tableLayout, String rowLabel, String contents, int priority, int flags, Float fontSize) {
    // Null contents adds nothing to the text or the layout and returns 0.
    if (contents == null) {
      return 0;
    }
    // The text form is written even when no layout is given, so sharing reuses this without views.
    target.append(rowLabel).append("  ").append(contents).append('\n');

    if (tableLayout != null) {
      LinearLayout line = (LinearLayout) getLayoutInflater().inflate(R.layout.reviewresultsrow, tableLayout, false);
      // priority picks the background through rowColor, alternating by parity.
      line.setBackgroundColor(rowColor(priority));
      tableLayout.addView(line);

      TextView theLabel = (TextView) line.findViewById(R.id.rowLabel);
      theLabel.setText(rowLabel);
      TextView theText = (TextView) line.findViewById(R.id.rowText);
      theText.setText(contents);

      if (fontSize != null) {
        theText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
      }
      // flags is a bit mask, so values combine. Example: 5 gives a bold label and red contents.
      if ((flags & 1) != 0) {
        theLabel.setTypeface(null, Typeface.BOLD);
      }
      if ((flags & 2) != 0) {
        theText.setSingleLine(false);
      }
      if ((flags & 4) != 0) {
        theText.setTextColor(0xFFFF0000);
      }
    }

    return 1;
  }

  /**
   * Add a thin divider line.
   */
  public void addDivider(StringBuilder overallResults, LinearLayout tableLayout) {
    // The divider is one pixel tall and full width; the text form gets a blank line instead.
    if (tableLayout != null) {
      View divider = new View(this);
      divider.setBackgroundColor(AccessGate.dividerColor);
      divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
      tableLayout.addView(divider);
    }
    overallResults.append("\n");
  }

  public int addTimeRow(StringBuilder target, LinearLayout tableLayout, String label, String time, String pts, boolean largeText, int rowCount) {
    return addSimpleTimeRow(target, tableLayout, label, time, pts, largeText, null, rowCount);
  }

  public int addTimeRow(StringBuilder target, LinearLayout tableLayout, String label, String time) {
    // Short form with no points, normal weight and row 0.
    return addTimeRow(target, tableLayout, label, time, "", false, 0);
  }

  public int addTableTimeRow(StringBuilder target, TableLayout tableLayout, String label, String time, String pts, int rowCount) {
    // A TableLayout is accepted because it is a LinearLayout subclass.
    return addTimeRow(target, tableLayout, label, time, pts, false, rowCount);
  }

  /**
   * Adds a label, time and points row and appends the same text to the results.
   */
  public int addSimpleTimeRow(StringBuilder target, LinearLayout tableLayout, String label, String time, String pts, boolean largeText, Float fontSize, int rowCount) {
    // A null time adds nothing and returns rowCount unchanged; an empty string still adds a row.
    if (time == null) {
      return rowCount;
    }

    if (tableLayout != null) {
      TableRow line = (TableRow) getLayoutInflater().inflate(R.layout.reviewresultstimeplusrow, tableLayout, false);
      line.setBackgroundColor(rowColor(rowCount));
      tableLayout.addView(line);

      // The row layout's children are read by position: label, time, then points.
      TextView theLabel = (TextView) line.getChildAt(0);
      theLabel.setText(label);
      TextView theTime = (TextView) line.getChildAt(1);
      theTime.setText(time);
      TextView thePointsAndHf = (TextView) line.getChildAt(2);
      thePointsAndHf.setText(pts);

      if (largeText) {
        theLabel.setTypeface(null, Typeface.BOLD);
        theTime.setTypeface(null, Typeface.BOLD);
        thePointsAndHf.setTypeface(null, Typeface.BOLD);
      }

      if (fontSize != null) {
        // The single-float setTextSize uses scaled pixels, the same unit addRow uses.
        thePointsAndHf.setTextSize(fontSize);
      }
    }

    target.append(label).append(": ").append(time).append("  ").append(pts).append("\n");

    return rowCount+ 1;
  }

  /**
   * Adds a bold label and value row without a background color.
   */
  public void addTotalRow(StringBuilder target, LinearLayout tableLayout, String label, String value) {
    // No background and no row count, so the alternation of the surrounding rows is unchanged.
    if (tableLayout != null) {
      ViewGroup line = (TableRow) getLayoutInflater().inflate(R.layout.reviewresultstimeplusrow, tableLayout, false);
      TextView theLabel = (TextView) line.getChildAt(0);
      TextView theTime = (TextView) line.getChildAt(1);
      TextView theValue = (TextView) line.getChildAt(2);
      theLabel.setText(label);
      theTime.setText("");
      theValue.setText(value);
      theLabel.setTypeface(null, Typeface.BOLD);
      theTime.setTypeface(null, Typeface.BOLD);
      theValue.setTypeface(null, Typeface.BOLD);
      tableLayout.addView(line);
    }
    target.append(label).append(": ").append(value).append("\n");
  }

  public void addQuantityLine(StringBuilder target, int quantityString, int value) {
    // Zero or negative values add nothing; the value serves as both the plural count and the
    // format argument, followed by ". ".
    if (value > 0) {
      target.append(getResources().getQuantityString(quantityString, value, value)).append(". ");
    }
  }

  /**
   * Adds a single text row with an optional menu button.
   */
  public void addMenuRow(StringBuilder target, LinearLayout tableLayout, String label, int rowCount, boolean large, View.OnClickListener listener) {
    // A null label adds nothing; the row count is not advanced here, so callers do it.
    if (label == null) {
      return;
    }
    target.append(label).append('\n');

    if (tableLayout != null) {
      LinearLayout line = (LinearLayout) getLayoutInflater().inflate(R.layout.reviewresultsrow2, tableLayout, false);
      line.setBackgroundColor(rowColor(rowCount));
      tableLayout.addView(line);

      TextView theLabel = (TextView) line.findViewById(R.id.rowLabel);
      theLabel.setText(label);
      if (large) {
        theLabel.setTypeface(null, Typeface.BOLD);
      }

      View theMenu = line.findViewById(R.id.rowMenu);
      // The trailing menu button is hidden when no listener is given.
      if (listener == null) {
        theMenu.setVisibility(View.GONE);
      } else {
        theMenu.setOnClickListener(listener);
      }
    }
  }

  /**
   * Adds a highlighted bold section title with an optional menu button.
   */
  public void addSectionRow(StringBuilder target, LinearLayout tableLayout, String label, View.OnClickListener listener) {
    // Unlike addMenuRow, it always uses the highlight color, finds its children by position and
    // takes no row count.
    if (tableLayout != null) {
      LinearLayout line = (LinearLayout) getLayoutInflater().inflate(R.layout.reviewresultsrow2, tableLayout, false);
      line.setBackgroundColor(AccessGate.highlightColor);
      TextView theLabel = (TextView) line.getChildAt(0);
      theLabel.setText(label);
      theLabel.setTypeface(null, Typeface.BOLD);

      View theMenu = line.getChildAt(1);
      if (listener == null) {
        theMenu.setVisibility(View.GONE);
      } else {
        theMenu.setOnClickListener(listener);
      }

      tableLayout.addView(line);
    }
    target.append(label).append("\n");
  }

  /**
   * Appends the spoken details of the score. Subclasses fill this in.
   */
  public void appendSpokenDetails(StringBuilder m) {
  }

  public boolean isSpeechAvailable() {
    // Returning false keeps the speech menu item and engine off unless a subclass overrides this.
    return false;
  }

  /**
   * shareResults passes a null tableLayout for text-only output; listener is the section's menu
   * handler or null.
   */
  public abstract void fillResultSection(StringBuilder text, LinearLayout tableLayout, Match theMatch, Shooter theShooter, Stage theStage, StageResult stageScore, boolean saveMode, boolean noStageScores, Map<String, Double> theClassifiers, View.OnClickListener listener);

  @Override
  public void onInit(int status) {
    if (status == TextToSpeech.SUCCESS) {
      // The engine uses the device's default locale; missing data or an unsupported language skips
      // speaking.
      int result = tts.setLanguage(Locale.getDefault());

      if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED && tts != null) {

        StringBuilder m = new StringBuilder();
        if (shooter != null) {
          // Matches tagged sass are read with the shooter's altName instead of first and last
          // name.
          if (AppState.currentMatch.hasTag("sass")) {
            m.append(shooter.altName);
          } else {
            m.append(shooter.firstName);
            m.append(" ");
            m.append(shooter.lastName);
          }

          m.append(". ");
          m.append(shooter.name);
          m.append(". ");
        }

        if (score != null) {
          appendSpokenDetails(m);
        }

        // QUEUE_ADD appends after anything already queued.
        tts.speak(m.toString(), TextToSpeech.QUEUE_ADD, null);
      }
    }
  }

  public void shutdownSpeech() {
    // Any exception from shutdown is swallowed, so onPause can call this unconditionally.
    try {
      if (tts != null) {
        tts.shutdown();
      }
    } catch (Exception ignored) {}
  }

  public void updateSignButtons() {
    Button shooter = (Button) findViewById(R.id.shooterButton);
    Button ro = (Button) findViewById(R.id.roButton);
    // Both buttons are shown only when a score exists and the match asks for signatures; their
    // text shows whether each signature is present.
    if (score != null && match.sign) {
      shooter.setVisibility(View.VISIBLE);
      shooter.setText((score.getFieldValue("ss") != null) ? R.string.scores_review_shooter_sign : R.string.scores_review_shooter);
      ro.setVisibility(View.VISIBLE);
      ro.setText((score.getFieldValue("rs") != null) ? R.string.scores_review_ro_sign : R.string.scores_review_ro);
    }
  }

  public final void loadStageImage(Stage stage, Match match) {
    // A bundled image resource takes precedence; its class resource URL is handed to ImageLoader.
    if (BriefingHtml.hasImageResource(match, stage)) {
      final ImageView stageImage = (ImageView) findViewById(R.id.stageImage);
      stageImage.setVisibility(View.VISIBLE);
      final String extractedUrlOrPathHack = getClass().getResource(stage.imagePath(match)).toExternalForm();
      ImageLoader.with(this)
        .load(extractedUrlOrPathHack)
        .fit().centerInside()
        .into(stageImage);
    } else if (!StringUtils.isBlank(stage.getReportName())) {
      final File reportFile = new File(AppState.matchFolder(this.match.id), this.stage.getReportName());
      // PDF reports need Lollipop or newer, other reports must pass isValidImage; a missing file
      // shows nothing.
      if (reportFile.exists() && (stage.hasPdfReport() ? Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP : FileUtils.isValidImage(reportFile.getAbsolutePath()))) {
        final ImageView stageImage = (ImageView) findViewById(R.id.stageImage);
        stageImage.setVisibility(View.VISIBLE);
        if (stage.hasPdfReport()) {
          stageImage.measure(0, 0);
          PdfImageLoader.with(this).load("pdf:" + reportFile.getAbsolutePath()).fit().centerInside().into(stageImage);
        } else {
          Picasso.get().load(reportFile).fit().centerInside().into(stageImage);
        }
      }
    }
  }

  /**
   * Alternates white and highlighted row backgrounds.
   */
  public static int rowColor(int priority) {
    // Even positions are white, odd ones use the highlight color. Example: rows 0, 1, 2 give
    // white, highlight, white.
    return (priority % 2 == 0) ? Color.WHITE : AccessGate.highlightColor;
  }

  public void addTextView(LinearLayout target, CharSequence charSequence, int i) {
    // A null target means text-only rendering, so nothing is added; otherwise the text is 13sp
    // with 15 pixel side padding and the row background for index i.
    if (target != null) {
      final TextView theText = new TextView(this);
      theText.setText(charSequence);
      theText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
      theText.setBackgroundColor(rowColor(i));
      theText.setPadding(15,0, 15, 0);
      target.addView(theText);
    }
  }

}
