/*
 * Connects ClassicVerticalCardView's annotated fields to the views in its inflated layout and
 * releases them again. ButterKnife.bind(target) builds this class with the card as both target and
 * source, and each id is looked up under source, failing if it is missing or of the wrong type.
 * unbind nulls every view reference and works only once; the transparent color value stays set.
 */
package com.ge.haierapp.applianceUi.dashboard.cardview;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ge.haierapp.R;

public class ClassicVerticalCardView_ViewBinding implements Unbinder {
  private ClassicVerticalCardView target;

  public ClassicVerticalCardView_ViewBinding(ClassicVerticalCardView target) {
    this(target, target);
  }

  public ClassicVerticalCardView_ViewBinding(ClassicVerticalCardView target, View source) {
    this.target = target;

    target.textViewNickName = Utils.findRequiredViewAsType(source, R.id.nickName, "field 'textViewNickName'", TextView.class);
    target.cardBackgroundImage = Utils.findRequiredViewAsType(source, R.id.card_background_image, "field 'cardBackgroundImage'", ImageView.class);
    // findRequiredView returns a plain View, which matches the declared View type of layoutOffline
    // and layoutOnline, so no type check is made for them.
    target.layoutOffline =  Utils.findRequiredView(source, R.id.layoutOffline, "field 'layoutOffline'");
    target.layoutOnline =  Utils.findRequiredView(source, R.id.layoutOnline, "field 'layoutOnline'");

    // Index order follows status1 to status3, matching the three-slot loop in setDisplayData.
    target.textViewListKey = Utils.listOf(
        Utils.findRequiredViewAsType(source, R.id.status1key, "field 'textViewListKey'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.status2key, "field 'textViewListKey'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.status3key, "field 'textViewListKey'", TextView.class));
    target.textViewValues = Utils.listOf(
        Utils.findRequiredViewAsType(source, R.id.status1value, "field 'textViewValues'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.status2value, "field 'textViewValues'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.status3value, "field 'textViewValues'", TextView.class));
    target.viewStatusRows = Utils.listOf(
            Utils.findRequiredView(source, R.id.status1row, "field 'viewStatusRows'"),
            Utils.findRequiredView(source, R.id.status2row, "field 'viewStatusRows'"),
            Utils.findRequiredView(source, R.id.status3row, "field 'viewStatusRows'"));

    Context context = source.getContext();
    target.transparent = ContextCompat.getColor(context, android.R.color.transparent);

  }

  @Override
  public void unbind() {
    ClassicVerticalCardView target = this.target;
    // Clearing target first makes any later unbind throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textViewNickName = null;
    target.cardBackgroundImage = null;
    target.layoutOffline = null;
    target.layoutOnline = null;
    target.textViewListKey = null;
    target.textViewValues = null;
    target.viewStatusRows = null;
  }
}
