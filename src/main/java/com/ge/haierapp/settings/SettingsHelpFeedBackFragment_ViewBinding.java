package com.ge.haierapp.settings;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.a.a_2;
import butterknife.a.c_2;

import com.ge.haierapp.R;

/**
 * Binds descriptionView and the leave-feedback click to the fragment. a() undoes both.
 */
public class SettingsHelpFeedBackFragment_ViewBinding implements Unbinder {
    private SettingsHelpFeedBackFragment target;

    private View leaveFeedbackButton;

    public SettingsHelpFeedBackFragment_ViewBinding(final SettingsHelpFeedBackFragment target, View source) {
        this.target = target;

        View view;
        target.descriptionView = c_2.a(source, R.id.fragment_setting_help_contents, "field 'descriptionView'", TextView.class);
        view = c_2.a(source, R.id.fragment_setting_feedback_leave_feedback_button, "method 'feedbackButtonClicked'");
        leaveFeedbackButton = view;
        view.setOnClickListener(new a_2() {
            @Override
            public void a(View v) {
                target.feedbackButtonClicked();
            }
        });
    }

    @Override
    public void a() {
        SettingsHelpFeedBackFragment target = this.target;
        // target is cleared by the first call, so a second a() call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.descriptionView = null;

        // Removing the listener drops the anonymous handler, which holds the fragment.
        leaveFeedbackButton.setOnClickListener(null);
        leaveFeedbackButton = null;
    }
}
