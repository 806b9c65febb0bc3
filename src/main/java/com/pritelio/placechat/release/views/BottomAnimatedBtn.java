/*
 * A bottom-bar button made of an ImageButton and an AnimatedButton overlay, drawn from three
 * styled attributes. A touch-up starts the pressed animation: the icon's TransitionDrawable
 * crossfades, the overlay animates, the click listener fires as that animation starts and
 * onPressedAnimationEnd follows its end. After a press touches are ignored until
 * setIsTouchable(true); startUnpressedAnimation reverses the crossfade and hides the overlay.
 */
package com.pritelio.placechat.release.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.pritelio.placechat.release.R;

public class BottomAnimatedBtn extends RelativeLayout {
    private static final int DEFAULT_ANIMATION_DURATION = 150;
    private static final int TOUCH_TRESHOLD = 40;
    private Context mContext;
    private View view;
    private AnimatedButton imageAnimatedBack;
    private ImageButton imageButton;
    private TransitionDrawable trDr;
    private Drawable backDrawable;
    private Drawable animatedDrawable;
    private Drawable srcDrawable;
    /**
     * Turned false by each press; while false, dispatchTouchEvent passes nothing on.
     */
    private boolean isTouchable = true;
    private int animationDuration = DEFAULT_ANIMATION_DURATION;
    private Animation animReverse;
    private OnAnimationListenerStart animLis;
    private boolean pressed = false;
    private Animation anim;
    private int numberOfTouch = 0;
    private long starttime;
    public String name = "";
    private View.OnClickListener clListener;

    public boolean isTouchable() {
        return isTouchable;
    }

    public void setIsTouchable(boolean isTouchable) {
        this.isTouchable = isTouchable;
    }


    /**
     * Reads no attributes and inflates no layout, so the child views stay null; the animation
     * methods need the attribute constructor.
     */
    public BottomAnimatedBtn(Context context) {
        super(context);
        if (!this.isInEditMode()) {
            mContext = context;
        }
    }


    public BottomAnimatedBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initAttrs(attrs);
        init();
    }

    public void setOnAnimationStartListener(OnAnimationListenerStart listener) {
        animLis = listener;
    }

    @SuppressLint("NewApi")
    void init() {
        view = View.inflate(mContext, R.layout.btn_bottom_animated, this);
        imageButton = (ImageButton) view.findViewById(R.id.image_button_animated);
        imageAnimatedBack = (AnimatedButton) view.findViewById(R.id.animated_iv);
        imageButton.setImageDrawable(srcDrawable);


        // API 16 and up use setBackground, older versions the deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            imageButton.setBackground(backDrawable);
        else
            imageButton.setBackgroundDrawable(backDrawable);

        imageAnimatedBack.setImageDrawable(animatedDrawable);
    }

    public void startPressedAnimation() {
        pressed = true;
        isTouchable = false;

        // The src drawable must be a TransitionDrawable or the cast throws; startTransition fades
        // to its second layer over 150 ms.
        trDr = ((TransitionDrawable) imageButton.getDrawable());
        trDr.startTransition(animationDuration);

        imageAnimatedBack.clearAnimation();
        anim = AnimationUtils.loadAnimation(mContext, R.anim.botton_menu_back_anim);

        // Set before the animation starts, so the click listener runs from AnimatedButton's
        // onAnimationStart rather than from View click handling.
        imageAnimatedBack.setTrueOnAnimationListener(new AnimatedButton.TrueAnimationListener() {
            @Override
            public void onAnimationStart() {
                if (clListener != null)
                    clListener.onClick(BottomAnimatedBtn.this);
            }

            @Override
            public void onAnimationEnd() {
                if (animLis != null) {
                    // Runs after the current callback returns and removes the overlay listener so
                    // later overlay animations don't repeat it; with no animLis the listener stays
                    // set.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            animLis.onPressedAnimationEnd(BottomAnimatedBtn.this);
                            imageAnimatedBack.setTrueOnAnimationListener(null);
                        }
                    });
                }
            }
        });

        anim.setDuration(animationDuration);

        imageAnimatedBack.setAnimation(anim);

        anim.start();
        imageAnimatedBack.setVisibility(View.VISIBLE);
    }

    public void cancelAllAnims() {
        // Dropping the listener before clearing keeps later overlay callbacks from reaching the
        // click or end listener.
        imageAnimatedBack.setTrueOnAnimationListener(null);
        imageAnimatedBack.clearAnimation();
        imageButton.clearAnimation();
        imageAnimatedBack.setVisibility(View.GONE);

    }

    public void startUnpressedAnimation() {
        pressed = false;
        // Null checks cover a call before any press has fetched the animation or the
        // TransitionDrawable.
        if (anim != null)
            anim.cancel();
        if (trDr != null)
            trDr.reverseTransition(animationDuration);


        imageAnimatedBack.clearAnimation();


        animReverse = AnimationUtils.loadAnimation(mContext, R.anim.botton_menu_back_anim_reverse);
        animReverse.setDuration(animationDuration);
        imageAnimatedBack.setAnimation(animReverse);


        animReverse.start();

        // Animation.start only schedules the run for the next draw, so this listener still gets
        // onAnimationEnd and hides the overlay.
        animReverse.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageAnimatedBack.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Super is never called, so the inner ImageButton gets no touches; an up starts the
        // pressed animation wherever the finger lifts.
        if (isTouchable) {
            final int action = ev.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                if (animLis != null) {
                    animLis.onPreStart(this);
                }

                starttime = System.nanoTime();
                numberOfTouch++;
            } else if (action == MotionEvent.ACTION_UP) {
                final long endtime = System.nanoTime();
                final long duration = endtime - starttime;

                startPressedAnimation();

                numberOfTouch = 0;
            } else if (action == MotionEvent.ACTION_CANCEL) {
                numberOfTouch = 0;
            }
        }


        return isTouchable;
    }

    /**
     * Kept here instead of passed to View, so it fires only when the overlay animation starts.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        clListener = l;
    }

    void initAttrs(AttributeSet attrs) {
        final TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.AnimatedBottomBtn);
        backDrawable = a.getDrawable(R.styleable.AnimatedBottomBtn_bab_1_background);
        animatedDrawable = a.getDrawable(R.styleable.AnimatedBottomBtn_bab_2_overlay);
        srcDrawable = a.getDrawable(R.styleable.AnimatedBottomBtn_bab_3_src);
        // Missing attributes give null drawables; the duration always resets to 150 ms.
        animationDuration = DEFAULT_ANIMATION_DURATION;
        a.recycle();
    }

    public interface OnAnimationListenerStart {
        void onPressedAnimationEnd(View v);

        void onPreStart(View v);
    }

}
