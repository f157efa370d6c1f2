/*
 * One notification type with its names, its description and an on-or-off default. defaultValue is
 * the only field with a setter.
 */
package com.ge.commonframework.https.jsonstructure.notification;

/**
 * A notification type of a product line (GET /v1/notification/{productline}); defaultValue is
 * whether it is on, until a stored preference says otherwise.
 */
public class NotificationData {

    public String name;
    public String displayName;
    public String description;
    public boolean defaultValue;

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public boolean getDefaultValue() {
        return defaultValue;
    }

    /**
     * The only setter, so a stored preference can overwrite the default while the fields as read
     * stay as they are.
     */
    public void setDefaultValue(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }
}
