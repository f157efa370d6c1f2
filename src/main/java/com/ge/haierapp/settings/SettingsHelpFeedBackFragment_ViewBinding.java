/*
 * The constructor looks up both views by id in the inflated layout, stores descriptionView into
 * the fragment and wires the button; unbind then reverses this step by step.
 */
package com.ge.haierapp.settings;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ge.haierapp.R;

/**
 * Binds descriptionView and the leave-feedback click to the fragment. unbind() undoes both.
 */
public class SettingsHelpFeedBackFragment_ViewBinding implements Unbinder {
    private SettingsHelpFeedBackFragment target;

    private View leaveFeedbackButton;

    public SettingsHelpFeedBackFragment_ViewBinding(final SettingsHelpFeedBackFragment target, View source) {
        this.target = target;

        View view;
        // Fails with an error naming descriptionView if the id is absent from source or is not a
        // TextView.
        target.descriptionView = Utils.findRequiredViewAsType(source, R.id.fragment_setting_help_contents, "field 'descriptionView'", TextView.class);
        view = Utils.findRequiredView(source, R.id.fragment_setting_feedback_leave_feedback_button, "method 'feedbackButtonClicked'");
        leaveFeedbackButton = view;
        // The debouncing listener collapses rapid repeat taps, so a double tap calls
        // feedbackButtonClicked once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.feedbackButtonClicked();
            }
        });
    }

    @Override
    public void unbind() {
        SettingsHelpFeedBackFragment target = this.target;
        // target is cleared by the first call, so a second unbind() call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.descriptionView = null;

        // Removing the listener stops the button from keeping a reference to the fragment.
        leaveFeedbackButton.setOnClickListener(null);
        leaveFeedbackButton = null;
    }
}
