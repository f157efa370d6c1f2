/*
 * Serializable holder for one form's settings as parsed from the server config.
 */
package com.jalsanex.nebulacxsdk;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Data holder class
 */
class Form implements Serializable {

    /**
     * Stays 0 when the config omits formId.
     */
    private int formId;
    /**
     * Null when the config gives no formType.
     */
    private FormType formType;
    private InvitationData invitation;
    /**
     * Keys are trigger kinds and values are the matching rule objects, such as a LongCondition for
     * TimeInForeground or a RuleHolder for Generic; null when the config had no triggerData.
     */
    private HashMap<TriggerType, Object> triggers;

    private String formHtmlUrl;
    private String title;
    private String titleTextColor;
    private String titleBackgroundColor;

    public int getFormId() {
        return formId;
    }

    public void setFormId(int formId) {
        this.formId = formId;
    }

    public void setInvitation(InvitationData invitation) {
        this.invitation = invitation;
    }

    public void setFormType(FormType formType) {
        this.formType = formType;
    }
    public void setFormHtmlUrl(String formHtmlUrl) {
        this.formHtmlUrl = formHtmlUrl;
    }

    public void setTriggers(HashMap<TriggerType, Object> triggers) {
        this.triggers = triggers;
    }

    public String getFormHtmlUrl() {
        return formHtmlUrl;
    }

    public void setTitle(String formTitle) {
        this.title = formTitle;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitleTextColor(String formTitleTextColor) {
        this.titleTextColor = formTitleTextColor;
    }

    public String getTitleTextColor() {
        return titleTextColor;
    }

    public void setTitleBackgroundColor(String formTitleBackgroundColor) {
        this.titleBackgroundColor = formTitleBackgroundColor;
    }

    public String getTitleBackgroundColor() {
        return titleBackgroundColor;
    }
}
