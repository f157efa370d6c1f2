/*
 * Turns connectivity broadcasts into NetworkState callbacks for registered listeners. initialize
 * stores the Application and enables this receiver component. Each broadcast reaches onReceive,
 * which classifies the active network as 1 for not connected, 2 for Wi-Fi with its SSID, or 3 for
 * cellular, and passes the state to every listener. Listeners and the application are static, so
 * any receiver instance the system creates shares them with getInstance. AppCloseObserver disables
 * the component when the app's task is removed.
 */
package com.ge.commonframework.connection;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class ConnectionManager extends
    BroadcastReceiver
{
    /**
     * Keyed by listener.toString(), so two listeners with the same string replace each other; for
     * objects without their own toString, the key includes the identity hash.
     */
    private static HashMap<String, ConnectionListener> listeners = new HashMap<String, ConnectionListener>();

    private static ConnectionManager instance = new ConnectionManager();

    private static Application application = null;


    /**
     * @return an instance of the this class.
     */
    public static ConnectionManager getInstance()
    {
        return instance;
    }

    /**
     * Notifies all listeners of new connection state
     */
    private void notifyListeners( NetworkState networkState )
    {
        // Iterating over a copy lets a listener add or remove listeners during its callback
        // without a ConcurrentModificationException.
        HashMap<String, ConnectionListener> tempListeners = (HashMap<String, ConnectionListener>) listeners.clone();

        for( Map.Entry<String, ConnectionListener> entry : tempListeners.entrySet() )
        {
            ConnectionListener listener = (ConnectionListener) entry.getValue();

            // network type 1: not connected
            if( networkState.getNetworkType() == 1 )
            {
                listener.onNetworkDisconnected( networkState );
            }
            else
            {
                listener.onNetworkConnected( networkState );
            }
        }
    }

    /**
     * Stores the application and enables this receiver.
     */
    public void initialize( Application application )
    {
        ConnectionManager.application = application;
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        ConnectionManager.application.getPackageManager()
                .setComponentEnabledSetting( new ComponentName( ConnectionManager.application,
                                                                ConnectionManager.class ),
                                             PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                             PackageManager.DONT_KILL_APP );
    }

    /**
     * Registers a listener to be notified of connectivity changes.
     *
     * @param listener
     */
    public void addListener( ConnectionListener listener )
    {
        if( listener != null )
        {
            listeners.put( listener.toString(), listener );
        }
    }

    /**
     * Disables this receiver
     */
    public void disable()
    {
        // Does nothing before initialize has stored an application.
        if( application != null )
        {
            application.getPackageManager()
                    .setComponentEnabledSetting( new ComponentName( application, ConnectionManager.class ),
                                                 PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                                 PackageManager.DONT_KILL_APP );
        }
    }

    /**
     * Unregisters a listener.
     *
     * @param listener
     */
    public void removeListener( ConnectionListener listener )
    {
        listeners.remove( listener.toString() );
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {

        NetworkState networkState = new NetworkState();
        WifiManager wifiManager = null;
        WifiInfo wifiInfo = null;

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService( Context.CONNECTIVITY_SERVICE );

        try
        {
            // network types: 1 not connected, 2 wifi, 3 cellular
            if( cm.getActiveNetworkInfo() != null )
            {

                if( cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI )
                {
                    wifiManager = (WifiManager) context.getSystemService( Context.WIFI_SERVICE );
                    wifiInfo = wifiManager.getConnectionInfo();
                    networkState.setNetworkType( 2 );
                    // The SSID is stored exactly as getSSID returns it.
                    networkState.setSsid( wifiInfo.getSSID() );
                }
                else if( cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE )
                {
                    networkState.setNetworkType( 3 );
                }
                else
                {
                    // Any type other than Wi-Fi or mobile, for example Ethernet, falls to type 1
                    // and is reported to listeners as a disconnection.
                    networkState.setNetworkType( 1 );
                }
            }
            else
            {
                networkState.setNetworkType( 1 );
            }

            // An exception from a listener ends the loop, so listeners after it miss this change,
            // and the catch below discards the exception.
            notifyListeners( networkState );
        }
        catch( Exception e )
        {
        }
    }

    public static class AppCloseObserver extends Service
    {
        @Override
        public IBinder onBind( Intent arg0 )
        {
            // Binding always throws, so the service is usable only when started, which is how
            // onTaskRemoved can reach it.
            throw new UnsupportedOperationException( "Not yet implemented" );
        }


        @Override
        public void onCreate()
        {
            super.onCreate();
        }


        @Override
        public void onTaskRemoved( Intent rootIntent )
        {
            // disable the receiver when the app's task is removed
            ConnectionManager.getInstance().disable();
            super.onTaskRemoved( rootIntent );
        }


    }

}
