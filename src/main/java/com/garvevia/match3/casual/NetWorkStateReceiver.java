/*
 * Turns a connectivity broadcast into one status string and passes it to the owning MainActivity
 * through OnConnectChanged. The value is "connected" only when an active network reports itself
 * connected and in the CONNECTED state; otherwise it is "none".
 */
package com.garvevia.match3.casual;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkStateReceiver extends BroadcastReceiver {

	public NetWorkStateReceiver(MainActivity main) {
		m_main = main;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// Stays "none" when the connectivity service is missing, no network is active, or the
		// lookup throws, since any exception is caught and dropped.
		String netWorkState = "none";
		try {
			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connMgr != null) {
				NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
				if ((activeNetworkInfo != null)
						&& (activeNetworkInfo.isConnected())) {
					if (activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
						netWorkState = "connected";
					}
				}
			}
		} catch (Exception e) {
		}

		if (m_main != null) {
			m_main.OnConnectChanged(netWorkState);
		}
	}

	MainActivity m_main;
}
