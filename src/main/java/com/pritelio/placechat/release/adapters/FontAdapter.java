/*
 * Loads four TTF typefaces from the app's assets and hands them out by asset path. Initialize must
 * run before the setup methods; until then the cached Typeface fields are null, and that null is
 * what the setup methods pass to views.
 */
package com.pritelio.placechat.release.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.TextView;

public final class FontAdapter {

    public static final String MAIN_FONT = "fonts/gothic.ttf";
    public static final String ITALIC_FONT = "fonts/gothici.ttf";
    public static final String BOLD_ITAlIC_FONT = "fonts/gothicbi.ttf";
    public static final String BOLD_FONT = "fonts/gothicb.ttf";


    private static Typeface tf;
    private static Typeface tf_italic;
    private static Typeface tf_bold_italic;
    private static Typeface tf_bold;

    /**
     * Each call reads the assets again and replaces all four cached typefaces; createFromAsset
     * throws if an asset file is missing.
     */
    public static void Initialize(Context context) {
        tf = Typeface.createFromAsset(context.getAssets(), MAIN_FONT);
        tf_italic = Typeface.createFromAsset(context.getAssets(), ITALIC_FONT);
        tf_bold_italic = Typeface.createFromAsset(context.getAssets(), BOLD_ITAlIC_FONT);
        tf_bold = Typeface.createFromAsset(context.getAssets(), BOLD_FONT);
    }

    /**
     * An unknown path falls back to the main font, and a null view is skipped and returned as
     * null. A null name throws NullPointerException from the switch.
     */
    public static TextView setupTextView(TextView tv, String font_name)
    {
        switch (font_name)
        {
            case  MAIN_FONT:
                if (tv != null) tv.setTypeface(tf);
                break;
            case  ITALIC_FONT:
                if (tv != null) tv.setTypeface(tf_italic);
                break;
            case  BOLD_FONT:
                if (tv != null) tv.setTypeface(tf_bold);
                break;
            case  BOLD_ITAlIC_FONT:
                if (tv != null) tv.setTypeface(tf_bold_italic);
                break;
            default:
                if (tv != null) tv.setTypeface(tf);
                break;
        }
        return tv;
    }

    /**
     * Handles only the main and bold paths; any other name leaves the button's typeface unchanged.
     */
    public static void setFontButton(Button bt, String font)
    {
        switch (font)
        {
            case  MAIN_FONT:
                if (bt != null) bt.setTypeface(tf);
                break;
            case  BOLD_FONT:
                if (bt != null) bt.setTypeface(tf_bold);
                break;
        }
    }
}
