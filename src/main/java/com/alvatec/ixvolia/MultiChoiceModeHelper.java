/*
 * Puts a sticky-header list in multiple-choice mode and wires long presses: the first starts a
 * support action mode that forwards to the caller's callback, each one checks its row and reports
 * it, and ending the mode clears the checks.
 */
package com.alvatec.ixvolia;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Lets a list check several rows at once: a long press checks the row in the list and starts an
 * action mode that the callback fills; the callback hears of each row checked this way, and the
 * list's checks are cleared when the mode ends.
 */
public class MultiChoiceModeHelper {

    /**
     * Besides the action mode events, hears each row checked by a long press, always with checked
     * true.
     */
    public interface Callback extends ActionMode.Callback {
        void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked);
    }

    public static void setup(final StickyListHeadersListView listView, final Activity activity, final Callback callback) {
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // The action mode now running, or null; shared by every long press on this list.
            public ActionMode mode;

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the first long press starts a mode; later ones add rows to it.
                if (mode == null) {
                    mode = ((AppCompatActivity) activity).startSupportActionMode(new ActionMode.Callback() {
                        @Override
                        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                            return callback.onCreateActionMode(actionMode, menu);
                        }

                        @Override
                        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                            return callback.onPrepareActionMode(actionMode, menu);
                        }

                        @Override
                        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
                            return callback.onActionItemClicked(actionMode, item);
                        }

                        @Override
                        public void onDestroyActionMode(ActionMode actionMode) {
                            // Clearing the field lets the next long press start a fresh mode; the
                            // relayout redraws rows without their checks.
                            mode = null;
                            listView.getWrappedList().clearChoices();
                            listView.getWrappedList().requestLayout();
                            callback.onDestroyActionMode(actionMode);
                        }
                    });
                }
                // If the mode could not be started, the press is left unhandled and no row is
                // checked.
                if (mode == null) {
                    return false;
                }
                listView.setItemChecked(position, true);
                callback.onItemCheckedStateChanged(mode, position, id, true);
                return true;
            }
        });
    }
}
