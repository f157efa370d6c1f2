package com.ge.haierapp.applianceUi.dashboard.cardview;

import android.content.Context;
import android.support.v4.a.a_2;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.a.c_2;

import com.ge.haierapp.R;

/**
 * ModernVerticalCardView Butterknife View Binding
 */
public class ModernVerticalCardView_ViewBinding implements Unbinder {
    /**
     * Null once unbind() has run; unbind() checks it so that a second call fails.
     */
    private ModernVerticalCardView target;

    /**
     * Looks the views up inside the card itself, so the card's children must already be inflated.
     */
    public ModernVerticalCardView_ViewBinding(ModernVerticalCardView target) {
        this(target, target);
    }

    public ModernVerticalCardView_ViewBinding(ModernVerticalCardView target, View source) {
        this.target = target;
        target.textViewOfflineTitle = c_2.a(source,
                R.id.offlineTitle, "field 'textViewOfflineTitle'", TextView.class);
        target.textViewNickName = c_2.a(source,
                R.id.nickName, "field 'textViewNickName'", TextView.class);
        target.layoutOffline = c_2.a(source,
                R.id.layoutOffline, "field 'layoutOffline'", LinearLayout.class);
        target.layoutOnline = c_2.a(source,
                R.id.layoutOnline, "field 'layoutOnline'", LinearLayout.class);
        target.applianceTitleBackground = c_2.a(source,
                R.id.applFlag, "field 'applianceTitleBackground'", RelativeLayout.class);
        // The four keys are passed in row order 1 to 4, the same order as textViewValues and
        // viewStatusRows, so one index in each of the three refers to the same status row.
        target.textViewListKey = c_2.a(
            c_2.a(source, R.id.status1key, "field 'textViewListKey'", TextView.class),
            c_2.a(source, R.id.status2key, "field 'textViewListKey'", TextView.class),
            c_2.a(source, R.id.status3key, "field 'textViewListKey'", TextView.class),
            c_2.a(source, R.id.status4key, "field 'textViewListKey'", TextView.class));
        target.textViewValues = c_2.a(
            c_2.a(source, R.id.status1value, "field 'textViewValues'", TextView.class),
            c_2.a(source, R.id.status2value, "field 'textViewValues'", TextView.class),
            c_2.a(source, R.id.status3value, "field 'textViewValues'", TextView.class),
            c_2.a(source, R.id.status4value, "field 'textViewValues'", TextView.class)
        );
        target.viewStatusRows = c_2.a(
            c_2.a(source, R.id.status1row, "field 'viewStatusRows'"),
            c_2.a(source, R.id.status2row, "field 'viewStatusRows'"),
            c_2.a(source, R.id.status3row, "field 'viewStatusRows'"),
            c_2.a(source, R.id.status4row, "field 'viewStatusRows'")
        );

        Context context = source.getContext();
        // Read from the source view's context once, at bind time; unbind() does not reset it,
        // unlike the view fields.
        target.transparent = a_2.c(context, android.R.color.transparent);
    }

    @Override
    public void unbind() {
        ModernVerticalCardView target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the fields, so any later unbind() call throws instead of nulling them
        // again.
        this.target = null;

        target.textViewOfflineTitle = null;
        target.textViewNickName = null;
        target.layoutOffline = null;
        target.layoutOnline = null;
        target.applianceTitleBackground = null;
        target.textViewListKey = null;
        target.textViewValues = null;
        target.viewStatusRows = null;
    }
}
