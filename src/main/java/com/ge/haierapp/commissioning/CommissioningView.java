package com.ge.haierapp.commissioning;

/**
 * The host of the commissioning screens: CommissioningComfortSplitMainActivity (split air
 * conditioner flow) and CommissioningGeoSpringMainActivity (water heater flow) implement it, and
 * every fragment of commissioning/ talks to its activity through it. Each method says here what
 * both activities do.
 */
public interface CommissioningView {

    /** Shows the next step of the flow (or the dashboard after the last one). */
    void showNextStep();

    /** Shows the previous step of the flow. */
    void showPreviousStep();

    /** Shows the given step, sliding in from the right when forward is true. */
    void showStep(int stepId, boolean forward);

    /** Shows the connection-failed step now (0) or after that many milliseconds. */
    void showConnectionFailed(int delayMillis);

    /** Shows the connected step now (0) or after that many milliseconds. */
    void showConnected(int delayMillis);

    /** Keeps the password of the appliance's Wi-Fi module for the module requests. */
    void setApPassword(String apPassword);

    /** Keeps the SSID of the home network the appliance is to join. */
    void setHomeSsid(String ssid);

    /** Keeps the passphrase of the home network. */
    void setHomePassphrase(String passphrase);

    /** Keeps the security mode of the home network. */
    void setHomeSecurityMode(String securityMode);

    /** The security mode kept by setHomeSecurityMode. */
    String getHomeSecurityMode();

    /** The provisioning token fetched from the cloud; "" until it came. */
    String getProvisioningToken();

    /**
     * The connection progress: 0 idle, 1 network list asked, 2 mac id read, 3 network sent, 4-5
     * token being sent, 6 token sent, 7 chat server connecting, 8 roster read, 9 appliance
     * online and its values asked, 10 connected, 11 the appliance answered with an error,
     * 12 the appliance never came online.
     */
    int getConnectionProgress();

    /** Checks the given model number with the cloud (water heater flow; the split flow ignores it). */
    void checkModelNumber(String modelNumber);

    /** Watches the phone's connectivity and fetches a provisioning token once it is online. */
    void watchConnectivity();

    /** Stops watching connectivity. */
    void stopWatchingConnectivity();

    /** Stops fetching the provisioning token. */
    void stopFetchingProvisioningToken();

    /** Watches the phone's Wi-Fi until it joined the network of the appliance's Wi-Fi module. */
    void watchWifiForModule();

    /** Stops watching the phone's Wi-Fi. */
    void stopWatchingWifi();

    /** Asks the module for its network list, then for its mac id. */
    void requestModuleNetworks();

    /** Asks the module for its network list again. */
    void requestModuleNetworksAgain();

    /** Shows the network list the module gave, with an "Other" row, on the network list step. */
    void showModuleNetworks();

    /** Sends the chosen home network to the module, then the provisioning token. */
    void sendHomeNetwork();

    /** Waits for the phone to be back online, then for the appliance on the chat server. */
    void awaitApplianceOnline();

    /** Stops listening to the chat server. */
    void stopListeningToChatServer();

    /** Resets the connection progress to idle. */
    void resetConnectionProgress();
}
