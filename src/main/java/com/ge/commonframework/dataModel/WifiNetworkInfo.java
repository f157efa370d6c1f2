/*
 * Describes one Wi-Fi network by its SSID and its security mode text, plus a selected flag for a
 * list. The fields start as "" and false, so a network built with the empty constructor reads as
 * blank rather than null.
 */
package com.ge.commonframework.dataModel;

/**
 * One Wi-Fi network as the appliance's Wi-Fi module reports it (GET networks) or as the user names
 * it: its SSID, its security mode as the module writes it ("Disabled", "WEP", "WPA_AES_PSK",
 * "WPA_TKIP_PSK", "WPA2_AES_PSK", "WPA2_TKIP_PSK", "WPA2_MIXED_PSK") and whether it is the row the
 * user picked in a list.
 */
public class WifiNetworkInfo {

    private String ssid = "";
    private String securityMode = "";
    private boolean selected = false;

    public WifiNetworkInfo() {
    }

    /**
     * Leaves selected false; null arguments are stored as given.
     */
    public WifiNetworkInfo(String ssid, String securityMode) {
        this.ssid = ssid;
        this.securityMode = securityMode;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getSecurityMode() {
        return securityMode;
    }

    public void setSecurityMode(String securityMode) {
        this.securityMode = securityMode;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
