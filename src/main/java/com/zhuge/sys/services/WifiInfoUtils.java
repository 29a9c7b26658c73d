/*
 * Looks up the Wi-Fi system service once and reads the MAC address from its current connection
 * info.
 */
package com.zhuge.sys.services;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiInfoUtils {
    private WifiManager wifiManager = null;

    public WifiInfoUtils(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public String getMacAddress() {
        return wifiManager.getConnectionInfo().getMacAddress();
    }

}
