/*
 * Lets an operator enter, check and save one shooter's score for one stage of
 * AppState.currentMatch. Subclasses supply the layout, the edit widgets and persistScore, which
 * copies widget state into the shared score object. onCreate takes the shooter, the stage and the
 * working StageResult from the intent and AppState, and shows stage tabs when two or more stages
 * are locked. A shot timer, connected from onResume, delivers times through onShotsRecorded into
 * the edit fields and the score. The back key, the home item, onBackButton and a tab switch all
 * ask hasUnsavedChanges, then either go through validateAndFinish and saveScores or delete the
 * AppState entry, and finishWithResult returns the shooter, stage index, locked stages and score
 * to the caller.
 */
package com.alvatec.ixvolia;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.base.AccessGate;
import app.base.Comparators;
import app.base.Competitor;
import app.base.Dialogs;
import app.base.AppState;
import app.base.ScoresReviewActivity;
import app.base.ScoreHistoryAdapter;
import app.base.ShotTimeAdapter;

import androidx.core.content.ContextCompat;

import app.report.ErrorReporter;

import app.model.Match;
import app.model.ResultNode;
import app.model.ScoreNote;
import app.model.ScoringItem;
import app.model.Shooter;
import app.model.Squad;
import app.model.Stage;
import app.model.StageResult;
import app.model.MatchNotification;
import app.model.TimedPair;

import app.res.DrawableIds;
import app.res.ViewIds;

import app.timer.IntentTimer;
import app.timer.ScoreHistory;
import app.timer.ScoreSink;
import app.timer.TimerDevice;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.util.ArrayUtils;
import app.util.BluetoothUtils;
import app.util.ActivityHelper;
import app.util.NumberFormatter;
import app.util.StageTextFormatter;
import app.util.StringUtils;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Subclasses implement persistScore, initLayout and getLayoutId. onCreate is final, so subclass
 * view setup belongs in initLayout, which runs only after shooter, stage, score and any tabs are
 * ready.
 */
public abstract class ScoresEditActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, ScoreTimer.TimerCallbacks, ScoreSink, TimeFormat {
    public static final int LIGHT_GREY = Color.parseColor("#E0E0E0");

    /**
     * Working result for this screen. onActivityResult replaces it for result code 83, and for 85
     * when a score comes back. finishWithResult puts it into every result intent.
     */
    public StageResult score;
    /**
     * Comes from the intent extra indexStage and is used directly in stages.get, so the caller
     * must pass a valid index into match.getStages().
     */
    public int stageIndex;
    /**
     * Flipped by the speak menu item, which stores the new value under scoresEditTTS and then
     * creates or shuts down tts.
     */
    public boolean ttsEnabled;
    /**
     * Stays null until speech is switched on from the menu; speak and shutdownTts both check for
     * null.
     */
    public TextToSpeech tts;
    /**
     * Loaded in onCreate from scoresEditDecimal, default true, toggled by the decimal menu item
     * and reported through isDecimalEnabled.
     */
    public boolean decimalPoint;
    public String shooterId;
    /**
     * Read from the intent and only passed back unchanged in result intents.
     */
    public int listNumber;

    /**
     * Stored scorecard for this stage and shooter, recalculated in onCreate, or null when none
     * exists. hasUnsavedChanges builds its baseline from it, and needsSave receives it in
     * saveScores.
     */
    public StageResult existingScore;
    /**
     * Keys of the stages shown as tabs. onCreate replaces a missing extra with an empty set, so it
     * is never null after setup.
     */
    public HashSet<String> lockedStages;
    /**
     * Set by connectTimer and set back to null in onPause; every use first checks for null because
     * device callbacks can arrive at any time.
     */
    public TimerDevice timerConnection;
    /**
     * Timestamp of the last timer start, set by the start button or a timer tick. onShotsRecorded
     * stores it as start<index> and clears it after an updateScore save.
     */
    public String lastStartTime;

    public Stage stage;

    public Match match;

    public Shooter shooter;

    /**
     * The row listeners write these arrays by scoring-item position, so each needs one slot per
     * scoring item before any row is touched; binary items hold only 0 or 1.
     */
    public int[] plusCounts;
    public int[] minusCounts;
    /**
     * From the roID extra; when present onCreate adds it to the score as the ro field.
     */
    public String roId;
    /**
     * Lazily filled by getTimer from the scoresEditTimer preference and then reused.
     */
    public Competitor timerSetting;
    /**
     * timeStamp of the previous onShotsRecorded batch that reached an edit field, or -1 before the
     * first. A different timeStamp may move input on to the next field.
     */
    public long lastTimeStamp = -1;
    /**
     * Created near the end of onCreate; connectTimer logs to it, so no timer may connect before
     * onCreate has finished.
     */
    public FirebaseAnalytics analytics;

    /**
     * Save-and-exit button of the confirm dialog. It sets marked before saveScores because
     * saveScores shows the verify-time dialog again while marked is false. Result -1 is
     * Activity.RESULT_OK, sent with stage index -1.
     */
    public DialogInterface.OnClickListener saveAndExitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            score.disqualified = false;
            // Tags and comment survive only for a disqualified shooter or a noScoring or sdq
            // score; any other score loses them. The same rule runs before every save and review
            // below.
            if (!shooter.disqualifiedFlag && !score.noScoring && !score.sdq) {
                score.tags = null;
                score.comment = null;
            }
            score.marked = true;
            if (saveScores()) {
                finishWithResult(-1, -1);
            }
        }
    };

    /**
     * Reshoot button of the confirm dialog. It persists, logs and opens the reshoot review itself
     * without calling saveScores, so there is no verify-time check, no saveCurrentScores and no
     * deleteScore on this path. addField is called on whatever createReshoot returns.
     */
    public DialogInterface.OnClickListener reshootListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            persistScore(score);
            AppState.submitScoreLog(ScoresEditActivity.this, shooterId, score, stage, StringUtils.nowTimestamp());
            AppState.logScore(score, stage, false);
            AppState.setMatchCreationMode(false, match.id);
            ScoresReviewActivity.createReshoot(ScoresEditActivity.this, score, shooter, roId, stage, lockedStages)
                    .addField("from", getString(R.string.scores_review_edit_reshooot));
            finishWithResult(-1, -1);
        }
    };

    public abstract void persistScore(StageResult score);

    public abstract void initLayout(Bundle bundle);

    public abstract int getLayoutId();

    /**
     * Wraps AppState.saveCurrentDefinition so that any Exception becomes a short toast and a false
     * return instead of propagating.
     */
    public static boolean saveMatchSafely(Context context) {
        boolean ok;
        try {
            AppState.saveCurrentDefinition();
            ok = true;
        } catch (Exception e) {
            ok = false;
            Toast.makeText(context, context.getString(R.string.error_save_match, e.toString()), Toast.LENGTH_SHORT).show();
        }
        return ok;
    }

    /**
     * Same pattern as saveMatchSafely, for AppState.saveCurrentScores; saveScores relies on the
     * false return to keep the screen open.
     */
    public static boolean saveScoresSafely(Context context) {
        boolean ok;
        try {
            AppState.saveCurrentScores();
            ok = true;
        } catch (Exception e) {
            ok = false;
            Toast.makeText(context, context.getString(R.string.error_save_scores, e.toString()), Toast.LENGTH_SHORT).show();
        }
        return ok;
    }

    /**
     * Wires the label control of edit field fieldIndex, whose score key is "string" + fieldIndex
     * (for example "string2"). A long click picks a whole recorded string from ScoreHistory and a
     * click lists the shot times already stored for the field. Does nothing when control is null.
     */
    public void bindStringField(final int fieldIndex, final EditText editText, final TextView control, final ImageView indicator) {
        if (control == null) {
            return;
        }
        control.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                TreeMap<String, ScoreHistory.Entry> entries = ScoreHistory.getEntries(ScoresEditActivity.this);
                if (entries.isEmpty()) {
                    Dialogs.showSimpleDialog(ScoresEditActivity.this, R.string.scores_edit_string_history_empty);
                    return true;
                } else {
                    final ScoreHistoryAdapter adapter = new ScoreHistoryAdapter(ScoresEditActivity.this, entries);
                    new AlertDialog.Builder(ScoresEditActivity.this).setTitle(R.string.scores_edit_string_history).setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ScoreHistory.Entry entry = (ScoreHistory.Entry) adapter.getItem(which);
                            TreeMap values = entry.values;
                            // A history entry with no values leaves the dialog open and the field
                            // unchanged.
                            if (values.isEmpty()) {
                                return;
                            }
                            // values is a raw TreeMap, hence the casts. The value at the highest
                            // key becomes the field time: for {1: 1.23, 2: 2.5, 3: 4.07} the field
                            // shows formatTime(4.07).
                            Double lastTime = (Double) values.get(values.lastKey());
                            String timeText = formatTime(lastTime);
                            editText.setText(timeText);
                            editText.setSelection(timeText.length());
                            // All times of the chosen entry are stored sorted in ascending order,
                            // with the entry key as the field's suffix, and then written to both
                            // the score and AppState.
                            ArrayList times = new ArrayList(values.values());
                            Collections.sort(times);
                            indicator.setVisibility(View.VISIBLE);
                            score.putTimes("string" + fieldIndex, times, entry.key);
                            persistScore(score);
                            AppState.saveScores(score, stage);
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.dialogs_cancel, null).setCancelable(true).create().show();
                    return true;
                }
            }
        });
        control.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // fieldId is read before the dialog opens so that the remove path stores the
                // shortened list under the same suffix.
                double[] times = score.getTimesFromField("string" + fieldIndex);
                final String fieldId = score.getSuffix("string" + fieldIndex);
                final ShotTimeAdapter adapter = new ShotTimeAdapter(ScoresEditActivity.this, times, editText.getText().toString());
                ListView listView = new ListView(ScoresEditActivity.this);
                listView.setAdapter(adapter);
                final AlertDialog dialog = new AlertDialog.Builder(ScoresEditActivity.this).setTitle(getString(R.string.scores_edit_shot_times, control.getText())).setView(listView).setPositiveButton(R.string.dialogs_cancel, null).setCancelable(true).create();
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Choosing a listed time puts it into the edit field, shows the indicator,
                        // re-puts the field's TimedPair and saves to AppState.
                        TimedPair field = score.getFieldEntry("string" + fieldIndex);
                        String timeText = formatTime((Double) adapter.getItem(position));
                        editText.setText(timeText);
                        editText.setSelection(timeText.length());
                        indicator.setVisibility(View.VISIBLE);
                        score.putField(field);
                        persistScore(score);
                        AppState.saveScores(score, stage);
                        dialog.dismiss();
                    }
                });
                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                        // A long press closes the list and asks for confirmation. On OK, position
                        // is mapped through adapter.keys to the entry to remove, and the remaining
                        // times are stored sorted under the same suffix.
                        final String timeText = formatTime((Double) adapter.getItem(position));
                        dialog.dismiss();
                        Dialogs.showMessageDialog(ScoresEditActivity.this, getString(R.string.scores_edit_shot_time_remove, timeText), R.string.dialogs_cancel, R.string.dialogs_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                adapter.times.remove(adapter.keys.get(position));
                                ArrayList times = new ArrayList(adapter.times.values());
                                Collections.sort(times);
                                score.putTimes("string" + fieldIndex, times, fieldId);
                                AppState.saveScores(score, stage);
                            }
                        });
                        return true;
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Runs on every onResume, since onPause drops the connection. The button appears only when
     * Bluetooth is on or an intent timer is listed, a timer is configured and every required
     * permission is granted; a missing timer hides it.
     */
    public void setupTimerButton() {
        final View button = findViewById(ViewIds.timer_button);
        if (button == null) {
            return;
        }
        if (BluetoothUtils.isBluetoothEnabled(this) || !IntentTimer.listTimers(this).isEmpty()) {
            final Competitor timer = getTimer();
            if (timer == null) {
                button.setVisibility(View.GONE);
                return;
            }
            String[] permissions = BluetoothUtils.getRequiredPermissions();
            int i = permissions.length;
            int i2 = 0;
            while (i2 < i) {
                // 0 is PackageManager.PERMISSION_GRANTED. The first permission not granted ends
                // setup before connectTimer, and the button's visibility stays as it was.
                if (ContextCompat.checkSelfPermission(this, permissions[i2]) == 0) {
                    i2++;
                } else {
                    return;
                }
            }
            // The keyboard is hidden when the timer is connected so that times can go into the
            // edit fields.
            connectTimer(timer);
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(button.getWindowToken(), 0);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // With a connection that is not live, a click pulls results. With no
                        // connection, or when describe() returns false, it reconnects. When the
                        // connection is live and describe() returns true, nothing happens.
                        if (timerConnection != null && !timerConnection.isLive()) {
                            Toast.makeText(ScoresEditActivity.this, R.string.scores_edit_shot_time_get, Toast.LENGTH_SHORT).show();
                            timerConnection.pullResults();
                        } else if (timerConnection == null || !timerConnection.describe()) {
                            connectTimer(timer);
                            return;
                        }
                    } catch (Exception e) {
                        // Device exceptions are reported and swallowed so that a timer fault does
                        // not end the click handler with an exception.
                        ErrorReporter.getInstance().report(e);
                    }
                }
            });
            button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        // A long press on a connection that is not live opens the start/stop
                        // dialog; otherwise it reconnects unless describe() returns true. Every
                        // path consumes the event.
                        if (timerConnection != null && !timerConnection.isLive()) {
                            showTimerDialog(timer);
                            return true;
                        }
                        if (timerConnection == null) {
                            connectTimer(timer);
                            return true;
                        } else if (timerConnection.describe()) {
                            return true;
                        } else {
                            connectTimer(timer);
                            return true;
                        }
                    } catch (Exception e) {
                        ErrorReporter.getInstance().report(e);
                        return true;
                    }
                }
            });
        } else {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Chrono stages get only return and save-and-exit; every other score type also gets the
     * reshoot button.
     */
    public void showConfirmDialog(int message, CharSequence details) {
        if (stage.scoreType == Stage.ScoreType.ScoreType_Chrono) {
            Dialogs.showSequenceDialog(this, message, details, R.string.dialogs_return, R.string.dialogs_save_and_exit, saveAndExitListener);
        } else {
            Dialogs.showNeutralSequenceDialog(this, message, details, R.string.dialogs_return, R.string.dialogs_save_and_exit, saveAndExitListener, R.string.scores_review_edit_reshooot, reshootListener);
        }
    }

    /**
     * Errors from shutdown are ignored so that onPause and the menu toggle always go on.
     */
    public void shutdownTts() {
        try {
            if (tts != null) {
                tts.shutdown();
            }
        } catch (Exception e) {
        }
    }

    public void speak(String text) {
        if (tts != null) {
            // 1 is TextToSpeech.QUEUE_ADD, so each announcement waits for the previous one to
            // finish instead of cutting it off.
            tts.speak(text, 1, null);
        }
    }

    /**
     * Clears disqualified and the from field and applies the tag rule before opening review. The
     * RO id comes from the score's own ro field, which onCreate set from roID when one was given.
     */
    public void openScoreReview(StageResult score, int indexStage, boolean recalculate) {
        score.disqualified = false;
        score.removeField("from");
        if (!shooter.disqualifiedFlag && !score.noScoring && !score.sdq) {
            score.tags = null;
            score.comment = null;
        }
        String roId = score.getFieldValue("ro");
        ActivityScoresShootersList.startReviewActivity(this, shooterId, roId, stage, score, shooter.squad, indexStage, recalculate, lockedStages);
    }

    /**
     * Every button dismisses the dialog. Start also records lastStartTime, but only when a
     * connection exists; stop calls register on the device.
     */
    public void showTimerDialog(final Competitor timer) {
        View view = getLayoutInflater().inflate(R.layout.start_timer, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        view.findViewById(ViewIds.timer_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(ScoresEditActivity.this, R.string.scores_edit_shot_time_beep, Toast.LENGTH_SHORT).show();
                if (timerConnection != null) {
                    timerConnection.startTimer();
                    lastStartTime = StringUtils.nowTimestamp();
                }
                dialog.dismiss();
            }
        });
        view.findViewById(ViewIds.timer_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timerConnection != null) {
                    timerConnection.register();
                }
                dialog.dismiss();
            }
        });
        // Info text is the timer's notes, else timer.describe(); when both are blank the info row
        // stays hidden.
        String notes = timer.notes;
        if (StringUtils.isBlank(notes)) {
            notes = timer.describe();
        }
        if (!StringUtils.isBlank(notes)) {
            TextView info = (TextView) view.findViewById(ViewIds.timer_info);
            info.setVisibility(View.VISIBLE);
            info.setText(notes);
        }
        // The advanced-settings button shows only for a known device type that is timed or has an
        // id range; an unknown organization name gives a null type and no button.
        TimerDevice.DeviceType type = TimerDevice.DeviceType.fromName(timer.organization);
        if (type != null && (type.isTimed() || type.getIdRange() != null)) {
            View advanced = view.findViewById(ViewIds.timer_settings);
            advanced.setVisibility(View.VISIBLE);
            advanced.setOnClickListener(new TimerButtonClickListener(this, dialog, timer));
        }
        view.findViewById(ViewIds.timer_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Finishes only when saveScores returns true, so a verify-time dialog or a failed save leaves
     * the screen open.
     */
    public void saveAndFinish(int requestCode, int scoreIndex) {
        score.disqualified = false;
        if (!shooter.disqualifiedFlag && !score.noScoring && !score.sdq) {
            score.tags = null;
            score.comment = null;
        }
        if (saveScores()) {
            finishWithResult(requestCode, scoreIndex);
        }
    }

    /**
     * -1 means no verify-time step. A subclass that returns a string resource makes saveScores,
     * onReview and validateAndFinish show that text plus the summed times for confirmation.
     */
    public int getVerifyTimeMessageId() {
        return -1;
    }

    /**
     * Builds the same row as createScoreRow but adds it to layout itself. A binary item becomes a
     * checkbox counting 0 or 1; any other item becomes label, count, minus and plus at child
     * positions 0 to 3. For name Miss, 5 points and plus false, the label reads "Miss (-5)".
     */
    public void addScoreRow(TableLayout layout, ScoringItem item, final boolean plus, final int index) {
        LinearLayout row;
        if (item.binary) {
            row = (LinearLayout) getLayoutInflater().inflate(R.layout.penbon_score_row_cb, null);
            CheckBox checkbox = (CheckBox) row.getChildAt(0);
            checkbox.setText(item.name + " (" + (plus ? "+" : "-") + item.points + ")");
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (plus) {
                        plusCounts[index] = isChecked ? 1 : 0;
                    } else {
                        minusCounts[index] = isChecked ? 1 : 0;
                    }
                    persistScore(score);
                }
            });
        } else {
            row = (LinearLayout) getLayoutInflater().inflate(R.layout.penbon_score_row_button, null);
            ((TextView) row.getChildAt(0)).setText(item.name + " (" + (plus ? "+" : "-") + item.points + ")");
            final TextView count = (TextView) row.getChildAt(1);
            ((Button) row.getChildAt(2)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The count text is parsed with 0 for anything that is not a number, and the
                    // result never drops below 0: "3" gives 2 and "0" stays 0.
                    int value = Math.max(0, NumberFormatter.parseIntOrDefault(count.getText().toString(), 0) - 1);
                    if (plus) {
                        plusCounts[index] = value;
                    } else {
                        minusCounts[index] = value;
                    }
                    count.setText(Integer.toString(value));
                    persistScore(score);
                }
            });
            ((Button) row.getChildAt(3)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Plus has no upper limit; each tap adds one to the parsed count.
                    int value = NumberFormatter.parseIntOrDefault(count.getText().toString(), 0) + 1;
                    if (plus) {
                        plusCounts[index] = value;
                    } else {
                        minusCounts[index] = value;
                    }
                    count.setText(Integer.toString(value));
                    persistScore(score);
                }
            });
        }
        layout.addView(row);
    }

    /**
     * No divider goes before the first child, so dividers sit only between rows. -1 is
     * MATCH_PARENT, giving a full-width, one-pixel line whose visibility follows gone.
     */
    public void addDivider(LinearLayout parentLayout, boolean gone) {
        if (parentLayout.getChildCount() != 0) {
            View divider = new View(this);
            divider.setBackgroundColor(AccessGate.dividerColor);
            divider.setLayoutParams(new LinearLayout.LayoutParams(-1, 1));
            divider.setVisibility(gone ? View.GONE : View.VISIBLE);
            parentLayout.addView(divider);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * false keeps the speak item out of the menu; subclasses return true to offer speech.
     */
    public boolean supportsTts() {
        return false;
    }

    /**
     * The decimal-point menu item appears only when the stage passes passesScoreRule.
     */
    public boolean supportsDecimal() {
        return stage.passesScoreRule();
    }

    @Override
    public boolean isDecimalEnabled() {
        return decimalPoint;
    }

    /**
     * An organization name with no matching device type does nothing. For a finished timer, points
     * is first set to the stage's time limit for the match, and the device is then created with
     * this activity as both context and callback.
     */
    public void connectTimer(Competitor timer) {
        TimerDevice.DeviceType type = TimerDevice.DeviceType.fromName(timer.organization);
        if (type != null) {
            if (timer.finished) {
                timer.points = stage.timeLimitFor(match);
            }
            timerConnection = type.createDevice(this, this, timer);
            Bundle bundle = new Bundle();
            bundle.putString("uuid", match.id);
            bundle.putString("type", match.type.key);
            bundle.putString("timerName", timer.code);
            bundle.putString("timerType", timer.organization);
            analytics.logEvent("timerConnected", bundle);
        }
    }

    /**
     * Same row layout and listeners as addScoreRow, but the row is returned for the caller to
     * place. index must be valid in items, since the item comes from items.get(index).
     */
    public LinearLayout createScoreRow(ArrayList<ScoringItem> items, final boolean plus, final int index) {
        LinearLayout row;
        final ScoringItem item = items.get(index);
        if (item.binary) {
            row = (LinearLayout) getLayoutInflater().inflate(R.layout.penbon_score_row_cb, null);
            CheckBox checkEditText = (CheckBox) row.getChildAt(0);
            checkEditText.setText(item.name + " (" + (plus ? "+" : "-") + item.points + ")");
            checkEditText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (plus) {
                        plusCounts[index] = isChecked ? 1 : 0;
                    } else {
                        minusCounts[index] = isChecked ? 1 : 0;
                    }
                    persistScore(score);
                }
            });
        } else {
            row = (LinearLayout) getLayoutInflater().inflate(R.layout.penbon_score_row_button, null);
            ((TextView) row.getChildAt(0)).setText(item.name + " (" + (plus ? "+" : "-") + item.points + ")");
            final TextView count = (TextView) row.getChildAt(1);
            ((Button) row.getChildAt(2)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int value = Math.max(0, NumberFormatter.parseIntOrDefault(count.getText().toString(), 0) - 1);
                    if (plus) {
                        plusCounts[index] = value;
                    } else {
                        minusCounts[index] = value;
                    }
                    count.setText(Integer.toString(value));
                    persistScore(score);
                }
            });
            ((Button) row.getChildAt(3)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int value = NumberFormatter.parseIntOrDefault(count.getText().toString(), 0) + 1;
                    if (plus) {
                        plusCounts[index] = value;
                    } else {
                        minusCounts[index] = value;
                    }
                    count.setText(Integer.toString(value));
                    persistScore(score);
                }
            });
        }
        return row;
    }

    /**
     * Adds a tab, in match order, for each stage that is locked or is the current stage, and fills
     * tabStages so that tab position i maps to tabStages.get(i). A missing or incomplete scorecard
     * gets a "[?] " prefix. With stages A, B, C, locked {A, C} and current C, the tabs are A and C
     * and the result is 1.
     */
    public int populateTabs(TabLayout tabs, ArrayList<Stage> stages, ArrayList<Stage> tabStages) {
        int selectedStage = 0;
        int index = 0;
        for (int i = 0; i < stages.size(); i++) {
            Stage check = stages.get(i);
            if (lockedStages.contains(check.key) || this.stage.key.equals(check.key)) {
                tabStages.add(check);
                String text = check.label();
                StageResult result = check.getScorecard(shooterId);
                if (result == null || result.completionState != 1) {
                    text = "[?] " + text;
                }
                tabs.addTab(tabs.newTab().setText(text));
                // Inclusion compares keys but selection compares object identity, so the current
                // stage must be the same object as the one in the list.
                if (check == this.stage) {
                    selectedStage = index;
                }
                index++;
            }
        }
        return selectedStage;
    }

    /**
     * Returns the field that already has focus. Otherwise it focuses field 0 when it is the only
     * field or is blank. In any other case it shows a toast asking for a field to be picked and
     * returns -1, which makes onShotsRecorded skip writing. An empty list gives -1.
     */
    public int focusFirstEmpty(List<EditText> fields) {
        if (fields.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < fields.size(); i++) {
            if ((fields.get(i)).hasFocus()) {
                return i;
            }
        }
        EditText first = fields.get(0);
        if (fields.size() == 1 || StringUtils.isBlank(first.getText().toString())) {
            first.requestFocus();
            return 0;
        }
        Toast.makeText(this, R.string.scores_edit_string_select, Toast.LENGTH_SHORT).show();
        return -1;
    }

    /**
     * The return type is inferred from the assignment target, so callers need no cast.
     */
    public <T extends View> T findViewByIdGeneric(int id) {
        return findViewById(id);
    }

    /**
     * Default with no fields, so onShotsRecorded writes nothing. Subclasses return their time
     * fields in order, matched one to one by getIndicatorViews.
     */
    public List<EditText> getEditFields() {
        return Collections.emptyList();
    }

    public List<ImageView> getIndicatorViews() {
        return Collections.emptyList();
    }

    /**
     * Every time shown in fields, toasts, speech and dialogs goes through here, so subclasses can
     * override the format in one place.
     */
    public String formatTime(double seconds) {
        return NumberFormatter.formatTwoDecimals(seconds);
    }

    /**
     * Parsed once from scoresEditTimer in applicationPREFS and cached in timerSetting. A null
     * result means no timer: setupTimerButton hides the button and onCreate requests no
     * permissions.
     */
    public Competitor getTimer() {
        if (timerSetting == null) {
            timerSetting = Competitor.parse(getSharedPreferences("applicationPREFS", MODE_PRIVATE).getString("scoresEditTimer", null));
        }
        return timerSetting;
    }

    /**
     * With more than one edit field it speaks the string number and the time, such as string 2 and
     * its time; with one field only the time.
     */
    public String speakTitle(int stringIndex, String timeText) {
        return getEditFields().size() > 1 ? getString(R.string.scores_edit_speak_string_title, Integer.toString(stringIndex), timeText) : getString(R.string.scores_edit_speak_time_title, timeText);
    }

    /**
     * Rebuilds the baseline from existingScore, recalculated against AppState.currentMatch, calls
     * persistScore to pull the widget state into score, and compares the two with sameResult. Each
     * call therefore writes widgets into score. A null score counts as unchanged.
     */
    public boolean hasUnsavedChanges() {
        if (score != null) {
            Match match = AppState.currentMatch;
            StageResult expectedResult = new StageResult(existingScore, shooter.getKey(), stage);
            expectedResult.recalculate(match, shooter, stage, match.hasTag("ipsc"));
            persistScore(score);
            return !StageResult.sameResult(expectedResult, score, stage);
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For result codes 85, 83 and 86, data is read without a null check, so those results must
        // come with an intent. super is called after every branch.
        if (resultCode == 85) {
            StageResult result = (StageResult) data.getSerializableExtra("score");
            if (result == null) {
                result = this.score;
            } else {
                this.score = result;
            }
            // Result 85 reopens review with the returned score, or with the current one when none
            // came back.
            openScoreReview(result, stageIndex, true);
        } else if (resultCode == 82) {
            finish();
        } else if (resultCode == 83) {
            // The returned score is saved through validateAndFinish with savePresent true. It is
            // used when no scorecard is stored or the score differs from it; otherwise the
            // AppState entry is deleted and the screen cancels.
            score = (StageResult) data.getSerializableExtra("score");
            if (stage.getScorecard(shooter.getKey()) == null || hasUnsavedChanges()) {
                validateAndFinish(true, -1, -1);
            } else {
                AppState.deleteScore(stage, shooterId);
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        } else if (resultCode == 86) {
            // Result 86 is passed to this screen's caller as 85 with the returned stage index and
            // locked stages; unlike finishWithResult this intent carries no score.
            int indexStage = data.getIntExtra("indexStage", -1);
            HashSet<String> lockedStages = (HashSet) data.getSerializableExtra("lockedStages");
            Intent intent = new Intent();
            intent.putExtra("shooterID", shooterId);
            intent.putExtra("listNumber", listNumber);
            intent.putExtra("indexStage", indexStage);
            intent.putExtra("lockedStages", lockedStages);
            setResult(85, intent);
            finish();
        } else if (resultCode == 88) {
            // Result 88 is handed to IntentTimer.readResult, which receives results from an
            // external timer app.
            IntentTimer.readResult(this, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Same leave rule as the home button and the back key. Changes go through validateAndFinish;
     * otherwise the AppState entry for this stage and shooter is deleted and the screen cancels.
     */
    public void onBackButton(View view) {
        // Because hasUnsavedChanges calls persistScore, the widget state is pulled into score
        // before the decision.
        if (hasUnsavedChanges()) {
            validateAndFinish(false, -1, -1);
        } else {
            AppState.deleteScore(stage, shooterId);
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        Toolbar toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        // A blocked app stops here with score, stage and shooter still null; hasUnsavedChanges
        // then reports nothing to save and the menu skips the decimal item.
        if (AccessGate.isBlocked(getApplication())) {
            return;
        }
        this.decimalPoint = getSharedPreferences("applicationPREFS", MODE_PRIVATE).getBoolean("scoresEditDecimal", true);
        Intent intent = getIntent();
        shooterId = intent.getStringExtra("shooterID");
        // Without a shooterID extra the screen closes at once with no result.
        if (shooterId == null) {
            finish();
            return;
        }
        this.stageIndex = intent.getIntExtra("indexStage", -1);
        this.listNumber = intent.getIntExtra("listNumber", -1);
        this.lockedStages = (HashSet) intent.getSerializableExtra("lockedStages");
        if (this.lockedStages == null) {
            this.lockedStages = new HashSet();
        }
        this.match = AppState.currentMatch;
        shooter = match.findShooter(shooterId);
        final ArrayList<Stage> stages = match.getStages();
        // An unknown shooter or a match without stages also closes the screen before anything else
        // runs.
        if (shooter == null || stages.isEmpty()) {
            finish();
            return;
        }
        this.stage = stages.get(this.stageIndex);
        ActionBar ab = getSupportActionBar();
        ab.setTitle(shooter.describe(match.type, match.nameFormat));
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        final boolean isIpsc = match.hasTag("ipsc");
        // The stored scorecard is recalculated first so that later comparisons use the current
        // match rules.
        this.existingScore = stage.getScorecard(shooter.getKey());
        if (this.existingScore != null) {
            this.existingScore.recalculate(match, shooter, stage, isIpsc);
        }
        // The score comes from the intent first, then AppState.readScore. Failing both, it is a
        // copy of the stored scorecard without its rs, ss and ro fields.
        this.score = (StageResult) intent.getSerializableExtra("score");
        if (this.score == null) {
            this.score = AppState.readScore(this.stage, shooter.getKey());
        }
        if (this.score == null) {
            this.score = new StageResult(this.existingScore, shooter.getKey(), stage);
            this.score.removeField("rs");
            this.score.removeField("ss");
            this.score.removeField("ro");
        }
        // The roID extra is applied after the fallback copy has removed ro, so a given RO always
        // wins.
        this.roId = intent.getStringExtra("roID");
        if (this.roId != null) {
            this.score.addField("ro", this.roId);
        }
        // Device id and name are stamped on the score each time the screen opens.
        this.score.deviceId = AppState.deviceUuid;
        this.score.deviceName = AppState.deviceName;
        this.score.recalculate(match, shooter, stage, isIpsc);
        // The working score reuses the stored scorecard's sortedResults.
        if (this.existingScore != null) {
            this.score.sortedResults = this.existingScore.sortedResults;
        }
        // Fewer than two locked stages show the stage title as subtitle instead of tabs.
        if (this.lockedStages.size() < 2) {
            ab.setSubtitle(stage.title());
        } else {
            final TabLayout tabs = (TabLayout) findViewByIdGeneric(ViewIds.tabs);
            tabs.setVisibility(View.VISIBLE);
            ArrayList<Stage> tabStages = new ArrayList();
            int selectedStage = populateTabs(tabs, stages, tabStages);
            scrollTabTo(tabs, selectedStage);
            final ArrayList<Stage> arrayList = tabStages;
            tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Leaving for another stage persists first. A changed score has the tag rule
                    // applied and is recalculated; when it is complete it must save, and a failed
                    // save scrolls back and stays. An unchanged score deletes the AppState entry.
                    // The result is 84 when this stage then has no scorecard, else 85, with the
                    // clicked stage's index in the full stage list.
                    Stage clickedStage = arrayList.get(tabs.getSelectedTabPosition());
                    if (clickedStage != stage) {
                        persistScore(score);
                        if (hasUnsavedChanges()) {
                            score.disqualified = false;
                            if (!shooter.disqualifiedFlag && !score.noScoring && !score.sdq) {
                                score.tags = null;
                                score.comment = null;
                            }
                            score.recalculate(match, shooter, stage, isIpsc);
                            if (score.completionState == 1 && !saveScores()) {
                                // The delayed reselect lands on the current stage, for which this
                                // listener does nothing.
                                scrollTabTo(tabs, arrayList.indexOf(stage));
                                return;
                            }
                        } else {
                            AppState.deleteScore(stage, shooterId);
                        }
                        finishWithResult(stage.getScorecard(shooterId) == null ? 84 : 85, stages.indexOf(clickedStage));
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {}

                @Override
                public void onTabReselected(TabLayout.Tab tab) {}
            });
        }
        // initLayout runs only after score and stage are final; analytics is created after it, and
        // Bluetooth permissions are requested only when a timer is configured.
        initLayout(savedInstanceState);
        this.analytics = FirebaseAnalytics.getInstance(this);
        if (getTimer() != null) {
            ActivityHelper.requestPermissions(this, BluetoothUtils.getRequiredPermissions());
        }
    }

    /**
     * Items are added in code: speak when supported, decimal point when supported, then a
     * stage-title item that opens stage statistics.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final SharedPreferences prefs = getSharedPreferences("applicationPREFS", MODE_PRIVATE);
        if (supportsTts()) {
            MenuItem item = menu.add(R.string.scores_edit_speak);
            item.setIcon(ttsEnabled ? DrawableIds.ic_volume_high : DrawableIds.ic_volume_off);
            // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
            item.setShowAsAction(2);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // ^= flips the field and yields the new value, which picks the icon; commit
                    // writes the preference synchronously.
                    item.setIcon((ttsEnabled ^= true) ? DrawableIds.ic_volume_high : DrawableIds.ic_volume_off);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("scoresEditTTS", ttsEnabled);
                    editor.commit();
                    if (ttsEnabled) {
                        tts = new TextToSpeech(ScoresEditActivity.this, ScoresEditActivity.this);
                    } else {
                        shutdownTts();
                    }
                    return true;
                }
            });
        }
        // stage is checked because onCreate can return before setting it.
        if (stage != null && supportsDecimal()) {
            MenuItem item = menu.add(R.string.scores_edit_decimal_point);
            item.setIcon(decimalPoint ? DrawableIds.decimal : DrawableIds.decimal_off);
            item.setCheckable(true);
            item.setShowAsAction(2);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    item.setIcon((decimalPoint ^= true) ? DrawableIds.decimal : DrawableIds.decimal_off);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("scoresEditDecimal", decimalPoint);
                    editor.commit();
                    return true;
                }
            });
        }
        final Squad squad = AppState.currentMatch.getSquad(getIntent().getIntExtra("indexSquad", -1));
        MenuItem item = menu.add(AppState.currentMatch.getStageTitle(squad, stage));
        // 6 is SHOW_AS_ACTION_ALWAYS combined with SHOW_AS_ACTION_WITH_TEXT.
        item.setShowAsAction(6);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                SharedPreferences prefs = ScoresEditActivity.this.getSharedPreferences("applicationPREFS", Context.MODE_PRIVATE);
                // The statistics use the shooter-list sort order and direction saved in
                // applicationPREFS, defaulting to the regular comparator and 1.
                Dialogs.showNamedMessage(ScoresEditActivity.this, getString(R.string.scores_edit_stage_info), ActivityScoresShootersList.buildStatsText(AppState.currentMatch, squad, stage, shooter, prefs.getString("scoresShooterListSortPref", Comparators.regular.code), prefs.getInt("scoresShooterListAscendingPref", 1), ScoresEditActivity.this.getResources()));
                return true;
            }
        });
        return true;
    }

    /**
     * On yes the score becomes noScoring with the stage label as comment and is returned with
     * result 87 and stageIndex; nothing is saved here.
     */
    public void onDisqualify(View view) {
        Dialogs.showSequenceDialog(this, R.string.scores_edit_dq_title, getString(R.string.scores_edit_dq_message, shooter.buildLabel(AppState.currentMatch.type, AppState.currentMatch.nameFormat)), R.string.dialogs_no, R.string.dialogs_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                score.noScoring = true;
                score.comment = stage.label();
                finishWithResult(87, stageIndex);
            }
        });
    }

    /**
     * Same flow as onDisqualify but sets sdq, returning result 87 with stageIndex.
     */
    public void onDisqualifyStage(View view) {
        Dialogs.showSequenceDialog(this, R.string.scores_edit_dq_stage_title, getString(R.string.scores_edit_dq_stage_message, shooter.buildLabel(AppState.currentMatch.type, AppState.currentMatch.nameFormat)), R.string.dialogs_no, R.string.dialogs_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                score.sdq = true;
                score.comment = stage.label();
                finishWithResult(87, stageIndex);
            }
        });
    }

    /**
     * The yes action marks the score disqualified, stores the chosen notes in altTags (null when
     * none), applies the tag rule, stamps uid with the current time, calls saveScores and then
     * finish() without a result intent.
     */
    public void onDnf(View view) {
        final ArrayList<String> selectedNotes = new ArrayList();
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                score.disqualified = true;
                score.altTags = !selectedNotes.isEmpty() ? selectedNotes : null;
                if (!shooter.disqualifiedFlag && !score.noScoring && !score.sdq) {
                    score.tags = null;
                    score.comment = null;
                }
                score.uid = StringUtils.nowTimestamp();
                saveScores();
                finish();
            }
        };
        final ArrayList<ScoreNote> notes = AppState.currentMatch.scoreNotes;
        // Without score notes a plain yes/no dialog is used; its title and message change when the
        // score is already disqualified.
        if (notes == null || notes.isEmpty()) {
            int title = R.string.scores_edit_dnf_title;
            int message = R.string.scores_edit_dnf_message;
            if (score.disqualified) {
                title = R.string.scores_edit_dnf_remove_title;
                message = R.string.scores_edit_dnf_remove_message;
            }
            Dialogs.showSequenceDialog(this, title, getString(message, shooter.buildLabel(AppState.currentMatch.type, AppState.currentMatch.nameFormat)), R.string.dialogs_no, R.string.dialogs_yes, yesListener);
            return;
        }
        CharSequence[] labels = new CharSequence[notes.size()];
        boolean[] selected = new boolean[notes.size()];
        for (int i = 0; i < labels.length; i++) {
            ScoreNote note = notes.get(i);
            labels[i] = note.name;
            // Notes already stored in altTags start checked when reopening a disqualified score.
            if (this.score.disqualified && this.score.altTags != null && this.score.altTags.contains(note.note)) {
                selected[i] = true;
                selectedNotes.add(note.note);
            }
        }
        // For a score not yet disqualified with nothing preselected, the first note starts
        // checked; notes is non-empty here, so index 0 exists.
        if (!this.score.disqualified && selectedNotes.isEmpty()) {
            selected[0] = true;
            selectedNotes.add(notes.get(0).note);
        }
        new AlertDialog.Builder(this).setTitle(R.string.scores_edit_dnf_title).setMultiChoiceItems(labels, selected, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                ScoreNote note = notes.get(which);
                if (isChecked) {
                    selectedNotes.add(note.note);
                } else {
                    selectedNotes.remove(note.note);
                }
            }
        }).setCancelable(true).setNegativeButton(R.string.dialogs_no, null).setPositiveButton(R.string.dialogs_yes, yesListener).create().show();
    }

    @Override
    public void onInit(int status) {
        // 0 is TextToSpeech.SUCCESS, and -1 and -2 from setLanguage are LANG_MISSING_DATA and
        // LANG_NOT_SUPPORTED; in those cases nothing is spoken.
        if (status == 0) {
            int result = tts.setLanguage(Locale.getDefault());
            if (result != -1 && result != -2) {
                // Matches in the sass name format announce altName before name; all others
                // announce first and last name before name.
                if (Match.MatchType.matchesFormat("sass", AppState.currentMatch.name, AppState.currentMatch.nameFormat)) {
                    speak(shooter.altName + ". " + shooter.name);
                } else {
                    speak(shooter.firstName + " " + shooter.lastName + ". " + shooter.name);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 4 is KeyEvent.KEYCODE_BACK. When the score is unchanged, the entry is deleted and the
        // default back handling closes the screen without calling setResult.
        if (keyCode == 4) {
            if (hasUnsavedChanges()) {
                validateAndFinish(false, -1, -1);
                return true;
            } else {
                AppState.deleteScore(stage, shooterId);
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action bar home button is handled here; every other item returns false.
        if (item.getItemId() != android.R.id.home) {
            return false;
        }
        if (hasUnsavedChanges()) {
            validateAndFinish(false, -1, -1);
        } else {
            AppState.deleteScore(stage, shooterId);
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        return true;
    }

    /**
     * The timer is stopped and dropped on every pause and rebuilt by setupTimerButton in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        shutdownTts();
        if (timerConnection != null) {
            timerConnection.stop();
            timerConnection = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ActivityHelper.handlePermissionResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onConfigurationChanged is called with the current configuration so that subclass
        // overrides see it on each resume.
        onConfigurationChanged(getResources().getConfiguration());
        ((AccessGate) getApplication()).showDeviceInfo((TextView) findViewById(ViewIds.deviceSyncCode), (TextView) findViewById(ViewIds.deviceSSID));
        setupTimerButton();
    }

    /**
     * extraFlag is set and widgets are persisted before the completion check. An incomplete score
     * may still open review when a stored scorecard exists; otherwise only an alert is shown.
     */
    public void onReview(View view) {
        score.extraFlag = true;
        persistScore(score);
        if (score.completionState != 1) {
            if (stage.getScorecard(shooterId) != null) {
                Dialogs.showMessageDialog(this, getString(R.string.scores_edit_incomplete_title), R.string.dialogs_return, R.string.dialogs_open_review, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openScoreReview(score, stageIndex, true);
                    }
                });
                return;
            } else {
                Dialogs.showAlert(this, R.string.scores_edit_incomplete_title, R.string.scores_edit_incomplete_review);
                return;
            }
        }
        // A complete score goes straight to review, unless the subclass asks to verify time;
        // confirming that dialog sets marked so later saves skip it.
        int message = getVerifyTimeMessageId();
        if (message != -1) {
            double sum = ArrayUtils.sum(score.times);
            SpannableStringBuilder details = new SpannableStringBuilder().append(getText(message)).append(getString(R.string.scores_edit_verify_message, formatTime(sum)));
            Dialogs.showSequenceDialog(this, R.string.scores_edit_verify_time_title, details, R.string.dialogs_return, R.string.dialogs_open_review, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    score.marked = true;
                    openScoreReview(score, stageIndex, true);
                }
            });
        } else {
            openScoreReview(score, stageIndex, true);
        }
    }

    // Index of the first field in the trailing run of fields that are blank or hold no positive time
    public int lastEmptyIndex(List<EditText> fields) {
        // For texts "3.1", "", "0" the scan from the end gives 2, then 1, then stops at "3.1" and
        // returns 1. All empty gives 0; an empty list or a filled last field gives -1.
        int lastEmpty = -1;
        for (int i = fields.size() - 1; i >= 0; i--) {
            String timeText = fields.get(i).getText().toString();
            if (StringUtils.isBlank(timeText) || NumberFormatter.parseDoubleOrDefault(timeText, 0.0d) <= 0.0d) {
                lastEmpty = i;
            } else {
                return lastEmpty;
            }
        }
        return lastEmpty;
    }

    /**
     * Device code can call this off the UI thread, so the toast is posted with runOnUiThread; the
     * message is prefixed with the timer code when a timer is set.
     */
    @Override
    public void showMessage(final String message) {
        final Competitor timer = getTimer();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ScoresEditActivity.this, (timer == null ? "" : timer.code + " : ") + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A noScoring score for a shooter not yet disqualified first replaces the shooter with a
     * disqualified copy: group is the score comment or the stage label, a notification is added
     * and the match is saved. From then on the shooter is disqualified and the score is saved
     * straight away.
     */
    public void validateAndFinish(boolean savePresent, int requestCode, int scoreIndex) {
        if (score.noScoring && !shooter.disqualifiedFlag) {
            Shooter newShooter = new Shooter(shooter);
            newShooter.createdAt = StringUtils.nowTimestamp();
            newShooter.squadUpdated = StringUtils.nowTimestamp();
            newShooter.disqualifiedFlag = true;
            newShooter.group = score.comment;
            if (StringUtils.isBlank(newShooter.group)) {
                newShooter.group = stage.label();
            }
            Match match = AppState.currentMatch;
            match.updateShooter(newShooter, null);
            shooter = newShooter;
            MatchNotification tag = new MatchNotification();
            tag.value = StringUtils.nowTimestamp();
            tag.label = getString(R.string.scores_edit_dq_notify, shooter.describe(match.type, match.nameFormat), stage.label());
            match.notifications.add(tag);
            saveMatchSafely(this);
        }
        if (shooter.disqualifiedFlag) {
            saveAndFinish(requestCode, scoreIndex);
            return;
        }
        // Completion state 1 saves at once when savePresent is true; otherwise a confirm dialog
        // asks first, showing the verify-time text while score.marked is false.
        int state = score.computeCompletion(AppState.currentMatch, stage);
        if (state == 1) {
            if (savePresent) {
                saveAndFinish(requestCode, scoreIndex);
                return;
            }
            int message = getVerifyTimeMessageId();
            if (message != -1 && !score.marked) {
                double sum = ArrayUtils.sum(score.times);
                CharSequence details = new SpannableStringBuilder().append(getText(message)).append(getString(R.string.scores_edit_verify_message, formatTime(sum)));
                showConfirmDialog(R.string.scores_edit_verify_time_title, details);
                return;
            }
            showConfirmDialog(R.string.scores_edit_unsaved_title, getString(R.string.scores_edit_unsaved_message));
            return;
        }
        // Any other state explains what is missing. For state 0, USPSA Pistol, IDPA and ICORE
        // non-steel stages get the incomplete message, TimePlus UPL and PRS precision get the
        // same, PRS shots-limited gets the shots text, and any other case reuses the title string
        // as message.
        int title = R.string.scores_edit_incomplete_title;
        int str;
        if (state == 3) {
            str = R.string.scores_edit_missing_time_message;
        } else if (state == 2) {
            str = R.string.scores_edit_incomplete_message;
        } else if (state == 0) {
            Match.MatchType matchType = this.match.type;
            if (matchType != Match.MatchType.USPSA_Pistol && matchType != Match.MatchType.IDPA && (matchType != Match.MatchType.ICORE || stage.scoreType == Stage.ScoreType.ScoreType_IcoreSteel)) {
                if (this.stage.scoreType == Stage.ScoreType.ScoreType_TimePlus_UPL || this.stage.scoreType == Stage.ScoreType.ScoreType_PrsPrecisionRifle) {
                    str = R.string.scores_edit_incomplete_message;
                } else if (this.stage.scoreType == Stage.ScoreType.ScoreType_PrsShotsLimited) {
                    str = R.string.scores_edit_incomplete_shots;
                } else {
                    str = title;
                }
            } else {
                str = R.string.scores_edit_incomplete_message;
            }
        } else {
            str = title;
        }
        showConfirmDialog(title, getString(str));
    }

    /**
     * Returns false when the verify-time dialog is shown instead, or when the save fails. The
     * score log is submitted before saving. The AppState entry is deleted only after the scores
     * are saved.
     */
    public boolean saveScores() {
        int message = getVerifyTimeMessageId();
        if (message != -1 && !score.marked) {
            double sum = ArrayUtils.sum(score.times);
            CharSequence details = new SpannableStringBuilder().append(getText(message)).append(getString(R.string.scores_edit_verify_message, formatTime(sum)));
            showConfirmDialog(R.string.scores_edit_verify_time_title, details);
            return false;
        }
        // The match definition is saved first, unless AccessGate reports the app frozen or
        // needsSave says it is not needed.
        if (!((AccessGate) getApplication()).isFrozen() && match.needsSave(score, existingScore, shooter, stage, AccessGate.deviceKey(this))) {
            saveMatchSafely(this);
        }
        if (shooter.ifPrefix) {
            score.addField("whatif", "Y");
        }
        // Recalculated and stripped of from right before logging, so the log and the stored score
        // share the same final values.
        score.recalculate(match, shooter, stage, match.hasTag("ipsc"));
        score.removeField("from");
        AppState.submitScoreLog(this, shooterId, score, stage, StringUtils.nowTimestamp());
        if (saveScoresSafely(this)) {
            AppState.logScore(score, stage, false);
            AppState.deleteScore(stage, shooterId);
            AppState.setMatchCreationMode(false, match.id);
            return true;
        }
        return false;
    }

    /**
     * scoreIndex is sent as indexStage, alongside shooterID, listNumber, lockedStages and the
     * current score.
     */
    public void finishWithResult(int resultCode, int scoreIndex) {
        Intent intent = new Intent();
        intent.putExtra("shooterID", shooterId);
        intent.putExtra("listNumber", listNumber);
        intent.putExtra("indexStage", scoreIndex);
        intent.putExtra("lockedStages", lockedStages);
        intent.putExtra("score", score);
        setResult(resultCode, intent);
        finish();
    }

    /**
     * A hidden item keeps its row and divider but both are GONE. For three items with ignoreItems
     * {1} on an empty table: row 0, hidden divider, hidden row 1, visible divider, row 2.
     */
    public void addScoreRows(TableLayout layout, ArrayList<ScoringItem> scoringItems, TreeSet<Integer> ignoreItems, boolean plus) {
        for (int i = 0; i < scoringItems.size(); i++) {
            boolean hidden = ignoreItems.contains(i);
            LinearLayout row = createScoreRow(scoringItems, plus, i);
            row.setVisibility(hidden ? View.GONE : View.VISIBLE);
            addDivider(layout, hidden);
            layout.addView(row);
        }
    }

    /**
     * Runs 100 ms later on the calling thread's Looper; index must still be a valid tab then,
     * since getTabAt(index) is selected without a null check.
     */
    public static void scrollTabTo(final TabLayout tabs, final int index) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tabs.setSmoothScrollingEnabled(true);
                tabs.setScrollPosition(index, 0.0f, true);
                tabs.getTabAt(index).select();
            }
        }, 100);
    }

    /**
     * Called from device code, so it runs on the UI thread. 3 is SOFT_INPUT_STATE_ALWAYS_HIDDEN,
     * which keeps the keyboard closed while the timer is active.
     */
    @Override
    public void setTimerIcon(final boolean enabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageButton timerButton = findViewByIdGeneric(ViewIds.timer_button);
                if (timerButton != null) {
                    timerButton.setImageResource(enabled ? DrawableIds.timer : DrawableIds.timer_off);
                    if (enabled) {
                        ScoresEditActivity.this.getWindow().setSoftInputMode(3);
                    }
                }
            }
        });
    }

    @Override
    public void onTimerTick(long who, long time) {
        // Each tick moves the recorded start time to now, so the latest tick before a shot becomes
        // that field's start value.
        this.lastStartTime = StringUtils.nowTimestamp();
    }

    @Override
    public void onTimerData(Map<String, Object> map) {
    }

    /**
     * Posted to the UI thread. An empty times map shows nothing and writes no time, but still
     * updates lastTimeStamp when a field is found.
     */
    @Override
    public void onShotsRecorded(final TreeMap<Integer, Double> times, final long timeStamp, final long eventId, final boolean updateScore) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Competitor timer = getTimer();
                String prefix = timer == null ? null : timer.code;
                boolean shown = !times.isEmpty();
                if (updateScore && shown) {
                    StringBuilder sb = new StringBuilder();
                    if (prefix != null) {
                        sb.append(prefix).append(" : ");
                    }
                    ArrayList<ResultNode> nodes = StageResult.toIntervalRows(times.values());
                    // Up to 20 intervals are shown in full; above that the first 9 and last 9 are
                    // shown around " ... ". For 25 intervals the toast shows 18 values, then
                    // "(25)" and the final time.
                    if (nodes.size() <= 20) {
                        sb.append(StageTextFormatter.appendTextNodes(new SpannableStringBuilder(), nodes, " "));
                    } else {
                        sb.append(StageTextFormatter.appendTextNodes(new SpannableStringBuilder(), nodes.subList(0, 9), " "));
                        sb.append(" ... ");
                        sb.append(StageTextFormatter.appendTextNodes(new SpannableStringBuilder(), nodes.subList(nodes.size() - 9, nodes.size()), " "));
                    }
                    sb.append(" (").append(nodes.size()).append(") ");
                    sb.append(NumberFormatter.formatTwoDecimals((double) times.get(times.lastKey())));
                    Toast.makeText(ScoresEditActivity.this, sb, Toast.LENGTH_SHORT).show();
                    // The history key is eventId formatted as a timestamp, so batches with the
                    // same eventId share one ScoreHistory entry.
                    String key = StringUtils.formatTimestamp(new Date(eventId));
                    ScoreHistory.record(ScoresEditActivity.this, key, times, timerConnection == null ? null : timerConnection.getEntry().code);
                }
                List<EditText> editFields = getEditFields();
                int index = focusFirstEmpty(editFields);
                if (index != -1) {
                    double time = 0.0d;
                    if (shown) {
                        time = times.get(times.lastKey());
                    }
                    int emptyIndex = lastEmptyIndex(editFields);
                    // Input moves to the next field only when a new batch arrives (a timeStamp
                    // different from the last), a next field exists and a trailing empty run
                    // starts elsewhere. With fields "5.20" and empty, focus on 0, lastTimeStamp
                    // 100 and timeStamp 200, index becomes 1; the same timeStamp 100 overwrites
                    // field 0.
                    if (lastTimeStamp != -1 && lastTimeStamp != timeStamp && index + 1 < editFields.size() && emptyIndex != -1 && emptyIndex != index) {
                        index++;
                    }
                    if (shown) {
                        EditText edit = editFields.get(index);
                        edit.requestFocus();
                        edit.setText(formatTime(time));
                        // Fixed and ICORE fixed-time stages with a positive fixedTime color the
                        // time: -65536 is Color.RED when over the limit, -7829368 is Color.GRAY
                        // otherwise.
                        if (stage.scoreType == Stage.ScoreType.ScoreType_Fixed || stage.scoreType == Stage.ScoreType.ScoreType_IcoreFixedTime) {
                            boolean fixedTimeSet = stage.fixedTime > 0.0d;
                            if (fixedTimeSet) {
                                edit.setTextColor(time > stage.fixedTime ? -65536 : -7829368);
                            }
                        }
                        score.putTimes("string" + index, times.values(), timerConnection == null ? null : timerConnection.getEntry().code);
                        if (lastStartTime != null) {
                            score.addField("start" + index, lastStartTime);
                        }
                        // getIndicatorViews must have at least as many entries as getEditFields,
                        // since it is read at the same index.
                        getIndicatorViews().get(index).setVisibility(View.VISIBLE);
                        if (updateScore) {
                            // Speech only follows the single or last field, so multi-string stages
                            // announce once the final string arrives.
                            if (editFields.size() == 1 || index + 1 == editFields.size()) {
                                speak(speakTitle(index + 1, formatTime(time)));
                            }
                            AppState.saveScores(score, stage);
                            lastStartTime = null;
                        }
                    }
                    lastTimeStamp = timeStamp;
                }
            }
        });
    }
}
