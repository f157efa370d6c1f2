/*
 * Compound welcome-screen view. It inflates a layout into itself, hides its three line images, and
 * sets an appliance image chosen from the appliance the commissioning screen has saved. All three
 * constructors route through initViews, so the image fields are filled before any other method can
 * run. showRings later gives the three ring images their drawable.
 */
package com.ge.haierapp.viewUtility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ge.haierapp.R;
import com.ge.haierapp.commissioning.CommissioningSelectApplianceActivity;

public class FrameAnimWelcome extends LinearLayout {

    public FrameAnimWelcome(Context context) {
        super(context);
        initViews(context, null);
    }

    public FrameAnimWelcome(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public FrameAnimWelcome(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }

    ImageView ringImage1;
    ImageView ringImage2;
    ImageView ringImage3;
    ImageView lineImage1;
    ImageView lineImage2;
    ImageView lineImage3;
    ImageView applianceImage;

    /**
     * All three rings get the same drawable. The fields are filled by initViews during
     * construction.
     */
    public void showRings()
    {
        ringImage1.setImageResource(R.drawable.img_welcome_screen_ring);
        ringImage2.setImageResource(R.drawable.img_welcome_screen_ring);
        ringImage3.setImageResource(R.drawable.img_welcome_screen_ring);
    }

    public void initViews(Context context, AttributeSet attrs) {

        //
        // Inflate the view
        //
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this layout as root and attach set to true, the inflated children become children
        // of this LinearLayout, and the call returns this layout, so the lookups below search
        // those children.
        View view = inflater.inflate(R.layout.include_anim_welcome, this, true);

        applianceImage = (ImageView)view.findViewById(R.id.imageView2);

        ringImage1 = (ImageView)view.findViewById(R.id.anim_welcome_ring1);
        ringImage2 = (ImageView)view.findViewById(R.id.anim_welcome_ring2);
        ringImage3 = (ImageView)view.findViewById(R.id.anim_welcome_ring3);
        lineImage1 = (ImageView)view.findViewById(R.id.anim_welcome_line1);
        lineImage2 = (ImageView)view.findViewById(R.id.anim_welcome_line2);
        lineImage3 = (ImageView)view.findViewById(R.id.anim_welcome_line3);

        // The line images start hidden, and nothing in this class shows them again.
        lineImage1.setVisibility(View.GONE);
        lineImage2.setVisibility(View.GONE);
        lineImage3.setVisibility(View.GONE);

        //
        // set appliance icon
        //

        switch (CommissioningSelectApplianceActivity.loadSelectedAppliance(context))
        {
            // Only these three appliance types set an icon. Any other value leaves whatever image
            // the layout itself defines.
            case ComfortWAC:
            {
                applianceImage.setImageResource(R.drawable.img_commissioning_ani_wac);
                break;
            }
            case ComfortSplitAC:
            {
                applianceImage.setImageResource(R.drawable.img_commissioning_ani_split_ac);
                break;
            }
            case GeoSpring:
            {
                applianceImage.setImageResource(R.drawable.img_commissioning_ani_geospring);
                break;
            }
        }

    }
}
