/*
 * Base screen for adding or editing one stage of the current match: onCreate builds a working copy
 * of the stage, or a new one when the "index" extra is -1, and fills the briefing, walkthrough and
 * squad rotation fields from it. Subclasses supply onInitStage, saveStage and hasUnsavedChanges,
 * while copyFormToStage moves the form values back into a Stage. The stage picture is chosen from
 * a dialog (camera, content chooser or match book) and routed through onActivityResult by request
 * code. It is then cropped or copied into the match folder and tracked by imageName, which
 * survives recreation through the saved state bundle. The penalty and bonus check lists treat a
 * box as checked when its item index is not in an exclusion set.
 */
package app.base;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import androidx.appcompat.widget.Toolbar;

import com.alvatec.ixvolia.ActivityModifyBonusPenalties;
import com.alvatec.ixvolia.ActivityStageBriefing;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.TreeSet;

import app.image.BitmapUtils;
import app.model.Match;
import app.model.ScoringItem;
import app.model.Setting;
import app.model.Stage;
import app.util.ActivityHelper;
import app.util.IoUtils;
import app.util.NumberFormatter;
import app.util.StringUtils;
import app.res.DrawableIds;
import com.alvatec.ixvolia.R;
import app.res.ViewIds;
import app.export.StageScoreParser;
import com.soundcloud.android.crop.Crop;

/**
 * Concrete screens must provide the views that onCreate looks up through ViewIds; walkthroughField
 * is allowed to be absent, while the other fields are used without null checks.
 */
public abstract class StageEditActivity extends AppCompatActivity {
    public Stage stage;
    /**
     * -1 means a new stage is being added; any other value indexes m.getStages() and switches the
     * screen to edit behavior throughout.
     */
    public int stageIndex = -1;
    public ImageView imageView;
    public FrameLayout imageFrame;
    public EditText briefingField;
    public EditText walkthroughField;
    public EditText squadRotationField;
    /**
     * Name of the current stage picture file, either in the match folder or in the temp folder
     * while a capture or crop is pending; null when no picture is set.
     */
    public String imageName;

    public abstract void onInitStage(Bundle b);

    public abstract void saveStage();

    public abstract boolean hasUnsavedChanges();


    /**
     * Copies the content at uri into the match folder under imageName. When Stage.isPdfName
     * disagrees with the wanted type (PDF when force_pdf, otherwise .jpg), imageName is first
     * swapped for a fresh temp name; only that file's name is kept, and the bytes go to the match
     * folder. Throws when imageName is null.
     */
    public File copyImageFromUri(Uri uri, boolean force_pdf) throws IOException {
        if (imageName == null) {
            throw new IOException("No image to copy");
        }

        if (force_pdf) {
            if (!Stage.isPdfName(imageName)) {
                File f = createTempFile(".pdf");
                imageName = f.getName();
            }
        } else {
            if (Stage.isPdfName(imageName)) {
                File f = createTempFile(".jpg");
                imageName = f.getName();
            }
        }

        File out = new File(AppState.matchFolder(AppState.currentMatch.id), imageName);
        // The output stream is opened before the input, so a failing openInputStream must close it
        // before rethrowing; after that point closeBoth releases both streams.
        FileOutputStream outStream = new FileOutputStream(out);
        InputStream inStream;
        try {
            inStream = getContentResolver().openInputStream(uri);
        } catch (IOException | RuntimeException e) {
            outStream.close();
            throw e;
        }

        try {
            IoUtils.copyStream(inStream, outStream);
        } finally {
            IoUtils.closeBoth(inStream, outStream);
        }

        return out;
    }

    /**
     * Shows the title and hides the whole input when there are no items. Otherwise it fills
     * check_list and arms a long press on the label that flips every box.
     */
    public void setupCheckList(View input_root, View title_root, View label_btn, final LinearLayout check_list, final ArrayList<ScoringItem> items, TreeSet<Integer> exclude) {

        if (title_root != null) {
            title_root.setVisibility(View.VISIBLE);
        }
        if (items == null || items.isEmpty()) {
            input_root.setVisibility(View.GONE);
        } else {
            label_btn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int count = check_list.getChildCount();
                    if (count > 0) {
                        // The first box decides the direction for all boxes: if it is checked,
                        // every box becomes unchecked, including boxes that already were.
                        boolean isChecked = ((CheckBox) check_list.getChildAt(0)).isChecked();
                        for (int i = 0; i < count; i++) {
                            CheckBox cb = (CheckBox) check_list.getChildAt(i);
                            cb.setChecked(!isChecked);
                        }
                    }
                    return true;
                }
            });
            addCheckBoxes(check_list, items, exclude);
        }
    }

    /**
     * Appends one box per item in list order, so child i stands for item i. Box i starts checked
     * unless i is in exclude, and getUncheckedIndices reverses this mapping.
     */
    public void addCheckBoxes(LinearLayout check_list, ArrayList<ScoringItem> items, TreeSet<Integer> exclude) {
        for (int i = 0; i < items.size(); i++) {
            ScoringItem item = items.get(i);
            CheckBox cb = new CheckBox(this);
            cb.setText(item.name + " (" + NumberFormatter.formatTwoDecimals(item.points) + ")");
            cb.setChecked(!exclude.contains(i));
            check_list.addView(cb);
        }
    }


    /**
     * Creates the temp directory if it is missing, then a new empty file with prefix "stage" and
     * the given suffix.
     */
    public File createTempFile(String suffix) throws IOException {
        File temp = new File(AppState.tempDir);
        temp.mkdirs();
        return File.createTempFile("stage", suffix, temp);
    }

    /**
     * Shows a toast and returns null when the file cannot be created.
     */
    public File createTempImageFile() {
        try {
            return createTempFile(".jpg");
        } catch (IOException exception) {
            Toast.makeText(this, "Can't cteate temp file; " + exception.toString(),
                    Toast.LENGTH_LONG).show();
            return null;
        }
    }

    /**
     * content: Uris ask the ContentResolver; any other scheme guesses from the extension in the
     * Uri string. Either path can yield null.
     */
    public final String getMimeType(Uri u) {
        String type;
        String scheme = u.getScheme();
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            ContentResolver cr = getContentResolver();
            type = cr.getType(u);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(u.toString());
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
        }
        return type;
    }

    /**
     * Returns the indices of unchecked children in ascending order, or an empty set for a null
     * list. Child order must match the item list used in addCheckBoxes.
     */
    public TreeSet<Integer> getUncheckedIndices(LinearLayout check_list) {
        TreeSet<Integer> indices = new TreeSet<>();
        if (check_list != null) {
            for (int i = 0; i < check_list.getChildCount(); i++) {
                CheckBox cb = (CheckBox) check_list.getChildAt(i);
                if (!cb.isChecked()) {
                    indices.add(i);
                }
            }
        }
        return indices;
    }

    @Override
    public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        // Restores the picture name saved under "stageImg", which a pending capture result reads
        // after the activity is recreated.
        imageName = inState.getString("stageImg");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the current configuration on every resume. The application object, which must
        // be an AccessGate, then fills the device sync code and SSID views.
        onConfigurationChanged(getResources().getConfiguration());
        AccessGate appApple = (AccessGate) getApplication();
        appApple.showDeviceInfo(
                (TextView) findViewById(ViewIds.deviceSyncCode),
                (TextView) findViewById(ViewIds.deviceSSID)
                );
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("stageImg", imageName);
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        stageIndex = getIntent().getIntExtra("index", -1);

        // Returns early when checkNotInitialized reports true; everything below assumes
        // AppState.currentMatch is available.
        if (AccessGate.isBlocked(getApplication())) {
            return;
        }

        Match m = AppState.currentMatch;

        if (stageIndex != -1) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // stage is a copy of the element at this index; only saveStage changes the match.
            stage = new Stage(m.getStages().get(stageIndex));
        } else {
            stage = new Stage();
        }

        // Runs with stage already set, so subclasses can read it; savedInstanceState is passed
        // through for their own restore.
        onInitStage(savedInstanceState);

        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(stageIndex == -1 ? R.string.stage_edit_add_title : R.string.stage_edit_edit_title);
        actionBar.setSubtitle(m.name);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        squadRotationField = (EditText) findViewById(ViewIds.edit_stage_squad_rotation);
        squadRotationField.addTextChangedListener(new TextChangeWatcher() {
            @Override
            public void onTextUpdated() {
                // digitsOrAtMost receives the prior text, the new text and the limit 99. When its
                // result equals the prior text, the edit is rolled back by writing that text back;
                // otherwise only the caret moves to the end.
                String s = StringUtils.digitsOrAtMost(previousText, squadRotationField.getText().toString(), 99);
                if (previousText.equals(s)) {
                    squadRotationField.setText(s);
                } else {
                    squadRotationField.setSelection(squadRotationField.getText().length());
                }
            }
        });


        findViewById(ViewIds.edit_stage_squad_rotation_info).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Dialogs.showSimpleDialog(StageEditActivity.this,
                                R.string.stage_edit_squad_rotation_info);
                    }
                });

        imageView = (ImageView) findViewById(ViewIds.edit_stage_image);
        imageFrame = (FrameLayout) findViewById(ViewIds.edit_stage_image_frame);
        briefingField = (EditText) findViewById(ViewIds.edit_stage_briefing);
        walkthroughField = (EditText) findViewById(ViewIds.edit_stage_walkthrough);

        if (stageIndex != -1) {
            // Zero values show as empty fields, and copyFormToStage parses blank back to 0, so an
            // untouched field round-trips: rawMode 0 becomes "" and then 0 again, while "7"
            // becomes 7.
            briefingField.setText(stage.resultsKey);
            if (walkthroughField != null) {
                walkthroughField.setText(
                        stage.variant == 0 ? "" : Integer.toString(stage.variant)
                );
            }
            squadRotationField.setText(
                    stage.rawMode == 0 ? "" : Integer.toString(stage.rawMode)
            );

            // A picture is shown only when the stage has a non-PDF report whose file still exists
            // in the match folder. imageName then takes stage.pdfPath, so copyFormToStage sees no
            // name change.
            if (stage.hasNonPdfReport()) {
                File f = new File(AppState.matchFolder(m.id), stage.getReportName());
                if (f.exists()) {
                    imageName = stage.pdfPath;
                    showImage(f, stage.label());
                } else {
                    imageFrame.setVisibility(View.GONE);
                }
            } else {
                imageFrame.setVisibility(View.GONE);
            }
        } else {
            ArrayList<Stage> stages = m.getStages();
            if (!stages.isEmpty()) {
                // For example, a last stage with rotation 4 prefills 5; a rotation of 0 or less
                // leaves the field blank.
                int rotation = stages.get(stages.size() - 1).rawMode;
                if (rotation > 0) {
                    // Make a guess and up the rotation count by one
                    squadRotationField.setText(Integer.toString(rotation + 1));
                }
            }
        }

        Button saveBtn = findViewById(ViewIds.save_stage);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new stage always goes through saveStage; an unchanged existing stage just
                // closes.
                if (stageIndex == -1 || hasUnsavedChanges()) {
                    saveStage();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Request 34 marks the penalty edit; onActivityResult uses it to rebuild the penalty list.
     */
    public void onEditPenalties(View view) {
        Intent i = new Intent(this, ActivityModifyBonusPenalties.class);
        i.putExtra("penalty", true);
        startActivityForResult(i, 34);
    }

    /**
     * Request 35 is the bonus counterpart of onEditPenalties.
     */
    public void onEditBonuses(View view) {
        Intent i = new Intent(this, ActivityModifyBonusPenalties.class);
        i.putExtra("penalty", false);
        startActivityForResult(i, 35);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem showBriefing = menu.add(R.string.scores_squad_list_briefing);
        showBriefing.setIcon(DrawableIds.ic_file_document);
        showBriefing.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        showBriefing.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Works on a copy, or on a blank stage when adding, so the preview reflects the
                // current form values without changing stage. The copy is sent as a one-element
                // list under "extStages".
                Stage s =
                        (stageIndex == -1 || stage == null)
                                ? new Stage()
                                : new Stage(stage);
                copyFormToStage(s);
                ArrayList<Stage> stages = new ArrayList<>();
                stages.add(s);
                Intent i = new Intent(StageEditActivity.this, ActivityStageBriefing.class);
                i.putExtra("extStages", stages);
                startActivity(i);
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks for confirmation under the same condition on which the save button saves;
        // otherwise default back handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (stageIndex == -1 || hasUnsavedChanges()) {
                confirmExit();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar home button follows the same rule as the back key.
                if (stageIndex == -1 || hasUnsavedChanges()) {
                    confirmExit();
                } else {
                    finish();
                }
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Puts clipboard text into the briefing field. For USPSA Pistol, ICORE and IDPA matches it
     * also parses the text into stage, asking first when the stage already holds any of the
     * checked counts, targets, times or modes.
     */
    public void onPasteBriefing(View view) {

        CharSequence desc = null;

        try {
            desc = ActivityHelper.getClipboardText(this);
            if (desc != null) {

                briefingField.setText(desc.toString());
                Match m = AppState.currentMatch;
                if (m.type == Match.MatchType.USPSA_Pistol
                        || m.type == Match.MatchType.ICORE
                        || m.type == Match.MatchType.IDPA) {

                    // Writes the form into the working stage itself, so the pasted briefing and
                    // the current field values are in stage before both the check and the parse.
                    copyFormToStage(stage);

                    if (stage.roundCount > 0 ||
                            stage.position > 0 ||
                            stage.shotsLimit > 0 ||
                            stage.shotCount > 0 ||
                            stage.targets.size() > 0 ||
                            stage.secondaryTargets.size() > 0 ||
                            stage.fixedTime > 0.0 ||
                            stage.extraScore > 0.0 ||
                            stage.timeMode > 0
                            ) {
                        final String finalDesc = desc.toString();
                        Dialogs.showMessageDialog(this,
                                getString(R.string.stage_edit_update_stage),
                                R.string.dialogs_cancel,
                                R.string.stage_edit_update_stage_confirm,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        saveBriefingText(finalDesc);
                                    }
                                });
                    } else {
                        saveBriefingText(desc.toString());
                    }
                }

            }
        } catch (Exception exception) {
            // Any failure, including one from the parser, is logged together with the pasted text
            // and recorded instead of thrown.
            FirebaseCrashlytics r = FirebaseCrashlytics.getInstance();
            r.log((desc != null) ? desc.toString() : "No description");
            r.recordException(exception);
        }
    }

    public void saveBriefingText(String desc) {
        // The parser fills stage from the text against the current match, then onBriefingSaved
        // lets subclasses refresh; the base hook does nothing.
        StageScoreParser.parseStage(AppState.currentMatch, stage, desc);
        onBriefingSaved();
    }

    public void onBriefingSaved() {

    }

    public final void confirmExit() {
        // Not cancelable, so back or outside taps don't dismiss it. The three buttons save via
        // saveStage, leave without saving, or return to editing.
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.dialogs_unsaved_changes)
                .setPositiveButton(R.string.dialogs_save_and_exit,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveStage();
                            }
                        })
                .setNeutralButton(R.string.dialogs_exit,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                .setNegativeButton(R.string.dialogs_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                .create()
                .show();
    }

    public void onStagePictureSelect(View sender) {

        final Match m = AppState.currentMatch;

        // Label positions are the item indices handled below: 0 camera and 1 image or PDF chooser,
        // plus on API 21+ 2 PDF chooser and 3 match book when the match has one.
        ArrayList<String> titles = new ArrayList<>();
        titles.add(getString(R.string.stage_edit_select_photo));
        titles.add(getString(R.string.stage_edit_select_image));

        if (Build.VERSION.SDK_INT >= 21) {
            titles.add(getString(R.string.stage_edit_select_pdf));
            final Setting mbook = m.getMatchBook();
            if (mbook != null) {
                titles.add("From Match Book");
            }
        }

        final String[] labels = titles.toArray(new String[titles.size()]);

        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setItems(labels,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {

                                // Every choice first reserves a temp .jpg and sets imageName to
                                // its name; request 37 later reads the capture from that file in
                                // the temp folder.
                                File subTemp = createTempImageFile();
                                imageName = subTemp.getName();

                                if (item == 0) {
                                    Intent chooserIntent = IntentChooserHelper.createImageCaptureChooser(StageEditActivity.this, subTemp);
                                    startActivityForResult(chooserIntent, 37);
                                } else if (item == 1) {
                                    Intent chooserIntent = IntentChooserHelper.createGetContentChooser(StageEditActivity.this, labels[item], "image/*", "application/pdf");
                                    startActivityForResult(chooserIntent, 33);
                                } else if (Build.VERSION.SDK_INT >= 21) {
                                    if (item == 2) {
                                        Intent chooserIntent = IntentChooserHelper.createGetContentChooser(StageEditActivity.this, labels[item], "application/pdf");
                                        startActivityForResult(chooserIntent, 36);
                                    } else if (item == 3) {
                                        try {
                                            Setting mbook = m.getMatchBook();
                                            if (mbook == null) {
                                                return;
                                            }
                                            // The match book file must exist in the match folder
                                            // and be a PDF, or the choice does nothing. A temp
                                            // copy is handed to Crop with a new .jpg destination.
                                            File src = new File(AppState.matchFolder(m.id), mbook.resolveTitle());
                                            if (!src.exists() || !Stage.isPdfFile(src)) {
                                                return;
                                            }
                                            File subFile = ActivityHelper.createTempCopy(src, ".pdf");
                                            Uri source = ActivityHelper.getFileUri(StageEditActivity.this, subFile);

                                            File tempFile = createTempFile(".jpg");
                                            Uri dest = Uri.fromFile(tempFile);
                                            Crop.of(
                                                    source,
                                                    dest
                                            ).start(StageEditActivity.this);
                                        } catch (IOException ex) {
                                            Toast.makeText(StageEditActivity.this, "Can't create temp file; " + ex.toString(), Toast.LENGTH_SHORT).show();
                                            FirebaseCrashlytics.getInstance().recordException(ex);
                                        }
                                    }
                                }
                            }
                        })
                .create().show();
    }

    public void onStagePictureDelete(View view) {
        imageName = null;
        imageFrame.setVisibility(View.GONE);
        imageView.setImageBitmap(null);
    }


    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        // Request codes: 33 is the image-or-PDF chooser, 36 the PDF chooser, 37 camera capture, 34
        // penalties and 35 bonuses.
        switch (reqCode) {
            case 33:
            case 36:
            case 37: {
                Uri uri = null;
                // A cancelled or failed pick clears the picture entirely, including any earlier
                // one.
                if (resultCode != RESULT_OK) {
                    imageName = null;
                    imageFrame.setVisibility(View.GONE);
                    imageView.setImageBitmap(null);
                } else {
                    // For capture, the Uri is built from the temp file named by imageName rather
                    // than taken from data.
                    if (reqCode == 37 && imageName != null) {
                        uri = Uri.fromFile(new File(AppState.tempDir, imageName));
                    } else if (data != null) {
                        uri = data.getData();
                    }
                    if (uri != null) {
                        String mimeType = getMimeType(uri);
                        // Only a PDF picked through request 36 is copied straight into the match
                        // folder. Every other result, including a PDF from the image picker, goes
                        // to Crop with a fresh .jpg destination.
                        if (reqCode == 36 && Stage.isPdfName(mimeType)) {
                            try {
                                File dest = copyImageFromUri(uri, true);
                                showImagePreview(dest);
                            } catch (IOException ex) {
                                Toast.makeText(StageEditActivity.this, "Can't copy image file; " + ex.toString(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            try {
                                File tempFile = createTempFile(".jpg");

                                Uri dest = Uri.fromFile(tempFile);
                                Crop.of(
                                        uri,
                                        dest
                                ).start(StageEditActivity.this);
                            } catch (IOException ex) {
                                Toast.makeText(StageEditActivity.this, "Can't create temp file; " + ex.toString(), Toast.LENGTH_SHORT).show();
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                        }
                    }
                }
            }
            break;
            case 6709: {
                // Reads the output Uri from MediaStore.EXTRA_OUTPUT and copies it into the match
                // folder with force_pdf false, which swaps a PDF imageName for a fresh .jpg name.
                if (resultCode == RESULT_OK && data != null) {
                    try {
                        final Uri imageUri = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                        File f = copyImageFromUri(imageUri, false);
                        showImage(f, stage.label());
                    } catch (IOException ex) {
                        Toast.makeText(this, "Can't copy image file", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            break;
            case 34:
            case 35: {

                // Rebuilds the list from scratch whenever the edit screen returns, whatever the
                // resultCode, using the stage's set as the unchecked indices.
                boolean isPenalty = (reqCode == 34);
                LinearLayout check_list = (LinearLayout) findViewById((isPenalty) ? ViewIds.edit_stage_penalties_list : ViewIds.edit_stage_bonuses_list);
                if (check_list != null) {
                    check_list.removeAllViews();
                    addCheckBoxes(check_list, (isPenalty) ? AppState.currentMatch.penalties : AppState.currentMatch.bonuses, (isPenalty) ? stage.excludedTargets : stage.dnfTargets);
                }
            }
            break;
        }
        super.onActivityResult(reqCode, resultCode, data);
    }

    public void showImage(File f, String title) {
        // PDFs get a rendered preview and a click handler that opens the file; other images load
        // through Picasso, scaled to fit inside the view.
        if (Stage.isPdfName(f.getName())) {
            showImagePreview(f);
            imageView.setOnClickListener(new FileViewClickListener(this, f, title));
        } else {
            imageFrame.setVisibility(View.VISIBLE);
            Picasso.get().load(f).fit().centerInside().into(imageView);
        }
    }

    public final void showImagePreview(final File f) {
        if (Build.VERSION.SDK_INT >= 21) {
            imageFrame.setVisibility(View.VISIBLE);
            // Posted so it runs after layout, when getWidth and getHeight return the view's real
            // size for the render; below API 21 nothing is shown.
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    int w = imageView.getWidth();
                    int h = imageView.getHeight();
                    Bitmap bitmap = BitmapUtils.renderPreview(f, w, h);
                    imageView.setImageBitmap(bitmap);
                }
            });
        }
    }

    /**
     * Writes form values into curStage. A new pdfKey timestamp is issued when the image name
     * differs (blank-aware) or when an image is set but has no key; pdfPath then takes imageName.
     * modifiedDate is always reset to the current timestamp.
     */
    public void copyFormToStage(Stage curStage) {
        // For example, pdfPath "a.jpg" with imageName "b.jpg" issues a new key and path, and the
        // same name with an empty pdfKey also issues one. After onStagePictureDelete, imageName is
        // null, so a stage that had a picture gets pdfPath null and a new key.
        if (!StringUtils.equalsBlankAware(curStage.pdfPath, imageName)
                || !StringUtils.isBlank(imageName) && StringUtils.isBlank(curStage.pdfKey)) {
            curStage.pdfKey = StringUtils.nowTimestamp();
            curStage.pdfPath = imageName;
        }
        curStage.resultsKey = briefingField.getText().toString();
        if (walkthroughField != null) {
            curStage.variant = NumberFormatter.parseIntOrDefault(walkthroughField.getText().toString(), 0);
        }
        curStage.rawMode = NumberFormatter.parseIntOrDefault(squadRotationField.getText().toString(), 0);

        curStage.modifiedDate = StringUtils.nowTimestamp();
    }
}
