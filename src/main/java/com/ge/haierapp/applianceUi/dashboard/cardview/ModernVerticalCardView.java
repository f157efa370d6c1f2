/*
 * Draws the modern appliance card, the one DashboardAdapter builds for every position. It has a
 * title strip whose background reflects availability, online and offline layouts that both show
 * the nickname, and up to three key/value status rows. init inflates the modern vertical layout
 * and binds the fields before the other overrides use them.
 */
package com.ge.haierapp.applianceUi.dashboard.cardview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;

import com.ge.haierapp.R;
import com.ge.haierapp.applianceUi.dashboard.model.DashboardItem;

import java.util.ArrayList;
import java.util.List;

public class ModernVerticalCardView extends BaseApplianceCardView {
    @BindView(R.id.layoutOnline) LinearLayout layoutOnline;
    @BindView(R.id.layoutOffline) LinearLayout layoutOffline;
    @BindView(R.id.nickName) TextView textViewNickName;
    @BindView(R.id.offlineTitle) TextView textViewOfflineTitle;
    @BindView(R.id.applFlag) RelativeLayout applianceTitleBackground;
    @BindViews({R.id.status1row, R.id.status2row, R.id.status3row}) List<View> viewStatusRows;
    @BindViews({R.id.status1key, R.id.status2key, R.id.status3key}) List<TextView> textViewListKey;
    @BindViews({R.id.status1value, R.id.status2value, R.id.status3value}) List<TextView> textViewValues;

    @BindColor(android.R.color.transparent) int transparent;

    public ModernVerticalCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setStatusIcon(TextView textView, int iconResource){
        // Same icon rule as the other cards: zero clears the drawables, and any other id is sized
        // to the status text dimension.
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
        LayoutInflater.from(getContext()).inflate(R.layout.include_card_view_vertical_modern, this, true);
        ButterKnife.bind(this);

        setBackgroundColor(transparent);
    }

    @Override
    protected void updateStatus(int resourceId, boolean isAvailable) {
        Drawable drawable;

        boolean canUseAND6Theme = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

        // The resourceId argument is overwritten, so the caller's id never reaches the drawable
        // lookup. isAvailable true picks the normal title selector, and false picks the offline
        // one.
        resourceId = isAvailable ? R.drawable.selector_vertical_modern_card_title : R.drawable.selector_vertical_modern_card_title_offline;

        // API 23 and up use the theme-aware getDrawable with a null theme.
        if (canUseAND6Theme) {
            drawable = getContext().getResources().getDrawable(resourceId, null);
        } else {
            drawable = getContext().getResources().getDrawable(resourceId);
        }
        applianceTitleBackground.setBackground(drawable);
    }

    @Override
    protected void setDisplayData(ArrayList<DashboardItem.StatusRow> statusRows) {
        // Example: four status rows (three readings plus a demand-response entry) fill all three
        // slots, and the fourth row is not shown. One row shows slot 0 and hides slots 1 and 2.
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
        // The offline layout has its own title, so the nickname is written to both titles and
        // stays correct whichever layout setOnOffline shows.
        textViewOfflineTitle.setText(nickName);
    }

    @Override
    protected void setOnOffline(boolean onoffline) {
        // Exactly one of the two layouts is visible at a time.
        layoutOnline.setVisibility(onoffline ? View.VISIBLE : View.GONE);
        layoutOffline.setVisibility(onoffline ? View.GONE : View.VISIBLE);
    }
}
