/*
 * Whenever Firebase reports a token refresh, fetches the current instance-ID token and stores it
 * locally under the key "pushToken".
 */
package com.ge.haierapp;

import com.ge.commonframework.systemUtility.DataManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        DataManager.StoreDataToLocal(getApplicationContext(), "pushToken", refreshedToken);
    }
}
