/*
 * Looks up the telephony system service once in the constructor, then hands it out directly or
 * through getters that pass its device, subscriber and line-number values through unchanged.
 */
package com.zhuge.sys.services;

import android.content.Context;
import android.telephony.TelephonyManager;

public class TelephonyUtils {
    private TelephonyManager telephonyManager = null;

    public TelephonyUtils(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getIMEI() {
        return telephonyManager.getDeviceId();
    }

    public String getIMSI() {
        return telephonyManager.getSubscriberId();
    }

    public String getPhoneNumber() {
        return telephonyManager.getLine1Number();
    }

    public TelephonyManager getTM() {
        return telephonyManager;
    }

    // 运营商
    public String getCarrierName() {
        // Returns the SIM's numeric MCC plus MNC code rather than a readable carrier name.
        return telephonyManager.getSimOperator();
    }

}
