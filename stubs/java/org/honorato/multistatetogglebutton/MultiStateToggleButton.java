// Stand-in for the MultiStateToggleButton library's widget: one Button per element in a row; pressing one makes it the single selected value.
package org.honorato.multistatetogglebutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class MultiStateToggleButton extends ToggleButton {

    private Button[] buttons = new Button[0];
    private int value = -1;

    public MultiStateToggleButton(Context context) {
        this(context, null);
    }

    public MultiStateToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Replaces the buttons, one per text; nothing is selected afterwards. */
    public void setElements(CharSequence[] texts) {
        removeAllViews();
        buttons = new Button[texts.length];
        value = -1;
        for (int i = 0; i < texts.length; i++) {
            final int position = i;
            Button button = new Button(getContext());
            button.setText(texts[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setValue(position);
                }
            });
            buttons[i] = button;
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    /** Selects the button at position (-1 for none) and tells the listener. */
    @Override
    public void setValue(int position) {
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setSelected(i == position);
        }
        value = position >= 0 && position < buttons.length ? position : -1;
        notifyValueChanged(value);
    }

    @Override
    public int getValue() {
        return value;
    }
}
