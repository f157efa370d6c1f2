/*
 * Serializable holder for an invitation's headline, body text and three button labels, plus a flag
 * for skipping the invitation.
 */
package com.jalsanex.nebulacxsdk;

import java.io.Serializable;

class InvitationData implements Serializable {
    private String invitationHeadline;
    private String invitationText;
    private String provideButtonText;
    private String declineButtonText;
    private String laterButtonText;
    /**
     * False when the config omits doSkipInvitation; the string fields stay null when their keys
     * are absent.
     */
    private boolean doSkipInvitation;

    public void setInvitationHeadline(String invitationHeadline) {
        this.invitationHeadline = invitationHeadline;
    }

    public void setDoSkipInvitation(boolean doSkipInvitation) {
        this.doSkipInvitation = doSkipInvitation;
    }

    public void setInvitationText(String invitationText) {
        this.invitationText = invitationText;
    }

    public void setProvideButtonText(String provideButtonText) {
        this.provideButtonText = provideButtonText;
    }

    public void setDeclineButtonText(String declineButtonText) {
        this.declineButtonText = declineButtonText;
    }

    public void setLaterButtonText(String laterButtonText) {
        this.laterButtonText = laterButtonText;
    }
}
