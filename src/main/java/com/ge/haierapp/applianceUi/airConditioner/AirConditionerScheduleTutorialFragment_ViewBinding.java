/*
 * Connects AirConditionerScheduleTutorialFragment's pager and button fields to views in a layout
 * and sends clicks on the button to onNavigationButtonClicked. The constructor looks up both ids
 * and keeps the button view so unbind can detach its listener. unbind nulls the fields and may run
 * only once per instance.
 */
package com.ge.haierapp.applianceUi.airConditioner;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;

import com.ge.haierapp.R;

public class AirConditionerScheduleTutorialFragment_ViewBinding implements Unbinder {
  private AirConditionerScheduleTutorialFragment target;

  private View navigateButtonView;

  public AirConditionerScheduleTutorialFragment_ViewBinding(final AirConditionerScheduleTutorialFragment target,
      View source) {
    this.target = target;

    View view;
    target.tutorialViewPager = (ViewPager)butterknife.internal.Utils.findRequiredViewAsType(source, R.id.pager_help_tutorial, "field 'tutorialViewPager'", ViewPager.class);
    // The single lookup serves both the button field and the click method, so one missing id fails
    // for both.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.tutorial_navigate_button, "field 'tutorialNavigateButton' and method 'onNavigationButtonClicked'");
    target.tutorialNavigateButton = butterknife.internal.Utils.castView(view, R.id.tutorial_navigate_button, "field 'tutorialNavigateButton'", Button.class);
    navigateButtonView = view;
    // Clicks pass through DebouncingOnClickListener, which ignores further clicks until the main
    // thread has run once after an accepted click, then calls doClick.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNavigationButtonClicked();
      }
    });
  }

  @Override
  public void unbind() {
    AirConditionerScheduleTutorialFragment target = this.target;
    // target is cleared on the first call, so a second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tutorialViewPager = null;
    target.tutorialNavigateButton = null;

    // Removing the listener drops the button's reference to the fragment held by the anonymous
    // class.
    navigateButtonView.setOnClickListener(null);
    navigateButtonView = null;
  }
}
