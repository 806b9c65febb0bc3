/*
 * Button that sets the fonts/gothic.ttf typeface through FontAdapter.setupTextView in each
 * constructor, right after the superclass constructor.
 */
package com.pritelio.placechat.release.views.textviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.pritelio.placechat.release.adapters.FontAdapter;

public class ButtonFontNormal extends Button {
    public ButtonFontNormal (Context context) {
        super(context);
        FontAdapter.setupTextView(this, "fonts/gothic.ttf");
    }
    /**
     * Layout inflation uses this constructor, so buttons declared in XML also receive the font.
     */
    public ButtonFontNormal (Context context, AttributeSet attr) {
        super(context, attr);
        FontAdapter.setupTextView(this, "fonts/gothic.ttf");
    }
    public ButtonFontNormal (Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        FontAdapter.setupTextView(this, "fonts/gothic.ttf");
    }
}
