/*
 * GridView that lets a listener watch every touch event sent to it without changing how the grid
 * handles touches.
 */
package com.pritelio.placechat.release.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * GridView that passes every dispatched touch event to a listener first.
 */
public class CustomGridView extends GridView{
    public CustomGridView(Context context) {
        super(context);
    }
    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Observer only: onTouch returns nothing, so it cannot consume an event.
     */
    public interface CustomOnTouchListener{
        void onTouch(MotionEvent event);
    }

    private CustomOnTouchListener listener;
    public void setCustomOnTouchListener(CustomOnTouchListener listener){
        this.listener = listener;
    }
    /**
     * The listener sees each event before the grid dispatches it, and the result still comes from
     * the normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(listener != null) listener.onTouch(ev);

        return super.dispatchTouchEvent(ev);
    }

    public boolean preventOnMeasure = false;
}
