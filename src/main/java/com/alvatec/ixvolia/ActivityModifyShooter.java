package com.alvatec.ixvolia;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.base.AccessGate;
import app.base.DeviceInfo;
import app.base.Dialogs;
import app.base.DisplayUtils;
import app.base.AppState;
import app.base.SportData;
import app.base.SquadListAdapter;
import app.res.DrawableIds;
import app.res.ViewIds;
import app.util.ActivityHelper;
import app.util.NfcHelper;
import app.util.NumberFormatter;
import app.util.StageTextFormatter;
import app.util.StringUtils;

import app.model.Competitor;
import app.model.Division;
import app.model.Match;
import app.model.Shooter;
import app.model.Squad;
import app.model.Stage;
import app.model.StageResult;
import app.model.MatchNotification;
import app.model.TimedPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.TreeSet;

public class ActivityModifyShooter extends AppCompatActivity {

    /**
     * Position of the edited shooter in match.shooters, or -1 when adding. onCreate finishes the
     * screen if the value is at or past the end of that list. tryLeave, hasChanges, saveShooter
     * and both save buttons branch on -1.
     */
    public int index = -1;
    /**
     * Read from the "walkon" extra. When true, onCreate checks the walk-on box and takes the squad
     * from the "squad" extra. The save buttons pass !walkOn as warnAboutId, and true skips the
     * no-ID check, so that warning can only appear on screens opened as walk-ons.
     */
    public boolean walkOn = false;
    /**
     * Defaults to true both when the extra is missing and when there are no extras at all. While
     * true, onCreate disables the name, squad and DQ detail fields and hides the email, walk-on,
     * EZWin, more-info, walk-on ID and RO code rows.
     */
    public boolean isPrivate;
    /**
     * Bound once in onCreate and read directly by every later method. They are still null if
     * onCreate returns before binding them.
     */
    public EditText lastNameField, firstNameField, idNumberField,
            teamField, countryField, stateField, emailField, ezwinNumField, dqDetailsField, aliasField;
    public TextView walkOnIdView, nfcIdView;
    public Button divisionButton, classButton, powerFactorButton;
    /**
     * Each TableRow wraps the suggestion LinearLayout of the same name. The watchers fill a layout
     * and show its row, and RowFocusListener hides the row again when its field loses focus.
     */
    public TableRow lastNameRow, firstNameRow, uspsaRow, aliasRow, teamRow;
    public LinearLayout lastNameAcLayout, firstNameAcLayout, uspsaAcLayout, aliasAcLayout, teamAcLayout;
    /**
     * A LinkedHashSet copy keeps the match's order, which sets the default division for a new
     * shooter and the order of the division dialog. When it is empty the match has no divisions,
     * the row is hidden and saveShooter stores "None".
     */
    public LinkedHashSet<String> divisions;
    public ArrayList<String> classes;
    public EditText squadField;
    /**
     * Replaced in onCreate by one box per match category or check-in, in set order. The box labels
     * are the values that get saved.
     */
    public ArrayList<CheckBox> categoryBoxes = new ArrayList<>();
    public ArrayList<CheckBox> checkinBoxes = new ArrayList<>();
    public CheckBox dqCheckBox;
    public CheckBox walkOnCheckBox;
    /**
     * roCode is null or the value of Match.hashRoCode(match id, typed code), loaded from
     * shooter.registration when editing. shooterId is the key of the edited shooter, null when
     * adding; buildShooterId reads it, and saveShooter passes it to renameShooter as the old key.
     */
    public String roCode, shooterId;
    public View walkOnRow;
    /**
     * Set only by the save-and-add-another button. It makes the no-ID dialog, which finishes after
     * its own save, return result code 10 instead of RESULT_OK.
     */
    private boolean addAnother;

    //region Resource ID Arrays and Listeners
    public static final int[] categoryIds = {
            ViewIds.category01, ViewIds.category02, ViewIds.category03, ViewIds.category04, ViewIds.category05,
            ViewIds.category06, ViewIds.category07, ViewIds.category08, ViewIds.category09, ViewIds.category10,
            ViewIds.category11, ViewIds.category12, ViewIds.category13, ViewIds.category14, ViewIds.category15,
            ViewIds.category16, ViewIds.category17, ViewIds.category18, ViewIds.category19, ViewIds.category20,
            ViewIds.category21, ViewIds.category22, ViewIds.category23, ViewIds.category24, ViewIds.category25,
            ViewIds.category26, ViewIds.category27, ViewIds.category28, ViewIds.category29, ViewIds.category30
    };
    /**
     * View IDs handed out by position to the generated category and check-in boxes, 30 of each. An
     * ID lets Android save and restore a box's checked state; boxes past the 30th get none.
     */
    public static final int[] checkinIds = {
            ViewIds.checkin01, ViewIds.checkin02, ViewIds.checkin03, ViewIds.checkin04, ViewIds.checkin05,
            ViewIds.checkin06, ViewIds.checkin07, ViewIds.checkin08, ViewIds.checkin09, ViewIds.checkin10,
            ViewIds.checkin11, ViewIds.checkin12, ViewIds.checkin13, ViewIds.checkin14, ViewIds.checkin15,
            ViewIds.checkin16, ViewIds.checkin17, ViewIds.checkin18, ViewIds.checkin19, ViewIds.checkin20,
            ViewIds.checkin21, ViewIds.checkin22, ViewIds.checkin23, ViewIds.checkin24, ViewIds.checkin25,
            ViewIds.checkin26, ViewIds.checkin27, ViewIds.checkin28, ViewIds.checkin29, ViewIds.checkin30,
    };

    /**
     * Shows team names from match.getTeams() that start with the typed text, compared
     * case-insensitively. For example, typing "ro" lists "Rockets" and "Road Crew" but not
     * "Bronco". An empty field matches every team, because every string starts with "".
     */
    public final class TeamSuggestWatcher implements TextWatcher {
        public final LinearLayout layout;
        public final TableRow row;

        public TeamSuggestWatcher(LinearLayout layout, TableRow row) {
            this.layout = layout;
            this.row = row;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Lower-casing with Locale.ENGLISH keeps the comparison the same whatever the device
            // locale is, for example a Turkish one where 'I' lower-cases differently.
            final String search = s.toString().toLowerCase(Locale.ENGLISH);
            Match match = AppState.currentMatch;
            ArrayList<String> allTeams = match.getTeams();
            ArrayList<String> teams = new ArrayList<>();
            for (int n = 0; n < allTeams.size(); n++) {
                String t = allTeams.get(n);
                if (t.toLowerCase(Locale.ENGLISH).startsWith(search)) {
                    teams.add(t);
                }
            }
            // Old entries are removed on every keystroke so the list always shows only the current
            // matches. The row is hidden when nothing matches.
            layout.removeAllViews();
            if (teams.isEmpty()) {
                row.setVisibility(View.GONE);
            } else {
                // Grey marks the list as open; the click handler below sets it back to white.
                layout.setBackgroundColor(Color.rgb(194, 194, 194));
                row.setVisibility(View.VISIBLE);
            }
            for (int n = 0; n < teams.size(); n++) {
                final String team = teams.get(n);
                // A 1-pixel divider goes before every entry except the first, so n teams produce
                // n-1 dividers.
                if (n != 0) {
                    View v = new View(ActivityModifyShooter.this);
                    v.setBackgroundColor(AccessGate.dividerColor);
                    v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    layout.addView(v);
                }
                TextView tv = new TextView(ActivityModifyShooter.this);
                tv.setHighlightColor(Color.BLUE);
                tv.setTextColor(Color.BLACK);
                tv.setText(team);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
                tv.setTypeface(null, Typeface.ITALIC);
                tv.setGravity(Gravity.CENTER);
                tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // setText fires this watcher again at once, which rebuilds the list for
                        // the chosen name and shows the row. The three lines after it must
                        // therefore run afterwards to clear and hide that list.
                        teamField.setText(team);
                        teamAcLayout.removeAllViews();
                        teamAcLayout.setBackgroundColor(Color.WHITE);
                        teamRow.setVisibility(View.GONE);
                    }
                });
                layout.addView(tv);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Shared by dialogs whose negative button should only close the dialog.
     */
    public static final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }

    };

    /**
     * When the field loses focus, hides its suggestion row and refreshes the walk-on ID preview so
     * that it reflects the edited value.
     */
    public final class RowFocusListener implements View.OnFocusChangeListener {

        public final TableRow row;

        public RowFocusListener(TableRow row) {
            this.row = row;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                row.setVisibility(View.GONE);
                walkOnIdView.setText(buildShooterId());
            }
        }
    }

    /**
     * Hides the soft keyboard as soon as the given view gains focus, using that view's window
     * token. It is used on the EZWin field and the DQ checkbox, which don't need typing.
     */
    public class HideKeyboardOnFocus implements View.OnFocusChangeListener {
        public final View view;

        public HideKeyboardOnFocus(View view) {
            this.view = view;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Suggests past competitors from SportData while a new shooter's name, ID number or alias is
     * typed; onCreate registers it only when index is -1. A tap fills the form, and a long press
     * offers to delete that competitor from the history.
     */
    public final class ShooterSearchWatcher implements TextWatcher {
        // Search field: 0 first name, 1 last name, 2 ID number, 4 alias (SportData.searchCompetitors).
        public final int mode;
        public final LinearLayout layout;
        public final TableRow row;

        public ShooterSearchWatcher(int mode, LinearLayout layout, TableRow row) {
            this.mode = mode;
            this.layout = layout;
            this.row = row;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        /**
         * Clears all four search lists, not only this watcher's own, so at most one list is
         * visible at a time. The team list is left alone.
         */
        public void clearSuggestions() {
            aliasAcLayout.removeAllViews();
            aliasAcLayout.setBackgroundColor(Color.WHITE);
            lastNameAcLayout.removeAllViews();
            lastNameAcLayout.setBackgroundColor(Color.WHITE);
            firstNameAcLayout.removeAllViews();
            firstNameAcLayout.setBackgroundColor(Color.WHITE);
            uspsaAcLayout.removeAllViews();
            uspsaAcLayout.setBackgroundColor(Color.WHITE);
            aliasRow.setVisibility(View.GONE);
            lastNameRow.setVisibility(View.GONE);
            firstNameRow.setVisibility(View.GONE);
            uspsaRow.setVisibility(View.GONE);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The search runs before the old entries are cleared. Each keystroke replaces the
            // whole list, and the row stays hidden when there are no results.
            final Match match = AppState.currentMatch;
            final ArrayList<Competitor> shooters = SportData.searchCompetitors(mode, s.toString(), match);
            clearSuggestions();
            if (shooters.size() != 0) {
                layout.setBackgroundColor(Color.rgb(194, 194, 194));
                row.setVisibility(View.VISIBLE);
            }
            for (int i = 0; i < shooters.size(); i++) {
                final Competitor competitor = shooters.get(i);
                String shooter;
                // Alias mode shows the alias when one is set; every other case shows "Last,
                // First".
                if (mode == 4 && !StringUtils.isBlank(competitor.alias)) {
                    shooter = competitor.alias;
                } else {
                    shooter = competitor.lastName + ", " + competitor.firstName;
                }
                if (i != 0) {
                    View v = new View(ActivityModifyShooter.this);
                    v.setBackgroundColor(AccessGate.dividerColor);
                    v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    layout.addView(v);
                }
                TextView tv = new TextView(ActivityModifyShooter.this);
                tv.setHighlightColor(Color.BLUE);
                tv.setTextColor(Color.BLACK);
                tv.setText(shooter);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
                tv.setTypeface(null, Typeface.ITALIC);
                tv.setGravity(Gravity.CENTER);
                tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passing true as multiEdit makes populateFields reset the squad from the
                        // intent's "squad" extra, blank the EZWin number, uncheck DQ and keep the
                        // current walk-on box state.
                        populateFields(competitor.toShooter(match, -1), true);
                        clearSuggestions();
                    }
                });
                tv.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The dialog cannot be cancelled, so the user must pick Delete or No.
                        new AlertDialog.Builder(ActivityModifyShooter.this)
                                .setMessage(getString(R.string.shooter_edit_delete_history,
                                competitor.lastName, competitor.firstName)).setCancelable(false)
                                .setPositiveButton(R.string.dialogs_delete, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Removes the competitor by key, then clears the lists
                                        // rather than rebuilding them; the user retypes to see the
                                        // updated results.
                                        SportData.removeCompetitor(match, competitor.getKey());
                                        clearSuggestions();
                                    }
                                })
                               .setNegativeButton(R.string.dialogs_no, cancelListener)
                                .create()
                                .show();
                        return true;
                    }
                });
                layout.addView(tv);
            }
        }

        @Override
        public void afterTextChanged(Editable s) { }
    }

    //endregion

    //region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout and toolbar are set before the AccessGate.isBlocked check. When that check is
        // true, nothing below runs and the fields stay unbound.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shooteradd2);
        setSupportActionBar((Toolbar) findViewById(ViewIds.toolbar));
        if (AccessGate.isBlocked(getApplication())) {
            return;
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The "index", "walkon" and "private" extras decide the mode. When editing, the
            // keyboard is kept hidden even though a field takes focus below.
            index = extras.getInt("index", -1);
            walkOn = extras.getBoolean("walkon", false);
            isPrivate = extras.getBoolean("private", true);
            if (index != -1) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        } else {
            index = -1;
            walkOn = false;
            isPrivate = true;
        }
        final Match match = AppState.currentMatch;
        // Guards against an index at or past the end of the list, which would make
        // match.shooters.get fail below.
        if (index >= match.shooters.size()) {
            finish();
            return;
        }
        final Match.MatchType matchType = match.type;
        // The ID label depends on the match type and name format. It serves as the field hint, the
        // clickable label text and part of the no-ID warning.
        String idLabel = matchType.getIdLabel(match.name, match.nameFormat);
        Shooter shooter = (index == -1) ? null : match.shooters.get(index);

        ActionBar actionBar = getSupportActionBar();
        // The title reads "add" for a new shooter, or "edit" followed by the existing shooter's
        // reformatted createdAt.
        actionBar.setTitle(index == -1 ? getString(R.string.shooter_edit_add)
                : getString(R.string.shooter_edit_edit) + " " + StringUtils.reformatTimestamp(shooter.createdAt));
        actionBar.setSubtitle(match.name);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        squadField = (EditText) findViewById(ViewIds.shooter_squad_spinner);
        // Starting at "0" means a new shooter left without a squad saves with squad 0.
        squadField.setText("0");
        // beforeTextChanged records the text before each edit. onTextChanged passes it to
        // digitsOrAtMost with the same 999 cap that saveShooter enforces; when that call returns
        // the previous text, setText restores it and undoes the keystroke. The early return skips
        // callbacks where the text did not change.
        squadField.addTextChangedListener(new TextWatcher() {
            String previous = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().equals(previous)) {
                    return;
                }
                String checked = StringUtils.digitsOrAtMost(previous, squadField.getText().toString(), 999);
                if (previous.equals(checked)) {
                    squadField.setText(checked);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previous = s.toString();
            }
        });
        // Only where DisplayUtils.isNookDevice() is true: the keyboard action key closes the
        // keyboard, and the action is consumed.
        if (DisplayUtils.isNookDevice()) {
            squadField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(squadField.getWindowToken(), 0);
                    return true;
                }
            });
        }

        walkOnRow = findViewById(ViewIds.walkonidrow);
        walkOnIdView = (TextView) findViewById(ViewIds.walkOnID);
        lastNameField = (EditText) findViewById(ViewIds.shooter_last_name);
        lastNameRow = (TableRow) findViewById(ViewIds.lastNameRow);
        lastNameAcLayout = (LinearLayout) findViewById(ViewIds.lastNameAC);
        firstNameField = (EditText) findViewById(ViewIds.shooter_first_name);
        firstNameRow = (TableRow) findViewById(ViewIds.firstNameRow);
        firstNameAcLayout = (LinearLayout) findViewById(ViewIds.firstNameAC);
        idNumberField = (EditText) findViewById(ViewIds.shooter_id_number);
        uspsaRow = (TableRow) findViewById(ViewIds.uspsaRow);
        uspsaAcLayout = (LinearLayout) findViewById(ViewIds.uspsaAC);
        aliasField = (EditText) findViewById(ViewIds.shooter_alias);
        aliasRow = (TableRow) findViewById(ViewIds.aliasRow);
        aliasAcLayout = (LinearLayout) findViewById(ViewIds.aliasAC);
        // Time_Plus and Time_Plus_Points matches with nameFormat "sass" show the alias row and
        // focus it, because saveShooter requires an alias in that same case. Otherwise focus
        // starts on the last name.
        if ((matchType == Match.MatchType.Time_Plus || matchType == Match.MatchType.Time_Plus_Points) &&
                "sass".equalsIgnoreCase(match.nameFormat)) {
            findViewById(ViewIds.aliasRow1).setVisibility(View.VISIBLE);
            aliasField.requestFocus();
        } else {
            lastNameField.requestFocus();
        }
        lastNameField.setOnFocusChangeListener(new RowFocusListener(lastNameRow));
        firstNameField.setOnFocusChangeListener(new RowFocusListener(firstNameRow));
        aliasField.setOnFocusChangeListener(new RowFocusListener(aliasRow));
        idNumberField.setOnFocusChangeListener(new RowFocusListener(uspsaRow));
        idNumberField.setHint(idLabel);
        // The search watchers are attached only when adding. The mode numbers follow the comment
        // on ShooterSearchWatcher.mode.
        if (index == -1) {
            lastNameField.addTextChangedListener(new ShooterSearchWatcher(1, lastNameAcLayout, lastNameRow));
            firstNameField.addTextChangedListener(new ShooterSearchWatcher(0, firstNameAcLayout, firstNameRow));
            idNumberField.addTextChangedListener(new ShooterSearchWatcher(2, uspsaAcLayout, uspsaRow));
            aliasField.addTextChangedListener(new ShooterSearchWatcher(4, aliasAcLayout, aliasRow));
        }
        teamField = (EditText) findViewById(ViewIds.shooter_team);
        teamRow = (TableRow) findViewById(ViewIds.teamRow);
        teamAcLayout = (LinearLayout) findViewById(ViewIds.teamAC);
        teamField.setOnFocusChangeListener(new RowFocusListener(teamRow));

        // The ID label links to the sanctioning body's classification page.
        TextView idLabelView = (TextView) findViewById(ViewIds.shooter_id_label);
        // The underline covers positions 0 to length-1, which leaves out the trailing colon. For
        // example, label "Member #" becomes "Member #:" (9 characters) with the underline over its
        // first 8.
        SpannableStringBuilder labelText = new SpannableStringBuilder(idLabel + ":");
        // Only three cases make the label clickable: USPSA_Pistol with tag "uspsa",
        // Steel_Challenge with tag "scsa", and ICORE with any tags. Each builds its lookup address
        // at click time from the trimmed ID field, so it uses the value shown at that moment.
        if (matchType == Match.MatchType.USPSA_Pistol && match.hasTag("uspsa")) {
            idLabelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityHelper.openUrl(ActivityModifyShooter.this,
                            "https://uspsa.org/classification/" + idNumberField.getText().toString().trim());
                }
            });
            labelText.setSpan(new UnderlineSpan(), 0, labelText.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            idLabelView.setTextColor(Color.BLUE);
            idLabelView.setLinkTextColor(Color.BLUE);
        } else if (matchType == Match.MatchType.Steel_Challenge && match.hasTag("scsa")) {
            idLabelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityHelper.openUrl(ActivityModifyShooter.this,
                            "https://scsa.org/classification/" + idNumberField.getText().toString().trim());
                }
            });
            labelText.setSpan(new UnderlineSpan(), 0, labelText.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            idLabelView.setTextColor(Color.BLUE);
            idLabelView.setLinkTextColor(Color.BLUE);
        } else if (matchType == Match.MatchType.ICORE) {
            idLabelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityHelper.openUrl(ActivityModifyShooter.this,
                            "https://www.icore.org/icoreclass.phtml?MemberNumber="
                                    + idNumberField.getText().toString().trim());
                }
            });
            labelText.setSpan(new UnderlineSpan(), 0, labelText.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            idLabelView.setTextColor(Color.BLUE);
            idLabelView.setLinkTextColor(Color.BLUE);
        }
        // Set after the branches so the text carries the underline span whenever one was added.
        idLabelView.setText(labelText);

        countryField = (EditText) findViewById(ViewIds.shooter_country);
        stateField = (EditText) findViewById(ViewIds.shooter_state);
        emailField = (EditText) findViewById(ViewIds.shooter_email);
        // Email is one of the inputs of Shooter.buildKey, so losing focus refreshes the key
        // preview.
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    walkOnIdView.setText(buildShooterId());
                }
            }
        });
        ezwinNumField = (EditText) findViewById(ViewIds.shooter_EZWin_num_spinner);
        // The EZWin number is used by every match type except IDPA and Steel_Challenge; for those
        // two its row is hidden. Its watcher works like the squad one but calls digitsOr, which
        // takes no cap.
        if (matchType != Match.MatchType.IDPA && matchType != Match.MatchType.Steel_Challenge) {
            ezwinNumField.setOnFocusChangeListener(new HideKeyboardOnFocus(ezwinNumField));
            ezwinNumField.addTextChangedListener(new TextWatcher() {
                String previous = "";

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.toString().equals(previous)) {
                        return;
                    }
                    String checked = StringUtils.digitsOr(previous, ezwinNumField.getText().toString());
                    if (previous.equals(checked)) {
                        ezwinNumField.setText(checked);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    previous = s.toString();
                }
            });
        } else {
            findViewById(ViewIds.ezwsRow).setVisibility(View.GONE);
        }

        // Copies are taken so the dialogs and defaults work on local collections, not on the
        // match's own.
        divisions = new LinkedHashSet<>(match.divisions);
        classes = new ArrayList<>(match.classes);
        if (classes.isEmpty()) {
            classes = new ArrayList<>(match.classes);
        }
        divisionButton = (Button) findViewById(ViewIds.shooter_division_spinner);
        powerFactorButton = (Button) findViewById(ViewIds.shooter_power_factor_spinner);
        // "MAJOR" is the starting power factor. The whole division row is hidden when the match
        // has no divisions, and only USPSA_Pistol keeps the power factor button.
        powerFactorButton.setText("MAJOR");
        if (divisions.isEmpty()) {
            findViewById(ViewIds.shooter_division_row).setVisibility(View.GONE);
        } else if (matchType != Match.MatchType.USPSA_Pistol) {
            powerFactorButton.setVisibility(View.GONE);
        }
        classButton = (Button) findViewById(ViewIds.shooter_class_spinner);
        categoryBoxes = buildCheckBoxes(ViewIds.categoryLayout, categoryIds, match.categories);
        checkinBoxes = buildCheckBoxes(ViewIds.checkinsLayout, checkinIds, match.checkins);
        dqCheckBox = (CheckBox) findViewById(ViewIds.shooter_dq_spinner);
        dqCheckBox.setOnFocusChangeListener(new HideKeyboardOnFocus(dqCheckBox));
        // The listener reads dqDetailsField, which is bound on the next statement; that works
        // because no setChecked call happens before populateFields runs below.
        dqCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dqDetailsField.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        dqDetailsField = (EditText) findViewById(ViewIds.dqDetails);
        if (classes == null || classes.isEmpty()) {
            findViewById(ViewIds.shooter_class_row).setVisibility(View.GONE);
        }
        nfcIdView = (TextView) findViewById(ViewIds.nfcId);
        walkOnCheckBox = (CheckBox) findViewById(ViewIds.isAWalkOn);
        // The walk flag is part of the key, so toggling the box refreshes the ID preview and shows
        // or hides the walk-on ID row.
        walkOnCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                walkOnIdView.setText(buildShooterId());
                walkOnRow.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        if (walkOn) {
            // extras cannot be null here, because walkOn can only be true after it was read from
            // the extras.
            squadField.setText(Integer.toString(extras.getInt("squad", 0)));
            walkOnCheckBox.setChecked(true);
            walkOnRow.setVisibility(View.VISIBLE);
        }
        // The RO code row appears only for online-registration matches whose trackRo is
        // "selfServed" or "preregistered" (case ignored).
        if (match.isOnlineRegistration() && ("selfServed".equalsIgnoreCase(match.trackRo)
                || "preregistered".equalsIgnoreCase(match.trackRo))) {
            findViewById(ViewIds.roCodeRow).setVisibility(View.VISIBLE);
        }
        View addAnotherButton = (Button) findViewById(ViewIds.save_shooter_add_another);
        // Save-and-add-another is offered only when adding.
        if (index != -1) {
            addAnotherButton.setVisibility(View.GONE);
        }
        if (shooter != null) {
            // shooterId must be set before populateFields, which ends by calling buildShooterId
            // and so reads it.
            shooterId = shooter.getKey();
            populateFields(shooter, false);
            showHistory(shooter, match.type, match.nameFormat);
            roCode = shooter.registration;
            if (!StringUtils.isBlank(roCode)) {
                ((Button) findViewById(ViewIds.roCodeButton)).setText(R.string.shooter_edit_ro_code_set);
            }
        } else {
            // For a new shooter there is no actual-versus-effective division to show. Without a
            // data string, the first division (or the no-division label when it is blank) is
            // chosen along with that division's default power factor, and the first class is
            // chosen too.
            findViewById(ViewIds.shooter_division_actual_row).setVisibility(View.GONE);
            String dataString = getIntent().getDataString();
            if (dataString == null) {
                if (divisions != null && !divisions.isEmpty()) {
                    String division = divisions.iterator().next();
                    divisionButton.setText(StringUtils.isBlank(division)
                            ? getString(R.string.shooter_list_no_division) : division);
                    powerFactorButton.setText(match.getDefaultPowerFactor(division).name);
                }
                if (classes != null && !classes.isEmpty()) {
                    classButton.setText(classes.get(0));
                }
            } else {
                // Format: psc:<first name>:<last name>:<division>:<power factor>
                String[] parts = dataString.split(":");
                // The split must have at least two parts and start with "psc"; parts after index 4
                // are ignored. For example, "psc:Ann:Lee:Open:MINOR" fills first name Ann, last
                // name Lee, division Open and power factor MINOR. With fewer parts the power
                // factor stays at the "MAJOR" set above.
                if (parts.length > 1 && parts[0].equals("psc")) {
                    for (int i = 0; i < parts.length; i++) {
                        String part = parts[i];
                        if (i == 1) {
                            firstNameField.setText(part);
                        } else if (i == 2) {
                            lastNameField.setText(part);
                        } else if (i == 3) {
                            divisionButton.setText(part);
                        } else if (i == 4) {
                            powerFactorButton.setText(part);
                        }
                    }
                }
            }
        }
        // Applied last so it overrides the visibility and enabled states set above, including the
        // walk-on row shown for walk-ons.
        if (isPrivate) {
            lastNameField.setEnabled(false);
            firstNameField.setEnabled(false);
            findViewById(ViewIds.shooter_squad_spinner).setEnabled(false);
            findViewById(ViewIds.dqDetails).setEnabled(false);
            findViewById(ViewIds.emailRow).setVisibility(View.GONE);
            findViewById(ViewIds.ezwsRow).setVisibility(View.GONE);
            findViewById(ViewIds.isAWalkOn).setVisibility(View.GONE);
            findViewById(ViewIds.moreInfo).setVisibility(View.GONE);
            findViewById(ViewIds.walkonidrow).setVisibility(View.GONE);
            findViewById(ViewIds.roCodeRow).setVisibility(View.GONE);
        }
        // The team watcher is attached only after populateFields has run, so filling the team
        // field from a saved shooter does not open a suggestion list.
        walkOnIdView.setText(buildShooterId());
        teamField.addTextChangedListener(new TeamSuggestWatcher(teamAcLayout, teamRow));
    }

    /**
     * Back and Escape go through tryLeave. When it shows the unsaved-changes dialog the key is
     * consumed; otherwise the default handling closes the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) && tryLeave()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Receives NFC tags delivered while this screen is in front. The tag ID is hex-encoded; an
     * empty field takes it at once, a different ID asks before overwriting, and the same ID does
     * nothing. Any failure, including an intent with no tag, is only logged. The ID is kept only
     * in nfcIdView until saveShooter stores it as the "nfc_id" property.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            final String id = StringUtils.bytesToHex(tagFromIntent.getId());
            String currentNfcId = nfcIdView.getText().toString();
            if (StringUtils.isBlank(currentNfcId)) {
                View nfcIdRow = findViewById(ViewIds.nfcRow);
                nfcIdRow.setVisibility(View.VISIBLE);
                nfcIdView.setText(id);
                nfcIdView.requestFocus();
                Toast.makeText(ActivityModifyShooter.this, getString(R.string.shooter_edit_nfc_registered, id),
                        Toast.LENGTH_LONG).show();
            } else if (!currentNfcId.equals(id)) {
                new AlertDialog.Builder(ActivityModifyShooter.this)
                        .setCancelable(true)
                        .setTitle(R.string.shooter_edit_nfc_already_registered_title)
                        .setMessage(R.string.shooter_edit_nfc_already_registered_msg)
                        .setNegativeButton(R.string.dialogs_cancel, null)
                        .setPositiveButton(R.string.dialogs_overwrite, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                View nfcIdRow = findViewById(ViewIds.nfcRow);
                                nfcIdRow.setVisibility(View.VISIBLE);
                                nfcIdView.setText(id);
                                nfcIdView.requestFocus();
                                Toast.makeText(ActivityModifyShooter.this, getString(R.string.shooter_edit_nfc_registered, id),
                                        Toast.LENGTH_LONG).show();
                            }
                        })
                        .create()
                        .show();
            }
        } catch (Throwable t) {
            Log.e("Ixvolia", "NFC error or unsupported", t);
        }
    }

    /**
     * Foreground dispatch is switched off while the screen is paused and on again in onResume,
     * with the flag taken from AccessGate.isLocked().
     */
    @Override
    public void onPause() {
        super.onPause();
        NfcHelper.disableNfcForegroundDispatch(this, !((AccessGate) getApplication()).isLocked());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the current configuration on every resume, then refreshes the device sync
        // code and SSID views.
        this.onConfigurationChanged(getResources()
                .getConfiguration());
        final AccessGate application = (AccessGate) getApplication();
        application.showDeviceInfo((TextView) findViewById(ViewIds.deviceSyncCode),
                (TextView) findViewById(ViewIds.deviceSSID));
        final boolean isStandAloneMode = !application.isLocked();
        NfcHelper.enableNfcForegroundDispatch(this, isStandAloneMode);
    }

    //endregion

    //region UI Construction Helpers

    public final ArrayList<CheckBox> buildCheckBoxes(int layoutId, int[] checkboxIds,
                                                 LinkedHashSet<String> data) {
        // Adds one box per value, in set order, to the given layout and returns them in the same
        // order. For example, 32 categories give 32 boxes, and the last two have no view ID.
        ViewGroup layout = (ViewGroup) findViewById(layoutId);
        ArrayList<CheckBox> checkBoxes = new ArrayList<>();
        {
            int i = 0;
            for (String c : data) {
                CheckBox checkBox = new CheckBox(this);
                checkBox.setText(c);
                if (i < checkboxIds.length) {
                    checkBox.setId(checkboxIds[i]);
                }
                layout.addView(checkBox);
                checkBoxes.add(checkBox);
                i++;
            }
        }
        return checkBoxes;
    }

    public final void addDivider(LinearLayout layout) {
        // Adds a divider only when the layout already has children, so dividers appear between
        // items and never before the first one.
        if (layout.getChildCount() != 0) {
            View divider = new View(this);
            divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            divider.setBackgroundColor(AccessGate.dividerColor);
            layout.addView(divider);
        }
    }

    /**
     * Adds an expandable history row labelled with the reformatted timestamp and returns its
     * second label for the caller to fill. Tapping the row toggles that label and the
     * expand/collapse icon; each row keeps its own expanded flag, which starts false.
     */
    public final TextView addListItem(LinearLayout layout, String label) {
        addDivider(layout);
        View view = getLayoutInflater().inflate(R.layout.list_sync_item, null);
        layout.addView(view);
        final TextView mainLabelView = (TextView) view.findViewById(ViewIds.mainLabel);
        mainLabelView.setSingleLine(true);
        mainLabelView.setText(StringUtils.reformatTimestamp(label));
        final ImageView expandView = (ImageView) view.findViewById(ViewIds.expandButton);
        final TextView result = (TextView) view.findViewById(ViewIds.secondLabel);
        view.findViewById(ViewIds.expandRow).setOnClickListener(new View.OnClickListener() {
            boolean expanded = false;

            @Override
            public void onClick(View v) {
                if (expanded) {
                    result.setVisibility(View.GONE);
                    expandView.setImageResource(DrawableIds.expand);
                    expanded = false;
                } else {
                    result.setVisibility(View.VISIBLE);
                    expandView.setImageResource(DrawableIds.collapse);
                    expanded = true;
                }
            }
        });
        return result;
    }

    /**
     * Returns the labels of the checked boxes in order, or null when none are checked. saveShooter
     * stores that null as is, and its change checks treat null separately.
     */
    public final LinkedHashSet<String> checkedValues(ArrayList<CheckBox> checkBoxes) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (CheckBox c : checkBoxes) {
            if (c.isChecked()) {
                values.add(c.getText().toString());
            }
        }
        return values.isEmpty() ? null : values;
    }

    //endregion

    //region Shooter Data Methods

    public String buildShooterId() {
        // Returns the preview key shown in the walk-on ID row, or "N/A" until both names are
        // non-blank. Because it takes shooterId, ID number, email, names, division and walk flag,
        // the focus and checkbox listeners call it whenever one of these may have changed.
        if (StringUtils.isBlank(lastNameField.getText().toString()) ||
                StringUtils.isBlank(firstNameField.getText().toString())) {
            return "N/A";
        }
        return Shooter.buildKey(shooterId, idNumberField.getText().toString(), emailField.getText().toString(),
                lastNameField.getText().toString(), firstNameField.getText().toString(), this.selectedDivision(), walkOnCheckBox.isChecked());
    }

    /**
     * Maps the no-division label back to null; any other button text is returned as is.
     */
    public String selectedDivision() {
        final String result = divisionButton.getText().toString();
        return StringUtils.equalsBlankAware(result, getString(R.string.shooter_list_no_division))
                ? null : result;
    }

    /**
     * Only USPSA_Pistol uses the power factor button; other types always look up "MAJOR". A failed
     * lookup returns Division.INVALID, so callers never receive null.
     */
    public final Division selectedPowerFactor(Match match) {
        Division division = (match.type != Match.MatchType.USPSA_Pistol) ? match.findDivision("MAJOR") :
                match.findDivision(powerFactorButton.getText().toString());
        return division != null ? division : Division.INVALID;
    }

    public String selectedClass() {
        // Maps the no-class label to null, matching how saveShooter stores a missing class.
        final String result = classButton.getText().toString();
        return StringUtils.equalsBlankAware(result, getString(R.string.shooter_list_no_class))
                ? null : result;
    }

    /**
     * @return true if the unsaved changes dialog was shown, and false otherwise.
     */
    public final boolean tryLeave() {
        // Adding always asks, even with an empty form. Editing asks only when hasChanges finds a
        // difference from the stored shooter.
        if (index == -1) {
            showUnsavedDialog();
            return true;
        }
        if (hasChanges()) {
            showUnsavedDialog();
            return true;
        }
        return false;
    }

    public boolean saveShooter(boolean warnAboutId) {
        // Returns true only once the shooter is stored and the competitor history saved. It
        // returns false after any validation warning, the no-ID dialog, the merge dialog, a
        // duplicate on add, or a failed match save on add. Checks run in order: both names, the
        // alias for "sass" matches, squad range, division, then power factor.
        final Match match = AppState.currentMatch;
        final String alias = aliasField.getText().toString();
        if (StringUtils.isBlank(firstNameField.getText().toString()) ||
                StringUtils.isBlank(lastNameField.getText().toString())) {
            Dialogs.showInfoThenFinish(this, R.string.dialogs_warning,
                    R.string.shooter_edit_name_required, false);
            return false;
        }
        final Match.MatchType mt = match.type;
        if ((mt == Match.MatchType.Time_Plus || mt == Match.MatchType.Time_Plus_Points) &&
                "sass".equalsIgnoreCase(match.nameFormat) && StringUtils.isBlank(alias)) {
            Dialogs.showInfoThenFinish(this, R.string.dialogs_warning,
                    R.string.shooter_edit_alias_required, false);
            return false;
        }
        // An unparsable squad becomes 0; the accepted range is 0 to 999 inclusive.
        int squad = NumberFormatter.parseIntOrDefault(squadField.getText().toString(), 0);
        if (squad < 0 || squad > 999) {
            Dialogs.showInfoThenFinish(this, R.string.dialogs_warning,
                    R.string.shooter_edit_invalid_squad, false);
            return false;
        }
        // With no divisions, "None" is stored. Otherwise the chosen division must be in the
        // match's set, and for USPSA_Pistol the power factor lookup must not be Division.INVALID.
        final String divisionString = (divisions.isEmpty()) ?
                "None" : selectedDivision();
        final Division division = selectedPowerFactor(match);

        if (!divisions.isEmpty()) {
            if (!divisions.contains(divisionString)) {
                Dialogs.showInfoThenFinish(this, R.string.dialogs_warning,
                        R.string.shooter_edit_invalid_division, false);
                return false;
            } else if (match.type == Match.MatchType.USPSA_Pistol &&
                    division == Division.INVALID) {
                Dialogs.showInfoThenFinish(this, R.string.dialogs_warning,
                        R.string.shooter_edit_invalid_pf, false);
                return false;
            }
        }

        String id = idNumberField.getText().toString();
        // A blank ID is normalised to "" before it is stored.
        if (StringUtils.isBlank(id)) {
            id = "";
        }
        // outData only carries the member ID into the checks and assignments below.
        Shooter outData = new Shooter(match.shooters.size());
        outData.memberId = id;
        // The no-ID dialog appears only when all of these hold: warnAboutId is false, the walk-on
        // box is checked, the shooter is new or has no key, and both ID and email are blank. The
        // dialog's OK button calls saveShooter(true), which skips this check.
        if (!warnAboutId && walkOnCheckBox.isChecked() &&
                (index == -1 || StringUtils.isBlank(shooterId)) &&
                StringUtils.isBlank(outData.memberId) &&
                StringUtils.isBlank(emailField.getText().toString())) {
            showNoIdDialog(match);
            return false;
        }
        Shooter shooter;
        if (index != -1) {
            final Shooter old = match.shooters.get(index);
            // Works on a copy of the stored shooter so old stays unchanged for the comparisons
            // below.
            shooter = new Shooter(old);

            shooter.firstName = firstNameField.getText().toString();
            shooter.lastName = lastNameField.getText().toString();
            shooter.email = emailField.getText().toString();
            shooter.country = countryField.getText().toString();
            shooter.state = stateField.getText().toString();

            shooter.memberId = outData.memberId;
            // Matches with a chrono stage go through setName and setDivision. Otherwise both
            // fields are assigned directly and previousName and previousDivision are cleared.
            if (match.hasScoreType(Stage.ScoreType.ScoreType_Chrono)) {
                shooter.setName(divisionString);
                shooter.setDivision(division);
            }
            else {
                shooter.name = divisionString;
                shooter.division = division;
                shooter.previousName = null;
                shooter.previousDivision = null;
            }
            shooter.classification = selectedClass();
            shooter.categories = checkedValues(categoryBoxes);
            shooter.tags = checkedValues(checkinBoxes);
            shooter.divisionName = teamField.getText().toString();
            shooter.altName = aliasField.getText().toString();
            // A blank EZWin number becomes -1 here but 0 when adding. The place comparison below
            // treats any negative value as 0, so the two compare equal.
            shooter.place = NumberFormatter.parseIntOrDefault(ezwinNumField.getText().toString(), -1);
            shooter.squad = squad;
            shooter.walk = walkOnCheckBox.isChecked();
            shooter.createdAt = StringUtils.nowTimestamp();
            // Each *Updated timestamp is refreshed only when its own comparison between old and
            // the copy differs; unchanged fields keep their earlier stamps.
            if (old.deleted != shooter.deleted) {
                shooter.classificationUpdated = StringUtils.nowTimestamp();
            }
            if (old.squad != shooter.squad) {
                shooter.categoriesUpdated = StringUtils.nowTimestamp();
            }
            if (!StringUtils.equalsBlankAware(roCode, old.registration)) {
                shooter.registration = roCode;
                shooter.registrationUpdated = StringUtils.nowTimestamp();
            }
            if (!old.name.equalsIgnoreCase(shooter.name) ||
                    !old.getEffectiveName().equalsIgnoreCase(shooter.getEffectiveName())) {
                shooter.nameUpdated = StringUtils.nowTimestamp();
            }
            if (old.division != shooter.division ||
                    !old.getEffectiveDivision().equals(shooter.getEffectiveDivision())) {
                shooter.divisionUpdated = StringUtils.nowTimestamp();
            }
            // Sets are compared by null, then size, then containsAll, so order does not count. For
            // example, old {A,B} against new {B,A} leaves notesUpdated alone, while {A} against
            // null stamps it.
            if (old.categories == null) {
                if (shooter.categories != null)
                    shooter.notesUpdated = StringUtils.nowTimestamp();
            } else if (shooter.categories == null || old.categories.size() != shooter.categories.size() ||
                    !shooter.categories.containsAll(old.categories)) {
                shooter.notesUpdated = StringUtils.nowTimestamp();
            }
            if (old.tags == null) {
                if (shooter.tags != null)
                    shooter.tagsUpdated = StringUtils.nowTimestamp();
            } else if (shooter.tags == null || old.tags.size() != shooter.tags.size() ||
                    !shooter.tags.containsAll(old.tags)) {
                shooter.tagsUpdated = StringUtils.nowTimestamp();
            }
            // normalize runs before the memberIdUpdated comparison, so that comparison sees
            // normalised values.
            shooter.normalize();
            // Blank-aware comparisons treat blank and null as equal; for example, an email changed
            // from null to "" does not stamp memberIdUpdated.
            if (((old.place < 0) ? 0 : old.place) != ((shooter.place < 0) ? 0 : shooter.place) ||
                    !StringUtils.equalsBlankAware(old.memberId, shooter.memberId) ||
                    !StringUtils.equalsBlankAware(old.lastName, shooter.lastName) ||
                    !StringUtils.equalsBlankAware(old.firstName, shooter.firstName) ||
                    !StringUtils.equalsBlankAware(old.classification, shooter.classification) ||
                    !StringUtils.equalsBlankAware(old.email, shooter.email) ||
                    !StringUtils.equalsNullable(old.categories, shooter.categories) ||
                    !StringUtils.equalsBlankAware(old.divisionName, shooter.divisionName)) {
                shooter.memberIdUpdated = StringUtils.nowTimestamp();
            }
            String nfcId = nfcIdView.getText().toString();
            if (!StringUtils.isBlank(nfcId)) {
                shooter.putPropertyValue("nfc_id", nfcId);
            }
            // The key is computed after every key field is set, because the DQ cleanup, the
            // duplicate check and the rename below all use getKey.
            shooter.computeKey();
            shooter.disqualifiedFlag = dqCheckBox.isChecked();
            shooter.group = (shooter.disqualifiedFlag) ? dqDetailsField.getText().toString() : null;

            // A change in the DQ flag stamps squadUpdated and adds a match notification describing
            // the old shooter.
            if (shooter.disqualifiedFlag != old.disqualifiedFlag) {
                shooter.squadUpdated = StringUtils.nowTimestamp();

                MatchNotification entry = new MatchNotification();
                entry.value = StringUtils.nowTimestamp();
                entry.label = "DQ " + ((shooter.disqualifiedFlag) ? "Added" : "Removed") + ": " +
                        old.describe(match.type, match.nameFormat);
                match.notifications.add(entry);
                // When DQ is removed, each stage scorecard with sdq set or a non-blank comment is
                // copied, its comment and tags are cleared, a "from"="UNDQ" field is added, it is
                // recalculated and submitted as a new score log entry. Scores are then saved once,
                // and only if some scorecard was changed.
                if (!shooter.disqualifiedFlag) {
                    // DQ was removed.
                    // If shooter has any DQ results, negate them.
                    String shooterKey = shooter.getKey();
                    boolean isIpsc = Match.MatchType.matchesFormat("ipsc", match.name, match.nameFormat);
                    boolean needsSave = false;
                    for (Stage stage : match.getStages()) {
                        StageResult sr = stage.getScorecard(shooterKey);
                        if (sr == null) {
                            continue;
                        }
                        if (sr.sdq || !StringUtils.isBlank(sr.comment)) {
                            StageResult tmp = new StageResult(sr);
                            tmp.comment = null;
                            tmp.tags = null;
                            tmp.addField("from", "UNDQ");
                            tmp.recalculate(match, shooter, stage, isIpsc);
                            AppState.submitScoreLog(this,
                                    shooterKey, tmp, stage, StringUtils.nowTimestamp());
                            needsSave = true;
                        }
                    }
                    if (needsSave) {
                        saveScores();
                    }
                }
            }
            // A clash with another shooter stops the save here and hands the choice to the merge
            // dialog.
            if (match.findDuplicate(shooter, index) != -1) {
                showMergeDialog(match, shooter);
                return false;
            }
            // When the key changed, renameShooter moves the scores from shooterId to the new key,
            // and a backup is taken only if it returns true. A backup failure shows a toast but
            // the save continues, and scores are saved either way.
            if (shooterId != null) {
                if (match.renameShooter(shooterId, shooter.getKey())) {
                    try {
                        AppState.createBackup(AppState.currentMatch.id, Match.BACKUP_FILES);
                    } catch (Exception e) {
                        Throwable t = e.getCause() != null ? e.getCause() : e;
                        Toast.makeText(this, getString(R.string.error_backup_failed, t.toString()), Toast.LENGTH_LONG).show();
                    }
                }
                saveScores();
            }
            if (!shooter.walk && StringUtils.isBlank(shooter.customKey)) {
                // Non-walk-ons always need a UUID.
                shooter.customKey = StringUtils.newUuid();
            }
            // updateShooter receives the old key, so it can find the entry even when the key has
            // changed.
            match.updateShooter(shooter, shooterId);
            match.markShooterModified(shooter.getKey());
            saveMatch();
        } else {
            // A new shooter always gets a fresh UUID customKey, and every update timestamp is
            // stamped so that all fields count as new.
            shooter = new Shooter(match.shooters.size());

            shooter.customKey = StringUtils.newUuid();
            shooter.firstName = firstNameField.getText().toString();
            shooter.lastName = lastNameField.getText().toString();
            shooter.email = emailField.getText().toString();
            shooter.country = countryField.getText().toString();
            shooter.state = stateField.getText().toString();

            shooter.memberId = outData.memberId;
            if (match.hasScoreType(Stage.ScoreType.ScoreType_Chrono)) {
                shooter.setName(divisionString);
                shooter.setDivision(division);
            }
            else {
                shooter.name = divisionString;
                shooter.division = division;
                shooter.previousName = null;
                shooter.previousDivision = null;
            }
            shooter.classification = selectedClass();
            shooter.categories = checkedValues(categoryBoxes);
            shooter.tags = checkedValues(checkinBoxes);
            shooter.divisionName = teamField.getText().toString();
            shooter.altName = alias;
            shooter.createdAt = StringUtils.nowTimestamp();
            shooter.deleted = false;
            shooter.createdAt = StringUtils.nowTimestamp();
            shooter.classificationUpdated = StringUtils.nowTimestamp();
            shooter.nameUpdated = StringUtils.nowTimestamp();
            shooter.squadUpdated = StringUtils.nowTimestamp();
            shooter.divisionUpdated = StringUtils.nowTimestamp();
            shooter.categoriesUpdated = StringUtils.nowTimestamp();
            shooter.notesUpdated = StringUtils.nowTimestamp();
            shooter.tagsUpdated = StringUtils.nowTimestamp();
            shooter.memberIdUpdated = StringUtils.nowTimestamp();
            shooter.place = NumberFormatter.parseIntOrDefault(ezwinNumField.getText().toString(), 0);
            shooter.squad = squad;
            if (!StringUtils.isBlank(roCode)) {
                shooter.registration = roCode;
                shooter.registrationUpdated = StringUtils.nowTimestamp();
            }
            shooter.disqualifiedFlag = dqCheckBox.isChecked();
            shooter.group = dqDetailsField.getText().toString();
            if (shooter.disqualifiedFlag) {
                MatchNotification entry = new MatchNotification();
                entry.value = StringUtils.nowTimestamp();
                entry.label = "DQ Added: " + shooter.describe(match.type, match.nameFormat);
                match.notifications.add(entry);
            }
            shooter.walk = walkOnCheckBox.isChecked();
            String nfcId = nfcIdView.getText().toString();
            if (!StringUtils.isBlank(nfcId)) {
                shooter.putPropertyValue("nfc_id", nfcId);
            }

            // Duplicates are rejected with a toast when adding; no merge is offered.
            if (match.findDuplicate(shooter, -1) != -1) {
                Toast.makeText(this, R.string.shooter_edit_unique_id_exists, Toast.LENGTH_LONG).show();
                return false;
            }
            shooter.computeKey();
            // If saving fails, the shooter is removed again so the match in memory matches the
            // last saved copy.
            match.addShooter(shooter);
            if (!saveMatch()) {
                match.removeShooter(shooter);
                return false;
            }
        }
        // Both paths record the shooter in SportData and save it, so it can be suggested later by
        // ShooterSearchWatcher.
        SportData.addCompetitor(shooter, match);
        SportData.saveCompetitors();
        return true;
    }

    public void populateFields(Shooter shooter, boolean multiEdit) {
        // The buttons show the effective division and power factor. If the effective power factor
        // is not eligible for that division under the match's name format, the division's default
        // is shown instead.
        final String divisionName = shooter.getEffectiveName();
        if (divisionName != null) {
            divisionButton.setText(divisionName);
        }
        Match match = AppState.currentMatch;
        Division pf = shooter.getEffectiveDivision();
        if (pf != null && pf.isEligible(divisionName, match.nameFormat)) {
            powerFactorButton.setText(pf.name);
        } else {
            powerFactorButton.setText(match.getDefaultPowerFactor(divisionName).name);
        }
        // When the stored division and power factor differ from the effective ones, the
        // actual-division row shows them; the power factor label is set only when the match uses
        // power factors.
        if (StringUtils.equalsBlankAware(shooter.name, divisionName) &&
                (StringUtils.equalsNullable(shooter.division, pf))) {
            // Actual division and PF match the effective ones. Hide this field.
            findViewById(ViewIds.shooter_division_actual_row).setVisibility(View.GONE);
        } else {
            // Display the actual division and power factor.
            TextView divisionLabel = (TextView) findViewById(ViewIds.shooter_actual_division_label);
            divisionLabel.setText(shooter.name);
            if (match.usesPowerFactors()) {
                TextView powerFactorLabel = (TextView) findViewById(ViewIds.shooter_actual_power_factor_label);
                powerFactorLabel.setText(shooter.division.name);
            }
        }
        classButton.setText((StringUtils.isBlank(shooter.classification))
                ? (getString(R.string.shooter_list_no_class)) : shooter.classification);
        // A place or squad of -1 or 0 counts as unset: the EZWin field is left empty and the squad
        // shows "0".
        ezwinNumField.setText(((shooter.place != -1) && (shooter.place != 0))
                ? Integer.toString(shooter.place) : "");
        squadField.setText(((shooter.squad != -1) && (shooter.squad != 0))
                ? Integer.toString(shooter.squad) : "0");
        // Boxes are matched to the shooter by label, so a saved value with no matching box is not
        // shown.
        for (CheckBox box : categoryBoxes) {
            box.setChecked(shooter.isInCategory(box.getText().toString()));
        }
        for (CheckBox box : checkinBoxes) {
            box.setChecked(shooter.hasTag(box.getText().toString()));
        }
        dqCheckBox.setChecked(shooter.disqualifiedFlag);
        if (shooter.disqualifiedFlag) {
            dqDetailsField.setVisibility(View.VISIBLE);
            dqDetailsField.setText(shooter.group);
        }

        if (shooter.lastName != null) {
            lastNameField.setText(shooter.lastName);
        }
        if (shooter.firstName != null) {
            firstNameField.setText(shooter.firstName);
        }
        if (shooter.altName != null) {
            aliasField.setText(shooter.altName);
        }
        if (!StringUtils.isBlank(shooter.memberId)) {
            idNumberField.setText(shooter.memberId);
        }
        if (shooter.divisionName != null) {
            teamField.setText(shooter.divisionName);
        }
        if (shooter.email != null) {
            emailField.setText(shooter.email);
        }
        if (shooter.country != null) {
            countryField.setText(shooter.country);
        }
        if (shooter.state != null) {
            stateField.setText(shooter.state);
        }
        // A suggestion pick (multiEdit) replaces the squad with the intent's "squad" extra, clears
        // EZWin and unchecks DQ, and keeps the walk-on box. Loading a stored shooter restores its
        // walk flag instead.
        if (multiEdit) {
            squadField.setText(Integer.toString(getIntent().getIntExtra("squad", 0)));
            ezwinNumField.setText("");
            dqCheckBox.setChecked(false);
        } else {
            walkOnCheckBox.setChecked(shooter.walk);
        }
        // Shows a stored "nfc_id" property in the NFC row.
        HashMap<String, TimedPair> props = shooter.properties;
        if (props != null) {
            TimedPair p = props.get("nfc_id");
            if (p != null) {
                View nfcIdRow = findViewById(ViewIds.nfcRow);
                nfcIdRow.setVisibility(View.VISIBLE);
                nfcIdView.setText(p.value);
            }
        }
        walkOnIdView.setText(buildShooterId());
    }

    public boolean hasChanges() {
        // Builds an "nfc_id" property map only when an NFC ID is shown, then lets
        // Shooter.matchesExisting compare every form value with the stored shooter. Callers test
        // index == -1 first; an index past the end returns false.
        HashMap<String, TimedPair> props = new HashMap<String, TimedPair>();
        String nfcId = nfcIdView.getText().toString();
        if (!StringUtils.isBlank(nfcId)) {
            props.put("nfc_id", new TimedPair("nfc_id", nfcId));
        }
        Match match = AppState.currentMatch;
        if (index >= match.shooters.size())
            return false;
        Shooter shooter = match.shooters.get(index);
        return !shooter.matchesExisting(match, firstNameField.getText().toString(),
                lastNameField.getText().toString(), idNumberField.getText().toString(),
                emailField.getText().toString(), NumberFormatter.parseIntOrDefault(ezwinNumField.getText().toString(), 0),
                selectedDivision(), selectedClass(), selectedPowerFactor(match), NumberFormatter.parseIntOrDefault(squadField.getText().toString(), 0),
                checkedValues(categoryBoxes), checkedValues(checkinBoxes), teamField.getText().toString(), dqCheckBox.isChecked(),
                dqDetailsField.getText().toString(), null, countryField.getText().toString(),
                stateField.getText().toString(), aliasField.getText().toString(),
                roCode, walkOnCheckBox.isChecked(), props);
    }

    //endregion

    //region Dialog Methods

    public final void showHistory(Shooter shooter, Match.MatchType mt, String subType) {
        // Lists the shooter's stored duplicates, newest comparisons first by TreeSet order, as
        // expandable rows. Each row shows the changes between an entry and the one before it. For
        // example, duplicates [d1, d2] give a row for shooter versus d1 labelled with
        // shooter.createdAt, and a row for d1 versus d2 labelled with d1.createdAt. With no
        // duplicates the section is hidden.
        LinearLayout shooterHistoryLayout = (LinearLayout) findViewById(ViewIds.shooterHistory);
        TreeSet<Shooter> dups = shooter.duplicates;
        if (dups == null || dups.isEmpty()) {
            shooterHistoryLayout.setVisibility(View.GONE);
            return;
        }
        ArrayList<Shooter> dupList = new ArrayList<Shooter>(shooter.duplicates);
        SpannableStringBuilder builder;
        for (int i = 0; i < dupList.size(); i++) {
            Shooter dup = dupList.get(i);
            Shooter prev;
            if (i == 0) {
                prev = shooter;
            } else {
                prev = dupList.get(i - 1);
            }
            builder = new SpannableStringBuilder();
            // The change texts returned by ActivityMatchSync.shooterChanges are joined with "; "
            // into one styled string for the row.
            StageTextFormatter.appendTextNodes(builder, ActivityMatchSync.shooterChanges(this,
                            mt, subType, dup, prev),
                    "; ");
            addListItem(shooterHistoryLayout, prev.createdAt).setText(builder);
        }
    }

    public void showMergeDialog(final Match match, final Shooter shooter) {
        // Merge folds the edit into the clashing shooter, renames the scores (backing up only if
        // the rename returns true), saves match and scores, and closes the screen. "No" closes
        // without saving, and Cancel returns to the form.
        new AlertDialog.Builder(ActivityModifyShooter.this)
                .setMessage(R.string.shooter_edit_merge_shooters).setCancelable(true)
                .setTitle(R.string.dialogs_warning)
                .setPositiveButton(R.string.dialogs_merge, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        match.mergeShooters(match.findDuplicate(shooter, index), shooter, index);
                        if (match.renameShooter(shooterId, shooter.getKey())) {
                            try {
                                AppState.createBackup(AppState.currentMatch.id, Match.BACKUP_FILES);
                            } catch (Exception e) {
                                Throwable t = e.getCause() != null ? e.getCause() : e;
                                Toast.makeText(ActivityModifyShooter.this,
                                        getString(R.string.error_backup_failed, t.toString()),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        saveMatch();
                        saveScores();
                        dialog.cancel();
                        ActivityModifyShooter.this.finish();
                    }
                })
                .setNeutralButton(R.string.dialogs_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        ActivityModifyShooter.this.finish();
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.dialogs_cancel, cancelListener).create().show();
    }

    public void showNoIdDialog(Match match) {
        // OK saves again with the ID check skipped and, if that succeeds, finishes with the
        // "walkon" extra and result code 10 or RESULT_OK depending on addAnother. "Return" closes
        // the dialog and goes back to editing.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.shooter_edit_no_id,
                        match.type.getIdLabel(match.name, match.nameFormat))).setCancelable(true)
                .setTitle(R.string.dialogs_warning).setPositiveButton(R.string.dialogs_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!saveShooter(true)) {
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("walkon", walkOnCheckBox.isChecked());
                setResult(addAnother ? 10 : RESULT_OK, intent);
                dialog.cancel();
                finish();
            }
        })
                .setNegativeButton(R.string.dialogs_return, cancelListener)
                .create().show();
    }

    public final void showUnsavedDialog() {
        // Cannot be dismissed by tapping outside. "Save and exit" finishes only if saveShooter
        // succeeds, "Exit" discards the edits, and Cancel stays on the form.
        new AlertDialog.Builder(this)
                .setMessage(R.string.dialogs_unsaved_changes)
                .setCancelable(false)
                .setPositiveButton(R.string.dialogs_save_and_exit,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        if (saveShooter(false)) {
                            finish();
                        }
                    }
                })
                .setNeutralButton(R.string.dialogs_exit,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.dialogs_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.cancel();
                    }
                }).create().show();
    }

    public boolean saveMatch() {
        // Returns false after showing a toast when the match definition cannot be written; the add
        // path relies on this to undo its addShooter.
        try {
            AppState.saveCurrentDefinition();
            return true;
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_save_match, e.toString()), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    public void saveScores() {
        // Failures only show a toast; callers get no result.
        try {
            AppState.saveCurrentScores();
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_save_scores, e.toString()), Toast.LENGTH_SHORT).show();
        }
    }

    //endregion

    //region Click Handlers

    public void onActualInfoClick(View v) {
        Dialogs.showSimpleDialog(this, R.string.shooter_edit_actual_info);
    }

    /**
     * Opens a radio dialog over the match classes with the current class preselected; the pick
     * becomes the button text.
     */
    public void onClickClass(View v) {
        Dialogs.createRadioDialogFromCollection(this, null,
                classes, selectedClass(), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RadioButton rb = (RadioButton) v;
                classButton.setText(rb.getText().toString());
            }
        }).show();
    }

    /**
     * After a new division is picked, the current power factor is kept only if the match finds it
     * and it is eligible for that division. Otherwise the division's default replaces it; for
     * example, "MINOR" stays only when the new division allows "MINOR".
     */
    public void onClickDivision(View v) {
        Dialogs.createRadioDialogFromCollection(this, null,
                divisions, selectedDivision(), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RadioButton rb = (RadioButton) v;
                divisionButton.setText(rb.getText().toString());
                String divisionName = selectedDivision();
                String pfName = powerFactorButton.getText().toString();
                Match match = AppState.currentMatch;
                Division pf = match.findDivision(pfName);
                if (pf == null || !pf.isEligible(divisionName, match.nameFormat)) {
                    powerFactorButton.setText(match.getDefaultPowerFactor(divisionName).name);
                }
            }
        }).show();
    }

    public void onClickPowerFactor(View v) {
        // Offers only the power factor names the match allows for the selected division.
        Match match = AppState.currentMatch;
        Dialogs.createRadioDialogFromCollection(this, null,
                match.getPowerFactorNames(selectedDivision()), powerFactorButton.getText().toString(),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        RadioButton rb = (RadioButton) v;
                        powerFactorButton.setText(rb.getText().toString());
                    }
                }).show();
    }

    public void onMoreInfoClick(View v) {
        // Shows the walk-in information page from the app's assets in a web dialog.
        Dialogs.showWebDialog(this, getString(R.string.shooter_list_walkin_info),
                "file:///android_asset/" + getString(R.string.shooter_list_walkin_html), null);
    }

    public void onNfcResetClick(View v) {
        // Clearing the ID lets the next tag register without the overwrite prompt, and saveShooter
        // skips writing "nfc_id" while the field is blank.
        nfcIdView.setText("");
        View nfcIdRow = findViewById(ViewIds.nfcRow);
        nfcIdRow.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button asks through tryLeave and finishes directly when there is nothing to save.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (!tryLeave()) {
                    finish();
                }
                return true;
            default:
                return false;
        }
    }

    public void onRoCodeClick(View v) {
        // Only the hash of the typed code (from Match.hashRoCode with the match ID) is kept in
        // roCode; a blank entry clears it to null. The button text switches between "set" and
        // "none" to match.
        final LayoutInflater inflater = getLayoutInflater();
        final View passwordView = inflater.inflate(R.layout.password, null);
        Dialogs.createViewDialog(this, getString(R.string.shooter_edit_ro_code_title), passwordView,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String newValue = ((EditText) passwordView.findViewById(ViewIds.password))
                                .getText().toString();
                        ActivityModifyShooter.this.roCode = (StringUtils.isBlank(newValue)) ? null
                                : Match.hashRoCode(AppState.currentMatch.id, newValue);
                        ((Button) findViewById(ViewIds.roCodeButton))
                                .setText(
                                        StringUtils.isBlank(newValue)
                                                ? R.string.shooter_edit_ro_code_none
                                                : R.string.shooter_edit_ro_code_set);
                    }
                });
    }

    /**
     * Result code 10 with the "walkon" extra tells the caller to open another add screen. It is
     * set before saving, and the screen finishes only if the save succeeds; an unchanged edit
     * finishes at once with the same result.
     */
    public void onSaveAddAnotherClick(View v) {
        if (index == -1 || hasChanges()) {
            Intent intent = new Intent();
            intent.putExtra("walkon", walkOnCheckBox.isChecked());
            setResult(10, intent);
            addAnother = true;
            if (saveShooter(!walkOn)) {
                finish();
            }
        } else {
            Intent intent = new Intent();
            intent.putExtra("walkon", walkOnCheckBox.isChecked());
            setResult(10, intent);
            finish();
        }
    }

    public void onSaveClick(View v) {
        // A new shooter is always saved; an existing one only when hasChanges finds a difference,
        // otherwise the screen just closes.
        if (index == -1 || hasChanges()) {
            addAnother = false;
            if (saveShooter(!walkOn)) {
                finish();
            }
        } else {
            finish();
        }
    }

    public void onSquadClick(View v) {
        // Lists the match's squads. Picking one writes its number into the squad field, which then
        // goes through the squad field's digit watcher like typed text.
        final SquadListAdapter adapter = new SquadListAdapter(this,
                AppState.currentMatch, new HashSet<>(),
                false, true, true,
                Collections.emptyMap());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.dialogs_cancel, null);
        builder.setTitle(R.string.shooter_edit_match_squads_title);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Squad squad = adapter.squads.get(which);
                ActivityModifyShooter.this.squadField.setText(String.valueOf(squad.number));
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    //endregion
}
