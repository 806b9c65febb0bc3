/*
 * An ImageView that forwards the start and end of view animations played on it to one optional
 * TrueAnimationListener; BottomAnimatedBtn uses this to time its click and end callbacks.
 */
package com.pritelio.placechat.release.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class AnimatedButton extends ImageView {
    private TrueAnimationListener listener;

    public void setTrueOnAnimationListener(TrueAnimationListener listener) {
        this.listener = listener;
    }

    public void removeTrueOnAnimationListener() {
        listener = null;
    }

    public AnimatedButton(Context context) {
        super(context);
    }

    public AnimatedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAnimationEnd() {
        Log.d("viewOverlayAnim", "in custom flipper view onAnimationEnd");
        // Super runs first, then the listener if set; with no listener this behaves as a plain
        // ImageView.
        super.onAnimationEnd();
        if (listener != null)
            listener.onAnimationEnd();
    }

    @Override
    protected void onAnimationStart() {
        super.onAnimationStart();
        if (listener != null)
            listener.onAnimationStart();
    }

    public interface TrueAnimationListener {
        void onAnimationStart();

        void onAnimationEnd();
    }
}
