/*
 * Runs a paged help sequence inside the commissioning flow. onCreateView connects a ViewPager to
 * ShowMeHowAdapter, which builds each page fragment by position on demand, and keeps the dot
 * images in step with the selected page. The host calls goBack to step the pager backward. Leaving
 * goes through the CommissioningView listener, which is set in onAttach and cleared in onDetach.
 * getCount, the getItem cases, the dot fields and the onPageSelected cases all assume the same
 * page count.
 */
package com.ge.haierapp.commissioning.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ge.haierapp.R;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.commissioning.CommissioningView;

/**
 * Six-page walkthrough in a ViewPager, with one indicator dot per page. Going back from the first
 * page, or tapping exit, calls showPreviousStep on the host.
 */
public class ShowMeHowFragment extends TrackedFragment {
    private CommissioningView listener;
    private ViewPager pager;
    /**
     * Assigned in onCreateView and rewritten on every page change; the number of dot fields must
     * match the adapter's page count.
     */
    private ImageView firstDot = null;
    private ImageView secondDot = null;
    private ImageView thirdDot = null;
    private ImageView fourthDot = null;
    private ImageView fifthDot = null;
    private ImageView sixthDot = null;

    public ShowMeHowFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.activity_commissioning_show_me_how, container, false);

        pager = (ViewPager)view.findViewById(R.id.pager);
        firstDot = (ImageView)view.findViewById(R.id.dot1);
        secondDot = (ImageView)view.findViewById(R.id.dot2);
        thirdDot = (ImageView)view.findViewById(R.id.dot3);
        fourthDot = (ImageView)view.findViewById(R.id.dot4);
        fifthDot = (ImageView)view.findViewById(R.id.dot5);
        sixthDot = (ImageView)view.findViewById(R.id.dot6);

        // The adapter is given this fragment's child manager, not the activity's fragment manager.
        pager.setAdapter(new ShowMeHowAdapter(getChildFragmentManager()));

        // Page 0 is filled here because the change listener is added afterwards and only reports
        // later selections.
        firstDot.setImageResource(R.drawable.img_dot_filled);
        secondDot.setImageResource(R.drawable.img_dot_empty);
        thirdDot.setImageResource(R.drawable.img_dot_empty);
        fourthDot.setImageResource(R.drawable.img_dot_empty);
        fifthDot.setImageResource(R.drawable.img_dot_empty);
        sixthDot.setImageResource(R.drawable.img_dot_empty);

        view.findViewById(R.id.show_me_how_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showPreviousStep();
            }
        });

        // Only onPageSelected does any work; the scroll callbacks are left empty.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageSelected(int position) {
                // Exactly one dot is filled per case; for example, position 3 fills fourthDot and
                // empties the other five. A position outside 0 to 5 matches no case and leaves the
                // dots unchanged.
                switch(position) {
                    case 0:
                        firstDot.setImageResource(R.drawable.img_dot_filled);
                        secondDot.setImageResource(R.drawable.img_dot_empty);
                        thirdDot.setImageResource(R.drawable.img_dot_empty);
                        fourthDot.setImageResource(R.drawable.img_dot_empty);
                        fifthDot.setImageResource(R.drawable.img_dot_empty);
                        sixthDot.setImageResource(R.drawable.img_dot_empty);
                        break;
                    case 1:
                        firstDot.setImageResource(R.drawable.img_dot_empty);
                        secondDot.setImageResource(R.drawable.img_dot_filled);
                        thirdDot.setImageResource(R.drawable.img_dot_empty);
                        fourthDot.setImageResource(R.drawable.img_dot_empty);
                        fifthDot.setImageResource(R.drawable.img_dot_empty);
                        sixthDot.setImageResource(R.drawable.img_dot_empty);
                        break;
                    case 2:
                        firstDot.setImageResource(R.drawable.img_dot_empty);
                        secondDot.setImageResource(R.drawable.img_dot_empty);
                        thirdDot.setImageResource(R.drawable.img_dot_filled);
                        fourthDot.setImageResource(R.drawable.img_dot_empty);
                        fifthDot.setImageResource(R.drawable.img_dot_empty);
                        sixthDot.setImageResource(R.drawable.img_dot_empty);
                        break;
                    case 3:
                        firstDot.setImageResource(R.drawable.img_dot_empty);
                        secondDot.setImageResource(R.drawable.img_dot_empty);
                        thirdDot.setImageResource(R.drawable.img_dot_empty);
                        fourthDot.setImageResource(R.drawable.img_dot_filled);
                        fifthDot.setImageResource(R.drawable.img_dot_empty);
                        sixthDot.setImageResource(R.drawable.img_dot_empty);
                        break;
                    case 4:
                        firstDot.setImageResource(R.drawable.img_dot_empty);
                        secondDot.setImageResource(R.drawable.img_dot_empty);
                        thirdDot.setImageResource(R.drawable.img_dot_empty);
                        fourthDot.setImageResource(R.drawable.img_dot_empty);
                        fifthDot.setImageResource(R.drawable.img_dot_filled);
                        sixthDot.setImageResource(R.drawable.img_dot_empty);
                        break;
                    case 5:
                        firstDot.setImageResource(R.drawable.img_dot_empty);
                        secondDot.setImageResource(R.drawable.img_dot_empty);
                        thirdDot.setImageResource(R.drawable.img_dot_empty);
                        fourthDot.setImageResource(R.drawable.img_dot_empty);
                        fifthDot.setImageResource(R.drawable.img_dot_empty);
                        sixthDot.setImageResource(R.drawable.img_dot_filled);
                        break;
                }
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (CommissioningView) getActivity();
        } catch (ClassCastException e) {
            // The container activity does not implement the interface
        }
    }

    /**
     * On page 0, backing out leaves the walkthrough through the host. On a later page it steps
     * back one page, for example from 4 to 3, and the selection change then moves the filled dot.
     */
    public void goBack() {
        if (pager.getCurrentItem() == 0) {
            listener.showPreviousStep();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * A FragmentStatePagerAdapter saves and destroys page fragments that scroll out of range, then
     * rebuilds them through getItem when they return.
     */
    private class ShowMeHowAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
        public ShowMeHowAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 5 each get a new page instance; any other position falls through and
            // returns null.
            TrackedFragment fragment = null;

            switch (position) {
                case 0:
                    fragment = new ShowMeHowPage1Fragment();
                    break;
                case 1:
                    fragment = new ShowMeHowPage2Fragment();
                    break;
                case 2:
                    fragment = new ShowMeHowPage3Fragment();
                    break;
                case 3:
                    fragment = new ShowMeHowStep4Fragment();
                    break;
                case 4:
                    fragment = new ShowMeHowStep5Fragment();
                    break;
                case 5:
                    fragment = new ShowMeHowStep6Fragment();
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Must equal the number of getItem cases and of dot views, which are six each.
            return 6;
        }
    }
}
