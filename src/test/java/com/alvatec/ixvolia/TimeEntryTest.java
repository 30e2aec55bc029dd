/*
 * Attaches a PrsTimeTextWatcher to a plain EditText, with a TimeFormat whose decimal setting each
 * test chooses. It then types into the field and checks both the text the watcher leaves and how
 * often its onTimeChanged hook ran.
 */
package com.alvatec.ixvolia;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A scores screen's time field: with the decimal point off, the digits typed are hundredths. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimeEntryTest {
    /**
     * Counts onTimeChanged calls; JUnit makes a new instance for each test, so the count starts at
     * zero each time.
     */
    private int changes;

    private EditText field(final boolean decimal) {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.addTextChangedListener(new PrsTimeTextWatcher(field, new TimeFormat() {
            @Override
            public boolean isDecimalEnabled() {
                return decimal;
            }
        }) {
            @Override
            public void onTimeChanged() {
                changes++;
            }
        });
        return field;
    }

    @Test
    public void digitsWithoutDecimalPointAreHundredths() {
        EditText field = field(false);
        for (char c : "1234".toCharArray()) {
            field.append(String.valueOf(c));
        }
        // Typed one at a time, 1, 2, 3 and 4 end as 12.34, with the last two digits as the
        // hundredths; each append counts as one change, four in all.
        assertEquals("12.34", field.getText().toString());
        assertEquals(4, changes);

        field.setText("0.0");
        // A zero time leaves the field empty rather than showing 0.0.
        assertEquals("", field.getText().toString());
    }

    @Test
    public void decimalPointKeepsWhatIsTyped() {
        EditText field = field(true);
        field.append("7.5");
        assertEquals("7.5", field.getText().toString());
        // Appending "7.5" in one call is one edit, so there is one change.
        assertEquals(1, changes);
    }
}
