/*
 * Keeps the XMPP connection in step with app visibility and network state for screens that extend
 * this activity. Each instance registers for foreground/background events and for network changes
 * when created. Resuming, coming to the foreground or regaining network while visible each try to
 * connect. Going to the background disconnects on a worker thread and, when the dashboard is on
 * top, clears every appliance's cached properties.
 */
package com.ge.haierapp.applianceUi;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ge.commonframework.appliance.ApplianceData;
import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.connection.ConnectionListener;
import com.ge.commonframework.connection.ConnectionManager;
import com.ge.commonframework.connection.NetworkState;
import com.ge.commonframework.systemUtility.AppForegroundTracker;
import com.ge.commonframework.systemUtility.DataManager;
import com.ge.commonframework.xmpp.XmppManager;
import com.ge.haierapp.applianceUi.dashboard.DashboardActivity;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ApplianceActivity extends AppCompatActivity
        implements AppForegroundTracker.AppStateListener {

    /**
     * Set when a connection is requested on resume or foreground, and cleared when backgrounding
     * starts a disconnect.
     */
    protected boolean connectPending = false;
    /**
     * Protected so subclasses can set it to false, which turns connectXmpp into a no-op.
     */
    protected boolean autoConnect = true;
    /**
     * Starts true and is updated only by connectionListener; only onAppForeground checks it.
     */
    private boolean networkAvailable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Listen to app state changes to know when xmpp should be connected
        AppForegroundTracker.getInstance().addListener(this);
        ConnectionManager.getInstance().addListener(connectionListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ConnectionManager.getInstance().removeListener(connectionListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Unlike onAppForeground, this path does not check networkAvailable.
        if (!XmppManager.getInstance().isConnected()) {
            connectPending = true;
            connectXmpp();
        }
    }

    private boolean isAutoConnect() {
        return autoConnect;
    }

    public void connectXmpp() {
        // An attempt already in progress is left alone rather than torn down by the disconnect
        // below.
        if (isAutoConnect() && !XmppManager.getInstance().isConnecting()) {
            XmppManager.getInstance().disconnect(); // Disconnect first to ensure we get a fresh connection
            try {
                // The stored value must be a JSON object with jid, jidPassword, xmppAddress and
                // xmppPort, the port held as a string. Any failure, such as a missing key, a
                // non-object value or a non-numeric port, leaves the connection closed after the
                // disconnect above.
                String credentials = DataManager.LoadDataFromLocal(getBaseContext(), "xmppCredential");
                JSONObject jsonObj = (JSONObject) new JSONTokener(credentials).nextValue();
                String jid = jsonObj.getString("jid");
                String jidPassword = jsonObj.getString("jidPassword");
                String xmppAddress = jsonObj.getString("xmppAddress");
                String xmppPort = jsonObj.getString("xmppPort");
                Integer xmppPortInt = Integer.parseInt(xmppPort);
                XmppManager.getInstance().connect(jid, jidPassword, xmppAddress, xmppPortInt);
            } catch (Exception e) {
                // Missing or malformed credentials: stay disconnected
            }
        }
    }

    @Override
    public void onAppForeground() {
        if (networkAvailable) {
            connectPending = true;
            connectXmpp();
        }
    }

    @Override
    public void onAppBackground() {
        if (XmppManager.getInstance().isConnected()) {
            // The disconnect runs off the main thread; the three null arguments reach
            // doInBackground but are ignored.
            new DisconnectTask().execute(new Void[]{null, null, null});
            connectPending = false;
        }
        String top = AppForegroundTracker.getCurrentActivityName();
        // Cached appliance properties are dropped only when the dashboard was the visible screen.
        if (top.equals(DashboardActivity.class.getSimpleName())) {
            for (ApplianceData appliance : ApplianceManager.getInstance().getApplianceList()) {
                appliance.clearProperties();
            }
        }
    }

    ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void onNetworkConnected(NetworkState networkState) {
            networkAvailable = true;
            // While in the background no reconnect happens here; onAppForeground reconnects later
            // if the network is still up.
            if (AppForegroundTracker.getInstance().isInForeground()) {
                connectXmpp();
            }
        }

        @Override
        public void onNetworkDisconnected(NetworkState networkState) {
            networkAvailable = false;
        }
    };

    private class DisconnectTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            XmppManager.getInstance().disconnect();
            return null;
        }
    }
}
