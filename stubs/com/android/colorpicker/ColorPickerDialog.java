// Stand-in for ColorPickerDialog of the Android colour picker library (com.android.colorpicker,
// not served by any reachable registry): a dialog fragment with a title and a grid of colour
// swatches, the selected colour marked; picking one tells the listener and closes the dialog.
package com.android.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.LinearLayout;

@SuppressWarnings("deprecation")
public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {
    private int titleResId;
    private int[] colors;
    private int selectedColor;
    private int columns;
    private ColorPickerSwatch.OnColorSelectedListener listener;

    /**
     * The size argument is taken for the library's signature; every swatch here has one size.
     */
    public void initialize(int titleResId, int[] colors, int selectedColor, int columns, int size) {
        this.titleResId = titleResId;
        this.colors = colors;
        this.selectedColor = selectedColor;
        this.columns = columns;
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int side = (int) (48 * getActivity().getResources().getDisplayMetrics().density);
        int margin = side / 6;
        LinearLayout grid = new LinearLayout(getActivity());
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(margin, margin, margin, margin);
        LinearLayout row = null;
        for (int i = 0; i < colors.length; i++) {
            if (i % columns == 0) {
                row = new LinearLayout(getActivity());
                grid.addView(row);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(side, side);
            params.setMargins(margin, margin, margin, margin);
            row.addView(new ColorPickerSwatch(getActivity(), colors[i], colors[i] == selectedColor, this), params);
        }
        return new AlertDialog.Builder(getActivity()).setTitle(titleResId).setView(grid).create();
    }

    @Override
    public void onColorSelected(int color) {
        selectedColor = color;
        if (listener != null) {
            listener.onColorSelected(color);
        }
        dismiss();
    }
}
