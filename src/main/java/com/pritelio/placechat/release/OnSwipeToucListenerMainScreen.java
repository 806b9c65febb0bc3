/*
 * Turns touch events on the main screen's place gallery into slide changes. onTouch hands every
 * event to a GestureDetector whose listener claims the down event, stops the flipper's parent from
 * intercepting once a scroll runs mostly sideways, and calls move with +1 or -1 on a fast enough
 * horizontal fling. move reads the flipper and view holders from MainScreen, computes the wrapped
 * target index, moves MainScreen's animation listener from the outgoing slide to the incoming one,
 * records both indices in MainScreen's fields, then sets the slide animations and shows the target
 * child. The intercept block lasts until the finger lifts or the gesture is cancelled.
 */
package com.pritelio.placechat.release;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ViewFlipper;

import com.pritelio.placechat.release.views.CustomFlipperView;
import com.pritelio.placechat.release.views.MainScreen;

import java.util.ArrayList;

/**
 * Swipe handling for the main screen's gallery of nearby places. The gallery wraps around: a left
 * swipe (or MainScreen's timed flip) shows the next place, a right swipe the previous one. Each
 * move updates MainScreen's activeRoom and previousActiveRoom and hands MainScreen's
 * animationListener to the slide coming in, which then loads its pictures and texts.
 */
public class OnSwipeToucListenerMainScreen implements View.OnTouchListener {

    /**
     * Thresholds in dp, turned into pixels in the constructor; at density 2.0 a fling must cover
     * more than 80 px at more than 200 px/s.
     */
    private static final int SWIPE_MIN_DISTANCE_DP = 40;
    private static final int SWIPE_MIN_VELOCITY_DP = 100;

    private final MainScreen mainScreen;
    private final GestureDetector gestureDetector;
    private final float minDistance;
    private final float minVelocity;

    public OnSwipeToucListenerMainScreen(MainScreen mainScreen) {
        this.mainScreen = mainScreen;
        float density = mainScreen.getResources().getDisplayMetrics().density;
        this.minDistance = SWIPE_MIN_DISTANCE_DP * density;
        this.minVelocity = SWIPE_MIN_VELOCITY_DP * density;
        this.gestureDetector = new GestureDetector(mainScreen.getContext(), new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Lifts the block set in onScroll, so the parent can handle the next gesture instead
            // of staying shut out.
            disallowParentIntercept(v, false);
        }
        // Because onDown returns true, the detector claims each down event, which keeps the rest
        // of the gesture coming to this view.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Shows the next place; after the last one comes the first.
     */
    public void onSwipeLeft() {
        move(1);
    }

    /**
     * Shows the previous place; before the first one comes the last.
     */
    private void onSwipeRight() {
        move(-1);
    }

    private void move(int step) {
        ViewFlipper flipper = mainScreen.getViewFlipper();
        ArrayList<MainScreen.ViewHolder> holders = mainScreen.getViewHolders();
        if (flipper == null || holders == null) {
            return;
        }
        int size = holders.size();
        // With fewer than two places there is nothing to flip to. A child count that differs from
        // the holder count would make the holder indices not match the flipper's children, so
        // nothing moves.
        if (size < 2 || flipper.getChildCount() != size) {
            return;
        }
        int previous = mainScreen.activeRoom;
        // An activeRoom outside the list, such as -1, is treated as slide 0.
        if (previous < 0 || previous >= size) {
            previous = 0;
        }
        // Adding size before the modulo keeps the result non-negative: with 4 places, previous 0
        // and step -1 give (0 - 1 + 4) % 4 = 3, and previous 3 with step +1 gives 0.
        int next = (previous + step + size) % size;

        CustomFlipperView outgoing = holders.get(previous).rootLayout;
        if (outgoing != null) {
            // The listener is detached from the outgoing slide before it is attached to the
            // incoming one.
            outgoing.removeTrueOnAnimationListener();
        }
        CustomFlipperView incoming = holders.get(next).rootLayout;
        if (incoming != null) {
            incoming.setTrueOnAnimationListener(mainScreen.animationListener);
        }

        // The indices are stored before setDisplayedChild, so anything the flip sets off reads the
        // new values.
        mainScreen.previousActiveRoom = previous;
        mainScreen.activeRoom = next;

        if (step > 0) {
            flipper.setInAnimation(mainScreen.inFromRightAnimation(null));
            flipper.setOutAnimation(mainScreen.outToLeftAnimation(null));
        } else {
            flipper.setInAnimation(mainScreen.inFromLeftAnimation(null));
            flipper.setOutAnimation(mainScreen.outToRightAnimation(null));
        }
        // setDisplayedChild jumps straight to the index, so the wrap from last to first animates
        // as a single step.
        flipper.setDisplayedChild(next);
    }

    private static void disallowParentIntercept(View v, boolean disallow) {
        ViewParent parent = v == null ? null : v.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX and distanceY are the movement since the previous scroll event. Only a
            // mostly sideways move blocks the parent, so vertical scrolling of the page still
            // works.
            if (Math.abs(distanceX) > Math.abs(distanceY)) {
                disallowParentIntercept(mainScreen.getViewFlipper(), true);
            }
            // Returning false leaves the scroll unconsumed; the slide does not follow the finger,
            // only a fling moves it.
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
            // All three tests must pass. At density 2.0, dx = -120, dy = 30 and velocityX = -900
            // pass (120 > 30, 120 > 80, 900 > 200) and give a left swipe.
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
