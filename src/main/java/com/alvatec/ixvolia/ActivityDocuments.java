/*
 * Edits the current match's list of documents, each a Setting whose override holds the name and
 * whose key holds the link. onCreate builds working Setting objects from the match's documents and
 * one row for each; text edits write straight into those objects, and adding or deleting rows
 * changes the same list. Leaving by back or by the up arrow calls saveDocuments, which stores the
 * list in the match and starts downloading the documents only when every entry has both a name and
 * a link.
 */
package com.alvatec.ixvolia;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import androidx.appcompat.widget.Toolbar;

import com.alvatec.ixvolia.sync.ImageService;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.base.AccessGate;
import app.base.Dialogs;
import app.base.AppState;
import app.base.TextChangeWatcher;

import app.model.Match;
import app.model.Setting;
import app.model.StorageException;

import app.res.ViewIds;

import app.util.StringUtils;

public class ActivityDocuments extends AppCompatActivity {
    public LinearLayout documentsContainer;
	public ArrayList<Setting> documents = new ArrayList<>();

	/**
	 * Only documents in the custom section can be edited or deleted; the others show their name
	 * and link read-only.
	 */
	public LinearLayout addDocumentRow(final Setting setting) {
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.edit_documents_item, null);
		layout.setTag(setting);

		boolean isCustom = Setting.customSection.equals(setting.comment);
		final EditText nameEdit = (EditText) layout.findViewById(ViewIds.document_name);
		// A blank value is shown as an empty field.
		nameEdit.setText(StringUtils.isBlank(setting.override) ? "" : setting.override);
        nameEdit.setEnabled(isCustom);
        nameEdit.addTextChangedListener(new TextChangeWatcher() {
            @Override
            public void onTextUpdated() {
                setting.override = nameEdit.getText().toString();
            }
        });
		// On any focus change the caret jumps to the end of the text.
		nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View v, final boolean hasFocus) {
				nameEdit.setSelection(nameEdit.getText().length());
			}
		});

		final EditText linkEdit = (EditText) layout.findViewById(ViewIds.document_link);
		linkEdit.setText(StringUtils.isBlank(setting.key)? "" : setting.key);
		linkEdit.setEnabled(isCustom);
        linkEdit.addTextChangedListener(new TextChangeWatcher() {
            @Override
            public void onTextUpdated() {
                setting.key = linkEdit.getText().toString();
            }
        });
		linkEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View v, final boolean hasFocus) {
				linkEdit.setSelection(linkEdit.getText().length());
			}
		});

		if (isCustom) {
			View deleteButton = layout.findViewById(ViewIds.document_delete);
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setOnClickListener(createDeleteListener(layout, setting));
		}

		documentsContainer.addView(layout);
        return layout;
	}

	/**
	 * Returns false and shows a dialog when any entry lacks a name or a link, for example a new
	 * row where only a name was typed; the dialog's exit button closes the screen without saving.
	 * Returns true otherwise, even when storing fails, in which case a toast shows the error.
	 */
	public boolean saveDocuments() {
        boolean isValid = true;
		for (Setting setting: documents) {
            if (StringUtils.isBlank(setting.override) || StringUtils.isBlank(setting.key)) {
                isValid = false;
                break;
            }
        }

        if (!isValid) {
            String message = getString(R.string.match_edit_documents_invalid);
            Dialogs.showMessageDialog(this, message,
                    R.string.dialogs_cancel, R.string.dialogs_exit,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            return false;
        }

		try {
			AppState.currentMatch.documents = documents;
			AppState.saveCurrentDefinition();

			// Downloads are keyed by each document's resolved title, in list order; two documents
			// with the same title keep only the later link.
			LinkedHashMap<String, String> resources = new LinkedHashMap<>();
			for (Setting document: AppState.currentMatch.documents) {
				resources.put(document.resolveTitle(), document.key);
			}
			ImageService.startImageDownload(
					this,
					AppState.currentMatch.id,
                    resources);
		} catch (StorageException e) {
			String report = e.getMessage();
			// Some exceptions carry no message, so the exception's own text is shown instead.
			if (report == null) {
				report = e.toString();
			}
			Toast.makeText(ActivityDocuments.this, getString(R.string.error_save_match, report), Toast.LENGTH_LONG).show();
		}
        return true;
	}

	public void onAddDocumentClick(final View v) {
		// A new entry belongs to the custom section, so its row is editable and deletable, and it
		// joins the list before its row is built so that saving includes it.
		Setting setting = new Setting();
		setting.comment = Setting.customSection;
		documents.add(setting);

		LinearLayout layout = addDocumentRow(setting);
		// Moves focus to the row's second child view.
		layout.getChildAt(1).requestFocus();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_documents);
		setSupportActionBar((Toolbar) findViewById(ViewIds.toolbar));

		if (AccessGate.isBlocked(this.getApplication())) {
			return;
		}

		Match currentMatch = AppState.currentMatch;
		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setTitle(R.string.match_edit_documents);
		actionBar.setSubtitle(currentMatch.name);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		documentsContainer = (LinearLayout) findViewById(ViewIds.list);

		for (Setting setting : currentMatch.documents) {
            // Rows edit new Setting objects built from the match's documents; the match's own list
            // is only replaced in saveDocuments.
            Setting newDocument = new Setting(setting);
            documents.add(newDocument);
			addDocumentRow(newDocument);
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
		// Back tries to save first. When validation fails, the key is consumed and the screen stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (saveDocuments()) {
				this.finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, keyEvent);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		// The up arrow closes only after a successful save; when validation fails the screen stays
		// open behind the dialog.
		if (menuItem.getItemId() == android.R.id.home && saveDocuments()) {
			this.finish();
			return true;
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		onConfigurationChanged(getResources().getConfiguration());

		AccessGate app = (AccessGate) getApplication();
		app.showDeviceInfo((TextView) findViewById(ViewIds.deviceSyncCode), (TextView) findViewById(ViewIds.deviceSSID));
	}

	public View.OnClickListener createDeleteListener(LinearLayout layout, Setting setting) {
		// Captures the row and its setting so that confirming the delete can remove both.
		return new DeleteClickListener(this, setting, layout);
	}
}
