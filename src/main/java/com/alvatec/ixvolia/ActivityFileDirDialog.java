/*
 * Lets the user browse directories one level at a time and pick one, returning its path to the
 * caller. loadDirectory fills two parallel lists: rows for display and paths for navigation. The
 * list adapter and the item click handler both index these lists by the same position. Tapping an
 * entry once selects it and enables the select button, and tapping the selected entry again opens
 * it through changeDirectory. Only the select button sets RESULT_OK, with the path under
 * RESULT_PATH; every other exit leaves the RESULT_CANCELED set at startup. A menu action creates a
 * subfolder in the current directory and selects it.
 */
package com.alvatec.ixvolia;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;

import app.base.Dialogs;
import app.res.DrawableIds;
import app.res.ViewIds;
import app.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import se.emilsjolander.stickylistheaders.CheckableLinearLayout;
import se.emilsjolander.stickylistheaders.MultiChoiceBaseAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Folder selection dialog. Lets the user browse directories, create a new folder,
 * and returns the path of the selected directory to the caller.
 */
public class ActivityFileDirDialog extends AppCompatActivity {
    /**
     * The directory last selected by a single tap or by folder creation. The select button reads
     * it, and reloading the listing leaves it unchanged.
     */
    public File selectedFile;
    /**
     * Parent of the listed directory. It is written only when the listing is not the root, and the
     * back key navigates to it.
     */
    public String parentPath;
    /**
     * Absolute path of the listed directory once loadDirectory has resolved it. "/" marks the
     * root, where the "/" and "../" entries are left out.
     */
    public String currentPath = "/";
    /**
     * Target path for each entry of rows at the same index, so a clicked position maps straight to
     * a directory.
     */
    public List<String> paths = null;
    public Button selectButton;
    public StickyListHeadersListView listView;
    public ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
    /**
     * Maps a directory path to the list position that was tapped in it just before a subdirectory
     * was opened.
     */
    public HashMap<String, Integer> scrollPositions = new HashMap<String, Integer>();
    /**
     * Builds one display row with the label under "name" and the icon resource under "image", the
     * two keys getViewImpl reads back.
     */
    public static HashMap<String, Object> createRow(File key, String name, int resId) {
        HashMap<String, Object> row = new HashMap<String, Object>();

        row.put("name", name);
        row.put("image", Integer.valueOf(resId));
        return row;
    }
    /**
     * Builds the dialog without showing it. Its text field starts as "ScoreLog", and the positive
     * button creates that folder inside currentPath, including any missing parents, through
     * mkdirs.
     */
    public AlertDialog showCreateFolderDialog() {
        final EditText editText = new EditText(this);
        editText.setId(ViewIds.folderName);
        editText.setSingleLine();
        editText.setText("ScoreLog");
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(1);
        linearLayout.setPadding(10, 10, 10, 10);
        linearLayout.addView(editText);
        return new AlertDialog.Builder(this)
                .setTitle(R.string.folder_dialog_create_new)
                .setView(linearLayout)
                .setNegativeButton(R.string.dialogs_cancel, null)
                .setPositiveButton(R.string.folder_dialog_create,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                final String folderName = editText.getText().toString();
                                // A blank name, an existing file or directory of that name, or a
                                // failed mkdirs each only show a toast.
                                if (StringUtils.isBlank(folderName)) {
                                    Toast.makeText(ActivityFileDirDialog.this, R.string.folder_dialog_invalid_name, Toast.LENGTH_LONG).show();
                                }
                                else {
                                    final File folder = new File(currentPath, folderName);
                                    if (folder.exists()) {
                                        Toast.makeText(ActivityFileDirDialog.this, R.string.folder_dialog_already_exists, Toast.LENGTH_LONG).show();
                                    }
                                    else if (folder.mkdirs()) {
                                        dialog.dismiss();
                                        // Reloading the current directory lists the new folder. It
                                        // is selected afterwards because changeDirectory clears
                                        // the checked item but not selectedFile.
                                        changeDirectory(currentPath);
                                        selectedFile = folder;
                                        selectButton.setEnabled(true);
                                        StickyListHeadersAdapter adapter = listView.getAdapter();
                                        ((BaseAdapter)adapter).notifyDataSetChanged();
                                    }
                                    else {
                                        Toast.makeText(ActivityFileDirDialog.this, R.string.folder_dialog_create_error, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                ).create();
    }
    /**
     * Reloads rows and paths, redraws the list and clears the checked item. selectedFile and the
     * select button's state are left to the callers.
     */
    public void changeDirectory(final String path) {
        loadDirectory(path);
        StickyListHeadersAdapter adapter = listView.getAdapter();
        ((BaseAdapter)adapter).notifyDataSetChanged();
        listView.getWrappedList().clearChoices();
    }
    /**
     * Corrects dirPath before listing it: a null path means the root, and a missing path is
     * replaced by its nearest existing ancestor. For example, "/a/b/gone" becomes "/a/b" if that
     * directory exists.
     */
    public final void loadDirectory(String dirPath) {
        currentPath = dirPath;
        paths = new ArrayList<String>();
        rows.clear();
        File f = new File((currentPath != null ? currentPath : "/"));
        // The given path may no longer exist. Walk upwards until we find one that does.
        while (f != null && !f.exists()) {
            f = f.getParentFile();
        }
        final File[] files;
        // listFiles returns null when f cannot be listed, so an unreadable directory sends the
        // listing to the root.
        if (f == null || f.listFiles() == null) {
            // Last resort: fall back to the filesystem root.
            currentPath = "/";
            f = new File(currentPath);
            files = f.listFiles();
        } else {
            currentPath = f.getAbsolutePath();
            files = f.listFiles();
        }
        getSupportActionBar().setSubtitle(currentPath);
        // These two entries come first, so positions 0 and 1 map to "/" and the parent in paths as
        // well as in rows.
        if (!currentPath.equals("/")) {
            // Entries for the root and the parent directory.
            rows.add(createRow(null, "/", DrawableIds.folder));
            paths.add("/");
            rows.add(createRow(null, "../", DrawableIds.folder));
            paths.add(f.getParent());
            parentPath = f.getParent();
        }

        // Both maps are keyed by the same directory names, so their values come out in the same
        // order and keep rows and paths aligned. Entries that are not directories are skipped.
        final TreeMap<String, String> dirsMap = new TreeMap<String, String>();
        final TreeMap<String, String> dirsPathMap = new TreeMap<String, String>();
        if (files != null) {
            for (final File file : files) {
                if (!file.isDirectory()) {
                    continue;
                }
                final String dirName = file.getName();
                dirsMap.put(dirName, dirName);
                dirsPathMap.put(dirName, file.getPath());
            }
        }
        // tailMap("") covers every key and yields the values in natural String order, which is
        // case-sensitive: "Zeta" sorts before "alpha".
        paths.addAll(dirsPathMap.tailMap("").values());
        for (final String path : dirsMap.tailMap("").values()) {
            rows.add(createRow(null, path, DrawableIds.folder));
        }
    }
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_dialog_main);

        setSupportActionBar((Toolbar)findViewById(ViewIds.toolbar));

        // Set first, so any exit other than the select button reports RESULT_CANCELED to the
        // caller.
        setResult(RESULT_CANCELED);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.folder_dialog_title);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        listView = (StickyListHeadersListView) findViewById(android.R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Every row shares header id 0 and the header is a TextView 1 pixel high, so the list
        // shows a single, near-invisible header.
        MultiChoiceBaseAdapter adapter = new MultiChoiceBaseAdapter(null) {

            @Override
            public View getHeaderView(int position, View convertView, ViewGroup parent) {
                TextView result = new TextView(ActivityFileDirDialog.this);
                result.setHeight(1);
                return result;
            }

            @Override
            public long getHeaderId(int position) {
                return 0;
            }

            @Override
            public int getCount() {
                return rows.size();
            }

            @Override
            public Object getItem(int position) {
                return rows.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getViewImpl(int position, View convertView, ViewGroup parent) {
                HashMap<String, Object> row = rows.get(position);
                LayoutInflater inflater = getLayoutInflater();
                CheckableLinearLayout view = (CheckableLinearLayout) inflater.inflate(R.layout.file_dialog_row2, null);
                ((TextView) view.findViewById(ViewIds.mainLabel)).setText((String) row.get("name"));
                ((ImageView) view.findViewById(ViewIds.fdrowimage)).setImageResource((Integer) row.get("image"));
                return view;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
        };
        adapter.setAdapterView(listView);
        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    final AdapterView<?> parent,
                    final View view,
                    final int pos,
                    long id
            ) {
                // The first tap on an entry selects it, and a second tap on the already selected
                // entry opens it. For example, tapping "../" once selects the parent, and tapping
                // it again lists the parent.
                final String path = paths.get(pos);
                File clickedFile = new File(path);
                if (clickedFile.equals(selectedFile)) {
                    // After a directory is opened, the button stays disabled while selectedFile
                    // still holds that directory, until another entry is tapped.
                    selectButton.setEnabled(false);
                    if (clickedFile.canRead()) {
                        scrollPositions.put(currentPath, pos);
                        changeDirectory(path);
                    } else {
                        // An unreadable directory is not opened; its name is reported through
                        // Dialogs.showCopyableThenFinish.
                        Dialogs.showCopyableThenFinish(
                                ActivityFileDirDialog.this,
                                R.string.dialogs_error,
                                getString(R.string.folder_dialog_cant_read, clickedFile.getName()),
                                false);
                    }
                } else {
                    // Clearing the choices before checking pos keeps at most one entry marked.
                    StickyListHeadersAdapter adapter = listView.getAdapter();
                    ((BaseAdapter)adapter).notifyDataSetChanged();
                    listView.getWrappedList().clearChoices();
                    listView.setItemChecked(pos, true);
                    selectedFile = clickedFile;
                    selectButton.setEnabled(true);
                }
            }
        });

        selectButton = (Button) findViewById(ViewIds.fdButtonSelect);
        selectButton.setEnabled(false);
        selectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (selectedFile == null) {
                    // Keep the dialog open and let the user choose or create a folder.
                    return;
                }
                final Intent intent = new Intent();
                // The caller reads the chosen path from the RESULT_PATH extra.
                intent.putExtra("RESULT_PATH", selectedFile.getPath());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        Intent intent = getIntent();
        // EXT_START_PATH may be absent; loadDirectory lists a null start path as the root.
        String startPath = intent.getStringExtra("EXT_START_PATH");
        changeDirectory(startPath);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(R.string.folder_dialog_create_new);
        // Use "always show".
        item.setShowAsAction(2);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                showCreateFolderDialog().show();
                return true;
            }
        });

        return true;
    }
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back walks up one directory and consumes the key until the root is reached. At the root
        // the default handling runs and the RESULT_CANCELED result stands.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            selectButton.setEnabled(false);

            if (!currentPath.equals("/")) {
                changeDirectory(parentPath);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the dialog, and since onCreate set RESULT_CANCELED, the
        // caller gets no path.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }
}
