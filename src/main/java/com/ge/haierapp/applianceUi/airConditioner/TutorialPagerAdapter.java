/*
 * Supplies the pages of an air conditioner tutorial to a ViewPager, with one inflated layout per
 * position. instantiateItem picks the layout from layoutIds, fills in sample temperature text on
 * some pages through populateTutorialPage, and adds the page to the container. destroyItem removes
 * the page again. The page view itself is the key object that isViewFromObject compares.
 */
package com.ge.haierapp.applianceUi.airConditioner;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ge.haierapp.R;

public class TutorialPagerAdapter extends PagerAdapter {
    /**
     * Eight pages. The same temp-status layout is used at positions 2 and 4, so
     * populateTutorialPage tells them apart by position. getCount reads this length, so adding
     * entries here adds pages.
     */
    private int layoutIds[] = {R.layout.fragment_airconditioner_tutorial_first,
            R.layout.fragment_airconditioner_tutorial_second,
            R.layout.fragment_airconditioner_tutorial_main_temp_status,
            R.layout.fragment_airconditioner_tutorial_fourth,
            R.layout.fragment_airconditioner_tutorial_main_temp_status,
            R.layout.fragment_airconditioner_tutorial_sixth,
            R.layout.fragment_airconditioner_tutorial_seventh,
            R.layout.fragment_airconditioner_tutorial_eighth};

    private Context context;

    public TutorialPagerAdapter(Context context) {
        this.context = context;
    }

    private int getLayoutId(int position) {
        if (position < 0 || position >= layoutIds.length) {
            // out of range: fall back to the first page
            return R.layout.fragment_airconditioner_tutorial_first;
        }
        return layoutIds[position];
    }

    /**
     * Only positions 2, 4, 5 and 7 are changed; other pages appear as inflated. Each sample
     * reading is a bold number followed by a bold superscript "°F" at a quarter of the text size.
     * Pages 2, 4 and 7 add the room-temperature label at a fifth of the size and write to
     * current_temp_status, while page 5 writes only the number and unit to edit_temperature.
     */
    private void populateTutorialPage(ViewGroup layout, int position){
        TextView tempStatus;
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (position == 2){
            SpannableString mediumSpannable= new SpannableString("78");
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the bold style from spreading to the text appended
            // after it in the builder.
            mediumSpannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, mediumSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(mediumSpannable);


            SpannableString spannable= new SpannableString("°F");
            spannable.setSpan(new SuperscriptSpan(), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new RelativeSizeSpan(0.25f), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(spannable);

            SpannableString subStringSpannable= new SpannableString(context.getString(R.string.air_conditioner_circle_room_temperature));
            subStringSpannable.setSpan(new RelativeSizeSpan(0.2f), 0, context.getString(R.string.air_conditioner_circle_room_temperature).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(subStringSpannable);
            tempStatus = (TextView) layout.findViewById(R.id.current_temp_status);
            tempStatus.setText(builder);
        } else if (position == 4){
            SpannableString mediumSpannable= new SpannableString("74");
            mediumSpannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, mediumSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(mediumSpannable);


            SpannableString spannable= new SpannableString("°F");
            spannable.setSpan(new SuperscriptSpan(), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new RelativeSizeSpan(0.25f), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(spannable);

            SpannableString subStringSpannable= new SpannableString(context.getString(R.string.air_conditioner_circle_room_temperature));
            subStringSpannable.setSpan(new RelativeSizeSpan(0.2f), 0, context.getString(R.string.air_conditioner_circle_room_temperature).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(subStringSpannable);
            tempStatus = (TextView) layout.findViewById(R.id.current_temp_status);

            tempStatus.setText(builder);
            // Position 4 shares its layout with position 2, so its guide message is replaced here
            // to give that page its own text.
            TextView tutorialGuide = (TextView) layout.findViewById(R.id.tutorialGuideMessage);
            tutorialGuide.setText(R.string.air_conditioner_schedule_tutorial_fifth_page_body_text);

        } else if (position == 5) {
            SpannableString mediumSpannable= new SpannableString("82");
            mediumSpannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, mediumSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(mediumSpannable);


            SpannableString spannable= new SpannableString("°F");
            spannable.setSpan(new SuperscriptSpan(), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new RelativeSizeSpan(0.25f), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(spannable);

            TextView tutorialGreenCircleTextView = (TextView)layout.findViewById(R.id.edit_temperature);
            tutorialGreenCircleTextView.setText(builder);
        } else if ( position == 7 ){
            SpannableString spannable2 = new SpannableString("82");
            spannable2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spannable2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(spannable2);

            SpannableString spannable= new SpannableString("°F");
            spannable.setSpan(new SuperscriptSpan(), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new RelativeSizeSpan(0.25f), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(spannable);

            SpannableString subStringSpannable= new SpannableString(context.getString(R.string.air_conditioner_circle_room_temperature));
            subStringSpannable.setSpan(new RelativeSizeSpan(0.2f), 0, context.getString(R.string.air_conditioner_circle_room_temperature).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(subStringSpannable);
            tempStatus = (TextView) layout.findViewById(R.id.current_temp_status);
            tempStatus.setText(builder);
        }

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(context);

        int layoutId = getLayoutId(position);
        // Inflated with attachToRoot false, because the page is added to the container explicitly
        // below.
        ViewGroup layout = (ViewGroup) inflater.inflate(layoutId, container, false);
        // set the data in the view
        populateTutorialPage(layout, position);
        container.addView(layout);
        return layout;
    }



    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Casts to RelativeLayout, so the root of every page layout is expected to be a
        // RelativeLayout.
        container.removeView((RelativeLayout)object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so an identity check is enough.
        return view == object;
    }

    @Override
    public int getCount() {
        return layoutIds.length;
    }
}
