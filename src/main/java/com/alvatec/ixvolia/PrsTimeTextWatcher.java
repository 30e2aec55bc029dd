package com.alvatec.ixvolia;

import android.text.Editable;
import android.widget.EditText;

import app.base.TextChangeWatcher;

/**
 * Watches a time field. When the format has no decimal point, the digits typed are read as
 * hundredths and the field is rewritten with the point (1234 reads 12.34; deleting down to zero
 * empties the field). onTimeChanged runs once for each change of the time.
 */
public abstract class PrsTimeTextWatcher extends TextChangeWatcher {
    public final EditText editText;
    public final TimeFormat format;
    public boolean changed;
    public boolean rewriting;

    public PrsTimeTextWatcher(EditText editText, TimeFormat format) {
        this.editText = editText;
        this.format = format;
    }

    @Override
    public void onTextUpdated() {
        if (!rewriting) {
            changed = true;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (rewriting || !changed) {
            return;
        }
        changed = false;
        if (!format.isDecimalEnabled()) {
            String text = hundredths(s.toString(), s.length() < previousText.length());
            if (!text.equals(s.toString())) {
                rewriting = true;
                editText.setText(text);
                editText.setSelection(text.length());
                rewriting = false;
            }
        }
        onTimeChanged();
    }

    /**
     * The digits of text as hundredths of a second with two decimals; a zero left by a deletion
     * gives the empty text.
     */
    public static String hundredths(String text, boolean deleted) {
        String digits = text.replaceAll("[^0-9]", "").replaceFirst("^0+", "");
        if (digits.isEmpty()) {
            return deleted || text.replaceAll("[^0-9]", "").isEmpty() ? "" : "0.00";
        }
        while (digits.length() < 3) {
            digits = "0" + digits;
        }
        return digits.substring(0, digits.length() - 2) + "." + digits.substring(digits.length() - 2);
    }

    public abstract void onTimeChanged();
}
