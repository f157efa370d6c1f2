/*
 * Walks the user through schedule tutorial pages in a ViewPager backed by TutorialPagerAdapter,
 * with one button that advances or finishes. onCreateView binds views, sets the adapter at page 0
 * and relabels the button on each page change. onNavigationButtonClicked moves forward or finishes
 * the activity on the last page, and goToPreviousPage, called by the hosting activity, moves back
 * or finishes on the first page. Both depend on tutorialViewPager and pagerAdapter, which exist
 * only while the view does.
 */
package com.ge.haierapp.applianceUi.airConditioner;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.ge.haierapp.R;
import com.ge.haierapp.base.TrackedFragment;

public class AirConditionerScheduleTutorialFragment extends TrackedFragment {

    public static AirConditionerScheduleTutorialFragment newInstance() {

        AirConditionerScheduleTutorialFragment fragment = new AirConditionerScheduleTutorialFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;

    }

    @BindView(R.id.pager_help_tutorial) ViewPager tutorialViewPager;
    @BindView(R.id.tutorial_navigate_button) Button tutorialNavigateButton;

    private TutorialPagerAdapter pagerAdapter;
    private Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_airconditioner_tutorial, container, false);
        unbinder = ButterKnife.bind(this, view);
        tutorialViewPager = (ViewPager)view.findViewById(R.id.pager_help_tutorial);
        pagerAdapter = new TutorialPagerAdapter(getContext());
        tutorialViewPager.setAdapter(pagerAdapter);
        tutorialViewPager.setCurrentItem(0);
        tutorialViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 is tested first, so with 4 pages the labels are: 0 start, 1 and 2
                // next, 3 done; a one-page adapter shows start.
                if (position == 0) {
                    tutorialNavigateButton.setText(R.string.start);
                } else if (position == pagerAdapter.getCount() - 1) {
                    tutorialNavigateButton.setText(R.string.done);
                } else {
                    tutorialNavigateButton.setText(R.string.next);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Example: from page 2 it goes to page 1; from page 0 the index is -1 and the hosting activity
     * finishes. Needs the view to exist.
     */
    public void goToPreviousPage() {

        int currentItemIndex = tutorialViewPager.getCurrentItem() - 1;

        if (currentItemIndex < 0) {
            getActivity().finish();
        } else {
            tutorialViewPager.setCurrentItem(currentItemIndex);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the pager and button fields, so goToPreviousPage and the click handler must not
        // run after this.
        unbinder.unbind();
    }

    @OnClick(R.id.tutorial_navigate_button)
    public void onNavigationButtonClicked() {
        // Last index is getCount() - 1; with 3 pages, page 2 finishes while pages 0 and 1 advance
        // by one.
        if (tutorialViewPager.getCurrentItem() == pagerAdapter.getCount() - 1) {
            getActivity().finish();
        } else {
            tutorialViewPager.setCurrentItem(tutorialViewPager.getCurrentItem() + 1);
        }
    }

}
