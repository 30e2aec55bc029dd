/*
 * Lists the current match's stages and shows, for each, how many shooters are scored out of the
 * shooters in view. The shooters in view are all shooters when the "indexSquad" extra is -1,
 * otherwise those of the squad at that index. onCreate builds a StageListAdapter from
 * AppState.currentMatch and the locked stage keys, and sends a row tap to either the squad list or
 * the shooter list for that stage. The adapter reloads when a started activity returns and when
 * the registered sync receiver reports a saved match. The receiver is registered in onCreate and
 * unregistered in onDestroy. The options menu starts a device sync or opens the stage briefing.
 */
package com.alvatec.ixvolia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.alvatec.ixvolia.sync.DeviceSyncService;

import java.util.ArrayList;
import java.util.HashSet;

import app.base.AccessGate;
import app.base.AppState;
import app.base.SyncResultReceiver;

import app.model.Match;
import app.model.NetworkAddress;
import app.model.Squad;
import app.model.Stage;

import app.util.ActivityHelper;

import app.net.DeviceFinder;
import app.net.NetworkHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

public class ActivityScoresStagesList extends AppCompatActivity
{
  /**
   * Registered for local "sync" broadcasts in onCreate and unregistered and nulled in onDestroy;
   * it stays null if onCreate returned early at the access gate.
   */
  public SyncResultReceiver syncReceiver;
  public ListView listView;
  /**
   * Read once in onCreate and passed unchanged to the adapter and to the shooter list intent, so
   * every screen opened from here works on the same shooter subset.
   */
  public int squadIndex;
  /**
   * Made visible when a device sync is started from the menu; nothing in this class hides it
   * again.
   */
  public View progressSpinner;
  public FirebaseAnalytics analytics;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // refresh the stage list in case something changed...
    StageListAdapter adapter = (StageListAdapter) listView.getAdapter();
    adapter.reload(AppState.currentMatch);

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.stage_scores_list);
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

    // When blocked, the rest of setup is skipped, so the list, adapter and receiver are never
    // created.
    if(AccessGate.isBlocked(getApplication())) return;

    progressSpinner = findViewById(R.id.progress_spinner);

    // -1 means all shooters, -2 means unsquadded shooters, anything else is a squad index.
    try
    {
      // A missing extra yields the default -1 (all shooters); the saved preference is read only if
      // reading the extra throws.
      squadIndex = getIntent().getIntExtra("indexSquad", -1);
    }
    catch(Exception e)
    {
      squadIndex = getSharedPreferences("applicationPREFS", 0).getInt("ActivityScoresStageList-indexSquad", -1);
    }
    
    Match match = AppState.currentMatch;

    String subTitle;
    // Picks the subtitle, e.g. squadIndex 3 looks up the squad at index 3 and shows that squad's
    // own number, which need not be 4.
    if(squadIndex == -1)
    {
      subTitle = match.name;
    }
    else if(squadIndex == -2)
    {
      subTitle = getString(R.string.shooter_list_unsquadded);
    }
    else
    {
      Squad squad = match.getSquad(this.squadIndex);
      subTitle = getString(R.string.scores_stage_list_squad, Integer.toString(squad.number));
    }

    ActionBar ab = getSupportActionBar();
    ab.setTitle(R.string.scores_stage_list_title);
    ab.setSubtitle(subTitle);
    ab.setDisplayHomeAsUpEnabled(true);
    ab.setDisplayShowHomeEnabled(true);

    // The locked stage keys are handed to the adapter, which asks the match for its stages with
    // them, and are also used below to choose the scoring route.
    final HashSet<String> selectedKeys = AppState.readLockedStages(match.id);
    final StageListAdapter adapter = new StageListAdapter(this, match, selectedKeys, squadIndex);

    listView = findViewById(R.id.list);
    listView.setEmptyView(findViewById(R.id.empty));
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int positionIndex, long id)
      {
        // With all shooters shown on a squadded match, go through the squad list
        // unless stage scoring is preferred.
        boolean stageScoring;
        // Example: on a squadded match with all shooters shown and no locked stages, a tap opens
        // the squad list; with locked stages and "stageScoringPref" set to true it opens the
        // shooter list instead. Any squad-specific view always goes to the shooter list.
        if(squadIndex == -1)
        {
          stageScoring = match.usesSquads();
          if(stageScoring && !selectedKeys.isEmpty())
          {
            SharedPreferences preferences = getSharedPreferences("applicationPREFS", 0);
            stageScoring = !preferences.getBoolean("stageScoringPref", false);
          }
        }
        else
        {
          stageScoring = false;
        }

        Stage stage = adapter.stages.get(positionIndex);

        // index of the stage in the match's full stage list
        int stageIndex = match.getStages().indexOf(stage);

        if(stageScoring)
        {
          Intent i = new Intent(ActivityScoresStagesList.this, ActivityScoresSquadsList.class);
          i.putExtra("indexStage", stageIndex);
          // Request code 0 makes the return land in onActivityResult, which reloads the counts.
          startActivityForResult(i, 0);
        }
        else
        {
          Intent i = new Intent(ActivityScoresStagesList.this, ActivityScoresShootersList.class);
          i.putExtra("indexStage", stageIndex);
          i.putExtra("indexSquad", squadIndex);
          startActivityForResult(i, 0);
        }
      }
    });

    // A saved match from sync replaces the adapter's match, so the counts reflect the synced data.
    syncReceiver = new SyncResultReceiver(this)
    {
      @Override
      public void onMatchSaved(Match match)
      {
        adapter.reload(match);
      }
    };
    
    LocalBroadcastManager.getInstance(this).registerReceiver(
        syncReceiver,
        new IntentFilter("sync"));
    
    analytics = FirebaseAnalytics.getInstance(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu options)
  {
    // Items are added without ids, so each acts through its own click listener;
    // onOptionsItemSelected handles only Up.
    MenuItem item = options.add(R.string.scores_squad_list_sync);
    item.setIcon(R.drawable.ic_sync);
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
    {
      @Override
      public boolean onMenuItemClick(MenuItem menuItem)
      {
        Activity activity = ActivityScoresStagesList.this;

        // Location permission is requested before the device id is read and nearby devices are
        // searched for this match.
        ActivityHelper.requestPermissions(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        String ssid = NetworkHelper.getDeviceId(activity);
        ArrayList<NetworkAddress> addressList = DeviceFinder.findDevices(AppState.currentMatch.id, ssid);

        // With no devices found the manual sync screen opens; otherwise the spinner shows and the
        // sync service is started with the found addresses.
        if(addressList.isEmpty())
        {
          Intent intent = new Intent(activity, ActivityManualDeviceSync2.class);
          startActivity(intent);
        }
        else
        {
          progressSpinner.setVisibility(View.VISIBLE);
          DeviceSyncService.startDeviceSync(activity, addressList);
        }

        return true;
      }
    });

    // The briefing item is offered only when the match has at least one stage.
    if(!AppState.currentMatch.getStages().isEmpty())
    {
      item = options.add(R.string.scores_squad_list_briefing);
      item.setIcon(R.drawable.ic_file_document);
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
      {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem)
        {
          Intent intent = new Intent(ActivityScoresStagesList.this, ActivityStageBriefing.class);
          startActivity(intent);

          return true;
        }
      });
    }

    return true;
  }

  @Override
  public void onDestroy()
  {
    if(syncReceiver != null)
    {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
      // Clearing the receiver's activity reference lets a late callback find no activity to work
      // on.
      syncReceiver.activity = null;
      syncReceiver = null;
    }
    
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Up closes this screen; any other item is left unhandled.
    if(item.getItemId() == android.R.id.home)
    {
      finish();
      return true;
    }

    return false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    ActivityHelper.handlePermissionResult(
        this,
        requestCode,
        permissions,
        grantResults);
    
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Reapplies the current configuration on every resume, then lets the application fill the
    // device sync code and SSID fields.
    onConfigurationChanged(getResources().getConfiguration());
    
    AccessGate application = (AccessGate) this.getApplication();
    application.showDeviceInfo(
        (android.widget.TextView) findViewById(R.id.deviceSyncCode),
        (android.widget.TextView) findViewById(R.id.deviceSSID));
  }

  /**
   * Opens the stage builder for a result, so returning reloads the list through onActivityResult.
   */
  public void onGoToBuildStages(View v)
  {
    Intent intent = new Intent(ActivityScoresStagesList.this, ActivityStageList.class);
    startActivityForResult(intent, 0);
  }

  /**
   * Holds the stage subset and shooter total for one squad selection; reload must run before the
   * list reads it, which the constructor does.
   */
  public static class StageListAdapter extends BaseAdapter
  {
    public final HashSet<String> selectedKeys;

    public final Activity activity;
    public final int squadIndex;
    public Match match;
    public final ArrayList<Stage> stages = new ArrayList<Stage>();
    /**
     * Denominator of the "scored of total" label: the match's shooter count for -1, otherwise the
     * size of the selected squad.
     */
    public int shooterTotal;
    /**
     * Stays null for the all-shooters view and is passed to countScored as the squad filter.
     */
    public Squad squad = null;

    public StageListAdapter(Activity activity, Match match, HashSet<String> selectedKeys, int squadIndex)
    {
      this.activity = activity;
      this.match = match;
      this.selectedKeys = selectedKeys;
      this.squadIndex = squadIndex;

      reload(match);
    }

    public void reload(Match match)
    {
      this.match = match;

      stages.clear();
      // The list is cleared and refilled in place, because the click handler reads this same list
      // object by position.
      stages.addAll(match.getStages(selectedKeys));

      if(squadIndex == -1)
      {
        this.shooterTotal = match.shooterCount();
      }
      else
      {
        squad = match.getSquad(squadIndex);
        this.shooterTotal = squad.shooters.size();
      }

      notifyDataSetChanged();
    }

    @Override
    @SuppressLint("ViewHolder")
    public View getView(int i, View view, ViewGroup viewGroup)
    {
      Stage stage = this.stages.get(i);

      // Example: label "Stage 3" with custom name "Hoser" becomes "Stage 3 (Hoser)", with "
      // (Hoser)" in the highlight colour; a null or empty custom name, or one not enabled, adds
      // nothing.
      SpannableStringBuilder nameView = new SpannableStringBuilder(stage.label());

      if(stage.customNameEnabled
          && stage.customName != null
          && !"".equals(stage.customName))
      {
        int startIndex = nameView.length();

        nameView
            .append(" (").append(stage.customName).append(')');

        int endIndex = nameView.length();

        nameView.setSpan(new ForegroundColorSpan(AccessGate.highlightColor), startIndex, endIndex,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
      }

      int shootersScored = this.match.countScored(stage, this.squad);

      // A new row is inflated on every call and the recycled view is ignored, which is why the
      // ViewHolder lint warning is suppressed.
      LinearLayout row = (LinearLayout) this.activity.getLayoutInflater().inflate(R.layout.shooter_list_item, null); 
      ((TextView) row.findViewById(R.id.mainLabel)).setText(nameView);
      ((TextView) row.findViewById(R.id.leftLabel)).setText(
          this.activity.getString(R.string.scores_stage_list_shooters_scored, Integer.toString(shootersScored), Integer.toString(shooterTotal)));
 
      // Example: 5 of 8 scored gives a red marker and 8 of 8 a green one; with none scored the
      // marker keeps its layout colour.
      if(shootersScored > 0)
      {
        row.findViewById(R.id.mainColor).setBackgroundColor(shootersScored == shooterTotal ? Color.GREEN : Color.RED);
      }

      return row;
    }

    @Override
    public int getCount()
    {
      return this.stages.size();
    }

    @Override
    public Object getItem(int i)
    {
      // Item lookups are unused: the click handler reads stages directly, so getItem returns null
      // and every id is 0.
      return null;
    }

    @Override
    public long getItemId(int i)
    {
      return 0;
    }
  }
}
