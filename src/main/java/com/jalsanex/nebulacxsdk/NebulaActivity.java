/*
 * Builds its layout in code on each create. An optional title row and the cached FormLoader are
 * stacked in a vertical column, with the cached progress bar centered above them in a frame. Both
 * views come from LoaderRegistry by form type, so they are pulled off any earlier parent on create
 * and again in onDestroy. onCreate and onDestroy also set and clear the SDK flags that isAvailable
 * reads.
 */
package com.jalsanex.nebulacxsdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the form of one FormType (intent extra "com.jalsanex.nebulacxsd.EXTRA_KEY_FORM_TYPE"): its
 * title bar and the FormLoader that holds the form's page, with the progress bar over it. One at a
 * time: while it is open no other form is shown.
 */
public class NebulaActivity extends Activity {

    /**
     * Both views belong to LoaderRegistry: the activity borrows them and hands them back in
     * onDestroy.
     */
    private FormLoader loader;
    private View progressBar;

    /**
     * False while a NebulaActivity is open.
     */
    static boolean isAvailable() {
        return !SdkState.isActivityOpen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marked open before anything else, so isAvailable turns false as soon as creation starts.
        SdkState.setActivityOpen(true);

        FormType formType = (FormType) getIntent().getSerializableExtra("com.jalsanex.nebulacxsd.EXTRA_KEY_FORM_TYPE");
        // A missing extra falls back to FormType.code.
        if (formType == null) {
            formType = FormType.code;
        }
        loader = LoaderRegistry.getInstance().getLoader(formType);
        progressBar = LoaderRegistry.getInstance().getCallbacks(formType).getProgressBar();
        // A view can have only one parent, and addView throws IllegalStateException if the loader
        // is still inside an earlier activity's layout.
        detach(loader);
        detach(progressBar);

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        // The title comes from the form last passed to load, and a loader without a form, or a
        // form with a blank title, gets no title row.
        Form form = loader.getForm();
        if (form != null && !TextUtils.isEmpty(form.getTitle())) {
            column.addView(createTitle(form), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Height 0 with weight 1 lets the page take whatever height the title row leaves.
        column.addView(loader, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        FrameLayout content = new FrameLayout(this);
        content.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the column so that the frame draws it on top, centered over the page.
        content.addView(progressBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(content);
        // Sets the bar's visibility from the loader's current state, since the page may have
        // finished before this activity existed.
        LoaderRegistry.refresh(loader);
    }

    private TextView createTitle(Form form) {
        TextView title = new TextView(this);
        title.setText(form.getTitle());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // Converts 12 dp to pixels for this screen, for example 36 px at a density of 3.
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()));
        title.setPadding(padding, padding, padding, padding);
        // Colors the config gives in a form Color cannot parse keep the theme's.
        try {
            if (!TextUtils.isEmpty(form.getTitleTextColor())) {
                title.setTextColor(Color.parseColor(form.getTitleTextColor()));
            }
            // Both colors share one try block, so a text color that fails to parse also skips the
            // background.
            if (!TextUtils.isEmpty(form.getTitleBackgroundColor())) {
                title.setBackgroundColor(Color.parseColor(form.getTitleBackgroundColor()));
            }
        } catch (IllegalArgumentException e) {
            Logger.log("NebulaActivity | createTitle | Wrong color: " + e.getMessage(), Severity.DEBUG);
        }
        return title;
    }

    /**
     * The loader and its progress bar outlive this activity, so they leave its views first.
     */
    private static void detach(View view) {
        // Only a ViewGroup parent can remove a child, and a view with no parent is left as it is.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    @Override
    protected void onDestroy() {
        detach(loader);
        detach(progressBar);
        // A form that was shown is loaded afresh the next time.
        loader.setLoadState(FormLoader.LoadState.SHOWED);
        SdkState.setFormShowing(false);
        SdkState.setActivityOpen(false);
        // Only a SHOWING state is rolled back to INIT, so any other state set elsewhere in the SDK
        // is kept.
        if (NebulaState.getState() == NebulaState.State.SHOWING) {
            NebulaState.setState(NebulaState.State.INIT);
        }
        super.onDestroy();
    }
}
