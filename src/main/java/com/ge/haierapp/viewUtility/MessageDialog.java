package com.ge.haierapp.viewUtility;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import com.afollestad.materialdialogs.f;
import com.ge.commonframework.systemUtility.AppForegroundTracker;

/**
 * This class is a variant of the standard MaterialDialog.
 * It is bound to the context it is opened from, and only shows up if that context is in front.
 */
public class MessageDialog extends f {

    private String contextName = "";

    public MessageDialog(Context context, int title, int message, int positiveString, b_2 callback) {
        super(new f.a_2(context)
                .a(context.getString(title))
                .b(context.getString(message))
                .c(context.getString(positiveString))
                .a(callback)
                .a(false));
        contextName = context.getClass().getSimpleName();
        // An empty title string hides h() entirely.
        if(TextUtils.isEmpty(context.getString(title))){
            h().setVisibility(View.GONE);
        }
        applyStyling();
        // Cancelable only without a callback. With one, back and outside taps do not dismiss it.
        if(callback == null){
            setCancelable(true);
        }else {
            setCancelable(false);
        }
    }

    /**
     * This constructor hands title and message to different builder calls than the other int
     * constructor and has no empty-title check.
     */
    public MessageDialog(Context context, int title, int message, b_2 callback) {
        super(new f.a_2(context)
                .b(context.getString(title))
                .c(context.getString(message))
                .a(callback)
                .a(false));
        contextName = context.getClass().getSimpleName();
        applyStyling();
        if(callback == null){
            setCancelable(true);
        }else {
            setCancelable(false);
        }
    }

    /**
     * No empty-title check here, unlike the String and first int constructors.
     */
    public MessageDialog(Context context, String title, SpannableString message,
                         String positiveString,  b_2 callback) {
        super(new f.a_2(context)
                .a(title)
                .b(message)
                .c(positiveString)
                .a(callback)
                .a(false));
        contextName = context.getClass().getSimpleName();
        applyStyling();if(callback == null){
            setCancelable(true);
        }else {
            setCancelable(false);
        }
    }

    public MessageDialog(Context context, String title, String message,
                         String positiveString,  b_2 callback) {
        super(new f.a_2(context)
                .a(title)
                .b(message)
                .c(positiveString)
                .a(callback)
                .a(false));
        contextName = context.getClass().getSimpleName();
        if(TextUtils.isEmpty(title)){
            h().setVisibility(View.GONE);
        }
        applyStyling();
        if(callback == null){
            setCancelable(true);
        }else {
            setCancelable(false);
        }
    }

    private void applyStyling() {

        this.d_3.setTextSize(22);
        this.e_3.setTextSize(19);
        // Web URLs and phone numbers in e_3 become tappable links, colored #2f6699.
        Linkify.addLinks(e_3, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
        this.e_3.setLinkTextColor(Color.parseColor("#2f6699"));
    }

    /**
     * Skips the foreground check and does not swallow exceptions.
     */
    public void showDirectly() {
        super.show();
    }

    @Override
    public void show() {

        String currentForegroundActivity = AppForegroundTracker.getCurrentActivityName();

        // Shows only when the opening context is in front. Exceptions are swallowed.
        try {
            if (contextName.equals(currentForegroundActivity)) {

                super.show();
            }
        } catch (Exception e) {

        }

    }
}
