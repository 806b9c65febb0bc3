/*
 * Handles touches on the place profile's top photo flipper. onTouch passes every event through a
 * GestureDetector; its listener claims each down event, turns a single tap into onTap, blocks the
 * pull-to-refresh list from intercepting once a scroll runs mostly sideways, and maps a fast
 * horizontal fling onto onSwipeLeft or onSwipeRight. onTouch lifts that block when the finger
 * lifts or the gesture is cancelled. Each manual swipe pauses the flipper's automatic flipping and
 * restarts it only if it was running. The four slide factories build 300 ms TranslateAnimations
 * measured in widths of the parent.
 */
package com.pritelio.placechat.release;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

import com.pritelio.placechat.release.activities.FullScreenImageFlipper;

import java.util.ArrayList;

import garvonex.pulltorefreshlistview.widget.extend.PullToRefreshLV;

/**
 * Touch listener for the place profile's top photo flipper. A horizontal fling shows the next or
 * the previous photo, a tap opens the tapped photo full screen. While the finger moves sideways the
 * list that holds the flipper is kept from taking over the gesture.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * Length of each slide animation in milliseconds.
     */
    private static final int ANIMATION_DURATION = 300;
    /**
     * Thresholds in dp, turned into pixels in the constructor; at density 3.0 a fling must cover
     * more than 120 px at more than 300 px/s.
     */
    private static final int SWIPE_MIN_DISTANCE_DP = 40;
    private static final int SWIPE_MIN_VELOCITY_DP = 100;

    private final Context context;
    private final ViewFlipper flipper;
    /**
     * Number of photos; below 2 the swipe methods return without changing the flipper.
     */
    private final int count;
    /**
     * onTap uses the flipper's displayed child index as a position in this list.
     */
    private final ArrayList<String> urls;
    /**
     * May be null; then no intercept blocking is done.
     */
    private final PullToRefreshLV listView;
    private final GestureDetector gestureDetector;
    private final float minDistance;
    private final float minVelocity;

    public OnSwipeTouchListener(Context context, ViewFlipper flipper, int count, ArrayList<String> urls,
            PullToRefreshLV listView) {
        this.context = context;
        this.flipper = flipper;
        this.count = count;
        this.urls = urls;
        this.listView = listView;
        float density = context.getResources().getDisplayMetrics().density;
        this.minDistance = SWIPE_MIN_DISTANCE_DP * density;
        this.minVelocity = SWIPE_MIN_VELOCITY_DP * density;
        this.gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        // Lifts the block set in onScroll, so the list can take the next pull-to-refresh or scroll
        // gesture.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && listView != null) {
            listView.requestDisallowInterceptTouchEvent(false);
        }
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Shows the next photo, sliding in from the right. Auto-flipping continues afterwards.
     */
    private void onSwipeLeft() {
        if (count < 2) {
            return;
        }
        // Flipping is paused while the animations are swapped and the manual step runs, and
        // resumed only if it was on, so a stopped flipper stays stopped.
        boolean wasFlipping = flipper.isFlipping();
        flipper.stopFlipping();
        flipper.setInAnimation(inFromRightAnimation());
        flipper.setOutAnimation(outToLeftAnimation());
        // showNext wraps from the last photo to the first.
        flipper.showNext();
        if (wasFlipping) {
            flipper.startFlipping();
        }
    }

    /**
     * Shows the previous photo, sliding in from the left. The flipper keeps the right-to-left
     * animations for its automatic flips.
     */
    private void onSwipeRight() {
        if (count < 2) {
            return;
        }
        boolean wasFlipping = flipper.isFlipping();
        flipper.stopFlipping();
        flipper.setInAnimation(inFromLeftAnimation());
        flipper.setOutAnimation(outToRightAnimation());
        flipper.showPrevious();
        // The right-to-left pair is put back after showPrevious has already started the
        // left-to-right animations on the two children, so this swap does not alter the slide just
        // begun.
        flipper.setInAnimation(inFromRightAnimation());
        flipper.setOutAnimation(outToLeftAnimation());
        if (wasFlipping) {
            flipper.startFlipping();
        }
    }

    /**
     * Opens the photo on screen in the full-screen viewer, without the delete button.
     */
    private void onTap() {
        if (urls == null || urls.isEmpty()) {
            return;
        }
        int active = flipper.getDisplayedChild();
        // An index outside the list falls back to the first photo.
        if (active < 0 || active >= urls.size()) {
            active = 0;
        }
        Intent intent = new Intent(context, FullScreenImageFlipper.class);
        // A copy of the list is sent, so later changes to urls do not reach the viewer.
        intent.putExtra("urls", new ArrayList<String>(urls));
        intent.putExtra("active_image_nummber", active);
        intent.putExtra("delete_button", false);
        // Only an Activity can start the viewer for a result; the answer with request code 1123
        // goes to that activity's onActivityResult. Any other context gets FLAG_ACTIVITY_NEW_TASK,
        // which startActivity outside an activity requires.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 1123);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public Animation inFromRightAnimation() {
        return slide(1.0f, 0.0f);
    }

    public Animation outToLeftAnimation() {
        return slide(0.0f, -1.0f);
    }

    private Animation inFromLeftAnimation() {
        return slide(-1.0f, 0.0f);
    }

    private Animation outToRightAnimation() {
        return slide(0.0f, 1.0f);
    }

    /**
     * X offsets are fractions of the parent's width: 1.0 starts one full width to the right, 0 is
     * the resting place and -1.0 one width to the left; y stays 0. The accelerate interpolator
     * starts slow and speeds up.
     */
    private static Animation slide(float fromX, float toX) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX,
                Animation.RELATIVE_TO_PARENT, toX, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(ANIMATION_DURATION);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event is what makes the rest of the gesture arrive here.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onTap();
            // The tap is consumed here, so it is not passed on to other handlers.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Only a mostly sideways move blocks the list, so vertical pulls still reach it.
            if (listView != null && Math.abs(distanceX) > Math.abs(distanceY)) {
                listView.requestDisallowInterceptTouchEvent(true);
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // e1 can be null when the detector did not see the down event.
            if (e1 == null || e2 == null) {
                return false;
            }
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();
            // All three tests must pass. At density 3.0, dx = 200, dy = -40 and velocityX = 1500
            // pass (200 > 40, 200 > 120, 1500 > 300) and give a right swipe, the previous photo.
            if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > minDistance && Math.abs(velocityX) > minVelocity) {
                if (dx < 0) {
                    onSwipeLeft();
                } else {
                    onSwipeRight();
                }
                return true;
            }
            return false;
        }
    }
}
