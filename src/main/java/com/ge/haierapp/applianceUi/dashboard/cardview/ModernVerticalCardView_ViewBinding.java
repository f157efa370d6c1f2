/*
 * Binds the views of a ModernVerticalCardView layout to the card's fields and clears them again.
 * The two-argument constructor looks up each view by id under the source view, throwing if a
 * required view is missing or of another type. It fills the card's single view fields and its
 * three four-element lists, and resolves a transparent color from the source's context. unbind()
 * sets every bound field back to null and drops the target, so it may run only once per binding.
 */
package com.ge.haierapp.applianceUi.dashboard.cardview;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ge.haierapp.R;

/**
 * ModernVerticalCardView Butterknife View Binding
 */
public class ModernVerticalCardView_ViewBinding implements Unbinder {
    private ModernVerticalCardView target;

    /**
     * Uses the card itself as the root to search, for when the card view holds its own inflated
     * layout.
     */
    public ModernVerticalCardView_ViewBinding(ModernVerticalCardView target) {
        this(target, target);
    }

    public ModernVerticalCardView_ViewBinding(ModernVerticalCardView target, View source) {
        this.target = target;
        target.textViewOfflineTitle = Utils.findRequiredViewAsType(source,
                R.id.offlineTitle, "field 'textViewOfflineTitle'", TextView.class);
        target.textViewNickName = Utils.findRequiredViewAsType(source,
                R.id.nickName, "field 'textViewNickName'", TextView.class);
        target.layoutOffline = Utils.findRequiredViewAsType(source,
                R.id.layoutOffline, "field 'layoutOffline'", LinearLayout.class);
        target.layoutOnline = Utils.findRequiredViewAsType(source,
                R.id.layoutOnline, "field 'layoutOnline'", LinearLayout.class);
        target.applianceTitleBackground = Utils.findRequiredViewAsType(source,
                R.id.applFlag, "field 'applianceTitleBackground'", RelativeLayout.class);
        // The three lists are index-aligned: position 0 holds the key, value and row of status row
        // 1, up to position 3 for status row 4, so the bound card has four status row slots.
        target.textViewListKey = Utils.listOf(
            Utils.findRequiredViewAsType(source, R.id.status1key, "field 'textViewListKey'", TextView.class),
            Utils.findRequiredViewAsType(source, R.id.status2key, "field 'textViewListKey'", TextView.class),
            Utils.findRequiredViewAsType(source, R.id.status3key, "field 'textViewListKey'", TextView.class),
            Utils.findRequiredViewAsType(source, R.id.status4key, "field 'textViewListKey'", TextView.class));
        target.textViewValues = Utils.listOf(
            Utils.findRequiredViewAsType(source, R.id.status1value, "field 'textViewValues'", TextView.class),
            Utils.findRequiredViewAsType(source, R.id.status2value, "field 'textViewValues'", TextView.class),
            Utils.findRequiredViewAsType(source, R.id.status3value, "field 'textViewValues'", TextView.class),
            Utils.findRequiredViewAsType(source, R.id.status4value, "field 'textViewValues'", TextView.class)
        );
        target.viewStatusRows = Utils.listOf(
            Utils.findRequiredView(source, R.id.status1row, "field 'viewStatusRows'"),
            Utils.findRequiredView(source, R.id.status2row, "field 'viewStatusRows'"),
            Utils.findRequiredView(source, R.id.status3row, "field 'viewStatusRows'"),
            Utils.findRequiredView(source, R.id.status4row, "field 'viewStatusRows'")
        );

        // The color is resolved through the source view's context, giving a packed color int
        // rather than a resource id.
        Context context = source.getContext();
        target.transparent = ContextCompat.getColor(context, android.R.color.transparent);
    }

    @Override
    public void unbind() {
        ModernVerticalCardView target = this.target;
        // A second unbind() throws here, because the first call already set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling each field releases view references the card would otherwise keep after its
        // views are gone.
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
