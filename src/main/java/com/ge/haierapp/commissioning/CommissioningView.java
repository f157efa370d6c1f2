package com.ge.haierapp.commissioning;

/**
 * The host of the commissioning screens: CommissioningComfortSplitMainActivity (split air
 * conditioner flow) and CommissioningGeoSpringMainActivity (water heater flow) implement it, and
 * every fragment of commissioning/ talks to its activity through it. Several names do not say what
 * the flows do with them; each method says here what both activities do.
 */
public interface CommissioningView {

    /** Shows the next step of the flow (or the dashboard after the last one). */
    void goBack();

    /** Shows the previous step of the flow. */
    void showProgress();

    /** Shows the given step, sliding in from the right when forward is true. */
    void setStepEnabled(int stepId, boolean forward);

    /** Shows the connection-failed step now (0) or after that many milliseconds. */
    void setStep(int delayMillis);

    /** Shows the connected step now (0) or after that many milliseconds. */
    void setIconResource(int delayMillis);

    /** Keeps the password of the appliance's Wi-Fi module for the module requests. */
    void setStatusText(String apPassword);

    /** Keeps the SSID of the home network the appliance is to join. */
    void showMessage(String ssid);

    /** Keeps the passphrase of the home network. */
    void setInputHint(String passphrase);

    /** Keeps the security mode of the home network. */
    void showDialogMessage(String securityMode);

    /** The security mode kept by showDialogMessage. */
    String getSelectedValue();

    /** The provisioning token fetched from the cloud; "" until it came. */
    String getInputText();

    /**
     * The connection progress: 0 idle, 1 network list asked, 2 mac id read, 3 network sent, 4-5
     * token being sent, 6 token sent, 7 chat server connecting, 8 roster read, 9 appliance
     * online and its values asked, 10 connected, 11 the appliance answered with an error,
     * 12 the appliance never came online.
     */
    int getCurrentStep();

    /** Checks the given model number with the cloud (water heater flow; the split flow ignores it). */
    void setTitle(String modelNumber);

    /** Watches the phone's connectivity and fetches a provisioning token once it is online. */
    void hideProgress();

    /** Stops watching connectivity. */
    void showPreviousScreen();

    /** Stops fetching the provisioning token. */
    void hideSpinner();

    /** Watches the phone's Wi-Fi until it joined the network of the appliance's Wi-Fi module. */
    void disableNext();

    /** Stops watching the phone's Wi-Fi. */
    void showError();

    /** Asks the module for its network list, then for its mac id. */
    void enableNext();

    /** Asks the module for its network list again. */
    void finishFlow();

    /** Shows the network list the module gave, with an "Other" row, on the network list step. */
    void hideError();

    /** Sends the chosen home network to the module, then the provisioning token. */
    void showSpinner();

    /** Waits for the phone to be back online, then for the appliance on the chat server. */
    void showNextScreen();

    /** Stops listening to the chat server. */
    void clearInput();

    /** Resets the connection progress to idle. */
    void restartFlow();
}
