// Stand-in for the MultiChoiceBaseAdapter of the multi-choice stickylistheaders build the app was
// written against (no served stickylistheaders version has it). An adapter for a
// StickyListHeadersListView whose rows can be selected: a long press checks a row and starts an
// action mode with this adapter as its callback; while it lasts a tap checks or unchecks a row
// (or opens it, by the ItemClickInActionModePolicy); unchecking the last row or finishing the mode
// clears the selection. Checked rows are positions; rows that are Checkable show their state, and
// other rows a tinted foreground.
package se.emilsjolander.stickylistheaders;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Checkable;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import java.util.LinkedHashSet;
import java.util.Set;

public abstract class MultiChoiceBaseAdapter extends BaseAdapter implements StickyListHeadersAdapter, ActionMode.Callback {
    private static final String SAVED_SELECTION = "multiChoiceSelection";
    private static final int CHECKED_TINT = 0x503F51B5;

    private final LinkedHashSet<Long> checkedItems = new LinkedHashSet<Long>();
    private StickyListHeadersListView adapterView;
    private AdapterView.OnItemClickListener onItemClickListener;
    private ItemClickInActionModePolicy itemClickInActionModePolicy = ItemClickInActionModePolicy.SELECT;
    private ActionMode actionMode;

    public MultiChoiceBaseAdapter(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            long[] saved = savedInstanceState.getLongArray(SAVED_SELECTION);
            if (saved != null) {
                for (long position : saved) {
                    checkedItems.add(position);
                }
            }
        }
    }

    public void setAdapterView(StickyListHeadersListView adapterView) {
        this.adapterView = adapterView;
        adapterView.setAdapter(this);
        adapterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (actionMode != null && itemClickInActionModePolicy == ItemClickInActionModePolicy.SELECT) {
                    setItemChecked(position, !checkedItems.contains((long) position));
                } else if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });
        adapterView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                setItemChecked(position, !checkedItems.contains((long) position));
                return true;
            }
        });
        if (!checkedItems.isEmpty()) {
            updateActionMode();
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setItemClickInActionModePolicy(ItemClickInActionModePolicy policy) {
        itemClickInActionModePolicy = policy;
    }

    public void save(Bundle outState) {
        long[] positions = new long[checkedItems.size()];
        int i = 0;
        for (Long position : checkedItems) {
            positions[i++] = position;
        }
        outState.putLongArray(SAVED_SELECTION, positions);
    }

    public Set<Long> getCheckedItems() {
        return new LinkedHashSet<Long>(checkedItems);
    }

    public void setItemChecked(long position, boolean checked) {
        // the mode starts before the row is checked, as onCreateActionMode clears earlier checks
        if (checked && actionMode == null) startActionMode();
        boolean changed = checked ? checkedItems.add(position) : checkedItems.remove(position);
        if (changed) {
            updateActionMode();
            notifyDataSetChanged();
        }
    }

    public Context getContext() {
        return adapterView.getContext();
    }

    /**
     * The title of the action mode for the given number of checked rows.
     */
    public String getActionModeTitle(int count) {
        return Integer.toString(count);
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        checkedItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = getViewImpl(position, convertView, parent);
        boolean checked = checkedItems.contains((long) position);
        if (view instanceof Checkable) {
            ((Checkable) view).setChecked(checked);
        } else if (view != null) {
            view.setForeground(checked ? new ColorDrawable(CHECKED_TINT) : null);
        }
        return view;
    }

    public abstract View getViewImpl(int position, View convertView, ViewGroup parent);

    private void updateActionMode() {
        if (checkedItems.isEmpty()) {
            finishActionMode();
            return;
        }
        if (actionMode == null) {
            startActionMode();
        }
        if (actionMode != null) {
            actionMode.setTitle(getActionModeTitle(checkedItems.size()));
        }
    }

    private void startActionMode() {
        Context context = getContext();
        while (!(context instanceof AppCompatActivity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof AppCompatActivity) {
            actionMode = ((AppCompatActivity) context).startSupportActionMode(this);
        }
    }
}
