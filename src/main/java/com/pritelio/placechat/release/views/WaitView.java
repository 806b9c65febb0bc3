/*
 * Full-screen waiting overlay with a spinning progress wheel, added to the activity's content once
 * in the constructor and kept hidden until show(). dismiss() shrinks it to zero scale over 300 ms,
 * and the end listener then stops the wheel, restores scale 1 and hides it, ready for the next
 * show(). The isActive flag makes repeated show or dismiss calls no-ops.
 */
package com.pritelio.placechat.release.views;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pritelio.placechat.release.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.todddavies.components.progressbar.ProgressWheel;

public class WaitView {
    private Activity activity;
    private View view;
    private ProgressWheel pw;

    /**
     * True from show() until dismiss(); it turns false as soon as the fade starts, not when it
     * ends.
     */
    private boolean isActive = false;

    private ObjectAnimator fadeOutX;
    private ObjectAnimator fadeOutY;

    public WaitView (Context context) {
        activity = (Activity)context;

        LayoutInflater inflater = activity.getLayoutInflater();

        view = inflater.inflate(R.layout.wait_wiew, null, true);

        pw = (ProgressWheel)view.findViewById(R.id.pw_spinner);
        view.setVisibility(View.GONE);
        activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        fadeOutX = ObjectAnimator.ofFloat(view, "scaleX", 0.0f);
        fadeOutY = ObjectAnimator.ofFloat(view, "scaleY", 0.0f);
        fadeOutX.setDuration(300);
        fadeOutY.setDuration(300);
        // Only the X animator has a listener; because both animators share the 300 ms duration and
        // start together, its end resets both scales.
        fadeOutX.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    pw.stopSpinning();
                    ViewHelper.setScaleX(view, 1.0f);
                    ViewHelper.setScaleY(view, 1.0f);
                    view.setVisibility(View.GONE);
                    pw.setVisibility(View.GONE);
                } catch (Exception ignored){}
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    public void show () {
        try {
            if (!isActive) {
                isActive = true;
                // A running fade is stopped first so a half-finished dismiss is undone; a
                // cancelled animator still reports its end, so the hiding listener runs here,
                // before the view is shown again.
                fadeOutY.cancel();
                fadeOutX.cancel();
                pw.spin();
                pw.setVisibility(View.VISIBLE);
                view.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored){}
    }

    public void dismiss () {
        try {
            if (isActive) {
                fadeOutX.start();
                fadeOutY.start();
                isActive = false;
            }
        } catch (Exception ignored){}
    }
}
