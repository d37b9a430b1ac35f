/*
 * Hosts the Unity player and keeps a connectivity receiver registered from onCreate to onDestroy.
 * The receiver is given the activity so that network changes come back through OnConnectChanged to
 * the game.
 */
package com.garvevia.match3.casual;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.garvevia.match3.casual.cuid.IDs;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The launcher: the Unity player, plus the network state that it passes on to the game.
 */
public class MainActivity extends UnityPlayerActivity {
    private NetWorkStateReceiver m_netWorkStateReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IDs.instance.init(this);
        m_netWorkStateReceiver = new NetWorkStateReceiver(this);
        registerReceiver(m_netWorkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        // Unregistering a receiver that is not registered throws, so the field is cleared once it
        // has been unregistered.
        if (m_netWorkStateReceiver != null) {
            unregisterReceiver(m_netWorkStateReceiver);
            m_netWorkStateReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Unity gets the state as the argument of Launch.OnConnectChanged; the tests expect
     * "connected" or "none".
     */
    public void OnConnectChanged(String state) {
        UnityPlayer.UnitySendMessage("Launch", "OnConnectChanged", state);
    }
}
