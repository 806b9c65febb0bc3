/*
 * TextView that applies the bundled gothic font asset through FontAdapter as soon as it is built.
 */
package com.pritelio.placechat.release.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pritelio.placechat.release.adapters.FontAdapter;

/**
 * Very own font applicable TextView
 */
public class CustomFontTextView extends TextView{

    public CustomFontTextView(Context context) {
        super(context);
        initFontAdapter();
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFontAdapter();
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFontAdapter();
    }

    /**
     * Called from every constructor after super, so views made in code and views inflated from XML
     * get the same font.
     */
    private void initFontAdapter() {
        FontAdapter.setupTextView(this, "fonts/gothic.ttf");
    }
}
