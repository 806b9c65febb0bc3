// Stand-in for jfeinstein10's SlidingMenu library: a FrameLayout holding the activity's content with a left and/or right menu shown over it (no sliding animation); a horizontal swipe opens a menu, a tap beside an open menu closes it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Four children are stacked in this FrameLayout: the moved content, a black scrim, a menu frame on
 * the left or right and a secondary frame on the right. Showing a menu only makes its frame and
 * the scrim visible, and a tap on the scrim closes it. The SlidingMenu library instead slides the
 * content aside to reveal menus lying behind it, while nothing moves or animates here.
 */
public class SlidingMenu extends FrameLayout {

    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout content;
    private final View scrim;
    private final FrameLayout menuFrame;
    private final FrameLayout secondaryFrame;
    private View menu;
    private View secondaryMenu;

    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int behindOffset;
    private int shadowWidth;
    private Drawable shadow;
    private Drawable secondaryShadow;
    private float fadeDegree = 0.33f;
    private final List<View> ignoredViews = new ArrayList<View>();

    private OnOpenListener openListener;
    private OnOpenListener secondaryOpenListener;
    private OnClosedListener closedListener;

    private final int touchSlop;
    private final int marginWidth;
    private float downX;
    private float downY;
    private boolean swipeAllowed;

    public SlidingMenu(Context context) {
        this(context, null);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        marginWidth = (int) (48 * getResources().getDisplayMetrics().density);

        content = new FrameLayout(context);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The scrim darkens the content by fadeDegree, whereas the library applies its fade degree
        // to the menu behind while it opens.
        scrim = new View(context);
        scrim.setBackgroundColor(Color.BLACK);
        scrim.setAlpha(fadeDegree);
        scrim.setVisibility(GONE);
        scrim.setClickable(true);
        scrim.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showContent();
            }
        });
        addView(scrim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        menuFrame = new FrameLayout(context);
        menuFrame.setVisibility(GONE);
        menuFrame.setClickable(true);
        addView(menuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));

        secondaryFrame = new FrameLayout(context);
        secondaryFrame.setVisibility(GONE);
        secondaryFrame.setClickable(true);
        addView(secondaryFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
    }

    /** Moves the activity's content (SLIDING_CONTENT) or the whole window content (SLIDING_WINDOW) into this view. */
    public void attachToActivity(Activity activity, int slideStyle) {
        if (getParent() != null) {
            throw new IllegalStateException("This SlidingMenu appears to already be attached");
        }
        ViewGroup host;
        if (slideStyle == SLIDING_WINDOW) {
            host = (ViewGroup) activity.getWindow().getDecorView();
        } else {
            host = (ViewGroup) activity.findViewById(android.R.id.content);
        }
        List<View> children = new ArrayList<View>();
        for (int i = 0; i < host.getChildCount(); i++) {
            children.add(host.getChildAt(i));
        }
        host.removeAllViews();
        for (View child : children) {
            content.addView(child);
        }
        host.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setContent(View view) {
        content.removeAllViews();
        content.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public View getContent() {
        return content.getChildCount() > 0 ? content.getChildAt(0) : null;
    }

    /** LEFT puts the menu on the left, RIGHT on the right; LEFT_RIGHT adds the secondary menu on the right. */
    public void setMode(int mode) {
        if (mode != LEFT && mode != RIGHT && mode != LEFT_RIGHT) {
            throw new IllegalStateException("SlidingMenu mode must be LEFT, RIGHT, or LEFT_RIGHT");
        }
        this.mode = mode;
        ((LayoutParams) menuFrame.getLayoutParams()).gravity = mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT;
        menuFrame.requestLayout();
    }

    public int getMode() {
        return mode;
    }

    public void setMenu(int res) {
        setMenu(LayoutInflater.from(getContext()).inflate(res, menuFrame, false));
    }

    public void setMenu(View view) {
        menu = view;
        menuFrame.removeAllViews();
        menuFrame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public View getMenu() {
        return menu;
    }

    public void setSecondaryMenu(int res) {
        setSecondaryMenu(LayoutInflater.from(getContext()).inflate(res, secondaryFrame, false));
    }

    public void setSecondaryMenu(View view) {
        secondaryMenu = view;
        secondaryFrame.removeAllViews();
        secondaryFrame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public View getSecondaryMenu() {
        return secondaryMenu;
    }

    public void setTouchModeAbove(int touchMode) {
        if (touchMode != TOUCHMODE_FULLSCREEN && touchMode != TOUCHMODE_MARGIN && touchMode != TOUCHMODE_NONE) {
            throw new IllegalStateException(
                    "TouchMode must be set to either TOUCHMODE_FULLSCREEN or TOUCHMODE_MARGIN or TOUCHMODE_NONE.");
        }
        touchModeAbove = touchMode;
    }

    public int getTouchModeAbove() {
        return touchModeAbove;
    }

    /** The width of content left visible beside an open menu, in pixels. */
    public void setBehindOffset(int offset) {
        behindOffset = offset;
        requestLayout();
    }

    public void setBehindOffsetRes(int resId) {
        setBehindOffset((int) getResources().getDimension(resId));
    }

    public void setShadowWidth(int pixels) {
        shadowWidth = pixels;
        invalidate();
    }

    public void setShadowWidthRes(int resId) {
        setShadowWidth((int) getResources().getDimension(resId));
    }

    public void setShadowDrawable(int resId) {
        setShadowDrawable(getResources().getDrawable(resId));
    }

    public void setShadowDrawable(Drawable d) {
        shadow = d;
        invalidate();
    }

    public void setSecondaryShadowDrawable(int resId) {
        setSecondaryShadowDrawable(getResources().getDrawable(resId));
    }

    public void setSecondaryShadowDrawable(Drawable d) {
        secondaryShadow = d;
        invalidate();
    }

    /** How much the content darkens under an open menu, 0 to 1. */
    public void setFadeDegree(float degree) {
        if (degree > 1.0f || degree < 0.0f) {
            throw new IllegalStateException("The BehindFadeDegree must be between 0.0f and 1.0f");
        }
        fadeDegree = degree;
        scrim.setAlpha(degree);
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void setSecondaryOnOpenListner(OnOpenListener listener) {
        secondaryOpenListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    public void showMenu() {
        if (menu == null || menuFrame.getVisibility() == VISIBLE) {
            return;
        }
        secondaryFrame.setVisibility(GONE);
        if (openListener != null) {
            openListener.onOpen();
        }
        menuFrame.setVisibility(VISIBLE);
        scrim.setVisibility(VISIBLE);
        invalidate();
    }

    public void showSecondaryMenu() {
        if (secondaryMenu == null || mode != LEFT_RIGHT || secondaryFrame.getVisibility() == VISIBLE) {
            return;
        }
        menuFrame.setVisibility(GONE);
        if (secondaryOpenListener != null) {
            secondaryOpenListener.onOpen();
        }
        secondaryFrame.setVisibility(VISIBLE);
        scrim.setVisibility(VISIBLE);
        invalidate();
    }

    public void showContent() {
        if (!isMenuShowing()) {
            return;
        }
        menuFrame.setVisibility(GONE);
        secondaryFrame.setVisibility(GONE);
        scrim.setVisibility(GONE);
        invalidate();
        if (closedListener != null) {
            closedListener.onClosed();
        }
    }

    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }

    /** True while either menu is shown. */
    public boolean isMenuShowing() {
        return menuFrame.getVisibility() == VISIBLE || secondaryFrame.getVisibility() == VISIBLE;
    }

    public boolean isSecondaryMenuShowing() {
        return secondaryFrame.getVisibility() == VISIBLE;
    }

    /** Swipes that start on an ignored view never open a menu. */
    public void addIgnoredView(View v) {
        if (!ignoredViews.contains(v)) {
            ignoredViews.add(v);
        }
    }

    public void removeIgnoredView(View v) {
        ignoredViews.remove(v);
    }

    public void clearIgnoredViews() {
        ignoredViews.clear();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int menuWidth = behindOffset > 0 && behindOffset < width ? width - behindOffset : LayoutParams.MATCH_PARENT;
        menuFrame.getLayoutParams().width = menuWidth;
        secondaryFrame.getLayoutParams().width = menuWidth;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (shadowWidth <= 0) {
            return;
        }
        if (menuFrame.getVisibility() == VISIBLE && shadow != null) {
            int edge = mode == RIGHT ? menuFrame.getLeft() - shadowWidth : menuFrame.getRight();
            shadow.setBounds(edge, 0, edge + shadowWidth, getHeight());
            shadow.draw(canvas);
        }
        if (secondaryFrame.getVisibility() == VISIBLE && secondaryShadow != null) {
            int edge = secondaryFrame.getLeft();
            secondaryShadow.setBounds(edge - shadowWidth, 0, edge, getHeight());
            secondaryShadow.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            // No swipe is taken while a menu is open. Unlike the library, where dragging the
            // content back closes the menu, here only a scrim tap or a call to showContent or
            // toggle closes it.
            swipeAllowed = !isMenuShowing() && touchModeAbove != TOUCHMODE_NONE
                    && !inIgnoredView(ev) && (touchModeAbove == TOUCHMODE_FULLSCREEN || nearEdge(downX));
            return false;
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && swiped(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Here for a gesture no child took, or for the rest of a swipe this view took over.
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            swiped(ev);
        }
        return swipeAllowed || ev.getActionMasked() != MotionEvent.ACTION_DOWN || super.onTouchEvent(ev);
    }

    /** Opens a menu once the gesture is a clear horizontal swipe; true if it did. */
    private boolean swiped(MotionEvent ev) {
        if (!swipeAllowed) {
            return false;
        }
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dx) > touchSlop * 2 && Math.abs(dx) > Math.abs(dy) * 2) {
            swipeAllowed = false;
            return openBySwipe(dx > 0);
        }
        return false;
    }

    private boolean openBySwipe(boolean towardsRight) {
        if (towardsRight && mode != RIGHT && menu != null) {
            showMenu();
            return true;
        }
        if (!towardsRight && mode == RIGHT && menu != null) {
            showMenu();
            return true;
        }
        if (!towardsRight && mode == LEFT_RIGHT && secondaryMenu != null) {
            showSecondaryMenu();
            return true;
        }
        return false;
    }

    private boolean nearEdge(float x) {
        return x < marginWidth || x > getWidth() - marginWidth;
    }

    private boolean inIgnoredView(MotionEvent ev) {
        int[] origin = new int[2];
        getLocationOnScreen(origin);
        int x = origin[0] + (int) ev.getX();
        int y = origin[1] + (int) ev.getY();
        Rect rect = new Rect();
        int[] location = new int[2];
        for (View v : ignoredViews) {
            if (!v.isShown()) {
                continue;
            }
            v.getLocationOnScreen(location);
            rect.set(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
            if (rect.contains(x, y)) {
                return true;
            }
        }
        return false;
    }
}
