/*
 * Shows a file browser that lists folders and the files ending in a given suffix, and returns
 * either one chosen path or several checked paths as the activity result. onResume calls
 * loadDirectory, which scans the folder on a background thread, stores the unsorted entries in
 * fileList and gives the adapter a sorted copy. matchFiles then reads a match summary for each
 * entry in the background. It puts the summary into the same entry maps under "match" and
 * refreshes the list. Each entry is a HashMap with the keys "name", "mod", "image", "path" and,
 * once matched, "match", and the comparators, filter and row views all read these keys.
 * openFileChooser uses the system document picker on API 29 and above, and this activity below
 * that.
 */
package com.alvatec.ixvolia;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.base.AccessGate;
import app.base.AppState;
import app.base.Dialogs;

import app.export.MatchJsonIo;

import app.res.ArrayIds;
import app.res.DrawableIds;
import app.res.ViewIds;

import app.model.Listing;

import app.util.ActivityHelper;
import app.util.StringUtils;

import se.emilsjolander.stickylistheaders.CheckableLinearLayout;
import se.emilsjolander.stickylistheaders.ItemClickInActionModePolicy;
import se.emilsjolander.stickylistheaders.MultiChoiceBaseAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ActivityFileDialog extends AppCompatActivity implements AdapterView.OnItemClickListener {

	/**
	 * After the root and parent ranking, the names are passed as (map2, map1), the reverse of the
	 * other two comparators, so the name order is the inverse of what compareNullable gives.
	 */
	public static final Comparator<HashMap<String, Object>> nameComparator = (map1, map2) -> {
        int rc = compareTypeRank(map1, map2);
        if(rc != 0)
        {
        	return rc;
        }

        return StringUtils.compareNullable((String) map2.get("name"), (String) map1.get("name"));
    };
	/**
	 * Orders matched entries by the match sortKey and breaks ties with the modification time.
	 * Entries not matched yet have a null key, and compareNullable decides where those go.
	 */
	public static final Comparator<HashMap<String, Object>> dateComparator = (map1, map2) -> {
        int rc = compareTypeRank(map1, map2);
        if(rc != 0)
        {
        	return rc;
        }

        Listing match1 = (Listing) map1.get("match");
        Listing match2 = (Listing) map2.get("match");
        rc = StringUtils.compareNullable(match1 == null ? null : match1.sortKey, match2 == null ? null : match2.sortKey);
        if(rc == 0)
        {
        	rc = StringUtils.compareNullable((String) map1.get("mod"), (String) map2.get("mod"));
        }

        return rc;
    };
	/**
	 * The "mod" value is a zero-padded, year-first timestamp string, so comparing the strings
	 * gives chronological order.
	 */
	public static final Comparator<HashMap<String, Object>> modComparator = (map1, map2) -> {
        int rc = compareTypeRank(map1, map2);
        if(rc != 0)
        {
            return rc;
        }

        return StringUtils.compareNullable((String) map1.get("mod"), (String) map2.get("mod"));

    };

	/**
	 * The declaration order matters: the sort dialog maps its selected index straight onto
	 * values()[i].
	 */
	public static enum SortOrder { 
		name("N", nameComparator),
		date("D", dateComparator),
		mod("M", modComparator);
		
		SortOrder(String code, Comparator<HashMap<String, Object>> comparator)
		{
			this.code = code;
			this.comparator = comparator;
		}
		
		public static SortOrder[] allValues() { return new SortOrder[] { name, date, mod }; }
		
		/**
		 * Matches the exact, case-sensitive constant name that saveSortOrder stored. For example,
		 * "date" gives date, while "Date", null or any unknown text gives default_.
		 */
		public static SortOrder fromName(String name, SortOrder default_)
		{
			for(SortOrder sortOrder : SortOrder.values())
			{
				if(sortOrder.name().equals(name))
				{
					return sortOrder;
				}
			}
			
			return default_;
		}
		
		public final String code;
		public final Comparator<HashMap<String, Object>> comparator;
	}
	
	/**
	 * File name suffix from the caller. scanDirectory compares it without regard to case, and the
	 * action bar title shows it.
	 */
	public String endsWith = "";
	
    public boolean multiple = false;

    /**
     * The full, unfiltered entry list for the current folder. The filter and the sort dialog
     * always start from it, while the adapter holds sorted or filtered copies of it.
     */
    public ArrayList<HashMap<String, Object>> fileList = new ArrayList<>();
    /**
     * Known matches keyed by name. It is concurrent because matchFile reads it on the background
     * thread while the UI thread may replace it in loadDirectory.
     */
    public ConcurrentHashMap<String, Listing> matchMap = new ConcurrentHashMap<>();
    public String startPath;
    public String parentPath;
    public String currentPath;
    /**
     * Records the row position that was clicked in each folder, keyed by that folder's path, just
     * before navigating away from it.
     */
    public HashMap<String, Integer> lastPositions = new HashMap<>();
    public SortOrder sortOrder;
    public MenuItem searchItem;

    /**
     * The single file chosen by a tap. It is non-null only while the select button is enabled, and
     * every action-mode change clears it.
     */
    public File selectedFile;
    
    /**
     * True from onCreateActionMode until onDestroyActionMode. While it is set, onItemClick ignores
     * taps.
     */
    public boolean actionMode = false;
     
    public StickyListHeadersListView listView;
    public FileListAdapter adapter;
    public Button selectButton;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_dialog_main);
        
        Toolbar toolbar = (Toolbar)findViewById(ViewIds.toolbar);
        
        setSupportActionBar(toolbar);
        
        // When the access gate reports the app blocked, setup stops here, so the intent extras,
        // list adapter and select button are not set up.
        if (AccessGate.isBlocked(getApplication())) {
        	return;
        }
      
        final SharedPreferences preferences = getSharedPreferences("applicationPREFS", 0);
        this.sortOrder = SortOrder.fromName(preferences.getString("filesSortPref", SortOrder.name.name()), SortOrder.name);

    	// Cancel is the default result, so leaving in any other way reports no selection. Only
    	// onSelectFile and the import action replace it with RESULT_OK.
    	setResult(RESULT_CANCELED);
		
		Intent intent = getIntent();
			
		startPath = intent.getStringExtra("startPath");
		endsWith = intent.getStringExtra("endsWith");
		multiple = intent.getBooleanExtra("multiple", false);
		
		ActionBar actionBar = getSupportActionBar();

		actionBar.setTitle(getString(R.string.file_dialog_title, endsWith));
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	
		this.listView = (StickyListHeadersListView)findViewById(android.R.id.list);
    	
    	// Creates the adapter without saved check state. onRestoreInstanceState builds it again
    	// from the bundle when the activity is recreated.
    	setupList(null);
	   	 
		selectButton = (Button)findViewById(ViewIds.fdButtonSelect);
	   	// Stays disabled until a file, not a folder, is tapped in onItemClick.
	   	selectButton.setEnabled(false);
       
        // Write permission is only requested below API 30. The answer is routed through
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < 30) {
        	ActivityHelper.requestPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        // The adapter writes its own checked-item state here. setupList reads it back through the
        // FileListAdapter constructor.
        adapter.save(savedInstanceState);

        savedInstanceState.putString("startPath", startPath);
        savedInstanceState.putString("endsWith", endsWith);
        savedInstanceState.putBoolean("isMultiple", multiple);
        savedInstanceState.putSerializable("list", fileList);
        savedInstanceState.putSerializable("entries", matchMap);
        savedInstanceState.putString("parentPath", parentPath);
        savedInstanceState.putString("currentPath", currentPath);
        savedInstanceState.putSerializable("lastPositions", lastPositions);
        savedInstanceState.putSerializable("selectedFile", selectedFile);
        savedInstanceState.putBoolean("actionMode", actionMode);
        savedInstanceState.putSerializable("sorting", sortOrder);
    }
     
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	
    	// One string resource serves both as the menu item title and as the search field hint.
    	final int hintText = R.string.shooter_list_search;
    	 
        searchItem = menu.add(hintText);
        searchItem.setIcon(DrawableIds.ic_magnify);
        // Letting the search field collapse is what makes isActionViewExpanded meaningful in the
        // home and back handlers, which collapse it before doing anything else.
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        
        final SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());

        searchView.setQueryHint ( getString ( hintText ));
        
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener () 
        {
	        public boolean onQueryTextSubmit(String query) 
	        {
	            InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
	
	            // The filter matches against fileList, not the rows on screen, so each query
	            // starts from the whole folder.
	            adapter.getFilter().filter(query);
	
	            searchView.clearFocus();
	
	            return true;
	        }

	        public boolean onQueryTextChange(String query) 
	        {
	        	adapter.getFilter().filter(query);

	            return true;
	        }

	    });
        
        searchItem.setActionView(searchView);
        
    	final MenuItem sortItem = menu.add(R.string.file_dialog_sort);
    	sortItem.setIcon(DrawableIds.ic_sort_variant);
    	sortItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	 
    	sortItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				new androidx.appcompat.app.AlertDialog.Builder(ActivityFileDialog.this)
                .setItems(ArrayIds.file_dialog_sort_options, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                    	// The dialog index i is used as an index into SortOrder.values(), so the
                    	// option array must list its items in the order name, date, mod.
                    	saveSortOrder(SortOrder.values()[i]);
                    	// Re-sorts the full fileList with the new comparator, which also drops any
                    	// search filter that was showing.
                    	adapter.setEntries(fileList);
                    }
				})
                .show();
				
		        return true;
			}
    	});
    	 
		return true;
    } 
 
    public static void openFileChooser(Activity activity, int reqCode, String endsWith, String startPath, boolean multiselect) {

		if (Build.VERSION.SDK_INT >= 29) {

			String mimeType = "*/*";
			if (endsWith.endsWith(".csv")) {
				mimeType = "text/comma-separated-values";
			} else if (endsWith.endsWith(".psc")) {
				mimeType = "application/octet-stream";
			}

			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType(mimeType);
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiselect);

			if (intent.resolveActivity(activity.getPackageManager()) == null) {
				intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiselect);
			}

			activity.startActivityForResult(intent, reqCode);
		} else {
			launchDialog(activity, reqCode, endsWith, startPath, multiselect);
		}
	}

	/**
	 * The three extras are read back in onCreate. The caller gets "resultPath" for a single pick
	 * or "resultPaths" from the import action.
	 */
	public static void launchDialog(Activity on, int reqCode, String endsWith, String startPath, boolean multiselect) {
		Intent intent = new Intent(on, ActivityFileDialog.class);
		intent.putExtra("endsWith", endsWith);
		intent.putExtra("startPath", startPath);
		intent.putExtra("multiple", multiselect);

		on.startActivityForResult(intent, reqCode);
	}
    
    // The root and parent entries always sort ahead of regular entries
    public static int sortRank(String line)
    {
		if("/".equals(line))
		{
			return 0;
		}
		else if ("../".equals(line))
		{
			return 1;
		}
		else
		{
			return 2;
		}
		
    }
    
    /**
     * Returns the sign of the rank difference. For example, "/" against "../" gives 0 against 1,
     * so -1. The root and parent entries therefore lead the list whatever sort order is chosen.
     */
    public static int compareTypeRank(HashMap<String, Object> object1, HashMap<String, Object> object2)
    {
    	int rank1 = sortRank((String) object1.get("name"));
    	int rank2 = sortRank((String) object2.get("name"));
    	
    	return rank1 < rank2 ? -1 : ((rank1 == rank2) ? 0 : 1);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);

        startPath = savedInstanceState.getString("startPath");
        endsWith = savedInstanceState.getString("endsWith");
        multiple = savedInstanceState.getBoolean("isMultiple");
        fileList = (ArrayList<HashMap<String, Object>>) savedInstanceState.getSerializable("list");
        // The bundle returns a plain Map, so it is copied into a new ConcurrentHashMap to keep the
        // field's thread-safe type.
        matchMap = new ConcurrentHashMap<>((Map<String, Listing>) savedInstanceState.getSerializable("entries"));
        parentPath = savedInstanceState.getString("parentPath");
        currentPath = savedInstanceState.getString("currentPath");
        lastPositions = (HashMap<String, Integer>) savedInstanceState.getSerializable("lastPositions");
        selectedFile = (File) savedInstanceState.getSerializable("selectedFile");
        actionMode = savedInstanceState.getBoolean("actionMode");
        sortOrder = (SortOrder) savedInstanceState.getSerializable("sorting");
        
        setupList(savedInstanceState);
    }
    
    /**
     * In multiple mode, the helper connects long-press action mode to the adapter, which acts as
     * its callback. Otherwise the list allows only one checked row.
     */
    public void setupList(Bundle savedInstanceState) {
    	adapter = new FileListAdapter(savedInstanceState);
    	adapter.setItemClickInActionModePolicy(ItemClickInActionModePolicy.OPEN);
    	adapter.setAdapterView(listView);
    	 
    	if(multiple)
    	{
       	 	MultiChoiceModeHelper.setup(listView, this, adapter);
    	}
     	else
     	{
       	 	listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
     	}
     
     	adapter.setOnItemClickListener(this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
    		// Home first closes an open search and clears its filter. It only finishes the
    		// activity when no search is open.
    		if(searchItem != null && searchItem.isActionViewExpanded())
    		{
    			searchItem.collapseActionView();
    			adapter.getFilter().filter("");
    		}
    		else
    		{
    			finish();
    		}
            return true;
        }
        
        return false;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    {
    	if(actionMode)
    	{
    		return;
    	}
    	
    	// The position refers to the adapter's sorted or filtered items, not to fileList.
    	String path =  (String) ((HashMap<String, Object>) adapter.getItem(position)).get("path");
    	  
    	File sel = new File(path);
		  
    	if (sel.isDirectory()) {
		          
	    	selectButton.setEnabled(false);
	    	selectedFile = null;

	    	if(sel.canRead()) 
		    {
	    		lastPositions.put(currentPath, position);
	    		navigateTo(path);
		    }
		    else 
		    {
		      	Dialogs.showCopyableThenFinish(ActivityFileDialog.this, R.string.dialogs_error,
		    			getString(R.string.file_dialog_cant_read_dir, sel.getName()), false);
		    }
		  } 
		  else 
		  {
		    if(multiple)
		    {
		    	// In multiple mode the check goes through the adapter so its own state tracking
		    	// stays in step, while single mode checks the list view directly.
		    	listView.getWrappedList().clearChoices();
		    	adapter.setItemChecked(position, true);
		    	adapter.notifyDataSetChanged();
		    }
		    else
		    {
		    	adapter.notifyDataSetChanged();
		    	listView.getWrappedList().clearChoices();
		    	listView.setItemChecked(position, true);
		    }
		      
		    selectedFile = sel;
		    selectButton.setEnabled(true);
		  }
    	
    }
    
    /**
     * A null path means the root "/". Any folder other than the root gets "/" and "../" entries
     * first. Subfolders are always listed, and files only when their name ends with the suffix,
     * ignoring case, so "Match.PSC" passes ".psc". If listFiles returns null, only the two
     * navigation entries remain. The path that was scanned is returned.
     */
    public static String scanDirectory(String path, String endsWith, ArrayList<HashMap<String, Object>> list) 
    {
		if(path == null) 
		{
			path = "/";
		}
		
		File f = new File(path);
		File[] files = f.listFiles();
		
		if(!"/".equals(path)) 
		{
			addEntry(list, null, "/", "/", DrawableIds.folder, true);
			addEntry(list, f, "../", "../", DrawableIds.folder, true);
		}
		
		if (files != null) {
			for (File file : files) {
				String fileName = file.getName();

				if (file.isDirectory()) {
					addEntry(list, f, fileName, file.getPath(), DrawableIds.folder, true);
				} else if (fileName.toLowerCase(Locale.ENGLISH).
						endsWith(endsWith.toLowerCase(Locale.ENGLISH))) {
					addEntry(list, f, fileName, file.getPath(), DrawableIds.file, false);
				}
			}
		}

		return path;
	}
    
    /**
     * The entry path is the canonical form of parent plus name. With no parent, "/" stays "/", and
     * "../" under the current folder resolves to the real parent folder. An entry whose canonical
     * path can't be resolved is left out. isDir is not stored, and later code recognises folders
     * by their image id instead.
     */
    public static void addEntry(ArrayList<HashMap<String, Object>> list, File parent, String name, String path, int imageId, boolean isDir)
    {
    	try {
			File sel = new File(parent, name).getCanonicalFile();

			Date lastModDate = new Date(sel.lastModified());
			// A new formatter is made on every call because SimpleDateFormat is not thread-safe
			// and this code runs during the background scan.
			String date_modify = (new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH)).format(lastModDate);

			HashMap<String, Object> item = new HashMap<>();
			item.put("name", name);
			item.put("mod", date_modify);
			item.put("image", imageId);
			item.put("path", sel.getPath());

			list.add(item);
		} catch(Exception e)
    	{}
    }
    
    /**
     * Unlike loadDirectory, this scans on the calling thread. Choices are cleared first because
     * the checked positions belong to the old list. At the root, parentPath becomes null.
     */
    public void navigateTo(String path)
    {
    	listView.getWrappedList().clearChoices();
    	
    	ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		String dir = scanDirectory(path, endsWith, list);
		this.currentPath = dir;
		this.parentPath = (dir != null && !"/".equals(dir)) ? new File(currentPath).getParent() : null;
		
		getSupportActionBar().setSubtitle(currentPath);
		
		this.fileList = list;
		adapter.setEntries(list);
		
		// The list is a new one, but it holds the same map objects, so matches that get written
		// land in fileList and in the adapter's items as well.
		matchFiles(new ArrayList<>(list));
	}

    /**
     * Runs in the background. Each match found is written into its entry, and a progress update
     * then refreshes the rows on the UI thread. Entries without a match never get the key, so
     * isSelectable stays false for them.
     */
    public void matchFiles(ArrayList<HashMap<String, Object>> entries) 
    {
    	new AsyncTask<Void, Void, Void>()
    	{
			@Override
			public Void doInBackground(Void... params) 
			{
	    		for(HashMap<String, Object> entry : entries)
	    		{
	    			Listing match = matchFile(entry);
	    			
	    			if(match != null)
	    			{
	    				entry.put("match", match);
	    				publishProgress();
	    			}
	    		}
	
		    	return null;
	    	}
			
		   @Override
		   public void onProgressUpdate(Void... progress) 
		   {
		     adapter.notifyDataSetChanged();
		   }
    	}.execute();
    }

    /**
     * The root and parent entries never match. A folder whose parent path ends in "backup",
     * ignoring case, is looked up in matchMap by name, and otherwise its summary is read from the
     * first file of its first subfolder. File.listFiles guarantees no order, so "first" is
     * whatever the file system returns. A non-folder entry is parsed only if its name ends in
     * ".psc", and this check is case-sensitive.
     */
    public Listing matchFile(HashMap<String, Object> entry)
    {
    	String name = (String) entry.get("name");
    	Listing match = null;
    	
    	if("/".equals(name) || "../".equals(name))
    	{
    		return null;
    	}
    	
    	File sel = new File((String) entry.get("path"));
    	
		// Boxed Integer equality against the folder image id set in addEntry is how folders are
		// told apart here.
		if(entry.get("image").equals(DrawableIds.folder))
		{
			// Inside a backup folder, the first file of the first subfolder describes the match
			File parent = sel.getParentFile();
			if(parent != null && parent.getAbsolutePath().toLowerCase(Locale.ENGLISH).endsWith("backup"))
			{
				match = matchMap.get(name);
				if(match == null)
				{
					File[] directories = sel.listFiles();
					if(directories != null && directories.length > 0)
					{
						File[] files = directories[0].listFiles();
						if(files != null && files.length > 0)
						{
							match = parseFile(files[0]);
						}
					}
				}
			}
		}
		else if(name.endsWith(".psc"))
		{
			match = parseFile(sel);
		}
		
		return match;
    }
    
    /**
     * Any read error is logged and turned into null, which callers treat as "no match".
     */
    public Listing parseFile(File file)
    {
    	try
    	{
    		return MatchJsonIo.readZippedMatchSummary(file);
		} 
    	catch(Exception e) 
    	{
			android.util.Log.e("IxvoLia", "Error reading psc file", e);
		}
    	
		return null;
    }
    
    /**
     * items is the sorted, and possibly filtered, list on screen. All positions, checked states
     * and item ids refer to it.
     */
    public class FileListAdapter extends MultiChoiceBaseAdapter implements MultiChoiceModeHelper.Callback, Filterable
    {
        public ArrayList<HashMap<String, Object>> items = new ArrayList<>();

        public FileListAdapter(Bundle savedInstanceState) {
        	super(savedInstanceState);
		}

		/**
		 * Rows without a match are unchecked again straight away, so only matched files can stay
		 * checked. Any change in checks also drops the single selection and updates the count in
		 * the title.
		 */
		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
		{
			if(!isSelectable(position))
			{
				listView.setItemChecked(position, false);
			}
			
			selectButton.setEnabled(false);
			selectedFile = null;
			mode.setTitle(getActionModeTitle(listView.getCheckedItemCount()));
		}

		/**
		 * Sorts a copy so that the list passed in, often fileList, keeps its order.
		 */
		public void setEntries(ArrayList<HashMap<String, Object>> entries)
		{
			ArrayList<HashMap<String, Object>> sortedEntries = new ArrayList<>(entries);
			Collections.sort(sortedEntries, sortOrder.comparator);
			
			this.items = sortedEntries;
			notifyDataSetChanged();
		}
		
		@Override
		public void finishActionMode()
		{
			super.finishActionMode();
			selectButton.setEnabled(false);
			selectedFile = null;
		}
		
		@Override
		public long getHeaderId(int position) {
			return 0;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			TextView view = new TextView(ActivityFileDialog.this);
			view.setHeight(1);
			return view;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			if(!multiple)
			{
				return false;
			}
			
			actionMode = true;
			selectedFile = null;
			selectButton.setEnabled(false);
			
	    	MenuItem importItem = menu.add(Menu.NONE, ViewIds.menu_import, Menu.NONE, R.string.file_dialog_import);
	    	importItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	    	importItem.setEnabled(false);
	    	
	     	MenuItem deleteItem = menu.add(Menu.NONE, ViewIds.menu_delete, Menu.NONE, R.string.file_dialog_delete);
	    	deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	    	
	     	MenuItem selectItem = menu.add(Menu.NONE, ViewIds.menu_select_all, Menu.NONE, R.string.file_dialog_select_all);
	    	selectItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	    	
	    	return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Import needs at least two checked rows. For example, one checked row leaves it
			// disabled and two enable it.
			menu.findItem(ViewIds.menu_import).setEnabled(listView.getCheckedItemCount() > 1);
			menu.findItem(ViewIds.menu_delete).setEnabled(selectedFile != null);
			menu.findItem(ViewIds.menu_select_all).setEnabled(selectedFile == null);
			
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Collects the paths of the checked positions in on-screen order and returns them as
			// "resultPaths".
			if(item.getItemId() == ViewIds.menu_import)
			{
				ArrayList<String> paths = new ArrayList<>();
				
				for(int i = 0; i < items.size(); i++)
				{
					if(listView.getCheckedItemPositions().get(i))
					{
						paths.add((String) items.get(i).get("path"));
					}
				}
				
				Intent intent = new Intent();
				intent.putStringArrayListExtra("resultPaths", paths);
				setResult(RESULT_OK, intent);
				finish();
				
				mode.finish();
				return true;
			}
			else if(item.getItemId() == ViewIds.menu_delete)
			{
				// Removes the file from disk, then clears the checks and ends action mode.
				selectedFile.delete();
				
				listView.getWrappedList().clearChoices();
				
				mode.finish();
				return true;
			}
			else if(item.getItemId() == ViewIds.menu_select_all)
			{
				// Checks only the rows that have a match, then refreshes the count shown in the
				// title.
				for(int i = 0; i < items.size(); i++)
				{
					if(isSelectable(i))
					{
						listView.setItemChecked(i, true);
					}
				}
				
				mode.setTitle(getActionModeTitle(listView.getCheckedItemCount()));
			}

			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the flag lets onItemClick handle taps again.
			super.onDestroyActionMode(mode);
			actionMode = false;
		}
		
        @Override
		public View getViewImpl(final int position, View convertView, ViewGroup parent) {
        	
            HashMap<String, Object> data = items.get(position);

            String name = (String) data.get("name");
            Integer image = (Integer) data.get("image");
            
            CharSequence text = (String) data.get("mod");
            Listing match = (Listing) data.get("match");
            if(match == null)
            {
            	if("/".equals(name) || "../".equals(name))
            	{
            		text = "";
            	}
            }
            else
            {
            	SpannableStringBuilder sb = new SpannableStringBuilder();
            	if(match.featured)
            	{
            		int start = sb.length();
                	sb.append(" ").append(getString(R.string.match_list_template)).append("  ");
                	// Each badge is appended as " text  ", and the spans stop one character short,
                	// so one trailing space stays unhighlighted as the gap after the badge.
                	sb.setSpan(new BackgroundColorSpan(Color.GRAY), start, sb.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                	sb.setSpan(new ForegroundColorSpan(Color.WHITE), start, sb.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            	}
            	
            	if(match.archived)
            	{
            		if(match.featured)
            		{
            			// When both badges appear, this extra space widens the gap between them.
            			sb.append(" ");
            		}
            		int start = sb.length();
                	sb.append(" ").append(getString(R.string.match_list_library)).append("  ");
                	sb.setSpan(new BackgroundColorSpan(Color.GRAY), start, sb.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                	sb.setSpan(new ForegroundColorSpan(Color.WHITE), start, sb.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            	}
            	
            	sb.append(match.state).append('\n').append(match.sortKey).
                		append(" [").append(match.level.describe(match.state, match.url)).append("] ").append(text);

            	text = sb;
            }
            
            CheckableLinearLayout view = (CheckableLinearLayout) getLayoutInflater().inflate(R.layout.file_dialog_row, null);
            final TextView nameText = ((TextView) view.findViewById(ViewIds.mainLabel));
            nameText.setText(name);
            if(match != null)
            {
	            if(match.title != null)
	            {
		            // The name is shown in bold when the match title is a key in matchMap.
		            if(matchMap.containsKey(match.title))
		            {
		            	nameText.setTextAppearance(getApplicationContext(), position);
		            	nameText.setTypeface(null, Typeface.BOLD);
		            }
	            }
            }
            
            ((TextView) view.findViewById(ViewIds.secondLabel)).setText(text);
            ((ImageView) view.findViewById(ViewIds.fdrowimage)).setImageResource(image);
            
            return view;
        }

		/**
		 * A row can be checked only after matchFiles has attached a summary to it.
		 */
		public boolean isSelectable(int position) {
			return items.get(position).get("match") != null;
		}
	
	     private Filter filter;

	     @Override
	     public Filter getFilter() {
	         // The filter is created on first use and then reused for later queries.
	         if (filter == null)
	         filter = new Filter() 
	         {
		         @Override
		         public FilterResults performFiltering(CharSequence constraint) 
		         {

		            ArrayList<HashMap<String, Object>> filteredList = new ArrayList<>();
		            
		            // Queries of zero or one character show the whole folder. From two characters
		            // on, "*" becomes ".*" and the text is used as a case-insensitive regex
		            // searched anywhere in the name. For example, "m*1" becomes "m.*1" and matches
		            // "match1.psc". Other regex characters keep their regex meaning, and a pattern
		            // that won't compile shows the whole list.
		            if (constraint.length() > 1) 
		            {
						try {
							constraint = constraint.toString().replaceAll("\\*", ".*");
							Pattern pattern = Pattern.compile(constraint.toString(), Pattern.CASE_INSENSITIVE);

							for(HashMap<String, Object> fileItem : fileList) 
							{
			                     String name = (String) fileItem.get("name");
								 Matcher matcher = pattern.matcher(name);
								 if(matcher.find())
								 {
									 filteredList.add(fileItem);
								 }
			                }
						} catch (Exception e) {
							filteredList.addAll(fileList);
						}
		            }
		            else 
		            {
		            	filteredList.addAll(fileList);
		            }

		            Collections.sort(filteredList, sortOrder.comparator);
		            
		            FilterResults filterResults = new FilterResults();
		            filterResults.values = filteredList;
		            filterResults.count = filteredList.size();

		            return filterResults;
		         }

		         @Override
		         public void publishResults(CharSequence constraint, FilterResults results) 
		         {
		        	 // setEntries sorts again and replaces the items on screen.
		        	 setEntries((ArrayList<HashMap<String, Object>>) results.values);
		         }
		     };
	         return filter;
	     }
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        // Uses the folder last shown if there is one, then the caller's startPath, then the app's
        // current folder. The folder is reloaded each time the activity resumes, which also
        // refreshes the match data.
        String path = currentPath != null ? currentPath : (startPath != null ? startPath : AppState.currentDir);
        
        loadDirectory(path);
    }
        
    /**
     * Scans into "found" in the background, then updates every field and the adapter on the UI
     * thread before starting the match lookups.
     */
    public void loadDirectory(final String path)
    {
    	new AsyncTask<Void, Void, String>()
    	{
    		public final ArrayList<HashMap<String, Object>> found = new ArrayList<>();
    		
			@Override
			public String doInBackground(Void... arg0) {
				
				return scanDirectory(path, endsWith, found);
			}
			
		    @Override
		    public void onPostExecute(String result)
		    {
		        // matchMap is replaced before matchFiles runs, because matchFile reads it to find
		        // backup folders.
		        matchMap = new ConcurrentHashMap<>(AppState.getMatches());
				currentPath = result;
				parentPath = (currentPath == null || "/".equals(currentPath)) ? null : new File(currentPath).getParent();
				getSupportActionBar().setSubtitle(currentPath);
				
				fileList = found;
				adapter.setEntries(fileList);
				matchFiles(new ArrayList<>(found));
		    }
    	}.execute();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {	
    	// Back first closes an open search. At the root it falls through to the default behaviour.
    	// Anywhere else it moves up one folder.
    	if (keyCode == KeyEvent.KEYCODE_BACK) 
    	{

    		if(searchItem != null && searchItem.isActionViewExpanded())
    		{
    			searchItem.collapseActionView();
    			adapter.getFilter().filter("");
    			return true;
    		}
    		
		    selectButton.setEnabled(false);

    		if ("/".equals(currentPath) ) 
    	    {
    	      return super.onKeyDown(keyCode, event);
    	    } 
    	    else 
    	    {
    	      navigateTo(parentPath);
    	    }
    	    
    	    return true;
    	}  
    	
    	return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Returns the single chosen file under "resultPath". Nothing happens until a file has been
     * tapped.
     */
    public void onSelectFile(View v) 
    {
		if(selectedFile != null)
		{
	     	Intent intent = new Intent();
	    	intent.putExtra("resultPath", selectedFile.getPath());
	    	setResult(RESULT_OK, intent);
	    	finish();
		}

    }

    /**
     * Stores the enum name that fromName reads in onCreate. commit writes the preference
     * synchronously.
     */
    public void saveSortOrder(SortOrder order)
    {
        sortOrder = order;
    	SharedPreferences accountsPrefs = getSharedPreferences("applicationPREFS", 0);
	    SharedPreferences.Editor editor = accountsPrefs.edit();
        editor.putString("filesSortPref", order.name());
        
        editor.commit();
    }

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The result is handed to the same helper that made the request in onCreate.
		ActivityHelper.handlePermissionResult(this, requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
