package com.ge.haierapp.viewUtility;

import android.content.Context;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.systemUtility.AppForegroundTracker;

/**
 * This class is a variant of the standard MaterialDialog.
 * It is bound to the context it is opened from, and only shows up if that context is in front.
 */
public class ListChoiceDialog extends MaterialDialog {

    private String contextName = "";

    /**
     * message, items and choice are resource ids; items names a text array.
     */
    public ListChoiceDialog(Context context, int message, int items, int currentChoice, int choice, ListCallbackSingleChoice callback) {

        super(new MaterialDialog.Builder(context)
                .title(context.getString(message))
                .items(context.getResources().getTextArray(items))
                .positiveText(context.getString(choice))
                .itemsCallbackSingleChoice(currentChoice > context.getResources().getTextArray(items).length ? context.getResources().getTextArray(items).length : currentChoice, callback));

        contextName = context.getClass().getSimpleName();

        applyTextSizes();
    }

    private void applyTextSizes() {

        this.title.setTextSize(22);
        this.content.setTextSize(19);
    }

    @Override
    public void show() {

        String currentForegroundActivity = AppForegroundTracker.getCurrentActivityName();

        // Shows only when the opening context is the foreground activity. Exceptions are
        // swallowed.
        try {
            if (contextName.equals(currentForegroundActivity)) {

                super.show();
            }
        } catch (Exception e) {

        }

    }
}
