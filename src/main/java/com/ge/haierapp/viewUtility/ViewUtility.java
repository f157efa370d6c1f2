/*
 * Hooks a global layout listener on an activity's decor view so that the font pass runs after
 * every layout of its window.
 */
package com.ge.haierapp.viewUtility;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Called before setContentView: from then on every layout pass of the activity's window gives the
 * text views it shows the app's fonts (FontStyler), so views of fragments added later get them too.
 */
public class ViewUtility {

    public static void applyTo(final Activity activity) {
        final View root = activity.getWindow().getDecorView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Walks the whole window tree on each pass, but FontStyler skips text views that
                // already carry a cached font, so later passes only change newly added views.
                FontStyler.applyFont(activity, root);
            }
        });
    }
}
