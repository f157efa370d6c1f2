/*
 * Holds a user's appliance list as decoded from the cloud's JSON response, a user id plus
 * ApplianceItem entries, with plain getters, setters and a toString for logging.
 */
package com.ge.commonframework.https.jsonstructure;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class ApplianceList {

    /*
     * This is the list class for appliance information
     */

    public String userId;
    public ArrayList<ApplianceItem> items;

    public ArrayList<ApplianceItem> getItems() {
        return items;
    }

    public String getUserId() {
        return userId;
    }

    public void setItems(ArrayList<ApplianceItem> items) {
        this.items = items;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        // items prints through ArrayList.toString, so each ApplianceItem's own toString is used,
        // and a null list prints as null.
        return "ApplianceList{" +
                "userId='" + userId + '\'' +
                ", items=" + items +
                '}';
    }
}
