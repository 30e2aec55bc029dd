/*
 * Shows the stored matches as a searchable, multi-select list and lets the user open, switch to,
 * create, import, clone, flag, delete, merge, combine and export them. Each action works on
 * AppState, which holds the current match and the map of match listings, and each ends by
 * reloading the adapter from AppState.getMatches() or by finishing the activity. Child screens are
 * started with request codes 100 to 104, and onActivityResult either chains them (template list to
 * match editor, file chooser to sync) or falls through to a list reload. The adapter keeps an
 * unfiltered and a filtered copy of the listings, and both row clicks and multi-select actions
 * index into the filtered copy.
 */
package com.alvatec.ixvolia;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.base.AccessGate;
import app.base.Dialogs;
import app.base.AppState;
import app.base.SportData;

import se.emilsjolander.stickylistheaders.MultiChoiceBaseAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import app.res.DrawableIds;
import app.res.ViewIds;

import app.model.Listing;
import app.model.Match;
import app.model.Shooter;
import app.model.Stage;
import app.model.StageResult;
import app.model.StorageException;

import app.util.ActivityHelper;
import app.util.FileArchive;
import app.util.IoUtils;
import app.util.NumberFormatter;
import app.util.StringUtils;

public class ActivityMatchList extends AppCompatActivity
{
  /**
   * Created in onCreate only after the access check passes, so it stays null when onCreate returns
   * early. onResume tests for that null before loading.
   */
  public MatchListAdapter adapter;
  public StickyListHeadersListView listView;
  public View progressSpinner;
  public MenuItem searchMenuItem;
  public ProgressDialog progressDialog;
  /**
   * When true, tapping a row returns that listing's title as the "matchId" result and finishes,
   * instead of opening or switching matches.
   */
  public boolean selectMode;
  /**
   * Gates opening the current match on a row tap, every item in the multi-select action mode, and
   * the clone, template and library entries of the row popup menu.
   */
  public boolean canEdit;
  /**
   * Only decides whether the action bar shows the current match name as a subtitle.
   */
  public boolean seriesMode;
  public ArrayList<Object> infos;

  @Override
  public void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    setContentView( R.layout.match_list );
    setSupportActionBar( (Toolbar)findViewById( ViewIds.toolbar ) );

    // When the gate blocks, nothing below runs: no action bar setup, progress dialog, adapter or
    // click listener.
    if( AccessGate.isBlocked( getApplication() ) ) return;

    Intent launchIntent = getIntent();
    selectMode = launchIntent.getBooleanExtra( "matchListSelect", false );
    // Without the "matchListEdit" extra, editing follows AppState.isEditable().
    canEdit = launchIntent.getBooleanExtra( "matchListEdit", AppState.isEditable() );
    seriesMode = launchIntent.getBooleanExtra( "matchSeries", false );
    // The unchecked cast accepts whatever serializable list the caller put under "infos".
    infos = (ArrayList)launchIntent.getSerializableExtra( "infos" );

    /* Show the up button, the title and, for a series, the current match name as subtitle. */
    ActionBar actionBar = getSupportActionBar();
    actionBar.setHomeButtonEnabled( true );
    actionBar.setDisplayHomeAsUpEnabled( true );
    actionBar.setTitle( R.string.match_list_title );
    if( seriesMode ) actionBar.setSubtitle( AppState.currentMatch.name );

    // Not cancelable, so the user can't dismiss it while LoadMatchTask is switching matches.
    // LoadMatchTask.onPostExecute dismisses it.
    progressDialog = new ProgressDialog( ActivityMatchList.this );
    progressDialog.setMessage( getString( R.string.match_list_loading ) );
    progressDialog.setCancelable( false );
    progressSpinner = findViewById( ViewIds.progress_spinner );

    listView = (StickyListHeadersListView)findViewById( ViewIds.list );
    // Starts out holding only the current match. The listings come later, from the background load
    // in onResume.
    adapter = new MatchListAdapter( savedInstanceState, AppState.currentMatch );
    adapter.setAdapterView( listView );
    adapter.setOnItemClickListener( new AdapterView.OnItemClickListener() {
      public void onItemClick( AdapterView<?> a, View v, int i, long l )
      {
        // The position indexes visibleMatches, the filtered and sorted list, not allMatches, so a
        // row keeps its meaning while a search is active.
        Listing clicked = adapter.visibleMatches.get( i );
          if( adapter.match != null && clicked.title != null )
          {
              // Select mode takes priority over editing and needs no password, since only the id
              // is handed back.
              if( selectMode )
              {
                Intent resultIntent = new Intent();
                  resultIntent.putExtra( "matchId", clicked.title );
                setResult( Activity.RESULT_OK, resultIntent );
                finish();
              }
              else
              {
                /* If it is the current match AND the match can be edited, jump into it. */
                if( canEdit && clicked.title.equals( adapter.match.id ) )
                {
                  // Only a row whose title equals the current match id opens directly, and only
                  // with canEdit set. Without canEdit, a tap on the current match reloads it
                  // through LoadMatchTask.
                  openMatch( clicked );
                }
                else
                {
                    // Switches AppState to the tapped match on a background thread. On success the
                    // task finishes this activity, so the caller sees the new current match.
                    new LoadMatchTask().execute( clicked.title );
                }
              }
          }
      }
    } );
    // Calls the configuration handler directly so that layout code tied to configuration also runs
    // on first creation. onResume does the same.
    onConfigurationChanged( getResources().getConfiguration() );
  }

  @Override
  public boolean onCreateOptionsMenu( Menu menu )
  {
    // The search item collapses into an expandable SearchView. onKeyDown collapses it on back and
    // clears the filter.
    searchMenuItem = menu.add( R.string.match_list_search );
    searchMenuItem.setIcon( DrawableIds.ic_magnify );
    searchMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW );
    final SearchView searchView = new SearchView( getSupportActionBar().getThemedContext() );
    searchView.setQueryHint( getString( R.string.match_list_search ) );
    searchView.setOnQueryTextListener( new SearchView.OnQueryTextListener() {
        @Override public boolean onQueryTextSubmit( String query )
        { /* Remove the soft input. */
          InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService( Context.INPUT_METHOD_SERVICE );
          imm.hideSoftInputFromWindow( searchView.getWindowToken(), 0 );
          // Submit and every text change both run the same filter. Submit also hides the keyboard
          // so the filtered list is visible.
          adapter.getFilter().filter( query );
          return true;
        }
        @Override public boolean onQueryTextChange( String query )
        { adapter.getFilter().filter( query );
          return true;
        }
    } );
    searchMenuItem.setActionView( searchView );

    Intent launch = getIntent();
    // This check reads the extra with a default of true, unlike canEdit, which falls back to
    // AppState.isEditable(). So the add item is shown unless the launching intent sets
    // "matchListEdit" to false.
    if( launch.getBooleanExtra( "matchListEdit", true ) )
    {
      MenuItem newMatch = menu.add( R.string.match_list_add );
      newMatch.setTitle( R.string.match_list_add_match );
      newMatch.setTitleCondensed( getString( R.string.match_list_add ) );
      newMatch.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT );
      newMatch.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
        public boolean onMenuItemClick( MenuItem item )
        {
          Intent getTemplate = new Intent( ActivityMatchList.this, ActivityMatchTemplateList.class );
          // Request 101 returns the chosen template name in "ext_name". onActivityResult then
          // starts the match editor with request 100.
          startActivityForResult( getTemplate, 101 );
          return true;
        }
      } );
    }

    MenuItem importMatch = menu.add( R.string.match_list_import );
    importMatch.setTitle( R.string.match_list_import_match );
    importMatch.setTitleCondensed( getString( R.string.match_list_import ) );
    importMatch.setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT );
    importMatch.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
      public boolean onMenuItemClick( MenuItem item )
      {
        // Request 103 opens the file chooser filtered to ".psc" files, starting in
        // AppState.currentDir. Its result is passed to ActivityMatchSync with request 104.
        ActivityFileDialog.openFileChooser( ActivityMatchList.this, 103, ".psc", AppState.currentDir, true );
        return true;
      }
    } );


    return true;
  }

  @Override
  public boolean onKeyDown( int keyCode, KeyEvent event )
  {
    // Back first closes an open search and shows the full list again. Only a second back finishes
    // the activity. The event is consumed in both cases.
    if( keyCode == KeyEvent.KEYCODE_BACK )
    {
      if( searchMenuItem != null && searchMenuItem.isActionViewExpanded() )
      {
        searchMenuItem.collapseActionView();
        // Collapsing the view does not clear the adapter's filter by itself, so an empty query is
        // sent. Any query of two characters or fewer shows every listing.
        adapter.getFilter().filter( "" );
      }
      else
      {
        finish();
      }
      return true;
    }

    return super.onKeyDown( keyCode, event );
  }

  @Override
  public boolean onOptionsItemSelected( MenuItem item )
  {
    if( item.getItemId() == android.R.id.home )
    {
      finish();
      return true;
    }
    return false;
  }

  @Override
  public void onActivityResult( int requestCode, int resultCode, Intent data )
  {
    // A blank template name on an OK result skips this block and reaches the list reload at the
    // end.
    if( requestCode == 101 && resultCode == Activity.RESULT_OK && data != null )
    {
      String templateFile = data.getStringExtra( "ext_name" );
      { Intent launch;
        if( !StringUtils.isBlank( templateFile ) )
        {
          /* Create a new match from the chosen template. */
          launch = new Intent(this, ActivityModifyMatch.class );
          launch.putExtra( "template", templateFile );
          // Request 100's result has no branch of its own. It always reaches the list reload
          // below, like request 102 from startModifyMatch.
          this.startActivityForResult( launch, 100 );
        }
      }
    }
    else if( requestCode == 103 && data != null )
    {
      { String importFileName = data.getStringExtra( "resultPath" );

        // The chooser result is checked in order: a single path, a list of paths, a data Uri, then
        // clip data. The first one present is handed to ActivityMatchSync, and the method returns
        // without reloading, since request 104 comes back here.
        if( !StringUtils.isBlank( importFileName ) )
        {
            SharedPreferences prefs = getSharedPreferences( "applicationPREFS", 0 );
            // Stores the folder of the picked file as AppState's current directory, so the next
            // import opens there.
            AppState.setCurrentDir( new File( importFileName ).getAbsoluteFile().getParent(), prefs );
          Intent launch = new Intent(this, ActivityMatchSync.class);
          launch.putExtra( "filePath", importFileName );
          this.startActivityForResult( launch, 104 );
          return;
        }
        else
        { ArrayList<String> importFileNames = data.getStringArrayListExtra( "resultPaths" );

          // For multi-file picks the directory is not updated, because there is no single parent
          // to store.
          if( importFileNames != null && !importFileNames.isEmpty() )
          {
            Intent launch = new Intent(this, ActivityMatchSync.class);
            launch.putStringArrayListExtra( "filePaths", importFileNames );
            this.startActivityForResult( launch, 104 );
            return;
          }
          else
          { Uri fileUri = data.getData();
            if( fileUri != null )
            { Intent launch = new Intent( this, ActivityMatchSync.class);
              launch.setData( fileUri );
              this.startActivityForResult( launch, 104 );
              return;
            }
            else
            { android.content.ClipData clipData = data.getClipData();
                if( clipData != null )
                { Intent launch = new Intent( this, ActivityMatchSync.class);
                    launch.setClipData( clipData );
                    this.startActivityForResult( launch, 104 );
                    return;
                }
            }
          }
        }
      }
    }
    else if( requestCode == 104 && resultCode == Activity.RESULT_OK )
    {
      /* Hand the sync result back to the caller. */
      setResult( RESULT_OK, data );
      // Finishes so the caller sees the synced data at once, without a reload here.
      finish();
      return;
    }

    // Every other result falls through to here, including a cancelled sync and an import with
    // nothing chosen. Each reloads the list from AppState.
    if( AccessGate.isBlocked( getApplication() ) ) return;

    // The access check must come first, because a blocked onCreate leaves the adapter null.
    adapter.setMatches( AppState.getMatches().values(), AppState.currentMatch );
    super.onActivityResult( requestCode, resultCode, data );
  }

  /**
   * Calendar months count from zero, so one is added. Values are not zero-padded: month index 2
   * and day 7 give "3-7-" followed by the year. The clone dialog parses this month-day-year order
   * back.
   */
  public StringBuilder formatDate( int year, int monthOfYear, int dayOfMonth )
  { return new StringBuilder().append( monthOfYear + 1 ).append( "-" ).append( dayOfMonth ).append( "-" ).append( year ); 
  }

  /**
   * Creates a new match from the first listing and appends the stages of every other listing to
   * it. Shooters are either folded into existing ones or added as renamed copies, depending on
   * merge_shooters. Scorecards are re-keyed before the stages are moved, so they stay attached to
   * the right shooter.
   */
  public void mergeMatches( Listing match, ArrayList<Listing> matches, boolean merge_shooters )
  {
    try
    { SharedPreferences prefs = getSharedPreferences( "applicationPREFS", 0 );

      // 15 sets all four bits that cloneMatch's dialog builds (1, 2, 4, 8). The new match is named
      // "Combined " plus the first listing's display name and dated today.
      AppState.createMatch( match.title, 15, "Combined " + match.state, StringUtils.formatDate( new Date() ), prefs );
      // The target is whatever AppState.currentMatch is once createMatch returns.
      Match newMatch = AppState.currentMatch;
      // Starts at index 1 because index 0 is the listing passed in as match, which is the source
      // given to createMatch above. mergeSelected always passes selected.get(0) here.
      for( int i = 1; i < matches.size(); i++ )
      { Listing info = matches.get( i );
        Match other = new Match();
        AppState.loadMatch( other, info.title );

        /* Merge or rename the other match's shooters and move their scorecards to the new keys. */
        for( Shooter s : other.shooters )
        {
          // With merging on, a shooter that findShooter pairs with an existing one keeps the
          // existing record. Only scorecards are re-keyed. Unpaired shooters are passed to
          // updateShooter with null.
          if( merge_shooters )
          {
              // Pairing is left to Match.findShooter. A null result means no existing shooter in
              // the new match corresponds to this one.
              Shooter replaceWith = newMatch.findShooter( s );
            if( replaceWith == null )
            {
              newMatch.updateShooter( s, null );
            }
            else
            {
              // The scorecard map is keyed by shooter key, and each scorecard carries that key in
              // its name field. Both must change together for the moved stages to point at the
              // paired shooter.
              String shooterKey = s.getKey();
              String replaceKey = replaceWith.getKey();
              for( Stage sourceStage : other.getStages() )
              {
                  StageResult scorecard = sourceStage.getScorecard( shooterKey );
                if( scorecard != null )
                {
                    // The old entry is removed before the new one is put. When both keys are
                    // equal, the scorecard simply ends up back under the same key.
                    sourceStage.scorecards.remove( shooterKey );
                  scorecard.name = replaceKey;
                    sourceStage.scorecards.put( replaceKey, scorecard );
                }
              }
            }
          }
          else
          {
              // Without merging, each shooter becomes a new one with a fresh UUID key. This means
              // two matches' shooters never collide.
              String oldShooter = s.getKey();
            String newShooter = StringUtils.newUuid();
            // The listing's index is appended to the last name, so a shooter from the listing at
            // index 2 gets " 2" added, keeping the copies apart by name.
            s.lastName += " " + i;

              s.walk = false;
            s.customKey = newShooter;
            s.setKey( newShooter );
            newMatch.addShooter( s );

            for( Stage sourceStage : other.getStages() )
            {
                StageResult scorecard = sourceStage.getScorecard( oldShooter );
              if( scorecard != null )
              {
                  sourceStage.scorecards.remove( oldShooter );
                scorecard.name = newShooter;
                  sourceStage.scorecards.put( newShooter, scorecard );
              }
            }
          }
        }

        // Stages are appended after all shooters of that match are handled, so every moved
        // scorecard already uses its final key.
        for( Stage sourceStage : other.getStages() ) newMatch.getStages().add( sourceStage );
      }

        /* Write the definition and scores. */
        AppState.saveCurrentDefinition();
      // Definition and scores are written separately. A StorageException from either one skips the
      // rest and shows the clone-failed toast.
      AppState.saveCurrentScores();
    }
    catch( StorageException sex )
    { Toast.makeText( ActivityMatchList.this, R.string.error_clone_failed, Toast.LENGTH_SHORT ).show();
    }
      // Runs whether or not the save succeeded, so the list shows whatever AppState now holds.
      adapter.setMatches( AppState.getMatches().values(), AppState.currentMatch );
  }

  public void exportMatches( AppCompatActivity unusedHost, ArrayList<Listing> matches )
  {
    exportMatchesImpl( matches );
  }

  private void exportMatchesImpl( ArrayList<Listing> matches )
  {
  }

  /**
   * Shows a dialog to copy the listing into a new match with an edited name, a chosen date and a
   * chosen set of parts. On success it finishes, and on any exception it reports to Crashlytics
   * and shows a toast.
   */
  public void cloneMatch( final Listing matchInfo )
  {
    final View cloneView = getLayoutInflater().inflate( R.layout.clone_dialog, null );
    final EditText nameEdit = (EditText)cloneView.findViewById( ViewIds.cloneMatchName );
    // The suggested name is the source's display name with " (clone)" added. The date button
    // starts at today, in formatDate's month-day-year form.
    nameEdit.setText( matchInfo.state + " (clone)" );
    Calendar now = Calendar.getInstance();
    final Button dateButton = (Button)cloneView.findViewById( ViewIds.cloneMatchDate );
    dateButton.setText( formatDate( now.get( Calendar.YEAR ), now.get( Calendar.MONTH ), now.get( Calendar.DAY_OF_MONTH ) ) );
    final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
      public void onDateSet( DatePicker picker, int year, int monthOfYear, int dayOfMonth )
      { dateButton.setText( formatDate( year, monthOfYear, dayOfMonth ) );
      }
    };
    dateButton.setOnClickListener( new View.OnClickListener() {
      public void onClick( View view )
      { /* The button shows the date as month-day-year. */
        // Reads the button text back so the picker opens on the date last chosen. Month is shifted
        // back by one because the picker counts months from zero.
        String[] parts = dateButton.getText().toString().split( "\\-" );
        int month = NumberFormatter.parseIntOrDefault( parts[ 0 ], 0 );
        int day = NumberFormatter.parseIntOrDefault( parts[ 1 ], 1 );
        int year = NumberFormatter.parseIntOrDefault( parts[ 2 ], 2016 );
        // dateListener writes the picked date back to the button through formatDate, which keeps
        // the split above in step.
        new DatePickerDialog( ActivityMatchList.this, dateListener, year, month - 1, day ).show();
      }
    } );
    new AlertDialog.Builder( ActivityMatchList.this ).setTitle( R.string.match_list_clone_match ).setView( cloneView ).setNegativeButton( R.string.dialogs_cancel, null ).setPositiveButton( R.string.match_list_clone, new DialogInterface.OnClickListener() {
      public void onClick( DialogInterface dialog, int which )
      { CheckBox scores = (CheckBox)cloneView.findViewById( ViewIds.cloneScores );
        CheckBox shooters = (CheckBox)cloneView.findViewById( ViewIds.cloneShooters );
        CheckBox pens = (CheckBox)cloneView.findViewById( ViewIds.clonePens );
        /* Bit flags for what to copy: stages 1, penalties 2, shooters 4, scores 8. */
        int flags = ((CheckBox)cloneView.findViewById( ViewIds.cloneStages )).isChecked() ? 1 : 0;
        // The flags are OR-ed bit by bit. For example, stages and shooters checked with the rest
        // unchecked gives 1 | 4 = 5.
        flags = ( pens.isChecked() ? 2 : 0 ) | flags;
        flags = ( shooters.isChecked() ? 4 : 0 ) | flags;
        flags = ( scores.isChecked() ? 8 : 0 ) | flags;
        try
        { AppState.createMatch( matchInfo.title, flags, nameEdit.getText().toString(), StringUtils.formatDate( StringUtils.parseUsDate( dateButton.getText().toString() ) ), getSharedPreferences( "applicationPREFS", 0 ) );
          finish();
        }
        catch( Exception ex )
        { FirebaseCrashlytics.getInstance().recordException( ex );
          Toast.makeText( ActivityMatchList.this, R.string.error_clone_failed, Toast.LENGTH_SHORT ).show();
        }
      }
    } ).create().show();
  }

  /**
   * Asks for a password when the listing's isEnabled flag is set and AppState does not report
   * the match locked. The same isEnabled flag draws the lock icon in the list. A wrong password
   * just closes the dialog.
   */
  public void openMatch( final Listing matchInfo )
  {
    if( matchInfo.isEnabled() && !AppState.isMatchLocked( matchInfo ) )
    { final View passwordView = getLayoutInflater().inflate( R.layout.password, null );
      Dialogs.createViewDialog( ActivityMatchList.this, getString( R.string.dialogs_match_password ), passwordView, new DialogInterface.OnClickListener() {
        public void onClick( DialogInterface dialog, int which )
        { dialog.dismiss();
          final String password = ((EditText)passwordView.findViewById( ViewIds.password )).getText().toString();
            if( Match.checkAccess( matchInfo.title, matchInfo.photo, password ) )
            {
              startModifyMatch( matchInfo.title);
            }
        }
      } );
    }
    else
    {
      startModifyMatch( matchInfo.title );
    }
  }

  /**
   * Request 102 has no branch in onActivityResult, so returning from the editor always reloads the
   * list.
   */
  public void startModifyMatch( String matchId )
  { Intent launch = new Intent(this, ActivityModifyMatch.class);
    launch.putExtra( "matchId", matchId );
    this.startActivityForResult( launch, 102 );
  }

  /**
   * Builds a new Mixed match with fresh id and code, loading the definition of each eligible
   * listing into it. It saves the result as the current match, refreshes the list and opens it in
   * the editor. The grouping and count arguments are stored as options on the match.
   */
  public void createCombinedMatch( ArrayList<Listing> matches, String matchName, String shooterGrouping, String resultGrouping, boolean reserved, int resultsCount )
  {
    /* reserved is not used. */
    Match combined = new Match();
    combined.id = StringUtils.newUuid();
    combined.code = StringUtils.newUuid();
    combined.type = Match.MatchType.Mixed;
    combined.name = matchName;
    combined.date = StringUtils.formatDate( new Date() );
    // Only the "byIpscGT" grouping pre-fills the three divisions. Any other grouping leaves
    // divisions as the new Match creates them.
    if( "byIpscGT".equals( shooterGrouping ) )
    { combined.divisions.addAll( Arrays.asList( new String[] { "Open", "Standard", "Production" } ) );
    }
    combined.setOption( "groupShooters", shooterGrouping );
    combined.setOption( "groupResults", resultGrouping );
    combined.setOption( "resultsCount", Integer.toString( resultsCount ) );
    for( Listing matchInfo : matches )
    { Match.MatchType level = matchInfo.level;
      // Mixed and Combined listings are skipped, so selecting an existing combined match does not
      // nest it inside another.
      if( Match.MatchType.Mixed != level && Match.MatchType.Combined != level )
      { try
        { Match source = new Match();
          AppState.loadMatchDefinition( source, matchInfo.title );
          combined.addMatch( source );
          // Stages are re-sorted with AppState's comparator and renumbered after every added
          // match, so indices stay contiguous as sources accumulate.
          Collections.sort( combined.getStages(), AppState.stageComparator );
          combined.reindexStages();
        }
        catch( StorageException sex )
        { Toast.makeText( ActivityMatchList.this, R.string.error_read_failed, Toast.LENGTH_SHORT ).show();
        }
      }
    }

    try
    { AppState.setCurrentMatch( combined, true, getSharedPreferences( "applicationPREFS", 0 ) );
    }
    catch( StorageException sex )
    { Toast.makeText( ActivityMatchList.this, R.string.error_save_match, Toast.LENGTH_SHORT ).show();
    }
    // The editor is opened even when saving failed and its toast was shown.
    adapter.setMatches( AppState.getMatches().values(), AppState.currentMatch );
    startModifyMatch( combined.id );
  }

  /**
   * Exports each selected match's definition into a freshly emptied temp folder, zips the folder
   * to a fixed file name and opens a share chooser. A match that fails to load or export is
   * recorded and skipped, so the zip holds the rest.
   */
  public void exportMatches( ActionMode mode, ArrayList<Listing> matches )
  {
    // The folder is deleted first so files from an earlier export are not zipped again.
    String tempDir = AppState.tempDir + "export/";
    IoUtils.deleteRecursively( tempDir );
    for( int i = 0; i < matches.size(); i++ )
    { try
      { Match match = new Match();
        AppState.loadMatchDefinition( match, matches.get(  i ).title );
        try
        { AppState.exportMatch( match, tempDir );
        }
        catch( Exception ex )
        { FirebaseCrashlytics.getInstance().recordException( ex );
        }
      }
      catch( Exception ex )
      { FirebaseCrashlytics.getInstance().recordException( ex );
      }
    }

    try
    { String export_zip = AppState.tempDir + "exported_matches.zip";
        // The zip name is fixed, so each export overwrites the previous archive.
        FileArchive.zipDirectory( tempDir, export_zip );

      startActivity( Intent.createChooser( ActivityHelper.createShareIntent( ActivityMatchList.this, new File( export_zip ), "application/zip", "Exported Matches" ), "Share Export Using..." ) );
    }
    catch( IOException ex )
    { Dialogs.showNamedMessage( ActivityMatchList.this, null, "Failed to export: " + ex.toString() );
    }
  }

  /**
   * Checks every selected listing before doing anything. If one is not a USPSA Pistol match in the
   * "ipsc" format, only an info dialog is shown and the action mode stays open.
   */
  public void runGrandTournament( ActionMode mode, ArrayList<Listing> selected )
  {
    /* All the selected matches must be USPSA Pistol matches using IPSC scoring. */
    boolean checkOk = true;
    for( Listing matchInfo : selected )
    { if( !( matchInfo.level == Match.MatchType.USPSA_Pistol && Match.MatchType.matchesFormat( "ipsc", matchInfo.state, matchInfo.url ) ) )
      { checkOk = false;
        break;
      }
    }

    if( checkOk )
    {
        /* Close the action mode. */
        mode.finish();
        // The match count passed as resultsCount is the number selected. "byIpscGT" makes
        // createCombinedMatch add the three divisions.
        createCombinedMatch( selected, ActivityModifyMatch.formatMatchName( "Grand Tournament" ), "byIpscGT", "byPercent", false, selected.size() );
    }
    else
    { Dialogs.showSimpleDialog( ActivityMatchList.this, R.string.match_list_grand_info );
    }
  }

  /**
   * All selected listings must share one level. Otherwise an error dialog is shown and nothing is
   * merged. After that it asks whether shooters should be merged and runs mergeMatches with the
   * first listing as the base.
   */
  public void mergeSelected( ActionMode mode, ArrayList<Listing> selected )
  {
      /* The selected matches must all be the same level. */
      final Listing match = selected.get( 0 );
      Match.MatchType level = match.level;
      for( int matchIdx = 1; matchIdx < selected.size(); matchIdx++ )
      { if( selected.get( matchIdx ).level != level )
        { Dialogs.showInfoThenFinish( ActivityMatchList.this, R.string.dialogs_error, R.string.match_list_merge_same_type, false );
          return;
        }
      }

      final ArrayList<Listing> matches = selected;
      // A one-element array so the anonymous checkbox listener can change the value that the OK
      // listener later reads. The choice starts unchecked.
      final boolean checked[] = new boolean[ 1 ];
      AlertDialog.Builder chooser = new AlertDialog.Builder( ActivityMatchList.this ).setTitle( R.string.match_list_merge ).setMultiChoiceItems( new CharSequence[] { getString( R.string.match_list_merge_shooters ) }, null, new DialogInterface.OnMultiChoiceClickListener() { public void onClick( DialogInterface dialog, int selection, boolean isChecked )
      { checked[ 0 ] = isChecked;
      } } ).setPositiveButton( R.string.dialogs_ok, new DialogInterface.OnClickListener() { public void onClick( DialogInterface dialog, int which )
      { mergeMatches( match, matches, checked[ 0 ] );
      } } ).setNegativeButton( R.string.dialogs_cancel, new DialogInterface.OnClickListener() { public void onClick( DialogInterface dialog, int which )
      { dialog.dismiss();
      } } );
      chooser.create().show();
  }

  /**
   * Same combine path as the grand tournament but with no level or format check and "byName"
   * shooter grouping. It uses a default Mixed match name.
   */
  public void runTournament( ActionMode mode, ArrayList<Listing> selected )
  {
      /* Close the action mode. */
      mode.finish();
      createCombinedMatch( selected, ActivityModifyMatch.defaultMatchName( Match.MatchType.Mixed, null ), "byName", "byPercent", false, selected.size() );
  }

  /**
   * Rebuilds the stored competitor list from the shooters of the selected matches on a background
   * thread. The action mode is closed right after the task starts, without waiting for it.
   */
  public void updateHistory( ActionMode mode, final ArrayList<Listing> selected )
  {
    new AsyncTask<Void, Void, Void>()
    {
        public Void doInBackground( Void... argv )
      {
        // The competitor list is cleared first, so the result holds only shooters from this
        // selection, not earlier ones.
        SportData.clearCompetitors();
          for( Listing clicked : selected )
      {
        /* Try to open up the match definition. */
        try
        {
            Match source = new Match();
          AppState.loadMatchDefinition( source, clicked.title );
          // A match that fails to load is skipped silently, and the rest are still added before
          // saving.
          SportData.addCompetitors( source.shooters, source );
        } catch( StorageException sex ) {}
      }
        SportData.saveCompetitors();
          return null;
      }
      public void onPreExecute()
      {
        progressDialog.setMessage( getString( R.string.match_list_updating ) );
      }

      // isDestroyed guards against touching the dialog after the activity is gone.
      public void onPostExecute( Void v )
      { if( isDestroyed() ) return;
        if( progressDialog != null && progressDialog.isShowing() ) progressDialog.dismiss();
      }
    }.execute();
    mode.finish();
  }

  /**
   * Switches AppState's current match to the id given as the first argument, off the main thread.
   * Errors are returned, not thrown, so onPostExecute can report them on the UI thread.
   */
  public class LoadMatchTask extends AsyncTask<String, Void, Exception>
  {
    /**
     * Any exception from switchMatch becomes the result. A null result means success.
     */
    public Exception doInBackground( String... argv )
    {
      try
      { AppState.switchMatch( argv[ 0 ], getSharedPreferences( "applicationPREFS", 0 ) );
      }
      catch( Exception ex )
      { return ex;
      }
      return null;
    }

    public void onPreExecute()
    { progressDialog.show();
    }

    /**
     * Acts only while the progress dialog is still showing. On success it finishes so the caller
     * sees the switched match. On failure it reports the error, shows a toast and leaves the list
     * open.
     */
    public void onPostExecute( Exception ex )
    { if( isDestroyed() ) return;
      if( progressDialog != null && progressDialog.isShowing() )
      { progressDialog.dismiss();

        /* See if there was a loading error. */
        if( ex != null )
        { FirebaseCrashlytics.getInstance().recordException( ex );
          Toast.makeText( ActivityMatchList.this, R.string.error_read_failed, Toast.LENGTH_SHORT ).show();
        }
        else
        { finish();
        }
      }
    }
  }

    /**
     * Each time the screen comes back it shows device info and reloads the match listings in the
     * background. The list is rebuilt from AppState when loading ends.
     */
    @Override
  public void onResume()
  { super.onResume();

    onConfigurationChanged( getResources().getConfiguration() );

    /* Show the device sync code and SSID. */
    ((AccessGate)getApplication()).showDeviceInfo( ((TextView)findViewById( ViewIds.deviceSyncCode )), ((TextView)findViewById( ViewIds.deviceSSID )) );

    // Null only after the blocked early return in onCreate. Loading is skipped in that case.
    if( adapter == null ) return;
    // ensureLoaded runs off the main thread, and the spinner is visible from onPreExecute until
    // onPostExecute or onCancelled hides it.
    new AsyncTask<Void, Void, Void>()
    { public Void doInBackground( Void... args )
      { AppState.ensureLoaded();
        return null;
      }

      @Override
      public void onPostExecute( Void args )
      { if( isDestroyed() ) return;
        progressSpinner.setVisibility( View.GONE );

        adapter.setMatches( AppState.getMatches().values(), AppState.currentMatch );
      }

      @Override
      public void onPreExecute()
      { progressSpinner.setVisibility( View.VISIBLE );
      }

      @Override
      public void onCancelled( Void args )
      { if( isDestroyed() ) return;
        progressSpinner.setVisibility( View.GONE );
      }
    }.execute();
  }

  /**
   * Holds every listing in allMatches and the filtered, sorted subset in visibleMatches. Rows,
   * clicks and checked-item lookups all use visibleMatches, and filtering rebuilds it from
   * allMatches. The adapter also keeps per-match result summaries and, for a Mixed current match,
   * the ids of matches whose stages it contains.
   */
  public final class MatchListAdapter extends MultiChoiceBaseAdapter implements Filterable
  {
    /**
     * The current match. Row highlighting and the sort comparator use its id.
     */
    public Match match;
    public ArrayList<Listing> allMatches = new ArrayList<Listing>();
    public ArrayList<Listing> visibleMatches = new ArrayList<Listing>();
    /**
     * Keyed by listing title. A present entry shows the results line on that row and makes the
     * listing match the "results" search keyword.
     */
    public Map<String, CharSequence> resultSummaries = new ConcurrentHashMap<String, CharSequence>();
    /**
     * Set by setMatches: the current match's stage ids when it is Mixed, otherwise empty. It
     * drives blue, bold rows and the "stages" search keyword.
     */
    public Set<String> stageMatchIds;

    /* All items share a single header. */
    public long getHeaderId( int viewIdx )
    { return 0L;
    }

    /**
     * Starts with no listings, so getCount is 0 until setMatches runs.
     */
    public MatchListAdapter( Bundle savedInstanceState, Match match )
    { super( savedInstanceState );
      this.match = match;
    }

    /**
     * Replaces both lists with fresh copies and resets the visible list to everything, dropping
     * any active filter result. The match must be non-null, since its type and id are read.
     */
    public void setMatches( final Collection<Listing> matches, final Match match )
    { allMatches = new ArrayList<Listing>( matches );
      visibleMatches = new ArrayList<Listing>( matches );
      this.match = match;
      this.stageMatchIds = match.type == Match.MatchType.Mixed ? match.getStageIds() : Collections.<String>emptySet();

      // Visible rows are sorted with the comparator built from the current match id and the
      // listing sort key. publishResults applies the same sort after filtering.
      Collections.sort( visibleMatches, new Listing.PrefixComparator( match.id, Listing.bySortKey ) );
      notifyDataSetChanged();
    }

    /**
     * Every row shares header id 0, and the header is a one-pixel empty TextView, so the sticky
     * header is in effect invisible.
     */
    public View getHeaderView( int position, View convertView, ViewGroup parent )
    { TextView headerView = new TextView( ActivityMatchList.this );
      headerView.setHeight( 1 );
      return headerView;
    }

    /**
     * Returns null and id 0 for every row. Callers use visibleMatches positions directly instead.
     */
    public Object getItem( int i )
    { return null;
    }

    public long getItemId( int i )
    { return 0;
    }

    /**
     * Counts the visible rows, so a search shrinks the list.
     */
    public int getCount()
    { return visibleMatches == null ? 0 : visibleMatches.size();
    }

    /**
     * Converts checked positions into listings. A position at or beyond the visible list's size is
     * dropped, for example after a search leaves fewer rows than were checked.
     */
    public final ArrayList<Listing> getMatchesForIds( Set<Long> indices )
    { /* Get out the MatchInfo objects for these views. */
      ArrayList<Listing> selectedMatches = new ArrayList<Listing>();
      for( Long idx : indices )
      { if( idx.intValue() < visibleMatches.size() ) selectedMatches.add( visibleMatches.get( idx.intValue() ) );
      }
      return selectedMatches;
    }

    /**
     * Binds one listing to its row: name styling, badge text, sort key and level, lock icon,
     * optional results summary, and a popup menu button for that listing.
     */
    public View getViewImpl( int position, View itemView, ViewGroup parent )
    {
      Listing matchItem = visibleMatches.get( position );
      // A recycled view without a ViewHolder tag is not reused, and a new one is inflated.
      if( itemView == null ) itemView = createItemView( parent );
      ViewHolder viewHolder = (ViewHolder)itemView.getTag();
      if( viewHolder == null )
      { itemView = createItemView( parent );
        viewHolder = (ViewHolder)itemView.getTag();
      }

      /* See if this match matches the current match. */
      boolean isCurrentMatch = match != null && matchItem != null && match.id != null && match.id.equals( matchItem.title );
      // A row is never both. The current match is excluded so it is drawn only as current, bold in
      // the default colour.
      boolean containsStage =  !isCurrentMatch && stageMatchIds.contains( matchItem.title );

      viewHolder.mainLabel.setText( matchItem.state );
      viewHolder.mainLabel.setTypeface( null, ( ( isCurrentMatch || containsStage ) ? Typeface.BOLD : Typeface.NORMAL ) );
      // Registration listings always use the registration colour. Otherwise blue marks a match
      // whose stages are in the current Mixed match, and black is used for the rest.
      viewHolder.mainLabel.setTextColor( matchItem.level == Match.MatchType.Registration ? AccessGate.registrationColor : ( containsStage ? Color.BLUE : Color.BLACK ) );

      SpannableStringBuilder title = new SpannableStringBuilder();
      // Each badge is the label with one leading and two trailing spaces. The spans stop one
      // character short of the end, so the last space stays unhighlighted as a gap before the next
      // text.
      if( matchItem.featured )
      { title.append( " " ).append( getString( R.string.match_list_template ) ).append( "  " );
        title.setSpan( new BackgroundColorSpan( Color.GRAY ), 0, title.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE );
        title.setSpan( new ForegroundColorSpan( Color.WHITE ), 0, title.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE );
      }
      // When both badges apply, an extra space separates them, and this span starts at the
      // archived badge's own position.
      if( matchItem.archived )
      { if( title.length() > 0 ) title.append( " " );
        int start = title.length();
        title.append( " " ).append( getString( R.string.match_list_library ) ).append( "  " );
        title.setSpan( new BackgroundColorSpan( Color.GRAY ), start, title.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE );
        title.setSpan( new ForegroundColorSpan( Color.WHITE ), start, title.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE );
      }
      // Missing sort key or level is shown as "Unknown". The level text comes from describe with
      // the listing's state and url.
      title.append( matchItem.sortKey != null ? matchItem.sortKey : "Unknown" ).append( " / " ).append( ( matchItem.level != null ? matchItem.level.describe( matchItem.state, matchItem.url ) : "Unknown" ) );
      viewHolder.secondLabel.setText( title );

      // The lock icon uses the same isEnabled flag that makes openMatch ask for a password.
      viewHolder.secondLabel.setCompoundDrawablesWithIntrinsicBounds( ( matchItem.isEnabled() ? DrawableIds.lock : 0 ), 0, 0, 0 );
      CharSequence resultSummary = resultSummaries.get( matchItem.title );
      if( resultSummary != null )
      { viewHolder.resultsLabel.setText( resultSummary );
        viewHolder.resultsLabel.setVisibility( View.VISIBLE );
      }
      else
      { viewHolder.resultsLabel.setVisibility( View.GONE );
      }

        viewHolder.menuButton.setVisibility( View.VISIBLE );
        // A new listener is attached on every bind, so a recycled row's button always acts on the
        // listing now shown.
        viewHolder.menuButton.setOnClickListener( new MatchMenuClickListener( matchItem ) );

      return itemView;
    }
    /**
     * Returning false tells the framework nothing in the action menu changed.
     */
    public boolean onPrepareActionMode( ActionMode action, Menu menu )
    { return false;
    }

    /**
     * Without canEdit the action mode opens with an empty menu. Any leftover checks are cleared so
     * the new selection starts empty.
     */
    public boolean onCreateActionMode( ActionMode mode, Menu menu )
    { if( canEdit )
      {
          menu.add( Menu.NONE, ViewIds.menu_tournament, Menu.NONE, R.string.match_list_tournament ).setShowAsAction( MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS );

        menu.add( Menu.NONE, ViewIds.menu_grand, Menu.NONE, R.string.match_list_grand ).setShowAsAction( MenuItem.SHOW_AS_ACTION_WITH_TEXT );

          menu.add( Menu.NONE, ViewIds.menu_update_history, Menu.NONE, R.string.match_list_update_history ).setShowAsAction( MenuItem.SHOW_AS_ACTION_WITH_TEXT );

        menu.add( Menu.NONE, ViewIds.menu_merge, Menu.NONE, R.string.match_list_merge ).setShowAsAction( MenuItem.SHOW_AS_ACTION_WITH_TEXT );

          menu.add( Menu.NONE, ViewIds.menu_export, Menu.NONE, R.string.match_list_export ).setShowAsAction( MenuItem.SHOW_AS_ACTION_WITH_TEXT );

        menu.add( Menu.NONE, ViewIds.menu_select_all, Menu.NONE, R.string.file_dialog_select_all ).setShowAsAction( MenuItem.SHOW_AS_ACTION_WITH_TEXT );
      }

      Set<Long> selected = adapter.getCheckedItems();
      for( Long index : selected )
      { /* Clear the selections so the UI doesn't have anything still marked. */
        adapter.setItemChecked( index, false );
      }
      return true;
    }

    /**
     * Select all checks every visible row, not hidden ones. The other actions need at least one
     * checked row, and merge needs at least two. The return value is false when nothing was
     * handled.
     */
    public boolean onActionItemClicked( ActionMode mode, MenuItem item )
    {
      if( ViewIds.menu_select_all == item.getItemId() )
      { for( int index = 0; index < visibleMatches.size(); index++ ) setItemChecked( index, true );
        return true;
      }

      // Positions refer to visibleMatches as it is now.
      Set<Long> selected = getCheckedItems();
      boolean completed = false;
      if( selected.size() > 0 )
      {
          ArrayList<Listing> selectedMatches = getMatchesForIds( selected );
        if( ViewIds.menu_tournament == item.getItemId() )
        {
            /* Create a new match from the selected matches and open it for editing. */
            completed = true;
            runTournament( mode, selectedMatches );
        }
        else if( ViewIds.menu_grand == item.getItemId() )
        {
            completed = true;
            runGrandTournament( mode, selectedMatches );
        }
        else if( ViewIds.menu_update_history == item.getItemId() )
        {
            completed = true;
            updateHistory( mode, selectedMatches );
        }
        else if( ViewIds.menu_export == item.getItemId() )
        {
            completed = true;
            exportMatches( mode, selectedMatches );
            // Export finishes the mode here. Tournament, grand tournament and history update close
            // it inside their own methods. The grand tournament does so only when its check
            // passes.
            mode.finish();
        }
        else if( selected.size() > 1 && ViewIds.menu_merge == item.getItemId() )
        {
            /* The matches must be of the same level; their stages are merged into one match and the user can
             * choose to combine matching shooters.
             */
            completed = true;
            mergeSelected( mode, selectedMatches );
            mode.finish();
        }
      }

      // A merge with only one row checked falls through and returns false.
      return completed;
    }

      /**
       * Inflates a row and caches its views in a ViewHolder stored as the tag, which getViewImpl
       * reads on reuse.
       */
      public final View createItemView( ViewGroup parent )
      {
          final View itemView = getLayoutInflater().inflate( R.layout.match_list_item, parent, false );
          ViewHolder viewHolder = new ViewHolder();
          viewHolder.listItem = itemView.findViewById( ViewIds.listItem );
          viewHolder.mainLabel = (TextView)itemView.findViewById( ViewIds.mainLabel );
          viewHolder.secondLabel = (TextView)itemView.findViewById( ViewIds.secondLabel );
          viewHolder.resultsLabel = (TextView)itemView.findViewById( ViewIds.results );
          viewHolder.menuButton = (ImageView)itemView.findViewById( ViewIds.menuButton );
          itemView.setTag( viewHolder );
          return itemView;
      }

      /**
       * Created lazily on the first getFilter call and reused for every later query.
       */
      private Filter filter;

      @Override
      public Filter getFilter()
      {
          if( filter == null )
          filter = new Filter()
          {
              @Override
              public FilterResults performFiltering( CharSequence sequence )
              {
                  ArrayList<Listing> filterMatches = new ArrayList<Listing>();
                  // Queries of two characters or fewer show every listing unfiltered, so "ab" and
                  // an empty query behave the same.
                  if( sequence.length() <= 2 )
                  {
                      filterMatches.addAll( allMatches );
                  } else
                  {
                      String filter = sequence.toString().toLowerCase( Locale.ENGLISH );
                      for( int i = 0; i < allMatches.size(); i++ )
                      {
                          Listing matchInfo = allMatches.get( i );
                          // "results" and "stages" first act as keywords. A listing failing the
                          // keyword test can still match by text. For example, "stages" also keeps
                          // any listing whose name contains "stages".
                          if( "results".equals( filter ) && resultSummaries.containsKey( matchInfo.title ) )
                          {
                              filterMatches.add( matchInfo );
                          } else if( "stages".equals( filter ) && stageMatchIds.contains( matchInfo.title ) )
                          {
                              filterMatches.add( matchInfo );
                          } else if( matchInfo.state.toLowerCase( Locale.ENGLISH ).contains( filter ) || ( matchInfo.level != null && matchInfo.level.label.toLowerCase( Locale.ENGLISH ).contains( filter ) ) || ( matchInfo.url != null && matchInfo.url.toLowerCase( Locale.ENGLISH ).contains( filter ) ) )
                          {
                              filterMatches.add( matchInfo );
                          }
                      }
                  }

                  FilterResults results = new FilterResults();
                  results.values = filterMatches;
                  results.count = filterMatches.size();
                  return results;
              }

              @Override
              public void publishResults( CharSequence charSequence, FilterResults results )
              {
                  // Replaces only visibleMatches. allMatches stays whole, so the next query
                  // filters the full set again.
                  visibleMatches = results.values == null ? new ArrayList<Listing>() : (ArrayList<Listing>)results.values;
                  Collections.sort( visibleMatches, new Listing.PrefixComparator( match.id, Listing.bySortKey ) );
                  notifyDataSetChanged();
              }
          };
          return filter;
      }
  }

  /**
   * Builds the per-row popup menu for the listing it was created with. Edit, documents and delete
   * are always offered, and clone, template and library only with canEdit.
   */
  public class MatchMenuClickListener implements View.OnClickListener
  {
      public final Listing matchInfo;

      public MatchMenuClickListener( Listing matchInfo )
      {
          this.matchInfo = matchInfo;
      }

      @Override
      public void onClick( View view )
      {
          PopupMenu popupMenu = new PopupMenu( ActivityMatchList.this, view );
          Menu menu = popupMenu.getMenu();
          menu.add( R.string.match_list_edit ).setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener()
          {
              public boolean onMenuItemClick( MenuItem item )
              {
                  openMatch( matchInfo );
                  return true;
              }
          } );

          menu.add( R.string.match_edit_documents ).setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener()
          {
              public boolean onMenuItemClick( MenuItem item )
              {
                  startActivity( new Intent( ActivityMatchList.this, ActivityDocuments.class ) );
                  return true;
              }
          } );
          if( canEdit )
          {

              menu.add( R.string.match_list_clone ).setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener()
              {
                  public boolean onMenuItemClick( MenuItem item )
                  {
                      cloneMatch( matchInfo );
                      return true;
                  }
              } );

              menu.add( R.string.match_list_template ).setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener()
              {
                  public boolean onMenuItemClick( MenuItem item )
                  {
                      // The flag is flipped before saving and flipped back if saving fails, so the
                      // badge shows what was stored.
                      matchInfo.featured = !matchInfo.featured;
                      try
                      {
                          final Match target;
                          // The current match is changed in place so AppState's copy stays in
                          // step. Any other match is loaded, changed and saved as a definition.
                          if( AppState.currentMatch.id.equals( matchInfo.title ) )
                          {
                              target = AppState.currentMatch;
                          }
                          else
                          {
                              target = new Match();
                              AppState.loadMatch( target, matchInfo.title );
                          }
                          target.template = matchInfo.featured;
                          AppState.saveMatchDefinition( target );
                      } catch( StorageException sex )
                      {
                          matchInfo.featured = !matchInfo.featured;
                          Toast.makeText( ActivityMatchList.this, R.string.error_save_match, Toast.LENGTH_SHORT ).show();
                      }
                      adapter.notifyDataSetChanged();
                      return true;
                  }
              } );

              menu.add( R.string.match_list_library ).setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener()
              {
                  public boolean onMenuItemClick( MenuItem item )
                  {
                      // The library toggle does nothing for a listing without a title, but still
                      // closes the menu.
                      if( matchInfo.title != null )
                      {
                          matchInfo.archived = !matchInfo.archived;
                          try
                          {
                              final Match target;
                              if( AppState.currentMatch.id.equals( matchInfo.title ) )
                              {
                                  target = AppState.currentMatch;
                              }
                              else
                              {
                                  target = new Match();
                                  AppState.loadMatch( target, matchInfo.title );
                              }
                              target.library = matchInfo.archived;
                              AppState.saveMatchDefinition( target );
                          } catch( StorageException sex )
                          {
                              // On a failed save the archived flag is restored and a toast shows
                              // the error.
                              matchInfo.archived = !matchInfo.archived;
                              Toast.makeText( ActivityMatchList.this, R.string.error_save_match, Toast.LENGTH_SHORT ).show();
                          }
                          adapter.notifyDataSetChanged();
                      }
                      return true;
                  }
              } );
          }

            // Delete asks for confirmation, naming the listing. A failed delete shows the
            // exception message, and the list is reloaded either way.
            menu.add( R.string.match_list_delete ).setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener()
            {
                public boolean onMenuItemClick( MenuItem item )
                {
                    Dialogs.showSequenceDialog( ActivityMatchList.this, R.string.match_list_delete_title, getString( R.string.match_list_delete_confirm, matchInfo.state ), R.string.dialogs_no, R.string.dialogs_yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick( DialogInterface dialog, int which )
                        {
                            try
                            {
                                AppState.deleteMatch( matchInfo.title, getSharedPreferences( "applicationPREFS", 0 ) );
                            } catch( Exception ex )
                            {
                                Toast.makeText( ActivityMatchList.this, ex.getMessage(), Toast.LENGTH_LONG ).show();
                            }
                            adapter.setMatches( AppState.getMatches().values(), AppState.currentMatch );
                        }
                    } );
                    return true;
                }
            } );

          popupMenu.show();
      }
  }

  /**
   * Caches a row's child views so binding does not search the layout again.
   */
  public static class ViewHolder
  {
    public View listItem;
    public TextView mainLabel;
    public TextView secondLabel;
    public TextView resultsLabel;
      public ImageView menuButton;
  }
}
