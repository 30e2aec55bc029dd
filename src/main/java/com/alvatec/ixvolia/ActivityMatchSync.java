/*
 * Brings a match into local storage from one of several sources: a pin lookup, a device sync, a
 * shared URI or a list of file paths. It then previews what would change and saves the result.
 * onCreate picks the source from the intent extras and starts a service or a background task.
 * Service results come back through two local broadcast receivers and, like the file-loading path,
 * pass through handleResult into handleSyncResult. There AppState.prepareMatch merges the incoming
 * match against the stored one; the result is either saved at once (autoAccept) or shown as an
 * expandable preview where match changes are applied before score changes. AppState.tempDir is
 * shared scratch space: MatchUriLoader unzips into it, later steps read match_def.json and
 * match_scores.json from it, and ReplaceMatchTask deletes it when done.
 */
package com.alvatec.ixvolia;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.alvatec.ixvolia.sync.BlackOutService;
import com.alvatec.ixvolia.sync.DeviceSyncService;
import com.alvatec.ixvolia.sync.ImageService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLHandshakeException;

import app.base.AccessGate;
import app.base.Dialogs;
import app.base.DisplayUtils;
import app.base.AppState;
import app.base.SportData;

import app.device.RemoteFetcher;

import app.export.MatchJsonIo;

import app.model.Attribute;
import app.model.Listing;
import app.model.Match;
import app.model.MatchImage;
import app.model.MatchScores;
import app.model.NetworkAddress;
import app.model.OperationResult;
import app.model.ResultNode;
import app.model.ScoringItem;
import app.model.Shooter;
import app.model.Stage;
import app.model.StageResult;
import app.model.StorageException;
import app.model.TextNode;

import app.net.NetworkHelper;
import app.net.DeviceStore;

import app.res.DrawableIds;
import app.res.ViewIds;

import app.util.ActivityHelper;
import app.util.ArrayUtils;
import app.util.FileArchive;
import app.util.IoUtils;
import app.util.StageTextFormatter;
import app.util.Pair;
import app.util.StringUtils;

/**
 * One screen per import run; several sync cards can stack in the sync layout, because showError
 * and showChangePreview each inflate and append a new card.
 */
public class ActivityMatchSync extends AppCompatActivity {
  /**
   * The two receivers are only set when onCreate gets past the access check; onDestroy relies on
   * the null check to skip unregistering in the blocked case.
   */
  public BroadcastReceiver   syncReceiver;
  public BroadcastReceiver   resultReceiver;
  public ProgressBar         progressBar;
  public FirebaseAnalytics   analytics;

  /**
   * Adds a "label: old -> new" row only when the value really changed, treating null, "" and the
   * text "null" as absent. For example, old null and new "B" gives " -> B", old "A" and new "A"
   * adds nothing, and old "" with new "null" adds nothing. The comparison uses oldValue.equals, so
   * boxed numbers compare by value.
   */
  public static void addObjectChange(ArrayList<ResultNode> nodes, Context context, int labelId, Object oldValue, Object newValue, String sep) {
    // A present old value is compared with equals; when it differs, the row is added even if the
    // new value is absent, e.g. "A -> " for a cleared field.
    if (oldValue != null && !"".equals(oldValue) && !"null".equals(oldValue)) {
      if (!oldValue.equals(newValue)) {
        nodes.add(new TextNode(context.getString(labelId), valueToString(oldValue) + " -> " + valueToString(newValue)));
      }
    } else {
      // With no usable old value, only a usable new value is worth a row; absent-to-absent changes
      // are dropped.
      if (newValue != null && !"".equals(newValue) && !"null".equals(newValue)) {
        nodes.add(new TextNode(context.getString(labelId), valueToString(oldValue) + " -> " + valueToString(newValue)));
      }
    }
  }

  /**
   * Flags render through flagToText, so false to true shows as " -> Y" and true to false as "Y ->
   * ".
   */
  public static void addBooleanChange(ArrayList<ResultNode> nodes, Context context, int labelId, boolean oldValue, boolean newValue, String sep) {
    if (oldValue != newValue) {
      nodes.add(new TextNode(context.getString(labelId), flagToText(oldValue) + " -> " + flagToText(newValue)));
    }
  }

  public static String flagToText(boolean flag) {
    return flag ? "Y" : "";
  }

  /**
   * Two sets count as equal when they hold the same members in any order. A set going from null to
   * filled is reported, while a set going from filled to null adds no row because the second
   * branch needs a non-null new set.
   */
  public static void addSetChange(ArrayList<ResultNode> nodes, Context context, int labelId, HashSet<String> oldValue, HashSet<String> newValue, String sep) {
    if (oldValue == null) {
      if (newValue != null) {
        nodes.add(new TextNode(context.getString(labelId), valueToString(oldValue) + " -> " + valueToString(newValue)));
      }
    } else if (newValue != null) {
      // The size check plus both containsAll calls detect any added or removed member; {a,b}
      // against {b,c} fails containsAll and yields a row.
      if (oldValue.size() != newValue.size() || !oldValue.containsAll(newValue) || !newValue.containsAll(oldValue)) {
        nodes.add(new TextNode(context.getString(labelId), valueToString(oldValue) + " -> " + valueToString(newValue)));
      }
    }
  }

  /**
   * Lists every score pair from scores.stageMap under its stage title, as the shooter's bold
   * label, then the first result's rows and timestamp, "->", and the second result's rows and
   * timestamp. It returns true whenever a view was given, so the caller's change flag follows
   * whether the preview row was shown at all, not what was written.
   */
  public static boolean showChangedScores(Match match, MatchScores scores, TextView scoreView) {
    if (scoreView == null) {
      return false;
    }
    Match.MatchType type = match.type;
    String           mod  = match.nameFormat;
    SpannableStringBuilder      empty         = new SpannableStringBuilder();
    stageLoop:
    for (Map.Entry<Stage, ArrayList<MatchScores.StagePair>> entry : scores.stageMap.entrySet()) {
      Stage          stage    = entry.getKey();
      empty.append(stage.title()).append('\n');
      for (MatchScores.StagePair change : entry.getValue()) {
        StageResult score  = change.first;
        StageResult score2 = change.second;
        // The shooter is looked up by the second result's name; pairs whose shooter is not in the
        // match are skipped, but the stage title is still printed.
        Shooter         shooter = match.findShooter(score2.name);
        if (shooter != null) {
          // The start offset is taken before the label is appended so the bold span covers exactly
          // the label, e.g. text of length 40 plus a 12-character label gives a span over 40..52.
          int length = empty.length();
          empty.append(shooter.buildLabel(type, mod));
          empty.setSpan(new StyleSpan(Typeface.BOLD), length, empty.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
          StageTextFormatter.appendTextNodes(empty, score.buildScoreRows(match, stage, false, false), " ");
          empty.append(' ')
              .append(StringUtils.reformatTimestamp(score.uid));
          empty.append(" ->");
          StageTextFormatter.appendTextNodes(empty, score2.buildScoreRows(match, stage, false, false), " ");
          empty.append(' ')
              .append(StringUtils.reformatTimestamp(score2.uid));
          empty.append('\n');
          // stop listing once the text gets too long
          if (empty.length() > 10240) {
            break stageLoop;
          }
        }
      }
      empty.append('\n');
    }
    scoreView.setText(empty);
    return true;
  }

  /**
   * Joins the names with ", " into the row's detail view; an empty list sets empty text but still
   * returns true.
   */
  public static boolean showNames(ArrayList<String> shooters, TextView view) {
    if (view == null) {
      return false;
    }
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < shooters.size(); i++) {
      if (i > 0) {
        builder.append(", ");
      }
      builder.append(shooters.get(i));
    }
    view.setText(builder);
    return true;
  }

  /**
   * Writes each stage title followed by the labels of shooters with new scores there, each ended
   * by "; ", one stage per line. Like the other show methods, true only means the view existed.
   */
  public static boolean showNewScores(Match match, MatchScores scores, TextView scoreView) {
    if (scoreView == null) {
      return false;
    }
    Match.MatchType type = match.type;
    String           mod  = match.nameFormat;
    StringBuilder              empty         = new StringBuilder();
    stageLoop:
    for (Map.Entry<Stage, ArrayList<MatchScores.ScoreSlot>> entry : scores.shooterMap.entrySet()) {
      Stage          stage    = entry.getKey();
      empty.append(stage.title()).append('\n');
      for (MatchScores.ScoreSlot slot : entry.getValue()) {
        Shooter      shooter = match.findShooter(slot.score.name);
        if (shooter != null) {
          empty.append(shooter.buildLabel(type, mod)).append("; ");
          // stop listing once the text gets too long
          if (empty.length() > 10240) {
            break stageLoop;
          }
        }
      }
      empty.append('\n');
    }
    scoreView.setText(empty);
    return true;
  }

  /**
   * One line per stage: its title, then "; " and the label of its score type.
   */
  public static boolean showStages(ArrayList<Stage> stageList, TextView view) {
    if (view == null) {
      return false;
    }
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < stageList.size(); i++) {
      Stage stage = stageList.get(i);
      if (i > 0) {
        builder.append('\n');
      }
      builder.append(stage.title())
          .append("; ")
          .append(stage.scoreType.label);
    }
    view.setText(builder);
    return true;
  }

  /**
   * Labels are separated by "; " and listing stops once the text passes 10240 characters, after
   * the entry that crossed it.
   */
  public static boolean showShooters(Match match, ArrayList<Shooter> shooterList, TextView view) {
    if (view == null) {
      return false;
    }
    Match.MatchType type = match.type;
    String           mod  = match.nameFormat;
    StringBuilder              builder = new StringBuilder();
    for (int i = 0; i < shooterList.size(); i++) {
      Shooter shooter = shooterList.get(i);
      builder.append(shooter.buildLabel(type, mod))
          .append("; ");
      if (builder.length() > 10240) {
        break;
      }
    }
    view.setText(builder);
    return true;
  }

  /**
   * For each shooter in scores.shooterScores, walks every stage of the match and lists the flagged
   * attribute counts, flagged penalty hits and flagged bonus misses found on that shooter's
   * scorecard. Each line reads " count - name; stage title". A shooter's heading is written even
   * when no flagged item follows it.
   */
  public static boolean showWarnings(Match match, MatchScores scores, TextView warningView) {
    if (warningView == null) {
      return false;
    }
    Match.MatchType type = match.type;
    String           mod  = match.nameFormat;
    SpannableStringBuilder      wb   = new SpannableStringBuilder();
    for (int v = 0; v < scores.shooterScores.size(); v++) {
      StageResult score   = scores.shooterScores.get(v).score;
      Shooter         shooter = match.findShooter(score.name);
      if (shooter == null) {
        continue;
      }
      wb.append(shooter.buildLabel(type, mod)).append(":\n");
      for (int i = 0; i < match.getStages().size(); i++) {
        Stage stage = match.getStages().get(i);
        StageResult score2 = stage.scorecards.get(score.name);
        if (score2 != null) {
          if (score2.fieldCounts != null) {
            for (Map.Entry<String, Integer> entry : score2.fieldCounts.entrySet()) {
              // fieldCounts keys are looked up in match.attributes; keys without a matching
              // attribute, or whose attribute is not flagged, are skipped.
              Attribute field = match.attributes.get(entry.getKey());
              if (field != null && field.flagged) {
                wb.append(" ")
                    .append(Integer.toString(entry.getValue()))
                    .append(" - ")
                    .append(field.name)
                    .append("; ")
                    .append(stage.title())
                    .append('\n');
              }
            }
          }
          if (score2.zoneHits != null) {
            // Both bounds are checked because the hit array and the match's penalty list can
            // differ in length; with 3 penalties and 2 hit slots only indexes 0 and 1 are read.
            for (int s = 0; s < match.penalties.size() && s < score2.zoneHits.length; s++) {
              ScoringItem zone = match.penalties.get(s);
              if (zone.flagged && score2.zoneHits[s] > 0) {
                wb.append(" ")
                    .append(Integer.toString(score2.zoneHits[s]))
                    .append(" - ")
                    .append(zone.name)
                    .append("; ")
                    .append(stage.title())
                    .append('\n');
              }
            }
          }
          if (score2.zoneMisses != null) {
            // Misses are paired by index with match.bonuses, limited by the shorter of the two in
            // the same way as the hits above.
            for (int s = 0; s < match.bonuses.size() && s < score2.zoneMisses.length; s++) {
              ScoringItem zone = match.bonuses.get(s);
              if (zone.flagged && score2.zoneMisses[s] > 0) {
                wb.append(" ")
                    .append(Integer.toString(score2.zoneMisses[s]))
                    .append(" - ")
                    .append(zone.name)
                    .append("; ")
                    .append(stage.title())
                    .append('\n');
              }
            }
          }
        }
      }
    }
    warningView.setText(wb);
    return true;
  }

  /**
   * Null becomes "" so change rows print an empty side instead of the word null.
   */
  public static String valueToString(Object val) {
    if (val == null) {
      return "";
    }
    return val.toString();
  }

  /**
   * Accepts an id only if it is a single, non-empty path segment: not "." or "..", with no '/' or
   * '\\', and unchanged by File.getName. Callers join it to the match folder, so this keeps it one
   * child directory deep.
   */
  private static boolean isSingleDirName(String id) {
    return id != null && !id.isEmpty() && !".".equals(id) && !"..".equals(id)
        && id.indexOf('/') < 0 && id.indexOf('\\') < 0 && new File(id).getName().equals(id);
  }

  /**
   * Builds the per-field change rows shown for one shooter, old side from shooter and new side
   * from shooter2, in a fixed order. Fields appear only for the match types that use them, and
   * each helper adds nothing when the field is unchanged. The labels come from string resources
   * and are kept as they stand.
   */
  public static ArrayList<ResultNode> shooterChanges(Context context, Match.MatchType type, String mod, Shooter shooter, Shooter shooter2) {
    ArrayList<ResultNode> nodes = new ArrayList<>();
    addObjectChange(nodes, context, R.string.match_sync_shooter_squad, shooter.squad, shooter2.squad, "; ");
    addObjectChange(nodes, context, R.string.match_sync_shooter_num, shooter.sortOrder, shooter2.sortOrder, "; ");
    addObjectChange(nodes, context, R.string.match_sync_shooter_fn, shooter.firstName, shooter2.firstName, "; ");
    addObjectChange(nodes, context, R.string.match_sync_shooter_ln, shooter.lastName, shooter2.lastName, "; ");
    addObjectChange(nodes, context, R.string.match_sync_shooter_alias, shooter.altName, shooter2.altName, "; ");
    addObjectChange(nodes, context, R.string.match_sync_shooter_division, shooter.name, shooter2.name, "; ");
    if (type == Match.MatchType.USPSA_Pistol) {
      addObjectChange(nodes, context, R.string.match_sync_shooter_pf, shooter.division, shooter2.division, "; ");
    }
    // The declared-value rows are only added when either side reports a division change for this
    // match type, so unchanged shooters do not show empty declared fields.
    if (shooter.isDivisionChanged(type) || shooter2.isDivisionChanged(type)) {
      addObjectChange(nodes, context, R.string.match_sync_shooter_division_declared, shooter.previousName, shooter2.previousName, "; ");
      if (type == Match.MatchType.USPSA_Pistol) {
        addObjectChange(nodes, context, R.string.match_sync_shooter_pf_declared, shooter.previousDivision, shooter2.previousDivision, "; ");
      }
    }
    addObjectChange(nodes, context, R.string.match_sync_shooter_class, shooter.classification, shooter2.classification, "; ");
    addObjectChange(nodes, context, R.string.match_sync_shooter_team, shooter.divisionName, shooter2.divisionName, "; ");
    addObjectChange(nodes, context, R.string.match_sync_shooter_email, shooter.email, shooter2.email, "; ");
    addObjectChange(nodes, context, R.string.match_sync_shooter_country, shooter.country, shooter2.country, "; ");
    addObjectChange(nodes, context, R.string.match_sync_shooter_state, shooter.state, shooter2.state, "; ");
    addSetChange(nodes, context, R.string.match_sync_shooter_categories, shooter.categories, shooter2.categories, "; ");
    addSetChange(nodes, context, R.string.match_sync_shooter_checkins, shooter.tags, shooter2.tags, "; ");
    addObjectChange(nodes, context, R.string.match_sync_shooter_random, shooter.shuffleKey, shooter2.shuffleKey, "; ");
    addObjectChange(nodes, context, R.string.match_sync_shooter_ezws, shooter.place, shooter2.place, "; ");
    addObjectChange(nodes, context, R.string.match_sync_shooter_psv, shooter.alias, shooter2.alias, "; ");
    addBooleanChange(nodes, context, R.string.match_sync_shooter_walkin, shooter.walk, shooter2.walk, "; ");
    addBooleanChange(nodes, context, R.string.match_sync_shooter_dq, shooter.disqualifiedFlag, shooter2.disqualifiedFlag, "; ");
    addObjectChange(nodes, context, R.string.match_sync_shooter_dq_details, shooter.group, shooter2.group, "; ");
    addBooleanChange(nodes, context, R.string.match_sync_shooter_deleted, shooter.deleted, shooter2.deleted, "; ");
    return nodes;
  }

  /**
   * Builds the change rows for one stage pair in fixed order, adding some rows only for certain
   * match types. The deleted row compares the hidden flag.
   */
  public static ArrayList<ResultNode> stageChanges(Context context, Match.MatchType type, Stage stage, Stage stage2) {
    ArrayList<ResultNode> nodes = new ArrayList<>();
    addObjectChange(nodes, context, R.string.match_sync_stage_name, stage.name, stage2.name, "; ");
    addObjectChange(nodes, context, R.string.match_sync_stage_type, stage.scoreType, stage2.scoreType, "; ");
    addBooleanChange(nodes, context, R.string.match_sync_stage_classifier, stage.customNameEnabled, stage2.customNameEnabled, "; ");
    addObjectChange(nodes, context, R.string.match_sync_stage_classifier_num, stage.customName, stage2.customName, "; ");
    addObjectChange(nodes, context, R.string.match_sync_stage_strings, stage.roundCount, stage2.roundCount, "; ");
    addObjectChange(nodes, context, R.string.match_sync_stage_poppers, stage.position, stage2.position, "; ");
    if (type == Match.MatchType.USPSA_Pistol || type == Match.MatchType.ICORE) {
      addObjectChange(nodes, context, R.string.match_sync_stage_popperNPM, stage.shotsLimit, stage2.shotsLimit, "; ");
      addBooleanChange(nodes, context, R.string.match_sync_stage_ns, stage.tieBreak, stage2.tieBreak, "; ");
    }
    if (type == Match.MatchType.USPSA_Pistol) {
      addBooleanChange(nodes, context, R.string.match_sync_stage_classic, stage.scoringEnabled, stage2.scoringEnabled, "; ");
    }
    // IDPA compares the stored shot count under the targets label; other types compare the number
    // of target entries, boxed as Integers so equals compares values.
    if (type == Match.MatchType.IDPA) {
      addObjectChange(nodes, context, R.string.match_sync_stage_targets, stage.shotCount, stage2.shotCount, "; ");
    } else {
      addObjectChange(nodes, context, R.string.match_sync_stage_targets, stage.targets.size(), stage2.targets.size(), "; ");
    }
    addObjectChange(nodes, context, R.string.match_sync_stage_rounds, stage.scoreTotal, stage2.scoreTotal, "; ");
    if (type == Match.MatchType.Steel_Challenge || type == Match.MatchType.ICORE) {
      addObjectChange(nodes, context, R.string.match_sync_stage_worst, stage.multiplier, stage2.multiplier, "; ");
    }
    addObjectChange(nodes, context, R.string.match_sync_stage_max_points, stage.pistolScore, stage2.pistolScore, "; ");
    addObjectChange(nodes, context, R.string.match_sync_stage_max_time, stage.fixedTime, stage2.fixedTime, "; ");
    addBooleanChange(nodes, context, R.string.match_sync_stage_deleted, stage.hidden, stage2.hidden, "; ");
    return nodes;
  }

  /**
   * Shown when the loaded match id already exists locally. Replace runs ReplaceMatchTask, Merge
   * goes through mergeImport into the preview, and Cancel closes the screen.
   */
  public void showReplaceDialog(Listing listing) {
    new androidx.appcompat.app.AlertDialog.Builder(this).setMessage(R.string.match_sync_already_exist)
        .setPositiveButton(R.string.match_sync_replace, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            new ReplaceMatchTask().execute();
          }
        })
        .setNeutralButton(R.string.match_sync_merge, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            mergeImport();
          }
        })
        .setNegativeButton(R.string.dialogs_cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
            finish();
          }
        })
        .create()
        .show();
  }

  /** Merges the match read into the temp folder with the stored one, or into the current match. */
  public void mergeImport() {
    // The empty Match marked recoverable sends handleSyncResult down its local-file branch, which
    // fills this object from match_def.json and match_scores.json in tempDir. Passing
    // completed=true also hides the progress bar. The source is null, so error cards get the
    // generic or web title.
    OperationResult result = new OperationResult();
    result.recoverable = true;
    result.context = new Match();
    handleResult(result, true);
  }

  /**
   * Replaces or creates the match from the files unzipped into tempDir, off the UI thread, and
   * returns an error message or null. matchId and importedMatch are written in doInBackground and
   * read in onPostExecute, which AsyncTask runs afterwards on the UI thread.
   */
  public final class ReplaceMatchTask extends AsyncTask<Void, Void, String> {
    public String matchId;
    private Match importedMatch;

    public ReplaceMatchTask() {
    }

    @Override
    public String doInBackground(Void... v) {
      try {
        Match match = new Match();
        AppState.readMatchDefinition(match, AppState.tempDir + "match_def.json");
        String existingMatchId = match.id;
        // The id becomes a folder name under the match storage, so anything that is not a single
        // path segment is rejected before any file is written.
        if (!isSingleDirName(existingMatchId)) {
          throw new IOException(getString(R.string.error_read_failed) + " " + existingMatchId);
        }
        matchId = existingMatchId;
        importedMatch = match;
        AppState.setMatchCreationMode(false, existingMatchId);
        SharedPreferences prefs = getSharedPreferences("applicationPREFS", Context.MODE_PRIVATE);
        // A match not yet known becomes the current match; a known one is backed up first and then
        // overwritten with the imported definition.
        if (!AppState.getMatches().containsKey(matchId)) {
          AppState.setCurrentMatch(match, false, prefs);
        } else {
          AppState.createBackup(matchId, Match.BACKUP_FILES);
          AppState.storeMatch(matchId, match);
        }
        // Scores are read into the match object, but what gets stored is a copy of the scores file
        // itself, written into the match folder.
        AppState.readScores(match, AppState.tempDir + "match_scores.json");
        String matchPath = AppState.matchFolder(matchId);
        IoUtils.copyTextFile(AppState.tempDir + "match_scores.json", matchPath + "match_scores.json");
        for (Stage stage : match.getStages()) {
          if (stage.hasImage()) {
            File tempFile = new File(AppState.tempDir, stage.pdfPath);
            // The canonical-path prefix check with a trailing separator keeps a stage's pdfPath
            // from resolving outside tempDir; an existing image file is deleted first so the
            // rename can replace it.
            if (tempFile.exists() && tempFile.getCanonicalPath().startsWith(new File(AppState.tempDir).getCanonicalPath() + File.separator)) {
              File imageFile = new File(matchPath, stage.getImageName());
              imageFile.delete();
              tempFile.renameTo(imageFile);
            }
          }
        }
        AppState.updateMatchIndex(matchId, match, prefs);
        SportData.addCompetitors(match.shooters, match);
        SportData.saveCompetitors();
      } catch (Exception ex) {
        FirebaseCrashlytics.getInstance().recordException(ex);
        String msg = ex.getMessage();
        return getString(R.string.match_sync_failed_add_match, msg != null ? msg : ex.toString());
      } finally {
        // tempDir is deleted on success and on failure, so the unzipped files can only be used
        // once; a second import has to load them again.
        IoUtils.deleteRecursively(AppState.tempDir);
      }
      return null;
    }

    @Override
    public void onPostExecute(String msg) {
      // After the activity is destroyed nothing is shown or returned.
      if (isDestroyed()) {
        return;
      }
      if (msg != null) {
        Dialogs.showCopyableThenFinish(ActivityMatchSync.this, R.string.dialogs_error, msg, true);
      } else {
        // importedMatch is only read when msg is null, which means doInBackground reached its end
        // and set it.
        if (!importedMatch.images.isEmpty()) {
          LinkedHashMap<String, String> imageUrls = new LinkedHashMap<>();
          for (MatchImage image : importedMatch.images) {
            imageUrls.put(image.getFileName(), image.url);
          }
          ImageService.startImageDownload(ActivityMatchSync.this, matchId, imageUrls);
        }
        Intent data = new Intent();
        data.putExtra("matchId", matchId);
        // -1 is Activity.RESULT_OK; the caller gets the id of the replaced or created match.
        setResult(-1, data);
      }
      finish();
    }
  }

  /**
   * Fills gaps in an imported match that is not yet stored locally, using the saved template for
   * its type, name and format. Without a template it uses sport defaults for penalties and bonuses
   * only. Stages with a blank key get a new UUID. Separately, for any match whose id equals the
   * current match, an empty stage list is taken from the current match.
   */
  public final void fillMissingFields(Match importedMatch) {
    if (!AppState.getMatches().containsKey(importedMatch.id)) {
      Match existingMatch = AppState.loadTemplate(importedMatch.type.templateKey(importedMatch.name, importedMatch.nameFormat), this);
      if (existingMatch != null) {
        // Penalties and bonuses are copied from the template even when the template's lists are
        // empty; the other collections are only copied when the template actually has entries.
        if (importedMatch.penalties == null || importedMatch.penalties.isEmpty()) {
          importedMatch.penalties = new ArrayList<>(existingMatch.penalties);
        }
        if (importedMatch.bonuses == null || importedMatch.bonuses.isEmpty()) {
          importedMatch.bonuses = new ArrayList<>(existingMatch.bonuses);
        }
        if (importedMatch.errorNotes == null || importedMatch.errorNotes.isEmpty()) {
          if (existingMatch.errorNotes != null && !existingMatch.errorNotes.isEmpty()) {
            importedMatch.errorNotes = new ArrayList<>(existingMatch.errorNotes);
          }
        }
        if (importedMatch.warnNotes == null || importedMatch.warnNotes.isEmpty()) {
          if (existingMatch.warnNotes != null && !existingMatch.warnNotes.isEmpty()) {
            importedMatch.warnNotes = new ArrayList<>(existingMatch.warnNotes);
          }
        }
        if (importedMatch.scoreNotes == null || importedMatch.scoreNotes.isEmpty()) {
          if (existingMatch.scoreNotes != null && !existingMatch.scoreNotes.isEmpty()) {
            importedMatch.scoreNotes = new ArrayList<>(existingMatch.scoreNotes);
          }
        }
        if (importedMatch.attributes == null || importedMatch.attributes.isEmpty()) {
          if (existingMatch.attributes != null && !existingMatch.attributes.isEmpty()) {
            importedMatch.attributes = new LinkedHashMap<>(existingMatch.attributes);
          }
        }
        if (importedMatch.scoreEntries == null || importedMatch.scoreEntries.isEmpty()) {
          if (existingMatch.scoreEntries != null && !existingMatch.scoreEntries.isEmpty()) {
            importedMatch.scoreEntries = new HashMap<>(existingMatch.scoreEntries);
          }
        }
        if (importedMatch.images == null || importedMatch.images.isEmpty()) {
          if (existingMatch.images != null && !existingMatch.images.isEmpty()) {
            importedMatch.images = new ArrayList<>(existingMatch.images);
          }
        }
        if (importedMatch.timedPairs == null || importedMatch.timedPairs.isEmpty()) {
          if (existingMatch.timedPairs != null && !existingMatch.timedPairs.isEmpty()) {
            importedMatch.timedPairs = new HashMap<>(existingMatch.timedPairs);
          }
        }
      } else {
        // Defaults come from SportData for the match type and are copied through
        // ArrayUtils.copyWeightedItems into fresh lists.
        if (importedMatch.penalties == null || importedMatch.penalties.isEmpty()) {
          importedMatch.penalties = new ArrayList<>();
          ArrayUtils.copyWeightedItems(SportData.getPenalties(importedMatch.type), importedMatch.penalties);
        }
        if (importedMatch.bonuses == null || importedMatch.bonuses.isEmpty()) {
          importedMatch.bonuses = new ArrayList<>();
          ArrayUtils.copyWeightedItems(SportData.getBonuses(importedMatch.type), importedMatch.bonuses);
        }
      }
      for (Stage stage : importedMatch.getStages()) {
        if (StringUtils.isBlank(stage.key)) {
          stage.key = StringUtils.newUuid();
        }
      }
    }
    // This check is outside the not-stored branch, so a pin import of the current match that
    // arrives without stages keeps the stages already on this device.
    if (importedMatch.id != null && importedMatch.id.equals(AppState.currentMatch.id)) {
      if (importedMatch.getStages() == null || importedMatch.getStages().isEmpty()) {
        importedMatch.setStages(AppState.currentMatch.getStages());
      }
    }
  }

  /**
   * Writes a match definition and its competitors, then registers and optionally activates a match
   * not seen before. It is called from background tasks and throws on write failures. A failed
   * backup does not stop the save; it is only reported through a toast posted to the UI thread.
   */
  public void saveMatch(NetworkAddress matchRegInfo, Match match, boolean activatePinMatch) throws IOException, StorageException {
    SportData.addCompetitors(match.shooters, match);
    SportData.saveCompetitors();
    try {
      AppState.createBackup(match.id, Match.BACKUP_FILES);
    } catch (Exception ex) {
      // The cause is shown when there is one, since the wrapping exception's text is usually less
      // specific.
      Throwable c = ex.getCause() != null ? ex.getCause() : ex;
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(ActivityMatchSync.this, getString(R.string.error_backup_failed, c.toString()), Toast.LENGTH_LONG)
              .show();
        }
      });
    }
    AppState.saveMatchDefinition(match);
    if (!AppState.getMatches().containsKey(match.id)) {
      AppState.getMatches().put(match.id, new Listing(match));
      // Only a newly added match is activated, and only for the pin flow; an existing match is
      // never switched to here.
      if (activatePinMatch) {
        AppState.setMatchCreationMode(true, match.id);
        AppState.selectMatch(match.id);
      }
    }
    AppState.updateMatchIndex(match.id, match, getSharedPreferences("applicationPREFS", Context.MODE_PRIVATE));
  }

  /**
   * Saves the scores after a backup attempt, leaves creation mode for this match and refreshes the
   * match index. As in saveMatch, a backup failure only produces a toast.
   */
  public void saveScoreChanges(NetworkAddress matchRegInfo, Match match) throws StorageException {
    try {
      AppState.createBackup(match.id, Match.BACKUP_FILES);
    } catch (Exception ex) {
      Throwable c = ex.getCause() != null ? ex.getCause() : ex;
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(ActivityMatchSync.this, getString(R.string.error_backup_failed, c.toString()), Toast.LENGTH_LONG)
              .show();
        }
      });
    }
    AppState.saveMatchScores(match);
    AppState.setMatchCreationMode(false, match.id);
    AppState.updateMatchIndex(match.id, match, getSharedPreferences("applicationPREFS", Context.MODE_PRIVATE));
  }

  /**
   * Entry point for the broadcast receivers and mergeImport. It is synchronized so two results
   * cannot build preview cards at the same time. completed=false keeps the spinner running for an
   * interim result, and a null result only affects the spinner. Whether to auto-accept and whether
   * the match is a pin match come from the launching intent.
   */
  @SuppressLint("NewApi")
  public synchronized void handleResult(OperationResult result, boolean completed) {
    if (!this.isDestroyed()) {
      if (completed) {
        this.progressBar.setVisibility(View.GONE);
      }
      if (result != null) {
        Intent intent = getIntent();
        String type = intent.getStringExtra("type");
        boolean autoAccept = intent.getBooleanExtra("autoAccept", false);
        handleSyncResult(result, autoAccept, "matchPin".equals(type));
      }
    }
  }

  /**
   * Sorts one result by source and outcome. A usable match is completed from the pin, sync or
   * tempDir data, checked for a known type, merged by prepareMatch, and then saved or previewed. A
   * failed result becomes an error card, with crash reporting for errors that are not network
   * errors.
   */
  public void handleSyncResult(OperationResult result, boolean autoAccept, boolean activatePinMatch) {
    View syncHeader = findViewById(ViewIds.syncHeader);
    syncHeader.setVisibility(View.GONE);
    NetworkAddress matchRegInfo = result.source;
    if (result.recoverable && result.context != null) {
      Match importedMatch = result.context;
      Intent i = getIntent();
      String type = i.getStringExtra("type");
      String pin = i.getStringExtra("matchPin");
      // A missing pin counts as not blacked out, so sync and file imports take the normal paths
      // for gap filling and image URLs.
      boolean notBlackedOut = pin == null || !BlackOutService.isBlackOutMatchId(pin);
      if ("matchPin".equals(type)) {
        Bundle bundle = new Bundle();
        bundle.putString("type", importedMatch.type.key);
        bundle.putString("uuid", importedMatch.id);
        analytics.logEvent(notBlackedOut ? "matchPin" : "matchPinBO", bundle);
        if (notBlackedOut) {
          // Template gap filling is skipped for blacked-out pin matches; only the analytics event
          // name differs otherwise.
          fillMissingFields(importedMatch);
        }
      } else if ("sync".equals(type)) {
        // The sending device's record is saved under the imported match id with this device's id,
        // marked deleted, and its description set to the match id.
        if (matchRegInfo != null) {
          matchRegInfo.deleted = true;
          matchRegInfo.description = importedMatch.id;
          matchRegInfo.serial = NetworkHelper.getDeviceId(this);
          DeviceStore.saveDevice(importedMatch.id, matchRegInfo, true);
        }
        if (!AppState.getMatches().containsKey(importedMatch.id)) {
          Bundle bundle = new Bundle();
          bundle.putString("uuid", importedMatch.id);
          bundle.putString("type", importedMatch.type.key);
          analytics.logEvent("matchNewSync", bundle);
        }
      } else {
        // Any other type is the local-file path: the empty Match from mergeImport is filled here,
        // and a failure to parse either file stops with an error card.
        try {
          AppState.readMatchDefinition(importedMatch, AppState.tempDir + "match_def.json");
        } catch (Exception ex) {
          FirebaseCrashlytics.getInstance().recordException(ex);
          showError(matchRegInfo, getString(R.string.error_parse_match, ex.toString()));
          return;
        }
        try {
          AppState.readScores(importedMatch, AppState.tempDir + "match_scores.json");
        } catch (Exception ex) {
          FirebaseCrashlytics.getInstance().recordException(ex);
          showError(matchRegInfo, getString(R.string.error_parse_scores, ex.toString()));
          return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("uuid", importedMatch.id);
        bundle.putString("type", importedMatch.type.key);
        analytics.logEvent("matchLocal", bundle);
      }
      // A null or Unknown type is rejected before prepareMatch, so later code can rely on
      // importedMatch.type.
      if (importedMatch.type == null || importedMatch.type == Match.MatchType.Unknown) {
        showError(matchRegInfo, getString(R.string.error_unknown_matchtype));
      } else {
        try {
          String existingMatchId = importedMatch.id;
          int flags = 0;
          // Importing shooters or stages rewrites the id to the current match so prepareMatch
          // merges into it; both flags can be set together, e.g. 0 | FLAG_IMPORT_SHOOTERS |
          // FLAG_IMPORT_STAGES.
          if (getIntent().getBooleanExtra("importShooters", false)) {
            importedMatch.id = AppState.currentMatch.id;
            flags |= Match.FLAG_IMPORT_SHOOTERS;
          }
          if (getIntent().getBooleanExtra("importStages", false)) {
            importedMatch.id = AppState.currentMatch.id;
            flags |= Match.FLAG_IMPORT_STAGES;
          }
          MatchScores scores = new MatchScores();
          // prepareMatch fills scores with the differences between the incoming and local match
          // that the preview and the image list are built from.
          Match localMatch = AppState.prepareMatch(importedMatch, scores, flags, true);
          LinkedHashMap<String, String> imageUrls = result.properties;
          // When the source gave no image URLs, one URL is built per changed image name under the
          // local match id; blacked-out matches get none.
          if ((imageUrls == null || imageUrls.isEmpty()) && !scores.names.isEmpty() && notBlackedOut) {
            imageUrls = new LinkedHashMap<>();
            for (String image : scores.names) {
              imageUrls.put(image, "https://media.example/match-meta/" + localMatch.id + "/images/" + image);
            }
          }
          // existingMatchId keeps the id from before the rewrite above; when it differs from the
          // current match, the local match's registration ids for it are stored on the imported
          // match.
          if (!StringUtils.isBlank(existingMatchId) && !StringUtils.equalsBlankAware(existingMatchId, AppState.currentMatch.id)) {
            importedMatch.setOption("regIds", localMatch.getRegIdsFor(existingMatchId));
          }
          // Auto-accept saves the prepared local match straight away; otherwise the user sees the
          // imported match and the computed differences first.
          if (autoAccept) {
            new SaveMatchTask(matchRegInfo, type, localMatch, imageUrls, activatePinMatch).execute();
          } else {
            showChangePreview(result.source, importedMatch, scores, imageUrls, activatePinMatch, flags);
          }
        } catch (Exception ex) {
          FirebaseCrashlytics.getInstance().recordException(ex);
          showError(matchRegInfo, getString(R.string.error_parse_match, ex.toString()));
        }
      }
    } else {
      // A result that is not recoverable but carries CODE_OK, or that lacks a match, is shown as a
      // time mismatch, and CODE_FATAL as an id mismatch; neither is sent to crash reporting.
      if (result.code == OperationResult.CODE_OK) {
        showError(matchRegInfo, getString(R.string.match_registration_time_mismatch));
      } else if (result.code == OperationResult.CODE_FATAL) {
        showError(matchRegInfo, getString(R.string.match_registration_uuid_mismatch));
      } else {
        if (result.cause != null) {
          // Socket, timeout, unknown-host and TLS handshake failures are treated as expected
          // network conditions and only shown, not reported.
          if (!(result.cause instanceof SocketException) &&
              !(result.cause instanceof SocketTimeoutException) &&
              !(result.cause instanceof UnknownHostException) &&
              !(result.cause instanceof SSLHandshakeException)) {
            FirebaseCrashlytics bugSenseHandler = FirebaseCrashlytics.getInstance();
            bugSenseHandler.log(result.message + " : " + result.source);
            bugSenseHandler.recordException(result.cause);
          }
        } else if (!"Match not found with this pin #".equalsIgnoreCase(result.message)) {
          // Without a cause the message is reported as an IOException, except the not-found-by-pin
          // message, compared ignoring case.
          FirebaseCrashlytics.getInstance().recordException(new IOException("Sync error; " + result.message));
        }
        showError(matchRegInfo, result.message);
      }
    }
  }

  /**
   * Sync imports fetch only the named images from the source device. Other imports queue downloads
   * for the given URLs plus every image listed on the match; those are added last, so a match
   * image wins over a URL with the same file name. A null map is treated as empty.
   */
  public void loadImages(NetworkAddress matchRegInfo, String type, Match match, LinkedHashMap<String, String> imageUrls) {
    if (imageUrls == null) {
      imageUrls = new LinkedHashMap<>();
    }
    if ("sync".equals(type)) {
      new ImageDownloadTask(matchRegInfo, match, imageUrls.keySet()).execute();
    } else if (!DisplayUtils.isNookDevice()) {
      // The URL map is copied so adding the match's own images does not change the map the caller
      // passed in.
      LinkedHashMap<String, String> images = new LinkedHashMap<>(imageUrls);
      for (MatchImage image : match.images) {
        images.put(image.getFileName(), image.url);
      }
      ImageService.startImageDownload(this, match.id, images);
    }
  }

  /**
   * Pin imports are titled as coming from the web even when a source address exists; otherwise the
   * source's display name is used, or the unknown label.
   */
  public final String sourceTitle(NetworkAddress matchRegInfo, String type) {
    if ("matchPin".equals(type)) {
      return getString(R.string.match_registration_web);
    }
    if (matchRegInfo != null) {
      return matchRegInfo.displayName();
    }
    return getString(R.string.match_registration_unknown);
  }

  /**
   * Each call appends a new card, so several errors from several devices stack instead of
   * replacing each other.
   */
  public void showError(NetworkAddress matchRegInfo, String msg) {
    LinearLayout syncLayout = findViewById(ViewIds.syncLayout);
    LinearLayout syncElement = (LinearLayout) getLayoutInflater().inflate(R.layout.syncmatch_info, null);
    syncLayout.addView(syncElement);
    String type = getIntent().getStringExtra("type");
    TextView header = (TextView) syncElement.findViewById(ViewIds.syncHeader);
    header.setText(sourceTitle(matchRegInfo, type));
    LinearLayout syncInfoLayout = (LinearLayout) syncElement.findViewById(ViewIds.syncInfo);
    addInfoRow(syncInfoLayout, false, true, false, msg);
  }

  /**
   * Builds one preview card from the differences in mScores. A row is added only when it has
   * entries; each show helper returns true only when its row exists, so matchChanges and
   * scoreChanges end up meaning that at least one row was shown. Match changes must be applied
   * first: if there are any, the score button stays disabled until ApplyMatchChangesTask succeeds.
   * Locked stages or squads disable score import entirely.
   */
  public final void showChangePreview(final NetworkAddress matchRegInfo, final Match importedMatch, MatchScores mScores, final LinkedHashMap<String, String> images, final boolean activatePinMatch, final int flags) {
    TextView tv;
    LinearLayout syncLayout = findViewById(ViewIds.syncLayout);
    LinearLayout syncElement = (LinearLayout) getLayoutInflater().inflate(R.layout.syncmatch_info, null);
    syncLayout.addView(syncElement);
    final String type = getIntent().getStringExtra("type");
    TextView header = (TextView) syncElement.findViewById(ViewIds.syncHeader);
    header.setText(sourceTitle(matchRegInfo, type));
    LinearLayout syncInfoLayout = (LinearLayout) syncElement.findViewById(ViewIds.syncInfo);
    // A different match id always counts as a match change, blank-aware, so importing a match
    // other than the current one needs the first apply step.
    boolean showMatchChanges = (mScores.matchChanged || !StringUtils.equalsBlankAware(importedMatch.id, AppState.currentMatch.id));
    boolean matchChanges = (mScores.nameChanged || mScores.dateChanged || mScores.infoChanged) | showMatchChanges;
    tv = addInfoRow(syncInfoLayout, false, showMatchChanges, false, getString(R.string.match_sync_match));
    if (tv != null) {
      tv.setTextColor(Color.RED);
      tv.setTypeface(null, Typeface.BOLD);
    }
    addInfoRow(syncInfoLayout, false, mScores.nameChanged, false, getString(R.string.match_sync_name, importedMatch.name));
    addInfoRow(syncInfoLayout, false, mScores.dateChanged, false, getString(R.string.match_sync_date, importedMatch.date));
    addInfoRow(syncInfoLayout, false, mScores.infoChanged, false, getString(R.string.match_sync_info));
    Resources r = getResources();
    // addInfoRow returns null for hidden rows, which makes the show helper return false and leaves
    // matchChanges unchanged.
    tv = addInfoRow(syncInfoLayout, true, mScores.notes.size() > 0, true, r.getQuantityString(R.plurals.match_sync_new_divisions, mScores.notes.size(), mScores.notes.size()));
    matchChanges |= showNames(mScores.notes, tv);
    tv = addInfoRow(syncInfoLayout, true, mScores.labels.size() > 0, true, r.getQuantityString(R.plurals.match_sync_new_classes, mScores.labels.size(), mScores.labels.size()));
    matchChanges |= showNames(mScores.labels, tv);
    tv = addInfoRow(syncInfoLayout, true, mScores.squadNames.size() > 0, true, r.getQuantityString(R.plurals.match_sync_new_categories, mScores.squadNames.size(), mScores.squadNames.size()));
    matchChanges |= showNames(mScores.squadNames, tv);
    tv = addInfoRow(syncInfoLayout, true, mScores.matchNames.size() > 0, true, r.getQuantityString(R.plurals.match_sync_new_checkins, mScores.matchNames.size(), mScores.matchNames.size()));
    matchChanges |= showNames(mScores.matchNames, tv);
    tv = addInfoRow(syncInfoLayout, true, mScores.shooters.size() > 0, true, r.getQuantityString(R.plurals.match_sync_new_shooters, mScores.shooters.size(), mScores.shooters.size()));
    matchChanges |= showShooters(importedMatch, mScores.shooters, tv);
    tv = addInfoRow(syncInfoLayout, true, mScores.stages.size() > 0, true, r.getQuantityString(R.plurals.match_sync_deleted_shooters, mScores.stages.size(), mScores.stages.size()));
    matchChanges |= showShooters(importedMatch, mScores.stages, tv);
    tv = addInfoRow(syncInfoLayout, true, mScores.shooterPairs.size() > 0, true, r.getQuantityString(R.plurals.match_sync_changed_shooters, mScores.shooterPairs.size(), mScores.shooterPairs.size()));
    matchChanges |= showChangedShooters(mScores, tv, importedMatch);
    tv = addInfoRow(syncInfoLayout, true, mScores.stageList.size() > 0, true, r.getQuantityString(R.plurals.match_sync_new_stages, mScores.stageList.size(), mScores.stageList.size()));
    matchChanges |= showStages(mScores.stageList, tv);
    tv = addInfoRow(syncInfoLayout, true, mScores.stagePairs.size() > 0, true, r.getQuantityString(R.plurals.match_sync_changed_stages, mScores.stagePairs.size(), mScores.stagePairs.size()));
    matchChanges |= showChangedStages(mScores.stagePairs, tv, importedMatch);
    tv = addInfoRow(syncInfoLayout, true, mScores.names.size() > 0, true, r.getQuantityString(R.plurals.match_sync_changed_images, mScores.names.size(), mScores.names.size()));
    // Uses a non-short-circuit or so showNames always runs and fills its row.
    matchChanges = showNames(mScores.names, tv) | matchChanges;
    // applies score changes; stays disabled until match changes are applied
    final Button scoreButton = new androidx.appcompat.widget.AppCompatButton(this);
    // With no match changes the score button starts enabled; it is only added to the layout later,
    // if score changes are found.
    if (!matchChanges) {
      addInfoRow(syncInfoLayout, true, true, false, getString(R.string.match_sync_no_match_changes));
      scoreButton.setEnabled(true);
    } else {
      scoreButton.setEnabled(false);
      addDivider(syncInfoLayout);
      final Button applyButton = new androidx.appcompat.widget.AppCompatButton(this);
      applyButton.setGravity(Gravity.CENTER);
      applyButton.setText(R.string.match_sync_apply_changes);
      applyButton.setTypeface(null, Typeface.BOLD);
      // The listener disables itself and its button before starting the task, so a double tap
      // cannot start two saves.
      applyButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          applyButton.setEnabled(false);
          applyButton.setOnClickListener(null);
          new ApplyMatchChangesTask(applyButton, scoreButton, flags, activatePinMatch, matchRegInfo, type, importedMatch, images)
              .execute();
        }
      });
      LinearLayout linearLayout = new LinearLayout(this);
      linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
      linearLayout.setPadding(5, 10, 5, 10);
      linearLayout.addView(applyButton);
      syncInfoLayout.addView(linearLayout);
    }

    // Any locked stage or squad for this match stops score import; a note is shown and no score
    // rows are built.
    HashSet<String> lockedStages = AppState.readLockedStages(importedMatch.id);
    HashSet<Integer> lockedSquads = AppState.readLockedSquads(importedMatch.id);
    if (!lockedStages.isEmpty() || !lockedSquads.isEmpty()) {
      addInfoRow(syncInfoLayout, false, true, false, getString(R.string.match_sync_scoring));
      scoreButton.setEnabled(false);
    } else {
      // countShooters and countStages give the row counts for new and changed scores; a count of 0
      // hides the row.
      int count = mScores.countShooters();
      tv = addInfoRow(syncInfoLayout, true, count > 0, true, r.getQuantityString(R.plurals.match_sync_new_scores, count, count));
      boolean scoreChanges = showNewScores(importedMatch, mScores, tv);
      count = mScores.countStages();
      tv = addInfoRow(syncInfoLayout, true, count > 0, true, r.getQuantityString(R.plurals.match_sync_changed_scores, count, count));
      scoreChanges |= showChangedScores(importedMatch, mScores, tv);
      tv = addInfoRow(syncInfoLayout, true, mScores.shooterScores.size() > 0, true, r.getQuantityString(R.plurals.match_sync_new_warnings, mScores.shooterScores.size(), mScores.shooterScores.size()));
      scoreChanges |= showWarnings(importedMatch, mScores, tv);
      // With no score changes the button is disabled and never placed in the layout.
      if (!scoreChanges) {
        addInfoRow(syncInfoLayout, true, true, false, getString(R.string.match_sync_no_score_changes));
        scoreButton.setEnabled(false);
      } else {
        // The button created above is reused, so ApplyMatchChangesTask can enable this same button
        // once match changes are saved.
        final Button applyButton = scoreButton;
        addDivider(syncInfoLayout);
        applyButton.setGravity(Gravity.CENTER);
        applyButton.setText(R.string.match_sync_apply_changes);
        applyButton.setTypeface(null, Typeface.BOLD);
        applyButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            applyButton.setEnabled(false);
            applyButton.setOnClickListener(null);
            new ApplyScoreChangesTask(matchRegInfo, applyButton, flags, importedMatch).execute();
          }
        });
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setPadding(5, 10, 5, 10);
        linearLayout.addView(applyButton);
        syncInfoLayout.addView(linearLayout);
      }
    }
  }

  /**
   * A one-pixel line is added only before the second and later children, so the list never starts
   * with a divider.
   */
  public final void addDivider(LinearLayout syncElement) {
    if (syncElement.getChildCount() != 0) {
      View view = new View(this);
      view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
      view.setBackgroundColor(AccessGate.dividerColor);
      syncElement.addView(view);
    }
  }

  /**
   * Adds a list row and returns the view the caller should fill. That is null when the row is
   * hidden, the main label when it cannot expand, or the hidden-detail label when it can. Callers
   * pass the return value straight to the show helpers, which treat null as "nothing shown".
   */
  public final TextView addInfoRow(LinearLayout syncInfoLayout, boolean singleLine, boolean visible, boolean expandable, String text) {
    if (!visible) {
      return null;
    }
    addDivider(syncInfoLayout);
    View listLayout = getLayoutInflater().inflate(R.layout.list_sync_item, null);
    syncInfoLayout.addView(listLayout);
    TextView detailLabel = listLayout.findViewById(ViewIds.mainLabel);
    detailLabel.setSingleLine(singleLine);
    detailLabel.setText(text);
    final ImageView expandView = listLayout.findViewById(ViewIds.expandButton);
    if (!expandable) {
      expandView.setVisibility(View.GONE);
      return detailLabel;
    }
    final TextView valueLabel = listLayout.findViewById(ViewIds.secondLabel);
    View expandRow = listLayout.findViewById(ViewIds.expandRow);
    expandRow.setOnClickListener(new View.OnClickListener() {
      // Each row's listener keeps its own expanded state, starting collapsed, so the first tap
      // shows the detail and switches the icon to collapse.
      public boolean expanded = false;

      @Override
      public void onClick(View v) {
        if (expanded) {
          valueLabel.setVisibility(View.GONE);
          expandView.setImageResource(DrawableIds.expand);
          expanded = false;
        } else {
          valueLabel.setVisibility(View.VISIBLE);
          expandView.setImageResource(DrawableIds.collapse);
          expanded = true;
        }
      }
    });
    return valueLabel;
  }

  /**
   * For each changed shooter pair, writes the new shooter's label and then its field changes
   * joined by "; ". It stops after the entry that takes the text past 10240 characters.
   */
  public final boolean showChangedShooters(MatchScores mScores, TextView view, Match match) {
    if (view == null) {
      return false;
    }
    Match.MatchType type = match.type;
    String mod = match.nameFormat;
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < mScores.shooterPairs.size(); i++) {
      Pair<Shooter, Shooter> pair = mScores.shooterPairs.get(i);
      Shooter shooter = pair.first;
      Shooter shooter2 = pair.second;
      if (i > 0) {
        builder.append('\n');
      }
      builder.append(shooter2.buildLabel(type, mod)).append('\n');
      ArrayList<ResultNode> nodeList = shooterChanges(this, type, mod, shooter, shooter2);
      CharSequence seq = StageTextFormatter.appendTextNodes(new SpannableStringBuilder(), nodeList, "; ");
      builder.append(seq);
      if (builder.length() > 10240) {
        break;
      }
    }
    view.setText(builder);
    return true;
  }

  /**
   * Same layout as showChangedShooters for stages: the new stage's title, then its field changes,
   * capped the same way.
   */
  public final boolean showChangedStages(ArrayList<Pair<Stage, Stage>> stageList, TextView view, Match match) {
    if (view == null) {
      return false;
    }
    SpannableStringBuilder builder = new SpannableStringBuilder();
    for (int i = 0; i < stageList.size(); i++) {
      Pair<Stage, Stage> pair = stageList.get(i);
      Stage stage = pair.first;
      Stage stage2 = pair.second;
      if (i > 0) {
        builder.append('\n');
      }
      builder.append(stage2.title()).append('\n');
      ArrayList<ResultNode> nodeList = stageChanges(this, match.type, stage, stage2);
      CharSequence seq = StageTextFormatter.appendTextNodes(new SpannableStringBuilder(), nodeList, "; ");
      builder.append(seq);
      if (builder.length() > 10240) {
        break;
      }
    }
    view.setText(builder);
    return true;
  }

  /**
   * Sets up the screen and registers both receivers before any service starts, so no early result
   * broadcast is missed. It then chooses the import source in this order: pin, device sync, intent
   * data URI, clip data, "filePaths" list, single "filePath". With none of them the screen
   * finishes at once.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.syncmatch);
    Toolbar toolbar = findViewById(ViewIds.toolbar);
    setSupportActionBar(toolbar);
    // When access is blocked the screen stays empty and no receiver is registered.
    if (AccessGate.isBlocked(getApplication())) {
      return;
    }
    AppState.ensureLoaded();
    final ActionBar actionBar = getSupportActionBar();
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    progressBar = (ProgressBar) findViewById(ViewIds.progress_spinner);
    // Sync results can arrive several times with completed false, e.g. one per device, so the
    // spinner is kept until a completed broadcast.
    syncReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        boolean done = intent.getBooleanExtra("completed", false);
        OperationResult result = (OperationResult) intent.getSerializableExtra("result");
        handleResult(result, done);
      }
    };
    resultReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        OperationResult result = (OperationResult) intent.getSerializableExtra("result");
        handleResult(result, true);
      }
    };
    // Both receivers go through LocalBroadcastManager, so only broadcasts from inside this app
    // reach them.
    LocalBroadcastManager helper = LocalBroadcastManager.getInstance(this);
    helper.registerReceiver(syncReceiver, new IntentFilter("sync"));
    helper.registerReceiver(resultReceiver, new IntentFilter(BlackOutService.ACTION_NAME));
    analytics = FirebaseAnalytics.getInstance(this);
    Intent intent = getIntent();
    String type = intent.getStringExtra("type");
    if ("matchPin".equals(type)) {
      actionBar.setTitle(R.string.match_registration_pin_title);
      String pin = intent.getStringExtra("matchPin");
      progressBar.setVisibility(View.VISIBLE);
      // Blacked-out pins are imported by BlackOutService, whose result comes back on its own
      // action; other pins go through DeviceSyncService and arrive as "sync" broadcasts.
      if (BlackOutService.isBlackOutMatchId(pin)) {
        BlackOutService.startImport(this, pin, false);
      } else {
        DeviceSyncService.startPinSync(this, pin);
      }
    } else if ("sync".equals(type)) {
      // The title names the device when there is exactly one, e.g. a single device shows its
      // display name, and otherwise uses the plural string with the count.
      ArrayList<NetworkAddress> devices = (ArrayList<NetworkAddress>) intent.getSerializableExtra("devices");
      int count = devices.size();
      if (count == 1) {
        actionBar.setTitle(getString(R.string.match_sync_one, devices.get(0).displayName()));
      } else {
        actionBar.setTitle(getResources().getQuantityString(R.plurals.match_sync_many, count, count));
      }
      progressBar.setVisibility(View.VISIBLE);
      DeviceSyncService.startDeviceSync(this, devices);
    } else {
      // A data URI is loaded as a single zipped match; clip data and file path lists go through
      // FileImportTask instead, which unzips straight into match folders.
      Uri matchFileUri;
      if ((matchFileUri = intent.getData()) != null) {
        progressBar.setVisibility(View.VISIBLE);
        new MatchUriLoader(matchFileUri).execute();
      } else {
        ClipData clipData;
        ArrayList<String> filePaths;
        // Each clip item's URI is collected, so a multi-file share is imported in one task.
        if ((clipData = intent.getClipData()) != null) {
          ArrayList<Uri> uriList = new ArrayList<>();
          for (int i = 0; i < clipData.getItemCount(); i++) {
            uriList.add(clipData.getItemAt(i)
                .getUri());
          }
          progressBar.setVisibility(View.VISIBLE);
          new FileImportTask(uriList).execute();
        } else if ((filePaths = intent.getStringArrayListExtra("filePaths")) != null && !filePaths.isEmpty()) {
          ArrayList<Uri> uriList = new ArrayList<>();
          for (String filePath : filePaths) {
            uriList.add(Uri.fromFile(new File(filePath)));
          }
          progressBar.setVisibility(View.VISIBLE);
          new FileImportTask(uriList).execute();
        } else {
          String filePath;
          if ((filePath = intent.getStringExtra("filePath")) != null) {
            progressBar.setVisibility(View.VISIBLE);
            new MatchUriLoader(Uri.fromFile(new File(filePath)))
                .execute();
          } else {
            finish();
          }
        }
      }
    }
  }

  /**
   * Unregisters and clears both receivers so a late broadcast cannot reach a destroyed screen.
   */
  @Override
  public void onDestroy() {
    if (syncReceiver != null) {
      LocalBroadcastManager.getInstance(this)
          .unregisterReceiver(syncReceiver);
      syncReceiver = null;
    }
    if (resultReceiver != null) {
      LocalBroadcastManager.getInstance(this)
          .unregisterReceiver(resultReceiver);
      resultReceiver = null;
    }
    super.onDestroy();
  }

  /**
   * Re-applies the current configuration and refreshes the device code and network name views on
   * each resume.
   */
  @Override
  public void onResume() {
    super.onResume();
    Configuration config = getResources().getConfiguration();
    onConfigurationChanged(config);
    ((AccessGate) getApplication()).showDeviceInfo((TextView) findViewById(ViewIds.deviceSyncCode),
        (TextView) findViewById(ViewIds.deviceSSID));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        this.finish();
        return true;
      default:
        return false;
    }
  }

  /**
   * Imports each URI as a zipped match archive straight into its match folder, then reloads the
   * current match and rebuilds the match cache. Progress is posted as notification id 2, which
   * onPostExecute cancels. Failures of single URIs are collected and reported together at the end.
   */
  public final class FileImportTask extends AsyncTask<Void, String, String> {
    public final NotificationManagerCompat notifier = NotificationManagerCompat.from(ActivityMatchSync.this);

    public final ArrayList<Uri> uris;

    public FileImportTask(ArrayList<Uri> uris) {
      this.uris = uris;
    }

    @Override
    public String doInBackground(Void... params) {
      try {
        StringBuilder failed = new StringBuilder();
        for (int i = 0; i < uris.size(); i++) {
          Uri uri = uris.get(i);
          InputStream inStream = null;
          try {
            inStream = getContentResolver().openInputStream(uri);
            // The stream is first copied to a temp file in tempDir, since the summary read and the
            // unzip both work on a file path.
            File tempFile = File.createTempFile("ixvolia", "-temp.psc", new File(AppState.tempDir));
            IoUtils.copyStreamToFile(inStream, tempFile);
            Listing listing = MatchJsonIo.readZippedMatchSummary(tempFile);
            // A missing summary or an unusable match id ends the whole task at once with this URI
            // in the message, skipping the remaining URIs and the reload below.
            if (listing == null || !isSingleDirName(listing.title)) {
              return getString(R.string.error_read_failed) + " " + uri.toString();
            }
            String matchPath = AppState.matchFolder(listing.title);
            FileArchive.unzipFile(tempFile.getAbsolutePath(), matchPath, null);
          } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException(uri.toString(), ex));
            failed.append(' ').append(uri);
          } finally {
            IoUtils.closeQuietly(inStream);
          }
          // Progress counts processed URIs, failed ones included, e.g. the second of three posts
          // "Imported 2/3".
          publishProgress("Imported " + (i + 1) + "/" + uris.size());
        }
        SharedPreferences prefs = getSharedPreferences("applicationPREFS", Context.MODE_PRIVATE);
        // Switching to the current match id again reloads it, in case one of the archives replaced
        // its folder.
        AppState.switchMatch(AppState.currentMatch.id, prefs);
        AppState.rebuildMatchCache();
        if (failed.length() > 0) {
          return getString(R.string.error_read_failed) + failed;
        }
      } catch (Exception ex) {
        FirebaseCrashlytics.getInstance().recordException(ex);
        String msg = ex.getMessage();
        return getString(R.string.match_sync_failed_add_match, msg != null ? msg : ex.toString());
      }
      return null;
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onProgressUpdate(String... items) {
      // Without notification permission the progress is silently skipped.
      if (ActivityHelper.hasNotificationPermission(ActivityMatchSync.this)) {
        notifier.notify(2, ActivityHelper.createNotification(ActivityMatchSync.this, items[0]));
      }
    }

    @Override
    public void onPostExecute(String msg) {
      if (isDestroyed()) return;
      // The progress notification is removed whether the import succeeded or not.
      notifier.cancel(2);
      if (msg != null) {
        Dialogs.showCopyableThenFinish(ActivityMatchSync.this, R.string.dialogs_error, msg, true);
      } else {
        Intent data = new Intent();
        data.putExtra("matchId", AppState.currentMatch.id);
        setResult(-1, data);
      }
      finish();
    }
  }

  /**
   * Runs the match-definition half of the preview. prepareMatch is called again with false, the
   * prepared local match is saved, and this.match is replaced by it so image loading uses the
   * stored match's id and image list. On success it marks the apply button as done and enables the
   * score button.
   */
  public final class ApplyMatchChangesTask extends AsyncTask<Void, Void, Exception> {
    public final Button                         applyButton;
    public final Button                         scoreButton;
    public final int                            flags;
    public final NetworkAddress                 matchInfo;
    public final boolean                        activate;
    public final String                         syncType;
    public final LinkedHashMap<String, String>  images;

    public Match                                match;
    public final MatchScores scores = new MatchScores();

    public ApplyMatchChangesTask(final Button applyButton, final Button scoreButton, final int flags, final boolean activate, final NetworkAddress matchInfo, final String syncType, final Match match, final LinkedHashMap<String, String> images) {
      this.applyButton = applyButton;
      this.scoreButton = scoreButton;
      this.flags = flags;
      this.activate = activate;
      this.matchInfo = matchInfo;
      this.syncType = syncType;
      this.match = match;
      this.images = images;
    }

    @Override
    public Exception doInBackground(Void... v) {
      try {
        // A fresh MatchScores is used here; the preview's differences are not reused.
        Match localMatch = match = AppState.prepareMatch(match, scores, flags, false);
        saveMatch(matchInfo, localMatch, activate);
      } catch (Exception ex) {
        return ex;
      }
      return null;
    }

    @Override
    public void onPreExecute() {
      progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPostExecute(Exception ex) {
      progressBar.setVisibility(View.GONE);
      if (ex != null) {
        FirebaseCrashlytics.getInstance().recordException(ex);
        showError(matchInfo, getString(R.string.error_save_match, ex.toString()));
      } else {
        // Images are loaded only after the match is saved, so their folder and id exist.
        applyButton.setText(R.string.match_sync_changes_applied);
        scoreButton.setEnabled(true);
        loadImages(matchInfo, syncType, match, images);
      }
    }

    @Override
    public void onCancelled() {
      progressBar.setVisibility(View.GONE);
    }
  }

  /**
   * Auto-accept path: saves definition and scores in one background step and closes the screen on
   * success. Images are loaded only when the map has entries; an error leaves the screen open with
   * an error card.
   */
  public final class SaveMatchTask extends AsyncTask<Void, Void, Exception> {
    public final boolean                               isPinMatch;
    public final LinkedHashMap<String, String>         images;
    public final NetworkAddress                        matchInfo;
    public final Match                                 match;
    public final String                                syncType;

    public SaveMatchTask(NetworkAddress matchInfo, String syncType, Match match, LinkedHashMap<String, String> images, boolean isPinMatch) {
      this.syncType = syncType;
      this.isPinMatch = isPinMatch;
      this.matchInfo = matchInfo;
      this.match = match;
      this.images = images;
    }

    @Override
    public Exception doInBackground(Void... v) {
      try {
        // The definition is saved before the scores, so a new match is registered before its
        // scores are written.
        saveMatch(matchInfo, match, isPinMatch);
        saveScoreChanges(matchInfo, match);
      } catch (Exception ex) {
        return ex;
      }
      return null;
    }

    @Override
    public void onPreExecute() {
      progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPostExecute(Exception ex) {
      if (isDestroyed()) {
        return;
      }
      progressBar.setVisibility(View.GONE);
      if (ex == null) {
        if (images != null && !images.isEmpty()) {
          loadImages(matchInfo, syncType, match, images);
        }
        finish();
      } else {
        FirebaseCrashlytics.getInstance().recordException(ex);
        showError(matchInfo, getString(R.string.error_save_match, ex.toString()));
      }
    }

    /**
     * A cancelled save closes the screen, as a successful one does.
     */
    @Override
    public void onCancelled() {
      if (isDestroyed()) {
        return;
      }
      progressBar.setVisibility(View.GONE);
      finish();
    }
  }

  /**
   * Runs the score half of the preview. It prepares the match again with true and saves only the
   * scores. On success the already disabled button just changes its text.
   */
  public final class ApplyScoreChangesTask extends AsyncTask<Void, Void, Exception> {
    public final NetworkAddress matchInfo;
    public final Button         applyButton;
    public final int            flags;
    public final Match          match;

    public ApplyScoreChangesTask(final NetworkAddress matchInfo, final Button applyButton, final int flags, final Match match) {
      this.matchInfo = matchInfo;
      this.applyButton = applyButton;
      this.flags = flags;
      this.match = match;
    }

    @Override
    public Exception doInBackground(Void... v) {
      try {
        MatchScores scores = new MatchScores();
        // Recomputing with a fresh MatchScores means the saved scores follow the current local
        // state, not the differences shown in the preview.
        Match localMatch = AppState.prepareMatch(match, scores, flags, true);
        saveScoreChanges(matchInfo, localMatch);
      } catch (Exception ex) {
        return ex;
      }
      return null;
    }

    @Override
    public void onPreExecute() {
      progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPostExecute(Exception ex) {
      if (isDestroyed()) {
        return;
      }
      progressBar.setVisibility(View.GONE);
      if (ex == null) {
        applyButton.setText(R.string.match_sync_changes_applied);
      } else {
        FirebaseCrashlytics.getInstance().recordException(ex);
        showError(matchInfo, getString(R.string.error_save_match, ex.toString()));
      }
    }

    @Override
    public void onCancelled() {
      if (isDestroyed()) {
        return;
      }
      progressBar.setVisibility(View.GONE);
    }
  }

  /**
   * Copies images from a sync source device into the match folder. It first fetches any image
   * listed on the match that is missing locally, then fetches every requested name, even when the
   * file already exists. Each outcome is shown as a short toast through publishProgress.
   */
  public final class ImageDownloadTask extends AsyncTask<Void, String, Exception> {
    public final NetworkAddress     matchInfo;
    public final Match              match;
    public final Collection<String> imageNames;

    public ImageDownloadTask(NetworkAddress matchInfo, Match match, Collection<String> imageNames) {
      this.matchInfo = matchInfo;
      this.match = match;
      this.imageNames = imageNames;
    }

    @Override
    public Exception doInBackground(Void... v) {
      String matchPath = AppState.matchFolder(match.id);
      // A match without an image list skips the first pass; the requested names are still fetched.
      if (match.images != null) {
        for (MatchImage image : match.images) {
          String imageName = image.getFileName();
          File file = new File(matchPath, imageName);
          if (!file.exists()) {
            try {
              OperationResult result = RemoteFetcher.fetchImage(matchInfo, imageName, matchPath);
              if (result.recoverable) {
                publishProgress("Loaded " + imageName);
              } else {
                publishProgress("Failed to load " + imageName + " from " + matchInfo.address + "; " + result.message);
              }
            } catch (Exception ex) {
              publishProgress(ex.getMessage());
            }
          }
        }
      }
      // The requested names come from loadImages, i.e. the keys of the URL map, and are fetched
      // regardless of the first pass.
      for (String imageName : imageNames) {
        try {
          OperationResult result = RemoteFetcher.fetchImage(matchInfo, imageName, matchPath);
          if (result.recoverable) {
            publishProgress("Loaded " + imageName);
          } else {
            publishProgress("Failed to load " + imageName + " from " + matchInfo.address + "; " + result.message);
          }
        } catch (Exception ex) {
          publishProgress(ex.getMessage());
        }
      }
      return null;
    }

    @Override
    public void onProgressUpdate(String... items) {
      Toast.makeText(ActivityMatchSync.this, items[0], Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPostExecute(Exception ex) {
      if (ex != null) {
        Toast.makeText(ActivityMatchSync.this, ex.getMessage(), Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Loads a zipped match from an http(s), content or file URI into a cleared tempDir, then decides
   * between merging, creating and asking to replace. Any other scheme extracts nothing and goes
   * straight to that decision.
   */
  public final class MatchUriLoader extends AsyncTask<Void, Void, String> {
    public final Uri uri;

    public MatchUriLoader(Uri uri) {
      this.uri = uri;
    }

    @Override
    public String doInBackground(Void... params) {
      String scheme = uri.getScheme();
      // Download failures are reported to crash reporting and shown; the message uses the
      // exception text or, when that is null, its toString.
      if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
        HttpURLConnection connection = null;
        InputStream in = null;
        ZipInputStream zipIn = null;
        try {
          URL url = new URL(uri.toString());
          connection = (HttpURLConnection) url.openConnection();
          in = connection.getInputStream();
          zipIn = new ZipInputStream(in);
          // tempDir is cleared only after the stream has opened, so a failed connection leaves the
          // previous contents in place.
          IoUtils.deleteRecursively(AppState.tempDir);
          FileArchive.unzipStream(zipIn, AppState.tempDir, null);
        } catch (Exception ex) {
          FirebaseCrashlytics.getInstance().recordException(ex);
          String reason = ex.getMessage() == null ? ex.toString() : ex.getMessage();
          return getString(R.string.match_sync_failed_load, uri, reason);
        } finally {
          IoUtils.closeBoth(zipIn, in);
          if (connection != null) {
            connection.disconnect();
          }
        }
      } else if ("content".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme)) {
        // Local URIs use the content resolver; their failures are shown but not reported.
        InputStream in = null;
        ZipInputStream zipIn = null;
        try {
          in = getContentResolver().openInputStream(uri);
          zipIn = new ZipInputStream(in);
          IoUtils.deleteRecursively(AppState.tempDir);
          FileArchive.unzipStream(zipIn, AppState.tempDir, null);
        } catch (Exception ex) {
          String reason = ex.getMessage() == null ? ex.toString() : ex.getMessage();
          return getString(R.string.match_sync_failed_load, uri, reason);
        } finally {
          IoUtils.closeBoth(zipIn, in);
        }
      }
      return null;
    }

    @Override
    public void onPostExecute(String errMsg) {
      if (isDestroyed()) return;
      if (errMsg != null) {
        Dialogs.showCopyableThenFinish(ActivityMatchSync.this, R.string.dialogs_error, errMsg, true);
        return;
      }
      Listing listing = null;
      try {
        // The summary's title serves as the match id for the existence check below.
        listing = MatchJsonIo.readMatchSummaryFile(new File(AppState.tempDir, "match_def.json"));
      } catch (IOException ex) {
        Dialogs.showCopyableThenFinish(ActivityMatchSync.this, R.string.dialogs_error, getString(R.string.error_parse_match, ex.toString()), true);
        return;
      }
      // A null summary does nothing further, leaving the screen open with the spinner still
      // showing.
      if (listing != null) {
        if (getIntent().getBooleanExtra("importStages", false)) {
          // into the current match, as the Sync screen's long press asked
          mergeImport();
        } else if (!AppState.getMatches().containsKey(listing.title)) {
          // A match id not stored yet needs no confirmation and is created directly; an existing
          // one goes to the replace, merge or cancel dialog.
          new ReplaceMatchTask().execute();
        } else {
          showReplaceDialog(listing);
        }
      }
    }
  }
}
