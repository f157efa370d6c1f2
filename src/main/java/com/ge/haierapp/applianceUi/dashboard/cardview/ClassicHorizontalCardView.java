/*
 * Draws an appliance card with a title strip and up to four key/value status rows. init inflates
 * the horizontal classic layout into this view and binds the annotated fields through ButterKnife,
 * and that must happen before the other overrides touch those fields. updateStatus paints the
 * title strip with the given drawable, and setDisplayData fills or hides the rows.
 */
package com.ge.haierapp.applianceUi.dashboard.cardview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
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

public class ClassicHorizontalCardView extends BaseApplianceCardView {
    @BindView(R.id.nickName) TextView textViewNickName;
    @BindView(R.id.applFlag) RelativeLayout applianceTitleBackground;
    @BindViews({R.id.status1row, R.id.status2row, R.id.status3row, R.id.status4row}) List<View> viewStatusRows;
    @BindViews({R.id.status1key, R.id.status2key, R.id.status3key, R.id.status4key}) List<TextView> textViewListKey;
    @BindViews({R.id.status1value, R.id.status2value, R.id.status3value, R.id.status4value}) List<TextView> textViewValues;

    @BindColor(android.R.color.transparent) int transparent;

    public ClassicHorizontalCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setStatusIcon(TextView textView, int iconResource){
        // A zero resource id clears all compound drawables, so a reused row without an icon loses
        // the previous one. Any other id is scaled to a square the size of the status text
        // dimension and drawn to the right of the value text.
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
        LayoutInflater.from(getContext()).inflate(R.layout.include_card_view_horizontal_classic, this, true);
        // Binding must follow inflation, since the bound ids only exist once the layout is
        // attached. It also fills in the transparent color, so the next line depends on this one.
        ButterKnife.bind(this);

        setBackgroundColor(transparent);
    }

    @Override
    protected void setOnOffline(boolean onoffline) {

    }

    @Override
    protected void updateStatus(int resourceId, boolean isAvailable) {
        Drawable drawable;

        // From API 23 the two-argument getDrawable is used with a null theme; older versions fall
        // back to the single-argument form.
        boolean canUseAND6Theme = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

        if (canUseAND6Theme) {
            drawable = getContext().getResources().getDrawable(resourceId, null);
        } else {
            drawable = getContext().getResources().getDrawable(resourceId);
        }
        applianceTitleBackground.setBackground(drawable);
    }

    @Override
    protected void setDisplayData(ArrayList<DashboardItem.StatusRow> statusRows) {
        // The loop walks the four bound rows, not the data. With two status rows, slots 0 and 1
        // are shown and filled and slots 2 and 3 are hidden; data beyond the fourth row is
        // dropped.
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
}
