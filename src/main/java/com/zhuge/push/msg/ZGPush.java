/*
 * Singleton the host uses to reach the service class named by ZhugePushConfig.CLS: ping starts
 * that service with a PING command, and destroy stops it.
 */
package com.zhuge.push.msg;

import android.content.Context;
import android.content.Intent;

public class ZGPush {

	private static final ZGPush instance = new ZGPush();

	public static ZGPush getInstance() {
		return instance;
	}

	// 让推送服务检查连接，断开时重新登录
	public void ping(Context context) {
		context.startService(serviceIntent(context).putExtra("type", ZhugePushConfig.PING));
	}

	// 停止推送服务
	public void destroy(Context context) {
		context.stopService(serviceIntent(context));
	}

	private Intent serviceIntent(Context context) {
		// The class is looked up in the context's own package.
		return new Intent().setClassName(context, ZhugePushConfig.CLS);
	}

}
