/*
 * Mutable holder for a connection snapshot; networkType defaults to 1, which ConnectionManager
 * treats as not connected, and ssid defaults to an empty string.
 */
package com.ge.commonframework.connection;

public class NetworkState
{
    private String label = "";
    private String ssid = "";
    private String detail = "";
    private int networkType = 1;


    /**
     * @return int network type
     */
    public int getNetworkType()
    {
        return networkType;
    }

    /**
     * @param networkType
     */
    public void setNetworkType( int networkType )
    {
        this.networkType = networkType;
    }


    /**
     * @param ssid
     */
    public void setSsid( String ssid )
    {
        this.ssid = ssid;
    }
}
