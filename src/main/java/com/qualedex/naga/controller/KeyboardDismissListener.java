/*
 * Hides the soft keyboard when a touch on the attached view is a tap, meaning the finger lifts
 * within a small distance of where it went down. The down position is saved on ACTION_DOWN and
 * measured against on ACTION_UP. The event is never consumed, so the view's own touch handling
 * still runs.
 */
package com.qualedex.naga.controller;

import android.content.Context;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class KeyboardDismissListener implements View.OnTouchListener {

    private Context context;
    private float tapSlop;
    private float downX, downY;

    public KeyboardDismissListener(Context context) {
        this.context = context;
        // 20 dp converted to pixels with the screen density; at a density of 2 the tap radius is
        // 40 pixels.
        tapSlop = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downX = motionEvent.getX();
            downY = motionEvent.getY();
            break;
        case MotionEvent.ACTION_UP:
            // Only dismiss the keyboard when the finger was lifted close to where it went down,
            // so that drags and scrolls leave it open.
            if (Math.hypot(downX - motionEvent.getX(), downY - motionEvent.getY()) < tapSlop) {
                // Hide the keyboard.
                InputMethodManager imm = (InputMethodManager)
                        context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            break;
        }

        return false;
    }

}
