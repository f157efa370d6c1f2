/*
 * Fires onRepeat once on touch down and then again while the view stays pressed, speeding up over
 * time; touch up cancels the pending repeat.
 */
package com.ge.haierapp.viewUtility;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that invokes a callback repeatedly while a view is held pressed.
 */
public abstract class RepeatTouchListener implements View.OnTouchListener {
    private final int initialDelay;
    private int repeatDelay;
    private int currentDelay;
    private View pressedView;
    private final Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (pressedView.isPressed()) {
                onRepeat(pressedView);
                // Each repeat shortens the wait by 5 ms down to 5 ms, capped at 150 ms: with the
                // defaults the first wait is 500 ms, then 120, 115 and so on.
                currentDelay = Math.max(currentDelay - 5, 5);
                pressedView.postDelayed(repeatRunnable, Math.min(currentDelay, 150));
            }
        }
    };


    /**
     * Called when the view is repeated
     *
     * @param v The view that was repeated
     */
    public abstract void onRepeat(View v);

    public RepeatTouchListener(int initialDelay, int repeatDelay) {
        super();
        this.initialDelay = initialDelay;
        this.repeatDelay = repeatDelay;
    }

    public RepeatTouchListener() {
        super();
        this.initialDelay = 500;
        this.repeatDelay = 125;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Making the view clickable lets it take the pressed state that repeatRunnable checks.
            view.setClickable(true);

            pressedView = view;
            onRepeat(pressedView);
            currentDelay = repeatDelay;
            pressedView.postDelayed(repeatRunnable, initialDelay);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            pressedView.removeCallbacks(repeatRunnable);
        }
        // Returning false leaves the event to the view's own handling.
        return false;
    }


}
