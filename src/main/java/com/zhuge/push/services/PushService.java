/*
 * Android service holding one push connection. Start intents carry commands that run one at a time
 * on a single worker thread and share the ConnectionManager and did. LOGIN must come first,
 * because other commands only log until a manager exists. PING rebuilds the connection with the
 * remembered did when it is offline, and onDestroy stops the worker and halts the connection.
 */
package com.zhuge.push.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zhuge.push.msg.ConnectionManager;
import com.zhuge.push.msg.ZhugePushConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PushService extends Service {

	ConnectionManager manager;

	private String did;

	// 连接管理器的方法会阻塞，命令在此线程中逐个执行
	final ExecutorService executor = Executors.newSingleThreadExecutor();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			executor.execute(new Runnable() {

				@Override
				public void run() {
					command(intent);
				}
			});
		}
		// START_STICKY has Android recreate a killed service, possibly with a null intent, which
		// the check above skips.
		return START_STICKY;
	}

	private void command(Intent intent) {
		int type = intent.getIntExtra("type", -1);
		if (type == ZhugePushConfig.LOGIN) {
			did = intent.getStringExtra("did");
			connect();
		} else if (manager == null) {
			ZhugePushConfig.echo("service 未登录");
		} else if (type == ZhugePushConfig.GET_CID) {
			String cid = manager.getClientId(intent.getStringExtra("appkey"));
			if (cid != null) {
				getSharedPreferences(ZhugePushConfig.TAG, MODE_PRIVATE).edit().putString(ZhugePushConfig.CID, cid).apply();
			}
		} else if (type == ZhugePushConfig.PING) {
			if (!manager.isOnline()) {
				manager.halt();
				connect();
			}
		} else if (type == ZhugePushConfig.MARK) {
			manager.markMsg(intent.getStringExtra("appid"), intent.getStringExtra("mid"));
		}
	}

	// 建立连接，启动收发线程并登录
	private void connect() {
		manager = new ConnectionManager(this, did);
		if (manager.buildConnection()) {
			manager.executeQueue().start();
			manager.dealingMsg().start();
			manager.login();
		}
	}

	@Override
	public void onDestroy() {
		// shutdown refuses new commands but does not wait for one that is already running.
		executor.shutdown();
		if (manager != null) {
			manager.halt();
		}
	}

}
