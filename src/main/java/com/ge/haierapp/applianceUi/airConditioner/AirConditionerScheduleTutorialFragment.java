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

/**
 * Pager-based walkthrough. The navigation button's label and action follow the current page.
 */
public class AirConditionerScheduleTutorialFragment extends TrackedFragment {

    public static AirConditionerScheduleTutorialFragment newInstance() {

        AirConditionerScheduleTutorialFragment fragment = new AirConditionerScheduleTutorialFragment();
        Bundle args = new Bundle();
        fragment.g(args);
        return fragment;

    }

    @BindView ViewPager tutorialViewPager;
    @BindView Button tutorialNavigateButton;

    private TutorialPagerAdapter pagerAdapter;
    private Unbinder unbinder;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_airconditioner_tutorial, container, false);
        unbinder = ButterKnife.a(this, view);
        tutorialViewPager = (ViewPager)view.findViewById(R.id.pager_help_tutorial);
        pagerAdapter = new TutorialPagerAdapter(l());
        tutorialViewPager.setAdapter(pagerAdapter);
        tutorialViewPager.setCurrentItem(0);
        // Added after setCurrentItem(0), so it does not fire for the initial page; page 0's label
        // comes from the layout.
        tutorialViewPager.a(new ViewPager.f() {
            @Override
            public void a(int position, float v, int i1) {

            }

            @Override
            public void a(int position) {
                // The first page shows "start", the last "done", the rest "next". With a single
                // page, "start" wins.
                if (position == 0) {
                    tutorialNavigateButton.setText(R.string.start);
                } else if (position == pagerAdapter.b() - 1) {
                    tutorialNavigateButton.setText(R.string.done);
                } else {
                    tutorialNavigateButton.setText(R.string.next);
                }
            }

            @Override
            public void b(int state) {

            }
        });

        return view;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
    }

    /**
     * Moves back one page. From the first page it finishes the host activity.
     */
    public void goToPreviousPage() {

        int currentItemIndex = tutorialViewPager.getCurrentItem() - 1;

        if (currentItemIndex < 0) {
            n().finish();
        } else {
            tutorialViewPager.setCurrentItem(currentItemIndex);
        }

    }

    @Override
    public void g() {
        super.g();
        unbinder.a();
    }

    @OnClick
    public void onNavigationButtonClicked() {
        // The last page finishes the host activity; any other page advances by one.
        if (tutorialViewPager.getCurrentItem() == pagerAdapter.b() - 1) {
            n().finish();
        } else {
            tutorialViewPager.setCurrentItem(tutorialViewPager.getCurrentItem() + 1);
        }
    }

}
