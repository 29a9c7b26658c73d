/*
 * Robolectric tests that drive PushService through start commands against a fresh PushServerStub
 * for each test, then check what reaches the stub, the saved preferences and the broadcasts.
 * Before each test the stub's URL goes into ZhugePushConfig.server and a service is created;
 * afterwards both are torn down. The static helpers are shared with PushServiceExample: command
 * runs one command to completion, await polls a condition, and message and alert build push
 * payloads.
 */
package com.zhuge.push.services;

import static com.zhuge.push.msg.ZhugePushConfig.GET_CID;
import static com.zhuge.push.msg.ZhugePushConfig.LOGIN;
import static com.zhuge.push.msg.ZhugePushConfig.MARK;
import static com.zhuge.push.msg.ZhugePushConfig.PING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.zhuge.push.msg.ConnectionManager;
import com.zhuge.push.msg.ZhugePushConfig;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import pushserver.PushServerStub;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

	private static final String DID = "device-1";

	private PushServerStub server;

	private ServiceController<PushService> controller;

	private PushService service;

	@Before
	public void start() throws Exception {
		server = new PushServerStub();
		ZhugePushConfig.server = server.url();
		controller = Robolectric.buildService(PushService.class).create();
		service = controller.get();
	}

	@After
	public void stop() throws Exception {
		controller.destroy();
		server.close();
	}

	// Starts the service with a command, as the host does, and waits until the service has run it.
	static void command(PushService service, int type, String... extras) throws Exception {
		Intent intent = new Intent().putExtra("type", type);
		// Extras come as name/value pairs; an odd count throws ArrayIndexOutOfBoundsException on
		// the last name.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		service.onStartCommand(intent, 0, 1);
		// onStartCommand only queues the command. Because the executor has a single thread, this
		// empty task completes only after the command has run, and the 60-second limit turns a
		// hung command into a TimeoutException instead of a hang.
		service.executor.submit(() -> {}).get(60, TimeUnit.SECONDS);
	}

	static void await(Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms for up to 10 s; once the deadline passes with the condition still
		// false, the assert fails the test with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	static List<Intent> broadcasts() {
		// Robolectric's shadow records every broadcast the application has sent, so the list only
		// grows during a test.
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
	}

	static JSONObject message(String id, String alert) throws Exception {
		// ack_type, router and appid are the values a confirm should echo back; alert holds a JSON
		// string, not a nested object.
		return new JSONObject().put("id", id).put("ack_type", 1).put("router", "r1").put("appid", "app-1").put("alert", alert);
	}

	static String alert(String pkg, String text) throws Exception {
		// ring is false while the test reads it with a default of true, so a missing key would not
		// match; noticetype 2, flag 1 and value main each show up in the expected bundle string.
		JSONObject attr = new JSONObject().put("screen", true).put("ring", false).put("vibrate", true).put("noticetype", 2)
				.put("clickevent", new JSONObject().put("flag", 1).put("value", "main")).put("parameters", new JSONArray().put("k=v"));
		return new JSONObject().put("title", "Hello").put("pkg", pkg).put("alert", text).put("attr", attr).toString();
	}

	@Test
	public void loginConnectsToTheListedServer() throws Exception {
		command(service, LOGIN, "did", DID);
		assertTrue(service.manager.getLoginStatus());
		// The stub files a session under the did only when a login frame arrives on the port its
		// server list gave out.
		assertTrue(server.sessions.containsKey(DID));
	}

	@Test
	public void clientIdIsSaved() throws Exception {
		command(service, LOGIN, "did", DID);
		command(service, GET_CID, "appkey", "key-1");
		String saved = service.getSharedPreferences(ZhugePushConfig.TAG, Context.MODE_PRIVATE).getString(ZhugePushConfig.CID, null);
		// The stub derives the cid as a name-based UUID of did/appkey, so the expected value can
		// be computed here.
		assertEquals(PushServerStub.clientId(DID, "key-1"), saved);
	}

	@Test
	public void markReadReachesTheServer() throws Exception {
		command(service, LOGIN, "did", DID);
		command(service, MARK, "appid", "app-1", "mid", "m-1");
		// The stub records frames on its own per-connection thread, so the mark may land after
		// command returns; nothing else is expected, so it is entry 0.
		await(() -> !server.received.isEmpty());
		JSONObject mark = server.received.get(0);
		// The stub adds "type"; 0x1004 is the type MessageHandler gives getMarkReadRequest.
		assertEquals(0x1004, mark.getInt("type"));
		assertEquals("app-1", mark.getString("appid"));
		assertEquals("m-1", mark.getString("mid"));
	}

	@Test
	public void pushedMessageIsConfirmedAndBroadcast() throws Exception {
		command(service, LOGIN, "did", DID);
		server.push(DID, message("m-1", alert("com.example.app", "Hi")));
		await(() -> !broadcasts().isEmpty() && !server.received.isEmpty());
		JSONObject confirm = server.received.get(0);
		// The stub appends "type" last; 8193 is 0x2001 written in decimal.
		assertEquals("{\"id\":\"m-1\",\"ack_type\":1,\"router\":\"r1\",\"appid\":\"app-1\",\"type\":8193}", confirm.toString());
		Intent intent = broadcasts().get(0);
		// The action is the alert's pkg plus ".msg", and the intent is limited to that package.
		assertEquals("com.example.app.msg", intent.getAction());
		assertEquals("com.example.app", intent.getPackage());
		Bundle bundle = intent.getBundleExtra("msg");
		assertEquals("m-1 app-1 Hello com.example.app Hi true false true 2 1 main [\"k=v\"]",
				String.join(" ", bundle.getString("mid"), bundle.getString("appid"), bundle.getString("title"), bundle.getString("pkg"),
						bundle.getString("content"), "" + bundle.getBoolean("screen"), "" + bundle.getBoolean("ring", true),
						"" + bundle.getBoolean("vibrate"), "" + bundle.getInt("noticetype"), "" + bundle.getInt("flag"),
						bundle.getString("page"), bundle.getString("custom")));
	}

	@Test
	public void pingKeepsALiveConnectionAndLogsInAgainWhenItIsLost() throws Exception {
		command(service, LOGIN, "did", DID);
		// Kept so identity can be compared: a PING on a live connection leaves this manager in
		// place, while a PING after loss builds a new one.
		ConnectionManager first = service.manager;
		command(service, PING);
		assertSame(first, service.manager);
		first.socket.close();
		// A one-element array lets the lambda hand the intent out, because captured locals must be
		// effectively final.
		Intent[] ping = new Intent[1];
		// After the socket closes, a PING start is issued; Robolectric records it instead of
		// running it, so the test waits for that record and then runs PING itself.
		await(() -> (ping[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
		assertEquals(PING, ping[0].getIntExtra("type", -1));
		command(service, PING);
		assertNotSame(first, service.manager);
		assertTrue(service.manager.getLoginStatus());
	}

	@Test
	public void serverClosingTheConnectionEndsTheReader() throws Exception {
		command(service, LOGIN, "did", DID);
		ConnectionManager first = service.manager;
		// Closing the stub's output stream closes its socket, ending the connection from the
		// server side; the test then waits for the manager's readThread to finish.
		server.sessions.get(DID).close();
		await(() -> !first.readThread.isAlive());
	}

	@Test
	public void destroyClosesTheConnection() throws Exception {
		command(service, LOGIN, "did", DID);
		controller.destroy();
		// destroy runs onDestroy, which halts the manager; stop destroys the controller again
		// after this test.
		assertTrue(service.manager.socket.isClosed());
	}

	@Test
	public void emptyDidGetsNoConnection() throws Exception {
		// With an empty did, the stub's server list answers return_code 1 with no servers, so no
		// socket connects and login stays false, yet connect has still created a manager.
		command(service, LOGIN, "did", "");
		assertFalse(service.manager.socket.isConnected());
		assertFalse(service.manager.getLoginStatus());
	}

	@Test
	public void pushWithoutAMessageBroadcastsNothing() throws Exception {
		command(service, LOGIN, "did", DID);
		// The first alert is not JSON; the reader must skip it and go on, so the second push
		// arrives as the only broadcast.
		server.push(DID, message("m-1", "not a message"));
		server.push(DID, message("m-2", alert("com.example.app", "Hi")));
		await(() -> !broadcasts().isEmpty());
		assertEquals(1, broadcasts().size());
		assertEquals("m-2", broadcasts().get(0).getBundleExtra("msg").getString("mid"));
	}

	@Test
	public void lostNetworkStopsTheService() throws Exception {
		command(service, LOGIN, "did", DID);
		// With no active network info the device counts as offline; the MARK that follows then
		// leads to a stop of PushService, which Robolectric records as a stopped service.
		shadowOf((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		command(service, MARK, "appid", "app-1", "mid", "m-1");
		Intent[] stopped = new Intent[1];
		await(() -> (stopped[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null);
		assertEquals(PushService.class.getName(), stopped[0].getComponent().getClassName());
	}

}
