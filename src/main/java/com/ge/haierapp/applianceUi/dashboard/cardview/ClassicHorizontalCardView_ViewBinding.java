/*
 * Connects ClassicHorizontalCardView's annotated fields to the views in its inflated layout and
 * releases them again. ButterKnife.bind(target) builds this class with the card as both target and
 * source. The constructor looks up each id under source and fails if a view is missing or of the
 * wrong type. unbind nulls the view references, and may be called only once; the transparent color
 * value stays set.
 */
package com.ge.haierapp.applianceUi.dashboard.cardview;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ge.haierapp.R;

public class ClassicHorizontalCardView_ViewBinding implements Unbinder {
  private ClassicHorizontalCardView target;

  public ClassicHorizontalCardView_ViewBinding(ClassicHorizontalCardView target) {
    this(target, target);
  }

  public ClassicHorizontalCardView_ViewBinding(ClassicHorizontalCardView target, View source) {
    this.target = target;

    target.textViewNickName = Utils.findRequiredViewAsType(source, R.id.nickName, "field 'textViewNickName'", TextView.class);
    target.applianceTitleBackground =  Utils.findRequiredViewAsType(source, R.id.applFlag, "field 'applianceTitleBackground'", RelativeLayout.class);
    // The list order follows the ids status1 to status4, which is the index order setDisplayData
    // relies on to pair each row with its key and value views.
    target.textViewListKey = Utils.listOf(
        Utils.findRequiredViewAsType(source, R.id.status1key, "field 'textViewListKey'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.status2key, "field 'textViewListKey'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.status3key, "field 'textViewListKey'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.status4key, "field 'textViewListKey'", TextView.class));
    target.textViewValues = Utils.listOf(
        Utils.findRequiredViewAsType(source, R.id.status1value, "field 'textViewValues'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.status2value, "field 'textViewValues'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.status3value, "field 'textViewValues'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.status4value, "field 'textViewValues'", TextView.class));
    target.viewStatusRows = Utils.listOf(
            Utils.findRequiredView(source, R.id.status1row, "field 'viewStatusRows'"),
            Utils.findRequiredView(source, R.id.status2row, "field 'viewStatusRows'"),
            Utils.findRequiredView(source, R.id.status3row, "field 'viewStatusRows'"),
            Utils.findRequiredView(source, R.id.status4row, "field 'viewStatusRows'"));

    Context context = source.getContext();
    // ContextCompat.getColor resolves the color on every API level, giving the value behind the
    // @BindColor field.
    target.transparent = ContextCompat.getColor(context, android.R.color.transparent);

  }

  @Override
  public void unbind() {
    ClassicHorizontalCardView target = this.target;
    // A second unbind call throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textViewNickName = null;
    target.applianceTitleBackground = null;
    target.textViewListKey = null;
    target.textViewValues = null;
    target.viewStatusRows = null;
  }
}
