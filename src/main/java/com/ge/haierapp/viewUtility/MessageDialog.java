/*
 * Builds a MaterialDialog from either resource ids or strings, with one positive button and an
 * optional callback, then enlarges the title and content text and makes links in the content
 * tappable. After the builder, each constructor resets cancelability from the callback, so only a
 * dialog without one can be canceled. show only displays the dialog when the activity it was built
 * from, matched by simple class name against AppForegroundTracker, is the current one, while
 * showDirectly skips that check.
 */
package com.ge.haierapp.viewUtility;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.systemUtility.AppForegroundTracker;

/**
 * This class is a variant of the standard MaterialDialog.
 * It is bound to the context it is opened from, and only shows up if that context is in front.
 */
public class MessageDialog extends MaterialDialog {

    private String contextName = "";

    /**
     * title, message and positiveString are string resource ids resolved through the given
     * context.
     */
    public MessageDialog(Context context, int title, int message, int positiveString, ButtonCallback callback) {
        super(new MaterialDialog.Builder(context)
                .title(context.getString(title))
                .content(context.getString(message))
                .positiveText(context.getString(positiveString))
                .callback(callback)
                .cancelable(false));
        contextName = context.getClass().getSimpleName();
        // An empty title string hides getTitleView() entirely.
        if(TextUtils.isEmpty(context.getString(title))){
            getTitleView().setVisibility(View.GONE);
        }
        applyStyling();
        // Overrides the builder's cancelable(false): a null callback makes the dialog cancelable,
        // any callback keeps it not cancelable.
        if(callback == null){
            setCancelable(true);
        }else {
            setCancelable(false);
        }
    }

    /**
     * No title is set: the first id becomes the content text and the second the positive button
     * text.
     */
    public MessageDialog(Context context, int title, int message, ButtonCallback callback) {
        super(new MaterialDialog.Builder(context)
                .content(context.getString(title))
                .positiveText(context.getString(message))
                .callback(callback)
                .cancelable(false));
        contextName = context.getClass().getSimpleName();
        applyStyling();
        if(callback == null){
            setCancelable(true);
        }else {
            setCancelable(false);
        }
    }

    /**
     * Unlike the other constructors with a title, an empty title here does not hide the title
     * view.
     */
    public MessageDialog(Context context, String title, SpannableString message,
                         String positiveString,  ButtonCallback callback) {
        super(new MaterialDialog.Builder(context)
                .title(title)
                .content(message)
                .positiveText(positiveString)
                .callback(callback)
                .cancelable(false));
        contextName = context.getClass().getSimpleName();
        applyStyling();if(callback == null){
            setCancelable(true);
        }else {
            setCancelable(false);
        }
    }

    public MessageDialog(Context context, String title, String message,
                         String positiveString,  ButtonCallback callback) {
        super(new MaterialDialog.Builder(context)
                .title(title)
                .content(message)
                .positiveText(positiveString)
                .callback(callback)
                .cancelable(false));
        contextName = context.getClass().getSimpleName();
        if(TextUtils.isEmpty(title)){
            getTitleView().setVisibility(View.GONE);
        }
        applyStyling();
        if(callback == null){
            setCancelable(true);
        }else {
            setCancelable(false);
        }
    }

    /**
     * Runs after the builder has set the content text, so Linkify finds the links in that text.
     */
    private void applyStyling() {

        this.title.setTextSize(22);
        this.content.setTextSize(19);
        // Web URLs and phone numbers in content become tappable links, colored #2f6699.
        Linkify.addLinks(content, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
        this.content.setLinkTextColor(Color.parseColor("#2f6699"));
    }

    /**
     * Shows regardless of which activity is in front.
     */
    public void showDirectly() {
        super.show();
    }

    @Override
    public void show() {

        String currentForegroundActivity = AppForegroundTracker.getCurrentActivityName();

        // If the names differ the dialog is not shown, and any exception thrown while showing is
        // caught and ignored.
        try {
            if (contextName.equals(currentForegroundActivity)) {

                super.show();
            }
        } catch (Exception e) {

        }

    }
}
