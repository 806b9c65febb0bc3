package com.pritelio.placechat.release;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.pritelio.placechat.release.activities.FullScreenImageFlipper;

/**
 * Swipe handling for the full-screen photo viewer. A horizontal fling moves to the next or the
 * previous photo (no wrap-around), loads it and keeps the viewer's activeImage, its URL list and
 * its delete button in step. The same events may reach this listener from a photo and from the
 * flipper around it; each event is handled once.
 */
public class CopyOfOnSwipeTouchListener implements View.OnTouchListener {

    private static final int ANIMATION_DURATION = 300;
    private static final int SWIPE_MIN_DISTANCE_DP = 60;
    private static final int SWIPE_MIN_VELOCITY_DP = 150;

    private final Context context;
    private final ViewFlipper flipper;
    private int count;
    private final boolean myProfile;
    private final GestureDetector gestureDetector;
    private final float minDistance;
    private final float minVelocity;

    private long lastEventTime = -1;
    private int lastEventAction = -1;

    public CopyOfOnSwipeTouchListener(Context context, ViewFlipper flipper, int count, boolean myProfile) {
        this.context = context;
        this.flipper = flipper;
        this.count = count;
        this.myProfile = myProfile;
        float density = context.getResources().getDisplayMetrics().density;
        this.minDistance = SWIPE_MIN_DISTANCE_DP * density;
        this.minVelocity = SWIPE_MIN_VELOCITY_DP * density;
        this.gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        if (event.getEventTime() == lastEventTime && action == lastEventAction) {
            return true;
        }
        lastEventTime = event.getEventTime();
        lastEventAction = action;
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Moves to the next photo, if there is one.
     */
    private void onSwipeLeft() {
        int active = flipper.getDisplayedChild();
        if (active >= count - 1) {
            return;
        }
        flipper.setInAnimation(slide(1.0f, 0.0f));
        flipper.setOutAnimation(slide(0.0f, -1.0f));
        show(active + 1);
    }

    /**
     * Moves to the previous photo, if there is one.
     */
    public void onSwipeRight() {
        int active = flipper.getDisplayedChild();
        if (active <= 0) {
            return;
        }
        flipper.setInAnimation(slide(-1.0f, 0.0f));
        flipper.setOutAnimation(slide(0.0f, 1.0f));
        show(active - 1);
    }

    /**
     * Removes the photo at index from the flipper and from the viewer's URL list. The photo on
     * screen stays on screen; its index moves down when an earlier photo is removed.
     */
    public void removeElmenetAt(int index) {
        if (index < 0 || index >= flipper.getChildCount()) {
            return;
        }
        int active = flipper.getDisplayedChild();
        flipper.removeViewAt(index);
        count = flipper.getChildCount();
        FullScreenImageFlipper viewer = getViewer();
        if (viewer != null && viewer.urls != null && index < viewer.urls.size()) {
            viewer.urls.remove(index);
        }
        if (count == 0) {
            return;
        }
        if (index < active) {
            active--;
        }
        if (active >= count) {
            active = count - 1;
        }
        Animation in = flipper.getInAnimation();
        Animation out = flipper.getOutAnimation();
        flipper.setInAnimation(null);
        flipper.setOutAnimation(null);
        flipper.setDisplayedChild(active);
        flipper.setInAnimation(in);
        flipper.setOutAnimation(out);
        updateViewer(active);
    }

    private void show(int index) {
        flipper.setDisplayedChild(index);
        updateViewer(index);
    }

    /**
     * Tells the viewer which photo is on screen, loads that photo and shows the delete button
     * only for the user's own photos other than the first one.
     */
    private void updateViewer(int index) {
        FullScreenImageFlipper viewer = getViewer();
        if (viewer == null) {
            return;
        }
        viewer.activeImage = index;
        if (viewer.deleteButton != null) {
            viewer.deleteButton.setVisibility(myProfile && index != 0 ? View.VISIBLE : View.GONE);
        }
        View child = flipper.getChildAt(index);
        if (viewer.imageLoader != null && viewer.urls != null && index < viewer.urls.size()
                && child instanceof ImageView) {
            viewer.imageLoader.DisplayImage(viewer.urls.get(index), (ImageView) child, false, null);
        }
    }

    private FullScreenImageFlipper getViewer() {
        return context instanceof FullScreenImageFlipper ? (FullScreenImageFlipper) context : null;
    }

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
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null || e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
                return false;
            }
            float dx = e2.getRawX() - e1.getRawX();
            float dy = e2.getRawY() - e1.getRawY();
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
