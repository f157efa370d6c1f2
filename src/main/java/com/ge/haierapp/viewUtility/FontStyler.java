/*
 * Walks a view tree and sets a bundled asset font on every plain TextView: the medium weight for
 * text whose current typeface is bold, and the regular weight otherwise. applyFont recurses
 * through view groups and calls loadFont, which creates each font from the assets once and keeps
 * it in a static map shared by all calls.
 */
package com.ge.haierapp.viewUtility;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives plain text views the app's fonts from assets, as the Styled* views do for themselves: bold
 * text gets fonts/AvenirNext-Medium.ttf, the rest fonts/AvenirNext-Regular.ttf. Styled* views keep
 * the font their layout names.
 */
public class FontStyler {

    private static final String REGULAR_FONT = "fonts/AvenirNext-Regular.ttf";
    private static final String MEDIUM_FONT = "fonts/AvenirNext-Medium.ttf";

    /**
     * Each font is loaded once, so a view that has one of them already is left as it is.
     */
    private static final Map<String, Typeface> fonts = new HashMap<>();

    /**
     * Styles the view, or every text view below it when it is a group. A font that cannot be loaded
     * leaves the typeface as it was.
     */
    public static void applyFont(Context context, View view) {
        if (view == null || view instanceof StyledTextView || view instanceof StyledButton
                || view instanceof StyledEditText || view instanceof StyledRadioButton
                || view instanceof StyledNumberPicker || view instanceof StyledTimePicker) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            Typeface current = textView.getTypeface();
            if (current != null && fonts.containsValue(current)) {
                return;
            }
            // A null typeface counts as not bold. For example, a TextView with a bold style gets
            // the medium font, and one with no typeface set gets the regular.
            Typeface font = loadFont(context, current != null && current.isBold() ? MEDIUM_FONT : REGULAR_FONT);
            if (font != null) {
                textView.setTypeface(font);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The recursion reaches nested groups at any depth, while a skipped Styled* view is
            // returned above and none of its children are visited.
            for (int i = 0; i < group.getChildCount(); i++) {
                applyFont(context, group.getChildAt(i));
            }
        }
    }

    /**
     * Looks the path up in the shared map first, so a font asset is created only on the first
     * successful request for that path.
     */
    private static Typeface loadFont(Context context, String path) {
        Typeface font = fonts.get(path);
        if (font == null) {
            try {
                font = Typeface.createFromAsset(context.getAssets(), path);
            } catch (Exception e) {
                // A failed load is not stored, so the next call for the same path tries the asset
                // again, and this caller leaves the view's typeface unchanged.
                return null;
            }
            fonts.put(path, font);
        }
        return font;
    }
}
