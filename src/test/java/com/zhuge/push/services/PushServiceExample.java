/*
 * Runs the client end to end against a local PushServerStub and prints each result, reusing
 * PushServiceTest's helpers. Each command finishes on the service's worker before the next one
 * starts, so GET_CID and MARK find the manager that LOGIN built. The push then exercises the
 * confirm and broadcast path, and destroy shows the socket closing.
 */
package com.zhuge.push.services;

import static com.zhuge.push.services.PushServiceTest.alert;
import static com.zhuge.push.services.PushServiceTest.await;
import static com.zhuge.push.services.PushServiceTest.broadcasts;
import static com.zhuge.push.services.PushServiceTest.command;
import static com.zhuge.push.services.PushServiceTest.message;

import android.content.Context;
import android.os.Bundle;

import com.zhuge.push.msg.ZhugePushConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import pushserver.PushServerStub;

// The start: does the host's part against the stand-in server. mvn -B test -Dtest=PushServiceExample [-Ddid= -Dappkey= -Dtext=]
@RunWith(RobolectricTestRunner.class)
public class PushServiceExample {

	@Test
	public void run() throws Exception {
		String did = System.getProperty("did", "device-1");
		String appKey = System.getProperty("appkey", "app-key-1");
		PushServerStub server = new PushServerStub();
		ZhugePushConfig.server = server.url();
		ServiceController<PushService> controller = Robolectric.buildService(PushService.class).create();
		PushService service = controller.get();

		command(service, ZhugePushConfig.LOGIN, "did", did);
		System.out.println("logged in: " + service.manager.getLoginStatus());
		command(service, ZhugePushConfig.GET_CID, "appkey", appKey);
		System.out.println("cid: " + service.getSharedPreferences(ZhugePushConfig.TAG, Context.MODE_PRIVATE).getString(ZhugePushConfig.CID, null));
		command(service, ZhugePushConfig.MARK, "appid", "app-1", "mid", "m-0");
		command(service, ZhugePushConfig.PING);
		System.out.println("online after ping: " + service.manager.getLoginStatus());

		server.push(did, message("m-1", alert("com.example.app", System.getProperty("text", "Hello from the push server"))));
		// Two received frames means both the earlier mark-read and the confirm for m-1 arrived,
		// since the stub records only the frames it does not answer, and so never heartbeats.
		await(() -> !broadcasts().isEmpty() && server.received.size() == 2);
		// The message fields travel as a Bundle under the "msg" extra, and the loop prints every
		// key, whichever keys are set.
		Bundle bundle = broadcasts().get(0).getBundleExtra("msg");
		System.out.println("broadcast " + broadcasts().get(0).getAction() + ":");
		for (String key : bundle.keySet()) {
			System.out.println("  " + key + " = " + bundle.get(key));
		}
		System.out.println("server received: " + server.received);

		controller.destroy();
		// service.manager still points at the halted connection after destroy, so its socket can
		// be inspected.
		System.out.println("stopped, socket closed: " + service.manager.socket.isClosed());
		server.close();
	}

}
