/*
 * Static builders for the app's AlertDialogs: single-choice radio lists, a list with sticky
 * section headers, one- to three-button message alerts, a password prompt and a web page viewer.
 * The radio dialogs create an empty dialog first and hand it to createRadioListView, whose row
 * clicks dismiss that same dialog before calling back. Most other helpers show the dialog at once
 * and return nothing; the finish variants pair an info or copyable dialog with a listener that
 * cancels it and optionally ends the activity.
 */
package app.base;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import com.alvatec.ixvolia.R;
import app.res.ViewIds;
import app.util.ActivityHelper;

public class Dialogs
{
	// ============================
	// Radio List Dialogs
	// ============================

	public static AlertDialog createRadioDialogWithMessage(Activity context, int title, String message, List<String> items, String currentValue, final View.OnClickListener listener)
	{
		// The dialog is created before its content so the row listener built in
		// createRadioListView can dismiss it; the caller must still call show() on the returned
		// dialog.
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setTitle(title);
		dialog.setCancelable(true);

		ScrollView scrollView = createRadioListView(context, dialog, message, items, currentValue, listener);

		dialog.setView(scrollView);
		return dialog;
	}

	public static AlertDialog createRadioDialog(Activity context, int title, List<String> items, String currentValue, final View.OnClickListener listener)
	{
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setTitle(title);
		dialog.setCancelable(true);

		ScrollView scrollView = createRadioListView(context, dialog, null, items, currentValue, listener);

		dialog.setView(scrollView);
		return dialog;
	}

	public static AlertDialog createRadioDialogFromCollection(Activity context, String title, Collection<? extends CharSequence> items, String currentValue, final View.OnClickListener listener)
	{
		// Takes a String title rather than a resource id and accepts any CharSequence collection;
		// rows compare their toString() with currentValue.
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setTitle(title);
		dialog.setCancelable(true);

		ScrollView scrollView = createRadioListView(context, dialog, null, items, currentValue, listener);

		dialog.setView(scrollView);
		return dialog;
	}

	public static void showStickyListDialog(Activity context, int title, StickyListHeadersAdapter adapter, final DialogInterface.OnClickListener listener, final DialogInterface.OnClickListener cancelListener)
	{
		// Shows a header-grouped list with a Cancel button, and a title of -1 leaves it untitled.
		// listener must not be null, since every item click calls it with the row position; the
		// click does not dismiss the dialog, so the listener is given the dialog to do that
		// itself.
		StickyListHeadersListView listView = new StickyListHeadersListView(context);
		listView.setAdapter(adapter);
		listView.setPadding(0, 30, 0, 0);

		final AlertDialog dialog = new AlertDialog.Builder(context)
										   .setTitle(title == -1 ? null : context.getString(title))
										   .setView(listView)
										   .setNegativeButton(R.string.dialogs_cancel, cancelListener)
										   .setOnCancelListener(cancelListener != null ? new DialogInterface.OnCancelListener()
										   {
											   @Override
											   public void onCancel(DialogInterface dialogInterface)
											   {
												   // Cancelling by back press or outside touch calls
												   // cancelListener with which set to -1; this listener
												   // is only installed when cancelListener is non-null.
												   cancelListener.onClick(dialogInterface, -1);
											   }
										   } : null)
										   .setCancelable(true)
										   .create();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				listener.onClick(dialog, position);
			}
		});

		dialog.show();
	}

	/**
	 * Builds a white vertical list inside a ScrollView: an optional bold message row, then one
	 * radio row per non-null item, with a one-pixel divider before each row except the very first.
	 * Every item whose text equals currentValue starts checked; with no match none is. The
	 * caller's listener receives the clicked RadioButton, so it can read the choice from its text.
	 */
	public static ScrollView createRadioListView(Activity context, final AlertDialog dialog, String message, Collection<? extends CharSequence> items, String currentValue, final View.OnClickListener listener)
	{
		// Kept so a click can clear every row; the buttons sit in a plain LinearLayout, not a
		// RadioGroup, so nothing else keeps a single row checked.
		final ArrayList<RadioButton> radioButtons = new ArrayList<>();

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		layout.setPadding(5, 10, 10, 5);

		boolean firstItem = true;
		LayoutInflater inflater = context.getLayoutInflater();

		if(message != null)
		{
			TextView instructions = (TextView) inflater.inflate(R.layout.list_row_text, layout, false);
			instructions.setText(message);
			instructions.setTypeface(null, Typeface.BOLD);
			layout.addView(instructions);
			// The message row counts as the first row, so a divider also separates it from the
			// first item.
			firstItem = false;
		}

		View.OnClickListener internalListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Dismisses first, then checks only the clicked row, then calls back; the dialog
				// is the one passed in, so it must be the dialog that will hold this view.
				dialog.dismiss();
				for(int i = 0; i < radioButtons.size(); i++)
					radioButtons.get(i).setChecked(false);
				((RadioButton) view).setChecked(true);
				listener.onClick(view);
			}
		};

		for(CharSequence item : items)
		{
			// Null entries get no row or divider and leave firstItem unchanged.
			if(item == null)
				continue;

			if(!firstItem)
			{
				View divider = new View(context);
				divider.setBackgroundColor(AccessGate.dividerColor);
				divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
				layout.addView(divider);
			}

			RadioButton button = (RadioButton) inflater.inflate(R.layout.list_row_radio, layout, false);
			button.setOnClickListener(internalListener);
			button.setText(item);
			if(item.toString().equals(currentValue))
			{
				button.setChecked(true);
			}
			radioButtons.add(button);
			layout.addView(button);

			firstItem = false;
		}

		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(layout);
		return scrollView;
	}

	// ============================
	// Standard Alerts
	// ============================

	public static void showNeutralDialog(Context activity, int title, int message, int neutralButton, int confirmButton, DialogInterface.OnClickListener listener)
	{
		// Two-button confirm: the negative button only closes the dialog because its listener is
		// null, and listener runs only for the confirm button.
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(true)
				.setNegativeButton(neutralButton, null)
				.setPositiveButton(confirmButton, listener)
				.create()
				.show();
	}

	public static void showSequenceDialog(Context activity, int title, CharSequence message, int neutralButton, int confirmButton, DialogInterface.OnClickListener listener)
	{
		// Same layout as showNeutralDialog, but message is a CharSequence, so styled or built text
		// can be shown.
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(true)
				.setNegativeButton(neutralButton, null)
				.setPositiveButton(confirmButton, listener)
				.create()
				.show();
	}

	public static void showNeutralSequenceDialog(Context activity, int title, CharSequence message, int neutralButton, int confirmButton, DialogInterface.OnClickListener listener, int neutralButton2, DialogInterface.OnClickListener listener2)
	{
		// Three buttons: the first label only closes, neutralButton2 runs listener2 and
		// confirmButton runs listener.
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(true)
				.setNegativeButton(neutralButton, null)
				.setNeutralButton(neutralButton2, listener2)
				.setPositiveButton(confirmButton, listener)
				.create()
				.show();
	}

	public static void showMessageDialog(Context activity, CharSequence message, int neutralButton, int confirmButton, DialogInterface.OnClickListener listener)
	{
		// Untitled version of showSequenceDialog.
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setCancelable(true)
				.setNegativeButton(neutralButton, null)
				.setPositiveButton(confirmButton, listener)
				.create()
				.show();
	}

	public static void showCustomButtonsDialog(Context activity, CharSequence message, String neutralButton, String confirmButton, DialogInterface.OnClickListener listener)
	{
		// Like showMessageDialog, but the button labels are passed as strings instead of resource
		// ids.
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setCancelable(true)
				.setNegativeButton(neutralButton, null)
				.setPositiveButton(confirmButton, listener)
				.create()
				.show();
	}

	public static void showInfoDialog(Activity activity, int title, int message, DialogInterface.OnClickListener listener)
	{
		// Single OK button that runs listener, which may be null.
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.dialogs_ok, listener)
				.create()
				.show();
	}

	public static void showCopyableDialog(final Activity activity, int title, final CharSequence message, DialogInterface.OnClickListener listener)
	{
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.dialogs_ok, listener)
				.setNeutralButton(R.string.dialogs_copy, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialogInterface, int i)
					{
						// Copies the full message text and then closes the dialog; listener is not
						// called on this path.
						ActivityHelper.copyToClipboard(activity, message);
						dialogInterface.dismiss();
					}
				})
				.create()
				.show();
	}

	public static void showSimpleDialog(final Context activity, int message)
	{
		showOkDialog(activity, message, null);
	}

	public static void showAlert(final Context context, int title, int message)
	{
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.dialogs_ok, null)
				.create()
				.show();
	}

	public static void showOkDialog(final Context context, int message, DialogInterface.OnClickListener listener)
	{
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(R.string.dialogs_ok, listener)
				.create()
				.show();
	}

	public static void showTitledMessage(final Context context, int title, CharSequence message)
	{
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.dialogs_ok, null)
				.create()
				.show();
	}

	public static void showMessageWithListener(Context context, String message, DialogInterface.OnClickListener listener)
	{
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(R.string.dialogs_ok, listener)
				.create()
				.show();
	}

	public static void showNamedMessage(Context context, String title, CharSequence message)
	{
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.dialogs_ok, null)
				.create()
				.show();
	}

	public static void showListDialog(Activity activity, int title, ListAdapter adapter, DialogInterface.OnClickListener listener)
	{
		// A title of -1 leaves the dialog untitled. Picking a row passes its adapter position to
		// listener, and AlertDialog closes itself after an adapter click.
		new AlertDialog.Builder(activity)
				.setTitle(title == -1 ? null : activity.getString(title))
				.setAdapter(adapter, listener)
				.setNegativeButton(R.string.dialogs_cancel, null)
				.setCancelable(true)
				.create()
				.show();
	}

	public static AlertDialog createPasswordDialog(final Activity activity, String title, View container, final DialogInterface.OnClickListener listener, final DialogInterface.OnClickListener cancelListener)
	{
		// container must hold an EditText with id ViewIds.password, or the next line throws; the
		// show-password checkbox is optional.
		final EditText passwordField = (EditText)container.findViewById(ViewIds.password);
		passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		passwordField.setImeOptions(EditorInfo.IME_ACTION_GO);

		CheckBox showPasswordBox = (CheckBox)container.findViewById(ViewIds.showPassword);
		if(showPasswordBox != null)
		{
			showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean state)
				{
					// Checked shows plain text by removing the transformation.
					TransformationMethod transform = state ? null : PasswordTransformationMethod.getInstance();

					// Changing the transformation can move the cursor, so the selection is saved
					// here and restored after.
					int selStart = passwordField.getSelectionStart();
					int selEnd = passwordField.getSelectionEnd();

					passwordField.setTransformationMethod(transform);

					passwordField.setSelection(selStart, selEnd);
				}
			});
		}

		final AlertDialog dialog = new AlertDialog.Builder(activity)
													  .setTitle(title)
													  .setView(container)
													  .setCancelable(true)
													  .setNegativeButton(R.string.dialogs_cancel, cancelListener)
													  .setPositiveButton(R.string.dialogs_ok, listener)
													  .create();

		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView view, int keyCode, KeyEvent event)
			{
				// The Go key submits without a button: listener gets the dialog with which set to
				// EditorInfo.IME_ACTION_GO rather than a button constant, so listeners should not
				// depend on which. Returning false leaves further handling to the system.
				if(keyCode == EditorInfo.IME_ACTION_GO)
				{
					listener.onClick(dialog, keyCode);
					dialog.dismiss();
				}
				return false;
			}
		});

		passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean state)
			{
				// Keeps the soft keyboard open whenever the field gains focus.
				if(state)
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		});

		dialog.show();
		// Focus is requested after show(), so the focus listener above runs with the dialog window
		// already showing and raises the keyboard.
		passwordField.requestFocus();
		return dialog;
	}

	public static void showWebDialog(final Context activity, String title, String url, DialogInterface.OnClickListener listener)
	{

		WebView webView = new WebView(activity);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAllowFileAccessFromFileURLs(true);
		webView.loadUrl(url);
		webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Every navigation inside the page is handed to ActivityHelper.openUrl, and
				// returning true stops the WebView from loading it, so only the first url is shown
				// inside the dialog.
				ActivityHelper.openUrl(activity, url);
				return true;
			}
		});

		new AlertDialog.Builder(activity)
				.setView(webView)
				.setTitle(title)
				.setCancelable(true)
				.setPositiveButton(R.string.dialogs_ok, listener)
				.create()
				.show();
	}

	public static DialogInterface.OnClickListener createDismissListener(final Activity activity, final boolean finish)
	{
		return new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Uses cancel rather than dismiss, so any cancel listener on the dialog also runs
				// before the activity is optionally finished.
				dialog.cancel();
				if(finish)
					activity.finish();
			}
		};
	}

	public static void showInfoThenFinish(Activity activity, int title, int message, final boolean finish)
	{
		showInfoDialog(activity, title, message, createDismissListener(activity, finish));
	}

	public static void showCopyableThenFinish(Activity activity, int title, final CharSequence message, final boolean finish)
	{
		showCopyableDialog(activity, title, message, createDismissListener(activity, finish));
	}

	public static AlertDialog createViewDialog(Activity activity, String title, View container, final DialogInterface.OnClickListener listener)
	{
		// Reuses the password dialog with no cancel listener, so container must also hold the
		// ViewIds.password field, which is masked the same way.
		return createPasswordDialog(activity, title, container, listener, null);
	}

}
