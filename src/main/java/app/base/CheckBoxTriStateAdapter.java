/*
 * Binds an array of labels and a parallel array of tri-state values to list rows, inflating one
 * tri-state check box per position. Each box's state change is written back into the same int
 * array the constructor received, so the caller reads the user's choices from the array it passed
 * in.
 */
package app.base;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import com.alvatec.ixvolia.CheckBoxTriStates;

import com.alvatec.ixvolia.R;

public class CheckBoxTriStateAdapter extends BaseAdapter {

    public Activity activity;
    public CharSequence[] items;
    /**
     * Must be at least as long as items, since getView indexes both arrays with the same row
     * position.
     */
    public int[] checkStates;

    public CheckBoxTriStateAdapter(Activity a, CharSequence[] objects, int[] originalCheckStates) {//Constructor of the adapter class

        activity = a;
        items = objects;
        checkStates = originalCheckStates;

    }


    public int getCount() {
        return items.length;
    }

    public Object getItem(int arg0) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        CheckBoxTriStates cb = (CheckBoxTriStates) activity.getLayoutInflater().inflate(R.layout.list_row_check, null);
        cb.setText(items[position]);
        cb.setState(checkStates[position]);

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { //set the listener to the CheckboxTriState item
            public void onCheckedChanged(CompoundButton buttonview, boolean isChecked) {
                checkStates[position] = cb.getState();
            }

        });
        return cb;
    }

}
