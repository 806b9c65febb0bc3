// Stand-in for the MultiStateToggleButton library's ToggleButton base: a horizontal LinearLayout holding a value and telling a listener when it changes.
package org.honorato.multistatetogglebutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class ToggleButton extends LinearLayout {

    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    private OnValueChangedListener listener;

    public ToggleButton(Context context) {
        this(context, null);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    public abstract void setValue(int value);

    public abstract int getValue();

    protected void notifyValueChanged(int value) {
        if (listener != null) {
            listener.onValueChanged(value);
        }
    }
}
