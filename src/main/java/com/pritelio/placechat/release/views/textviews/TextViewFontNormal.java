/*
 * Text view that sets the fonts/gothic.ttf typeface through FontAdapter.setupTextView in each
 * constructor, right after the superclass constructor.
 */
package com.pritelio.placechat.release.views.textviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pritelio.placechat.release.adapters.FontAdapter;

public class TextViewFontNormal extends TextView {
    public TextViewFontNormal (Context context) {
        super(context);
        FontAdapter.setupTextView(this, "fonts/gothic.ttf");
    }
    /**
     * Layout inflation calls this form, so text views declared in XML get the font too.
     */
    public TextViewFontNormal (Context context, AttributeSet attr) {
        super(context, attr);
        FontAdapter.setupTextView(this, "fonts/gothic.ttf");
    }
    public TextViewFontNormal (Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        FontAdapter.setupTextView(this, "fonts/gothic.ttf");
    }
}
