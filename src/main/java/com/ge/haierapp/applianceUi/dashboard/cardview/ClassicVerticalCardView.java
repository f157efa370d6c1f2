/*
 * Draws an appliance card with a background image, an online and an offline layout, and up to
 * three key/value status rows. init inflates the vertical classic layout and binds the fields.
 * updateStatus sets the background image from the given resource, setOnOffline shows exactly one
 * of the two layouts, and setDisplayData fills or hides the rows.
 */
package com.ge.haierapp.applianceUi.dashboard.cardview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;

import com.ge.haierapp.R;
import com.ge.haierapp.applianceUi.dashboard.model.DashboardItem;

import java.util.ArrayList;
import java.util.List;

public class ClassicVerticalCardView extends BaseApplianceCardView {
    @BindView(R.id.layoutOnline) View layoutOnline;
    @BindView(R.id.layoutOffline) View layoutOffline;
    @BindView(R.id.nickName) TextView textViewNickName;
    @BindViews({R.id.status1row, R.id.status2row, R.id.status3row}) List<View> viewStatusRows;
    @BindViews({R.id.status1key, R.id.status2key, R.id.status3key}) List<TextView> textViewListKey;
    @BindViews({R.id.status1value, R.id.status2value, R.id.status3value}) List<TextView> textViewValues;
    @BindView(R.id.card_background_image) ImageView cardBackgroundImage;

    @BindColor(android.R.color.transparent) int transparent;

    public ClassicVerticalCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setStatusIcon(TextView textView, int iconResource){
        // Zero clears any earlier icon; any other id is sized to the status text dimension and
        // drawn to the right of the value text.
        if(iconResource != 0){
            int vectorSize = getContext().getResources().getDimensionPixelSize(R.dimen.card_status_text_size);
            Drawable vectorDrawableOnful = AppCompatDrawableManager.get().getDrawable(getContext(), iconResource);
            vectorDrawableOnful.setBounds(0, 0, vectorSize, vectorSize);
            textView.setCompoundDrawables(null,null,vectorDrawableOnful,null);
        }else{
            textView.setCompoundDrawables(null,null,null,null);
        }
    }

    @Override
    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.include_card_view_vertical_classic, this, true);
        ButterKnife.bind(this);

        setBackgroundColor(transparent);
    }

    @Override
    protected void updateStatus(int resourceId, boolean isAvailable) {
        // The isAvailable flag plays no part here; only the resource id decides the image.
        cardBackgroundImage.setImageResource(resourceId);
    }

    @Override
    protected void setDisplayData(ArrayList<DashboardItem.StatusRow> statusRows) {
        // Only three slots exist on this card, so a fourth status row, such as the demand-response
        // entry WacDashboardItem can add, is not shown. When there are fewer rows, the spare slots
        // are hidden.
        for (int i =0; i < viewStatusRows.size(); i++) {
            if(statusRows.size() > i){
                viewStatusRows.get(i).setVisibility(View.VISIBLE);
                textViewListKey.get(i).setText(statusRows.get(i).key);
                textViewValues.get(i).setText(statusRows.get(i).value);
                setStatusIcon(textViewValues.get(i), statusRows.get(i).iconRes);
            }else {
                viewStatusRows.get(i).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void setNickName(String nickName) {
        textViewNickName.setText(nickName);
    }

    @Override
    protected void setOnOffline(boolean onoffline) {
        // True shows the online layout and hides the offline one, and false does the reverse, so
        // the two are never visible together.
        layoutOnline.setVisibility(onoffline ? View.VISIBLE : View.GONE);
        layoutOffline.setVisibility(onoffline ? View.GONE : View.VISIBLE);
    }
}
