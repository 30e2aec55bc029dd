package com.alvatec.ixvolia;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

/**
 * A check box with a third state: 1 checked, 0 unchecked, -1 mixed (shown as a faded check).
 * A tap moves from mixed to unchecked, to checked and back to mixed, and tells the listener.
 */
public class CheckBoxTriStates extends AppCompatCheckBox {
    public static final int MIXED = -1;
    public static final int UNCHECKED = 0;
    public static final int CHECKED = 1;

    private int state = UNCHECKED;
    private OnCheckedChangeListener listener;

    public CheckBoxTriStates(Context context) {
        super(context);
    }

    public CheckBoxTriStates(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void toggle() {
        setState(state == MIXED ? UNCHECKED : state == UNCHECKED ? CHECKED : MIXED);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        setChecked(state != UNCHECKED);
        Drawable button = CompoundButtonCompat.getButtonDrawable(this);
        if (button != null) {
            button.mutate().setAlpha(state == MIXED ? 96 : 255);
        }
        if (listener != null) {
            listener.onCheckedChanged(this, state == CHECKED);
        }
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }
}
