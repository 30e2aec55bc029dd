/*
 * Shows the current match's squads as a list, optionally tied to one stage, with scoring progress
 * per squad and, when available, a stage diagram or map as the first row. The stage index comes
 * from the intent or from preferences saved in onPause. The locked stages and squads read from
 * AppState decide the subtitle, which squads are listed and where a tap leads. selectStage and
 * SquadAdapter.setData run together in onCreate, after a child activity returns, and when a sync
 * broadcast reports a saved match, so the rows track the latest data. The menu starts device sync,
 * opens the briefing or toggles how several locked stages are scored. An NFC tag can also jump
 * straight to score entry.
 */
package com.alvatec.ixvolia;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import app.util.ActivityHelper;
import app.util.FileUtils;
import app.util.NfcHelper;
import app.util.StringUtils;

import app.base.AccessGate;
import app.base.AppState;
import app.base.FileViewClickListener;
import app.base.SyncResultReceiver;

import app.net.NetworkHelper;
import app.net.DeviceFinder;

import app.res.DrawableIds;
import app.res.ViewIds;

import app.model.Match;
import app.model.NetworkAddress;
import app.model.Shooter;
import app.model.Squad;
import app.model.Stage;

import report.BriefingHtml;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.alvatec.ixvolia.sync.DeviceSyncService;
import com.squareup.picasso.Picasso;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import work.ScorelogRecord;

import app.image.ImageLoader;
import app.image.PdfImageLoader;

public class ActivityScoresSquadsList extends AppCompatActivity
{
    /**
     * A value of -1 means no stage is chosen. The value is written to preferences in onPause and
     * read back in onCreate only when reading the intent throws.
     */
    public int m_indexStage = -1;

    public SquadAdapter m_adapter;
    public ListView m_list;
    public View m_progressSpinner;

    public SyncResultReceiver m_syncResultReceiver;
    public FirebaseAnalytics mFirebaseAnalytics;

    public LiveData<List<ScorelogRecord>> workInfo;

    /**
     * Chooses the stage whose scores the rows show. With no locked stages it uses m_indexStage if
     * that is in range, for example index 2 of 5 stages gives stages.get(2). With exactly one
     * locked stage it looks that stage up by key. With several locked stages it returns null, so
     * the rows show shooter counts instead of scores.
     */
    public Stage selectStage(Match match, ArrayList<Stage> stages, HashSet<String> stageSet)
    {
        if (stageSet.isEmpty())
            return m_indexStage != -1 && m_indexStage < stages.size() ? stages.get(m_indexStage) : null;
        if (stageSet.size() == 1)
        {
            // finish() does not stop this method, so an unknown key still falls through and
            // returns null to the caller.
            Stage stage = match.findStage(stageSet.iterator().next());
            if (stage != null)
                return stage;
            else
                finish();
        }
        return null;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list3);

        Toolbar toolbar = (Toolbar)findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);

        // load state
        try
        {
            // getIntExtra returns -1 when the extra is absent. The preference fallback below runs
            // only when reading the intent throws.
            m_indexStage = getIntent().getIntExtra("indexStage", -1);
        }
        catch(Exception ignore)
        {
            SharedPreferences settings = getSharedPreferences("applicationPREFS", 0);
            m_indexStage = settings.getInt("ActivityScoresSquadsList-indexStage", -1);
        }

		// Returning here leaves the list, adapter and sync receiver unset. onDestroy checks the
		// receiver for null for this reason.
		if(AccessGate.isBlocked(getApplication()))
			return;

        m_progressSpinner = findViewById(ViewIds.progress_spinner);

        Match match = AppState.currentMatch;

        // the match needs stages and a valid stage index
        ArrayList<Stage> stages = match.getStages();
        // An index at or past the end ends the activity; for example, with 3 stages, index 3
        // finishes. An index of -1 passes and means no stage is chosen.
        if (stages.isEmpty() || stages.size() <= m_indexStage)
        {
            finish();
            return;
        }

        // The set holds the keys of locked stages, as the contains check on stage.key in
        // onItemClick shows. The receiver below captures this same set, so sync refreshes reuse it
        // instead of reading it again.
        HashSet<String> stageSet = AppState.readLockedStages(match.id);
        Stage stage = selectStage(match, stages, stageSet);

        // Show the Up button in the action bar.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.show();
        ab.setTitle(R.string.scores_squad_list_title);
        // The subtitle is the stage title when one stage is chosen, or the joined names when
        // several stages are locked. No subtitle is set when no stage is chosen and at most one is
        // locked.
        if (stage != null)
        {
            ab.setSubtitle(stage.title());
        }
        else if (stageSet.size() > 1)
        {
            String names = match.getStageNames(stageSet);
            if (names == null)
            {
                finish();
                return;
            }
            ab.setSubtitle(getString(R.string.scores_shooter_list_stages, names));
        }

        // The set holds squad numbers. When it is empty, the adapter lists every squad plus the
        // unassigned and all-shooters rows; otherwise it lists only the squads in the set.
        m_adapter = new SquadAdapter(AppState.readLockedSquads(match.id));
        m_adapter.setData(match, stage);

        m_list = (ListView)findViewById(ViewIds.list);
        m_list.setCacheColorHint(0);
        m_list.setOnItemClickListener(m_adapter);
        m_list.setAdapter(m_adapter);

        // On a saved match from sync, refreshes the adapter from the match passed in (not
        // AppState.currentMatch), using the locked stage set captured in onCreate.
        m_syncResultReceiver = new SyncResultReceiver(this)
        {
            @Override
            public void onMatchSaved(Match match)
            {
                ArrayList<Stage> stages = match.getStages();
                Stage selectedStage = selectStage(match, stages, stageSet);
                m_adapter.setData(match, selectedStage);
            }
        };

        // Registered for local "sync" broadcasts; onDestroy unregisters it, so each creation has
        // exactly one matching unregister.
        LocalBroadcastManager.getInstance(this).registerReceiver(m_syncResultReceiver, new IntentFilter("sync"));
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Passes m_indexStage under the extra name "extStageIdx", which can be -1 when no stage is
     * chosen.
     */
    public void openBriefing()
    {
        Intent intent = new Intent(this, ActivityStageBriefing.class);
        intent.putExtra("extStageIdx", m_indexStage);
        startActivity(intent);
    }

    /**
     * Request code 0 is not checked; onActivityResult refreshes on any return.
     */
    public void openShooters(int indexStage, int indexSquad)
    {
        Intent intent = new Intent(this, ActivityScoresShootersList.class);
        intent.putExtra("indexStage", indexStage);
        intent.putExtra("indexSquad", indexSquad);
        startActivityForResult(intent, 0);
    }

    public void openStages(int indexSquad)
    {
        Intent intent = new Intent(this, ActivityScoresStagesList.class);
        intent.putExtra("indexSquad", indexSquad);
        startActivityForResult(intent, 0);
    }

    /**
     * Unlike the sync receiver, this re-reads the locked stages and uses AppState.currentMatch, so
     * changes made in the child activity show up.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        ArrayList<Stage> stages = AppState.currentMatch.getStages();
        HashSet<String> stageSet = AppState.readLockedStages(AppState.currentMatch.id);
        Stage selectedStage = selectStage(AppState.currentMatch, stages, stageSet);
        m_adapter.setData(AppState.currentMatch, selectedStage);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // On tap, the sync item asks for location permission and then searches for other devices
        // on this match, passing this device's own id. If any are found it shows the spinner and
        // starts the sync service with them; otherwise it opens the manual sync screen.
        MenuItem miSync = menu.add(R.string.scores_squad_list_sync);
        miSync.setIcon(DrawableIds.ic_sync);
        miSync.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        miSync.setOnMenuItemClickListener(
            new MenuItem.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    ActivityHelper.requestPermissions(ActivityScoresSquadsList.this, Manifest.permission.ACCESS_FINE_LOCATION);
                	String localAddress = NetworkHelper.getDeviceId(ActivityScoresSquadsList.this);
                    ArrayList<NetworkAddress> found = DeviceFinder.findDevices(AppState.currentMatch.id, localAddress);
					if(!found.isEmpty())
					{
						m_progressSpinner.setVisibility(View.VISIBLE);
						DeviceSyncService.startDeviceSync(ActivityScoresSquadsList.this, found);
					}
					else
					{
						startActivity(new Intent(ActivityScoresSquadsList.this, ActivityManualDeviceSync2.class));
					}

                    return true;
                }
            }
        );

        // The briefing item is only added when the match has stages, since openBriefing passes a
        // stage index.
        if (!AppState.currentMatch.getStages().isEmpty())
        {
            MenuItem miBriefing = menu.add(R.string.scores_squad_list_briefing);
            miBriefing.setIcon(DrawableIds.ic_file_document);
            miBriefing.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            miBriefing.setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        openBriefing();
                        return true;
                    }
                }
            );
        }

        // The toggle only appears with more than one locked stage, which is the only case where
        // onItemClick reads "stageScoringPref".
        if (AppState.readLockedStages(AppState.currentMatch.id).size() > 1)
        {
            final SharedPreferences prefs = getSharedPreferences("applicationPREFS", 0);
            boolean stageScoring = prefs.getBoolean("stageScoringPref", false);
            final MenuItem miSequentialScoring = menu.add(R.string.scores_squad_list_sequential);
            miSequentialScoring.setIcon(stageScoring ? DrawableIds.ic_action_view_stream : DrawableIds.ic_action_view_column);
            miSequentialScoring.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            miSequentialScoring.setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        // Reads the stored value on every click instead of the local stageScoring,
                        // which would stay at its value from menu creation. A stored true (stream
                        // icon) makes a squad tap open the stages list; false (column icon) opens
                        // shooters for m_indexStage.
                        boolean flag = !prefs.getBoolean("stageScoringPref", false);
                        miSequentialScoring.setIcon(flag ? DrawableIds.ic_action_view_stream : DrawableIds.ic_action_view_column);

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("stageScoringPref", flag);
                        // commit() writes synchronously, so a squad tap right after the toggle
                        // sees the new value.
                        editor.commit();

                        Toast.makeText(ActivityScoresSquadsList.this, flag ? R.string.scores_squad_list_sequential_info : R.string.scores_squad_list_stacked_info, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }
            );
        }

        return true;
    }

	@Override
	public void onDestroy()
	{
        // Clears the receiver's activity reference as well, so a late broadcast cannot reach this
        // destroyed activity through it.
        if(m_syncResultReceiver != null)
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(m_syncResultReceiver);
            m_syncResultReceiver.activity = null;
            m_syncResultReceiver = null;
        }
		super.onDestroy();
	}

    @Override
    @TargetApi(10)
	public void onNewIntent(Intent intent)
	{
        super.onNewIntent(intent);
        // The NFC lookup only runs when a stage index is set, because score entry is opened for
        // m_indexStage.
        if(m_indexStage > -1)
        {
			try
			{
                // If the intent carries no tag, tag.getId() throws and the catch below logs it, as
                // it does for any other NFC failure.
                Tag tag = (Tag)intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				// The tag id in hex is the NFC id used to find the shooter in the match.
				String uid = StringUtils.bytesToHex(tag.getId());

				// The tag id, in hex, is matched against the shooters' NFC ids; an unmatched tag
				// only shows a toast.
				Shooter shooter = AppState.currentMatch.findByNfcTag(uid);
				if(shooter != null)
					ActivityScoresShootersList.openScoreEntry(this, shooter, null, -1, m_indexStage, false, AppState.readLockedStages(AppState.currentMatch.id));
				else
					Toast.makeText(this, R.string.match_unknown_nfc_tag, Toast.LENGTH_LONG).show();
			}
			catch(Throwable t)
			{
				Log.e("Ixvolia", "NFC error or unsupported", t);
			}
        }
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        switch (itemId)
        {
            // The Up button just finishes the activity rather than navigating to a parent.
            case android.R.id.home:
                {
                    finish();
                    return true;
                }

            default:
                return false;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // onResume calls observe again each time, so removing observers here keeps only one
        // observer active per resume.
        if(workInfo != null)
            workInfo.removeObservers(this);
        SharedPreferences settings = getSharedPreferences("applicationPREFS", 0);
        SharedPreferences.Editor ed = settings.edit();
        // Saves the stage index so onCreate can restore it when reading the intent fails.
        ed.putInt("ActivityScoresSquadsList-indexStage", m_indexStage);
        ed.commit();

        Application app = getApplication();
        // The application must implement AccessGate; the lock flag passed here matches the one
        // given to enable in onResume.
        NfcHelper.disableNfcForegroundDispatch(this, !((AccessGate)app).isLocked());
    }

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
		ActivityHelper.handlePermissionResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }	

    @Override
    public void onResume()
    {
        super.onResume();
        onConfigurationChanged(getResources().getConfiguration());

        AccessGate app = (AccessGate)getApplication();
        TextView deviceSyncCode = (TextView)findViewById(ViewIds.deviceSyncCode);
        TextView deviceSSID = (TextView)findViewById(ViewIds.deviceSSID);
        app.showDeviceInfo(deviceSyncCode, deviceSSID);

        // Foreground dispatch sends scanned tags to onNewIntent while this activity is in front.
        NfcHelper.enableNfcForegroundDispatch(this, !app.isLocked());

        // The pending scorelog count is only tracked for matches that use squads. Otherwise the
        // label is never set here and keeps its layout state.
        if(AppState.currentMatch.usesSquads())
        {
            workInfo = AppState.observeWork(this);
            workInfo.observe(this, new Observer<List<ScorelogRecord>>()
            {
                @Override
                public void onChanged(List<ScorelogRecord> records)
                {
                    // A positive count shows the label with that number; for example, 3 pending
                    // records show the pending text filled with "3". Zero hides the label.
                    int cnt = records.size();
                    TextView pendingScorelogs = (TextView)findViewById(ViewIds.pendingScorelogs);
                    if(cnt > 0)
                    {
                        pendingScorelogs.setText(getString(R.string.scores_shooter_list_scorelogs_pending, Integer.toString(cnt)));
                        pendingScorelogs.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        pendingScorelogs.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Row layout with an empty squad filter and n squads: rows 0..n-1 are the squads in ascending
     * squad number (SparseArray keeps its keys sorted). Row n is the unassigned squad if it has
     * shooters, otherwise "all shooters". Row n+1 is "all shooters", present only when unassigned
     * shooters exist. With a filter, only the filtered squads appear. When a stage has a diagram
     * or map, one image row is added in front and every later row shifts by one.
     */
    public final class SquadAdapter extends BaseAdapter implements ListView.OnItemClickListener
    {
        public boolean hasUnassigned;
        public SparseArray<Squad> squads;
        public Match match;
        public Stage stage;

        public boolean hasMap = false;
        public boolean hasDiagram = false;

        /**
         * Match.getSquad(-2) and getSquad(-1) fill these two fields; squadIndexAt returns those
         * same sentinels for the trailing rows.
         */
        public Squad unassignedSquad;
        public Squad allShooters;
        public final HashSet<Integer> filterSquads;

        public SquadAdapter(HashSet<Integer> squadSet)
        {
            filterSquads = squadSet;
        }

        public final View newView()
        {
            LayoutInflater inflater = getLayoutInflater();
            View retval = inflater.inflate(R.layout.shooter_list_item, null);

            TextView tv1 = (TextView)retval.findViewById(ViewIds.mainLabel);
            TextView tv2 = (TextView)retval.findViewById(ViewIds.mainColor);

            TextView tv3 = (TextView)retval.findViewById(ViewIds.leftLabel);
            TextView tv4 = (TextView)retval.findViewById(ViewIds.rightLabel);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.mainLabel = tv1;
            viewHolder.mainColor = tv2;
            viewHolder.leftLabel = tv3;
            viewHolder.rightLabel = tv4;
            retval.setTag(viewHolder);

            return retval;
        }

        /**
         * Turns a row position, after the image row is removed, into the index passed to the child
         * activities. With a filter it looks the squad up by number in the match. Without one it
         * uses the position itself. Example with 3 squads and unassigned shooters: positions 0 to
         * 2 give 0 to 2, 3 gives -2 and 4 gives -1.
         */
        public final int squadIndexAt(int position)
        {
            if(!filterSquads.isEmpty())
            {
                Squad squad = squads.valueAt(position);
                return match.squadIndexOf(squad.number);
            }
            else
            {
                if(position == squads.size()) return hasUnassigned ? -2 : -1;
                else if(position == squads.size()+1) return -1;
                return position;
            }
        }

        /**
         * Uses the same position mapping as squadIndexAt and getCount, so labels line up with the
         * rows they describe.
         */
        public final String labelAt(int position)
        {
            if(position == squads.size()) return getString(hasUnassigned ? R.string.scores_squad_list_no_squad : R.string.scores_squad_list_all_shooters);
            else if(position == squads.size()+1) return getString(R.string.scores_squad_list_all_shooters);
            else return getString(R.string.scores_squad_list_squad, Integer.toString(squads.valueAt(position).number));
        }

        @Override
        public int getCount()
        {
            int retval = squads.size();
            if(filterSquads.isEmpty())
            {
                if(hasUnassigned) retval++;
                if(retval != 0) retval++;
            }
            if(stage != null && (hasDiagram || hasMap)) retval++;
            return retval;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        /**
         * Resolves the stage image path as a class-path resource and loads it by its URL string.
         * Tapping the image opens the briefing.
         */
        public View mapView(ViewGroup parent)
        {
            LayoutInflater inflater = getLayoutInflater();
            ImageView retval = (ImageView)inflater.inflate(R.layout.stage_img_item, parent, false);
            retval.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    openBriefing();
                }
            });

            String imageURL = SquadAdapter.class.getResource(stage.imagePath(match)).toExternalForm();
            ImageLoader.with(ActivityScoresSquadsList.this)
                .load(imageURL)
                .fit()
                .centerInside()
                .into(retval);

            return retval;
        }

        /**
         * Loads the stage report file from the match folder. A PDF goes through the "pdf:" scheme
         * of PdfImageLoader and a tap opens the file itself. Any other image goes through Picasso
         * and a tap opens the briefing.
         */
        public View diagramView(ViewGroup parent)
        {
            LayoutInflater inflater = getLayoutInflater();
            ImageView retval = (ImageView)inflater.inflate(R.layout.stage_img_item, parent, false);

            File file = new File(AppState.matchFolder(match.id), stage.getReportName());
            if(stage.hasPdfReport())
            {
                retval.measure(0, 0);
                PdfImageLoader
                        .with(ActivityScoresSquadsList.this)
                        .load("pdf:"+file.getAbsolutePath())
                        .fit()
                        .centerInside()
                        .into(retval);
                retval.setOnClickListener(new FileViewClickListener(ActivityScoresSquadsList.this, file, stage.label()));
            }
            else
            {
                retval.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        openBriefing();
                    }
                });
                Picasso
                        .get()
                        .load(file)
                        .fit()
                        .centerInside()
                        .into(retval);
            }

            return retval;
        }

        /**
         * Recomputes which image row applies and rebuilds the squad list from the match. It must
         * run before the first getCount, since squads is null until then.
         */
        public void setData(Match match, Stage stage)
        {
            this.match = match;
            this.stage = stage;
            hasMap = false;
            hasDiagram = false;

            if(stage != null)
            {
                hasMap = BriefingHtml.hasImageResource(match, stage);
                if(stage.hasNonPdfReport())
                {
                    File file = new File(AppState.matchFolder(match.id), stage.getReportName());
                    // Requires the report file to exist. A PDF also needs API 21 or later; any
                    // other file must be a valid image.
                    hasDiagram = file.exists() && (stage.hasPdfReport() ? Build.VERSION.SDK_INT >= 21 : FileUtils.isValidImage(file.getAbsolutePath()));
                }
            }

            squads = new SparseArray<>();
            for(Map.Entry<Integer, Squad> entry : match.getSquads().entrySet())
            {
                Squad squad = entry.getValue();
                int number = squad.number;
                // An empty filter keeps every squad; otherwise squads whose number is not in the
                // locked set are skipped.
                if(!filterSquads.isEmpty() && !filterSquads.contains(number)) continue;

                squads.put(number, squad);
            }

            unassignedSquad = match.getSquad(-2);
            allShooters = match.getSquad(-1);
            // Decides whether the "no squad" row is shown; it expects getSquad(-2) to return a
            // squad, even an empty one.
            hasUnassigned = !unassignedSquad.shooters.isEmpty();

            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A diagram takes the first row in preference to a map. hasMap is only true with a
            // stage, because setData resets it and sets it only when a stage exists.
            if(stage != null && hasDiagram)
            {
                if(position == 0)
                    return diagramView(parent);

                --position;
            }
            else if(hasMap)
            {
                if(position == 0)
                    return mapView(parent);

                --position;
            }

            // Image rows carry no ViewHolder tag, so a recycled image view ends up with a null tag
            // and a fresh row view is inflated instead.
            if(convertView == null) convertView = newView();
            ViewHolder viewHolder = (ViewHolder)convertView.getTag();
            if(viewHolder == null)
            {
                convertView = newView();
                viewHolder = (ViewHolder)convertView.getTag();
            }

            if(viewHolder != null)
            {
                viewHolder.mainLabel.setText(labelAt(position));
                if(viewHolder.leftLabel != null)
                {
                    Squad squad = null;
                    // Same position mapping as labelAt; a position past the trailing rows leaves
                    // squad null and the row keeps only its label.
                    if (position < squads.size()) squad = squads.valueAt(position);
                    else if (position == squads.size()) squad = hasUnassigned ? unassignedSquad : allShooters;
                    else if (position == squads.size() + 1) squad = allShooters;

                    if(squad != null)
                    {
                        if(stage != null)
                        {
                            int nScored = match.countScored(stage, squad);
                            int nShooters = squad.shooters.size();

                            viewHolder.leftLabel.setText(getString(R.string.scores_squad_list_scored, Integer.toString(nScored), Integer.toString(nShooters)));
                            // The colour bar is green when every shooter in the squad is scored,
                            // red when only some are, and white when none are. For example, 4 of 6
                            // gives red.
                            if (nScored> 0)
                            {
                                viewHolder.mainColor.setBackgroundColor(nScored == nShooters ? Color.GREEN:Color.RED);

                                Match.StageSummary stats = new Match.StageSummary(match, squad, stage);

                                String duration = "";
                                // The duration is only shown when above 1000 and is then followed
                                // by " / ". With a last score time the label reads "duration / EEE
                                // HH:mm"; without one it shows the duration, or an empty string if
                                // the duration is not shown either.
                                if(stats.duration > 1000)
                                    duration = ActivityScoresShootersList.formatDuration(stats.duration, getResources()) + " / ";

                                String lastSquadTime = null;
                                if(stats.last != null)
                                    lastSquadTime = duration + new SimpleDateFormat("EEE HH:mm", Locale.ENGLISH).format(stats.last);

                                viewHolder.rightLabel.setText(lastSquadTime != null ? lastSquadTime : duration);
                            }
                            else
                            {
                                viewHolder.mainColor.setBackgroundColor(Color.WHITE);
                                viewHolder.rightLabel.setText("");
                            }
                        }
                        else
                        {
                            // Without a stage there is nothing to score against, so the row shows
                            // the pluralised shooter count and a white bar.
                            int nShooters = squad.shooters.size();
                            viewHolder.leftLabel.setText(getResources().getQuantityString(R.plurals.scores_squad_list_num_shooters, nShooters, nShooters));
                            viewHolder.mainColor.setBackgroundColor(Color.WHITE);
                            viewHolder.rightLabel.setText("");
                        }
                    }
                }
            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // A tap on the image row does nothing here; the image's own click listener handles it.
            if(hasDiagram || hasMap)
            {
                if (position == 0)
                    return;

                --position;
            }

            int squadIdx = squadIndexAt(position);
            HashSet<String> stageSet = AppState.readLockedStages(match.id);

            // If (0) stages are locked, then just check if a prefered stage is selected
            if(stageSet.isEmpty())
            {
                if(ActivityScoresSquadsList.this.m_indexStage != -1)
                    openShooters(ActivityScoresSquadsList.this.m_indexStage, squadIdx);
                else
                    openStages(squadIdx);
            }
            // If there is (1) stage locked, then automatically just drill down to that squad
            else if(stageSet.size() == 1)
            {
                // Finds the locked stage's position among the match stages. If no stage has that
                // key, the tap does nothing.
                ArrayList<Stage> stages = match.getStages();
                for(int i = 0; i < stages.size(); ++i)
                {
                    if(stageSet.contains(stages.get(i).key))
                    {
                        ActivityScoresSquadsList.this.openShooters(i, squadIdx);
                        break;
                    }
                }
            }
            //If there are multiple stages check what the preference setting is for scoring
            else if(!stageSet.isEmpty())
            {
                // With several locked stages, the menu toggle decides between the stages list and
                // the shooters list for m_indexStage.
                final SharedPreferences prefs = getSharedPreferences("applicationPREFS", 0);
                boolean stageScoring = prefs.getBoolean("stageScoringPref", false);
                if(stageScoring)
                    openStages(squadIdx);
                else
                    openShooters(ActivityScoresSquadsList.this.m_indexStage, squadIdx);
            }
        }
    }

    /**
     * Caches the row's child views as the view tag so getView can refill a recycled row without
     * looking the views up again. mainColor is only used for its background colour.
     */
    public static class ViewHolder
    {
        public TextView mainLabel;
        public TextView mainColor;
        public TextView leftLabel;
        public TextView rightLabel;
    }

    /**
     * Takes a View, matching the form of a view click handler, and opens the list of scorelog
     * records.
     */
    public void onPendingScorelogsClick(View view)
    {
        startActivity(new Intent(this, ActivityScorelogsList.class));
    }
}
