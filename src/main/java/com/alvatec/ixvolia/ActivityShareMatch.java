/*
 * Collects sharing options for the current match and returns them as a ShareParams in the "params"
 * extra. onCreate fills the club code, PS id and tags from the match, falling back to AppState for
 * the club code. The "showPassword" extra reveals further fields. Submit builds the params, saves
 * the match definition if club code, PS id, tags or hidden flag differ, and finishes with
 * RESULT_OK. onLookup starts a background fetch of an email-to-clubs map and asks for an email;
 * showLookupResults then offers a club picker that fills the PS id field. Up, back and onCancel
 * return RESULT_CANCELED.
 */
package com.alvatec.ixvolia;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.util.StringUtils;

import app.base.AccessGate;
import app.base.Dialogs;
import app.base.AppState;

import upload.ClubLookupClient;

import app.model.Match;
import app.model.NamePair;
import app.model.StorageException;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class ActivityShareMatch extends AppCompatActivity
{

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.share_add_info);
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    
    // Keeps the soft keyboard hidden when the form opens.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    Intent intent = getIntent();

    String title = intent.getStringExtra("title");
    boolean needsPassword = intent.getBooleanExtra("showPassword", false);

    Match match = AppState.currentMatch;

    ActionBar ab = getSupportActionBar();
    ab.setTitle(title);
    ab.setSubtitle(match.name);
    ab.setDisplayHomeAsUpEnabled(true);
    ab.setDisplayShowHomeEnabled(true);
    
    final EditText clubIdEdit = (EditText) findViewById(R.id.clubId);
    // The match's own club code wins; the stored app-wide code is used only when the match's is
    // blank.
    clubIdEdit.setText(StringUtils.isBlank(match.clubCode) ? AppState.clubCode : match.clubCode);
    
    final TextView psIdLabelEdit = (TextView) findViewById(R.id.psIdText);
    final View psIdHintEdit = findViewById(R.id.psIdHint);
    final View psIdEditRow = findViewById(R.id.psIdRow);
    final EditText psIdEdit = (EditText) findViewById(R.id.psId);
    psIdEdit.setText(StringUtils.isBlank(match.psid) ? "" : match.psid);
    final EditText titleEdit = (EditText) findViewById(R.id.title);
    final EditText tagsEdit = (EditText) findViewById(R.id.notes);
    final TextView tagsLabelEdit = (TextView) findViewById(R.id.tagsText);
    final EditText tagsTextEdit = (EditText) findViewById(R.id.tags);
    tagsTextEdit.setText(StringUtils.isBlank(match.tags) ? "" : match.tags);
    final TextView passwordLabelEdit = (TextView) findViewById(R.id.passwordText);
    final TextView passwordHintEdit = (TextView) findViewById(R.id.passwordHint);
    final EditText passwordEdit = ((EditText) findViewById(R.id.password));
    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    final TextView passwordLabelEdit2 = (TextView) findViewById(R.id.viewingPasswordText);
    final TextView passwordHintEdit2 = (TextView) findViewById(R.id.viewingPasswordHint);
    final EditText passwordEdit2 = ((EditText) findViewById(R.id.viewingPassword));
    passwordEdit2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    final CheckBox reviewOnlyEdit = (CheckBox) findViewById(R.id.reviewOnly);
    final CheckBox hiddenEdit = (CheckBox) findViewById(R.id.hidden);
    final TextView hiddenLabel = (TextView) findViewById(R.id.hiddenHint);

    // Final copy so the submit listener can read the flag.
    final boolean showPassword = needsPassword;

    // The "showPassword" extra reveals the PS id, tags, both passwords and the hidden flag. Only
    // then are these read back into the params; otherwise the PS id, tags and hidden flag keep the
    // match's values and the passwords stay null.
    if(showPassword)
    {
      psIdLabelEdit.setVisibility(View.VISIBLE);
      psIdHintEdit.setVisibility(View.VISIBLE);
      psIdEditRow.setVisibility(View.VISIBLE);
      tagsLabelEdit.setVisibility(View.VISIBLE);
      tagsTextEdit.setVisibility(View.VISIBLE);
      passwordLabelEdit.setVisibility(View.VISIBLE);
      passwordHintEdit.setVisibility(View.VISIBLE);
      passwordEdit.setVisibility(View.VISIBLE);

      // The main password is prefilled only on the device that created the match; elsewhere the
      // field starts empty.
      boolean recordScores = AppState.isMatchCreationDevice(match.id);

      if(recordScores)
      {
        String password = AppState.readPassword(match.id);
        passwordEdit.setText(password);
      }

      passwordLabelEdit2.setVisibility(View.VISIBLE);
      passwordHintEdit2.setVisibility(View.VISIBLE);
      passwordEdit2.setVisibility(View.VISIBLE);
      passwordEdit2.setText(AppState.readViewPassword(match.id));
      hiddenEdit.setVisibility(View.VISIBLE);
      hiddenEdit.setChecked(match.hidden);
      hiddenLabel.setVisibility(View.VISIBLE);

      // The review-only box is shown only for USPSA_Pistol matches, though its checked state is
      // always read into the params.
      if(match.type == Match.MatchType.USPSA_Pistol)
      {
        reviewOnlyEdit.setVisibility(View.VISIBLE);
      }
    }

    (findViewById(R.id.share_submit)).setOnClickListener(
        new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            ShareParams params = new ShareParams();
            params.clubId = clubIdEdit.getText().toString();
            // Notes come from the field with id notes, while tags come from the separate tags
            // field.
            params.notes = tagsEdit.getText().toString();
            params.title = titleEdit.getText().toString();
            params.reviewOnly = reviewOnlyEdit.isChecked();
            // Start from the match's values so that hidden fields never count as changes below.
            params.psId = match.psid;
            params.tags = match.tags;
            params.hidden = match.hidden;

            if(showPassword)
            {
              params.psId = psIdEdit.getText().toString();
              params.tags = tagsTextEdit.getText().toString();
              params.hidden = hiddenEdit.isChecked();
              params.password = passwordEdit.getText().toString();
              params.viewingPassword = passwordEdit2.getText().toString();
              // The viewing password is stored as soon as submit is pressed, before the caller
              // acts on the params.
              AppState.writeViewPassword(match.id, params.viewingPassword);
            }

            // If any of this club stuff changed, save changes...

            if(!StringUtils.equalsBlankAware(params.clubId, match.clubCode)
                || !StringUtils.equalsBlankAware(params.psId, match.psid)
                || !StringUtils.equalsBlankAware(params.tags, match.tags)
                || params.hidden != match.hidden)
            {
              try
              {
                match.clubCode = params.clubId;
                match.psid = params.psId;
                match.tags = params.tags;
                match.hidden = params.hidden;
                // The modification time is set to now just before the definition is saved.
                match.modifiedDate = StringUtils.nowTimestamp();

                // If saving throws StorageException, the in-memory match keeps the new values and
                // the params are still returned.
                AppState.saveMatchDefinition(match);
              }
              catch(StorageException e)
              {
              }
            }

            Intent i = new Intent();
            // ShareParams is Serializable, which lets it travel as a single intent extra.
            i.putExtra("params", params);

            setResult(RESULT_OK, i);

            ActivityShareMatch.this.finish();
          }
        });
  }
  
  public void onCancel(View v)
  {
    // Also called with null from Up and Back, so every cancel route sets the same result.
    setResult(RESULT_CANCELED);
    finish();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if(item.getItemId() == android.R.id.home)
    {
      onCancel(null);
      return true;
    }
    
    return false;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent events)
  {
    // Back is intercepted so that the canceled result is set explicitly before finishing.
    if(keyCode == KeyEvent.KEYCODE_BACK)
    {
      onCancel(null);
      return true;
    }
    
    return super.onKeyDown(keyCode, events);
  }

  /**
   * Password and viewingPassword stay null unless "showPassword" was set; reviewOnly and hidden
   * default to false.
   */
  public static class ShareParams implements Serializable
  {
    public String clubId;
    public String psId;
    public String tags;
    public boolean reviewOnly = false;
    public boolean hidden = false;
    public String password;
    public String viewingPassword;
    public String title;
    public String notes;
  }

  /**
   * Waits on the caller's background lookup with get(), blocking until it finishes. An empty club
   * list for the email, or any exception (including a missing entry for that email), ends in the
   * "no results" dialog.
   */
  public void showLookupResults(String email, AsyncTask<Void, Void, Map<String, ArrayList<NamePair>>> lookup)
  {
    Map<String, ArrayList<NamePair>> lookupResults;

    try
    {
      lookupResults = lookup.get();
      ArrayList<NamePair> clubs = lookupResults.get(email);

      if(!clubs.isEmpty())
      {
        showClubPicker(clubs);
        return;
      }
    }
    catch(Exception e)
    {
      // nothing to do...
    }

    Dialogs.showSimpleDialog(this, R.string.results_list_share_none);
  }

  /**
   * Each row shows "first : second" of a pair; e.g. a pair ("A1", "North") shows "A1 : North" and,
   * when picked, puts "A1" into the PS id field.
   */
  public void showClubPicker(ArrayList<NamePair> clubs)
  {
    BaseAdapter adapter = new BaseAdapter()
    {
      @Override
      public View getView(int i, View view, ViewGroup viewGroup)
      {
        NamePair pair = clubs.get(i);
        View row = getLayoutInflater().inflate(R.layout.list_item, null);
        ((TextView) row.findViewById(R.id.mainLabel)).setText(pair.first + " : " + pair.second);
        return row;
      }

      @Override
      public int getCount()
      {
        return clubs.size();
      }

      @Override
      public Object getItem(int i)
      {
        return clubs.get(i);
      }

      @Override
      public long getItemId(int i)
      {
        // The position doubles as the item id.
        return i;
      }
    };

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.results_list_share_select_club)
        .setNegativeButton(R.string.dialogs_cancel, null)
        .setAdapter(adapter, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int position)
          {
            NamePair club = clubs.get(position);
            ((EditText) findViewById(R.id.psId)).setText(club.first);
            dialog.dismiss();
          }
        });

    AlertDialog dialog = builder.create();
    dialog.show();
  }

  public void onLookup(View v)
  {
    // The fetch starts when the dialog opens, before any email is typed; the email only selects an
    // entry from the returned map.
    final AsyncTask<Void, Void, Map<String, ArrayList<NamePair>>> lookup = new AsyncTask<Void, Void, Map<String, ArrayList<NamePair>>>()
    {
      @Override
      public Map<String, ArrayList<NamePair>> doInBackground(Void... voids)
      {
        return ClubLookupClient.fetchEmailList();
      }
    }.execute();

    // Email input for the club lookup
    final EditText emailInput = new EditText(this);
    emailInput.setId(R.id.folderName);
    emailInput.setHint(R.string.results_list_share_email);
    emailInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    emailInput.setSingleLine();

    final SharedPreferences prefs = getSharedPreferences("applicationPREFS", 0);
    // Prefills the last email used, when one is stored.
    String lastEmail = AppState.getCurrentEmail(prefs);

    if(!StringUtils.isBlank(lastEmail))
    {
      emailInput.setText(lastEmail);
    }

    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(10, 10, 10, 10);
    layout.addView(emailInput);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(layout)
        .setTitle(R.string.results_list_share_email)
        .setNegativeButton(R.string.dialogs_cancel, null)
        .setPositiveButton(R.string.results_list_share_ps_id_lookup, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int position)
          {
            String email = emailInput.getText().toString();
            // The typed email is stored before the lookup so the next dialog shows it.
            AppState.setEmail(email, prefs);
            showLookupResults(email, lookup);
            dialog.dismiss();
          }
        });

    AlertDialog dialog = builder.create();
    dialog.show();
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Same resume handling as the other screens: reapply configuration, then show the device sync
    // code and SSID.
    onConfigurationChanged(getResources().getConfiguration());

    AccessGate application = (AccessGate) this.getApplication();
    application.showDeviceInfo(
        (android.widget.TextView) findViewById(R.id.deviceSyncCode),
        (android.widget.TextView) findViewById(R.id.deviceSSID));
  }
}
