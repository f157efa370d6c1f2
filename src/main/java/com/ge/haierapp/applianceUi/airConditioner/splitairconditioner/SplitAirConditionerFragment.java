/*
 * Notification screen for the split air conditioner; it supplies only the notification type "14".
 */
package com.ge.haierapp.applianceUi.airConditioner.splitairconditioner;

import com.ge.haierapp.applianceUi.airConditioner.NotificationFragment;

public class SplitAirConditionerFragment extends NotificationFragment {
    private String TAG = SplitAirConditionerFragment.class.getSimpleName();

    @Override
    protected String getNotificationType() {
        return "14";
    }

}
