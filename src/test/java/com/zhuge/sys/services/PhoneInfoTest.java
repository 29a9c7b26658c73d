/*
 * Robolectric tests that seed the shadow telephony and Wi-Fi managers with fixed strings and check
 * that TelephonyUtils and WifiInfoUtils return those strings unchanged.
 */
package com.zhuge.sys.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class PhoneInfoTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void telephonyReportsThePhoneIdentifiers() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        ShadowTelephonyManager phone = shadowOf(manager);
        phone.setDeviceId("356938035643809");
        phone.setSubscriberId("460001234567890");
        phone.setLine1Number("13800138000");
        // getCarrierName is expected to return the SIM operator value exactly as it was set.
        phone.setSimOperator("46000");
        TelephonyUtils utils = new TelephonyUtils(context);
        assertEquals("356938035643809", utils.getIMEI());
        assertEquals("460001234567890", utils.getIMSI());
        assertEquals("13800138000", utils.getPhoneNumber());
        assertEquals("46000", utils.getCarrierName());
        // getTM must return the very TelephonyManager instance the context hands out.
        assertSame(manager, utils.getTM());
    }

    @Test
    public void wifiReportsTheMacAddress() {
        // newInstance builds a WifiInfo without any real connection; its shadow takes the MAC, and
        // the Wi-Fi manager's shadow serves it back as the connection info.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("02:11:22:33:44:55");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        assertEquals("02:11:22:33:44:55", new WifiInfoUtils(context).getMacAddress());
    }

}
