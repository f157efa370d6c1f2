package com.ge.haierapp.applianceUi.dashboard.cardview;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

import com.ge.haierapp.applianceUi.dashboard.model.DashboardItem;

import java.util.ArrayList;

/**
 * Base layout for composite appliance card view.
 */
public abstract class BaseApplianceCardView extends CardView {
    /**
     * Appliance data being used in this card view.
     */
    DashboardItem data;

    /**
     * init() runs inside the base constructor, before a subclass's field initializers and
     * constructor body, so implementations must not rely on subclass fields.
     */
    public BaseApplianceCardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    protected abstract void init();

    protected abstract void updateStatus(int iconRes, boolean available);

    protected abstract void setDisplayData(ArrayList<DashboardItem.StatusRow> data);

    protected abstract void setNickName(String nickname);

    protected abstract void setOnOffline(boolean status);

    /**
     * Set data and refresh the card view elements.
     *
     * @param data Appliance data.
     */
    public void setData(DashboardItem data) {
        this.data = data;

        // data and data.status must be non-null. Only the exact string "available" counts as
        // online, and the online state is applied before the name, the status and the rows.
        setOnOffline(data.status.equals("available"));
        setNickName(data.value);
        updateStatus(data.iconRes, data.available);
        setDisplayData(data.statusRows);
    }
}
