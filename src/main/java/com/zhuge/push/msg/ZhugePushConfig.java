/*
 * Shared push settings: the HTTP base address that ConnectionManager queries for socket servers,
 * plus a debug switch.
 */
package com.zhuge.push.msg;

import android.util.Log;

public class ZhugePushConfig {

	public static final String TAG = "ZHUGE_PUSH";

	public static final String CID = "ZHUGE_CID";

	public static final int LOGIN = 0;

	public static final int GET_CID = 1;

	public static final int PING = 2;

	public static final int MARK = 3;

	public static final String CLS = "com.zhuge.push.services.PushService";

	public static boolean debug = false;

	public static String server = "http://srv.example/open/";

	/**
	 * Logs at error level under TAG, and only when debug is true.
	 */
	public static void echo(String info) {
		if (debug) {
			Log.e(TAG, info);
		}
	}
}
