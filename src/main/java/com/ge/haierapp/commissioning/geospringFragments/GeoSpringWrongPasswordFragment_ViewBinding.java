/*
 * Connects the wrong-password fragment's annotated fields to its inflated view. The constructor
 * looks up each required view by ID, casts it and assigns it to the fragment. It also wires the
 * retry button and decodes the image and the help icon. unbind undoes the view part once: it nulls
 * the view fields, removes the click listener and clears its own target, so a second call throws.
 */
package com.ge.haierapp.commissioning.geospringFragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ge.haierapp.R;

public class GeoSpringWrongPasswordFragment_ViewBinding implements Unbinder {
  private GeoSpringWrongPasswordFragment target;

  private View retryButtonView;

  public GeoSpringWrongPasswordFragment_ViewBinding(final GeoSpringWrongPasswordFragment target,
      View source) {
    this.target = target;

    // Fails with an exception if the ID is missing or has another type; the string names the field
    // in that message.
    target.titleView = Utils.findRequiredViewAsType(source, R.id.commissioning_text_title, "field 'titleView'", TextView.class);
    target.contentView = Utils.findRequiredViewAsType(source, R.id.commissioning_text_content, "field 'contentView'", TextView.class);
    target.commissioningImageView = Utils.findRequiredViewAsType(source, R.id.commissioning_circle_image, "field 'commissioningImageView'", ImageView.class);
    // The button is fetched once, used for both the field and the click handler, and kept in
    // retryButtonView for unbind.
    View view = Utils.findRequiredView(source, R.id.commissioning_button_next, "field 'retryButton' and method 'retry'");
    target.retryButton = Utils.castView(view, R.id.commissioning_button_next, "field 'retryButton'", Button.class);
    retryButtonView = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so a double tap triggers retry() once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.retry();
      }
    });

    Context context = source.getContext();
    Resources res = context.getResources();
    // Resources are loaded once at bind time from the source view's context.
    target.commissioningImage = BitmapFactory.decodeResource(res, R.drawable.img_commissioning_images_c3);
    target.helpIcon = ContextCompat.getDrawable(context, R.drawable.img_commissioning_images_help48);
  }

  @Override
  public void unbind() {
    GeoSpringWrongPasswordFragment target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // Clearing target first marks the binding as spent, which is what makes a repeat call throw
    // above.
    this.target = null;

    target.titleView = null;
    target.contentView = null;
    target.commissioningImageView = null;
    target.retryButton = null;

    // Only view references are cleared; the bitmap and drawable fields keep their values.
    retryButtonView.setOnClickListener(null);
    retryButtonView = null;
  }
}
