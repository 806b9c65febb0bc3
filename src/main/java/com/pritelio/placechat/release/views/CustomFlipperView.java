/*
 * Forwards the view's own animation start and end callbacks to one optional listener, each time
 * after the RelativeLayout handling has run.
 */
package com.pritelio.placechat.release.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that reports its own animation start and end to a listener.
 */
public class CustomFlipperView extends RelativeLayout
{
    /**
     * Callbacks fired from this view's onAnimationStart and onAnimationEnd; only one listener is
     * held at a time, and a new setter call replaces the old one.
     */
    public interface TrueAnimationListener{
        void onAnimationEnd();
        void onAnimationStart();
    }

    private TrueAnimationListener listener;

    public void setTrueOnAnimationListener(TrueAnimationListener listener){
        this.listener = listener;
    }
    /**
     * Clears the listener so later animations notify nobody.
     */
    public void removeTrueOnAnimationListener() {
        listener = null;
    }

    public CustomFlipperView(Context context)
    {
        super(context);
    }

    public CustomFlipperView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Logs, lets the superclass finish its end-of-animation work, then notifies the listener if
     * one is set.
     */
    @Override
    protected void onAnimationEnd()
    {
        Log.d("viewOverlayAnim", "in custom flipper view onAnimationEnd");
        super.onAnimationEnd();
        if(listener != null) listener.onAnimationEnd();
    }

    @Override
    protected void onAnimationStart() {
        super.onAnimationStart();
        if(listener != null) listener.onAnimationStart();
    }
}
