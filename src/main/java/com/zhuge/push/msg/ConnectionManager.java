/*
 * Maintains one TCP push connection: it asks an HTTP endpoint for a list of socket servers, picks
 * one at random and connects, then builds two worker threads that it returns to the caller to
 * start. One thread drains a queue of encoded request frames onto the socket, and the other reads
 * framed replies off it. login, getClientId and isOnline each queue a request tagged with a fresh
 * sequence number, then poll a shared map every 300 ms until the reader stores the reply under
 * that number or 20 seconds pass. Frames of type 0x2000 are acknowledged and rebroadcast to the
 * target app package.
 */
package com.zhuge.push.msg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zhuge.sys.services.SysUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectionManager {

	private String did;

	private Context context;

	public Socket socket;

	private DataInputStream inputReader;

	private DataOutputStream outWriter;

	/**
	 * Only getSeq changes this, so the first request gets 1; each number is the key that pairs a
	 * request with its reply in resultMap.
	 */
	private long seq = 0;

	public boolean isLogin = false;

	private static final int CONN_TIMEOUT = 30000;

	private static final int READ_TIMEOUT = 60000;

	/**
	 * Milliseconds a blocking request waits for its reply; READ_TIMEOUT is applied to the socket
	 * as SO_TIMEOUT.
	 */
	private static final int RESULT_TIMEOUT = 20000;

	/**
	 * Unbounded queue of ready-to-send frames; only the execute thread writes them, so callers on
	 * other threads never touch outWriter.
	 */
	private BlockingQueue<byte[]> requestQueue = new LinkedBlockingQueue<byte[]>();

	/**
	 * The stop flags are volatile because halt or sendRequest set them on one thread while the
	 * worker loops read them on another.
	 */
	public volatile boolean readStop = false;

	public volatile boolean executeStop = false;

	public Thread readThread;

	public Thread executeThread;

	/**
	 * Filled by msgDealer on the read thread, and each entry is removed by the caller waiting on
	 * that sequence number.
	 */
	private ConcurrentHashMap<Long, JSONObject> resultMap = new ConcurrentHashMap<Long, JSONObject>();

	public ConnectionManager(Context context, String did) {
		this.did = did;
		this.context = context;
	}

	// 获取socket连接地址
	private String getConnectString() {
		String connstring = null;
		// With a null did no lookup is made and null is returned, so buildConnection fails at
		// once.
		if (did != null) {
			try {
				String url = ZhugePushConfig.server + "?method=setting_srv.srv_list_get&did=" + did;
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(new HttpGet(url));
				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					String responseString = out.toString();
					JSONObject jsonObject = new JSONObject(responseString);
					if (jsonObject.getInt("return_code") == 0) {
						JSONObject dataObject = jsonObject.getJSONObject("data");
						JSONArray serverArray = dataObject.getJSONArray("servers");
						if (serverArray.length() > 0) {
							Random rand = new Random();
							// A random index spreads clients across the listed servers; each entry
							// is used as "host:port".
							int n = rand.nextInt(serverArray.length());
							connstring = (String) serverArray.get(n);
						} else {
							connstring = responseString;
						}

					} else {
						connstring = responseString;
					}

				} else {
					// The body is not read here, so its stream is closed to release the
					// connection.
					response.getEntity().getContent().close();
				}
				httpclient.getConnectionManager().shutdown();
			} catch (Exception e) {
				// Any network or JSON failure yields null, which buildConnection treats as no
				// server.
				return null;
			}
		}
		return connstring;
	}

	// 如果有可用连接地址，创建连接
	public boolean buildConnection() {
		try {
			String serverString = getConnectString();
			if (serverString == null)
				return false;

			// For example "host:9000" splits into ["host", "9000"]; a string with no colon throws
			// on serverInfo[1] and the inner catch returns false.
			String[] serverInfo = serverString.split(":");
			try {
				socket = new Socket();
				socket.connect(new InetSocketAddress(serverInfo[0], Integer.parseInt(serverInfo[1])), CONN_TIMEOUT);
				socket.setKeepAlive(true);
				// A read that blocks longer than 60 s throws a timeout, which getResponse catches.
				socket.setSoTimeout(READ_TIMEOUT);
				inputReader = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				outWriter = new DataOutputStream(socket.getOutputStream());
				return true;
			} catch (Exception e) {
				// Closes the half-opened socket; if close itself throws, the outer catch still
				// returns false.
				socket.close();
				return false;
			}
		} catch (Exception e) {
			return false;
		}

	}

	// 发送消息
	private boolean sendRequest(byte[] info) {
		try {
			outWriter.write(info);
			return true;
		} catch (SocketException e) {
			try {
				// A socket error stops both loops and closes the socket, so every caller polling
				// socket.isClosed() gives up instead of waiting out its timeout.
				readStop = true;
				executeStop = true;
				socket.close();
			} catch (Exception se) {
			}
		} catch (Exception e) {
			// do nothing
		}
		return false;
	}

	// 登录方法，发送登录请求，此方法需要在线程中调用
	public boolean login() {

		try {

			long presentSeq = getSeq();
			byte[] byteInfo = MessageHandler.getLoginRequest(this.did, presentSeq);
			// Putting into the unbounded queue does not block; the frame is sent later by the
			// execute thread.
			requestQueue.put(byteInfo);

			long beginTime = System.currentTimeMillis();
			ZhugePushConfig.echo("service 登录" + presentSeq);
			while (true) {
				// Once the socket is closed no reply can arrive, so the wait ends early.
				if (socket == null || socket.isClosed()) {
					return false;
				}

				JSONObject result = resultMap.get(presentSeq);
				if (result != null) {
					resultMap.remove(presentSeq);
					// A "ret" of 0 means success; isOnline clears isLogin again when a heartbeat
					// fails.
					if (result.getInt("ret") == 0) {
						isLogin = true;
						return true;
					} else {
						ZhugePushConfig.echo("service 登录结果错误");
						return false;
					}
				}

				// Starting from beginTime, the check passes after a little over 20 s, roughly 67
				// polls at 300 ms each.
				if (System.currentTimeMillis() - beginTime > RESULT_TIMEOUT) {
					ZhugePushConfig.echo("service 登录超时");
					return false;
				}

				try {
					Thread.sleep(300);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			return false;
		}

	}

	// 标记消息已读
	public boolean markMsg(String appId, String mid) {
		try {
			long presentSeq = getSeq();
			byte[] byteInfo = MessageHandler.getMarkReadRequest(appId, mid, presentSeq);
			// The frame is queued without waiting for a reply, and the method returns false in
			// every case.
			requestQueue.put(byteInfo);
		} catch (Exception e) {
		}
		return false;
	}

	// 获取cid
	public String getClientId(String appKey) {

		try {
			long presentSeq = getSeq();
			byte[] byteInfo = MessageHandler.getClientIdRequest(appKey, presentSeq);
			requestQueue.put(byteInfo);

			long beginTime = System.currentTimeMillis();
			while (true) {
				if (socket == null || socket.isClosed()) {
					return null;
				}

				JSONObject result = resultMap.get(presentSeq);
				if (result != null) {
					resultMap.remove(presentSeq);
					// A reply without "cid" throws here, and the outer catch returns null.
					return result.getString("cid");
				}

				if (System.currentTimeMillis() - beginTime > RESULT_TIMEOUT) {
					return null;
				}

				try {
					Thread.sleep(300);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			return null;
		}

	}

	// 心跳方法，判断连接是否在线 需要在线程中调用此方法
	public boolean isOnline() {
		try {
			long presentSeq = getSeq();
			// Any reply carrying this sequence number counts as online; its content is not
			// inspected.
			requestQueue.put(MessageHandler.getHeartbeatRequest(presentSeq));
			long beginTime = System.currentTimeMillis();
			while (true) {
				if (socket == null || socket.isClosed()) {
					break;
				}

				JSONObject result = resultMap.get(presentSeq);
				if (result != null) {
					resultMap.remove(presentSeq);
					return true;
				}

				if (System.currentTimeMillis() - beginTime > RESULT_TIMEOUT) {
					break;
				}

				try {
					Thread.sleep(300);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
		// Every failing path (closed socket, timeout or exception) clears the login flag.
		isLogin = false;
		return false;
	}

	// 单位时间内，此方法不会有线程安全问题
	private synchronized long getSeq() {
		// Synchronized, so two threads never receive the same number.
		seq++;
		return seq;
	}

	// 返回是否登录
	public boolean getLoginStatus() {
		return this.isLogin;
	}

	// 返回服务器响应
	private JSONObject getResponse() {
		try {

			// The 8-byte header holds a big-endian message type in bytes 2–3 and a big-endian
			// total length, header included, in bytes 4–7; bytes 0–1 are not used here.
			byte[] headers = new byte[8];
			inputReader.readFully(headers);

			byte[] typeBytes = new byte[2];
			byte[] totallen = new byte[4];

			for (int i = 2; i < 4; i++) {
				typeBytes[i - 2] = headers[i];
			}

			ByteBuffer typeBuffer = ByteBuffer.wrap(typeBytes);
			typeBuffer.order(ByteOrder.BIG_ENDIAN);
			short msgType = typeBuffer.getShort();

			for (int i = 4; i < 8; i++) {
				totallen[i - 4] = headers[i];
			}

			ByteBuffer totalBuffer = ByteBuffer.wrap(totallen);
			totalBuffer.order(ByteOrder.BIG_ENDIAN);
			// For example a length of 0x00000030 is 48, so readBody reads a 40-byte body.
			int response_len = totalBuffer.getInt();

			if (response_len == 0) {
				// A zero length carries no body; msgDealer ignores the null.
				return null;
			}

			if (response_len < 8) {
				// Lengths from 1 to 7, or negative ones, cannot cover the header; the resulting
				// IOException does not halt the connection but does trigger the ping below.
				throw new IOException("invalid response length: " + response_len);
			}

			byte[] body = readBody(response_len - 8);

			String response = "";

			if (msgType == 0x2000) {
				// Type 0x2000 bodies are AES/CBC without padding under MessageHandler.privateKey;
				// other bodies are decoded with the default charset.
				response = new EncryptUtils("AES/CBC/NoPadding").aesDecrypt(body,
						MessageHandler.privateKey);
			} else {
				response = new String(body);
			}

			// Text that is not a JSON object is dropped.
			if (!response.startsWith("{")) {
				return null;
			}

			JSONObject returnObject = new JSONObject(response);
			// The type is stored on the object so msgDealer can route it, replacing any "msgtype"
			// the server sent.
			returnObject.put("msgtype", msgType);
			return returnObject;

		} catch (Exception e) {
			// End of stream or a socket error means the link is gone, so halt stops both loops;
			// the ping is attempted after every failure.
			if (e instanceof EOFException || e instanceof SocketException) {
				halt();
			}
			try {
				ZGPush.getInstance().ping(context);
			} catch (Exception ee) {
			}
		}

		return null;

	}

	// 按实际到达的数据读取消息体
	private byte[] readBody(int length) throws IOException {
		// Buffers grow with the bytes actually received instead of the claimed length; for
		// example, a 20000-byte body is read at most 8192 bytes per call.
		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			int n = inputReader.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) {
				// A -1 means the stream ended mid-body; getResponse halts on this EOFException.
				throw new EOFException();
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	// 选择处理对应类型的消息
	private void msgDealer(JSONObject msgObject) {

		if (msgObject == null) {
			return;
		}

		try {
			int msgType = msgObject.getInt("msgtype");
			switch (msgType) {
			// 0x2000 is a pushed message; 0x1001, 0x1003 and 0x1007 are replies whose "seq"
			// releases the matching waiting caller, and other types are dropped.
			case 0x2000:
				distributeMsg(msgObject);
				break;
			case 0x1001:
				ZhugePushConfig.echo("service 登录结果" + msgObject.getLong("seq"));
				resultMap.put(msgObject.getLong("seq"), msgObject);
				break;
			case 0x1003:
				resultMap.put(msgObject.getLong("seq"), msgObject);
				break;
			case 0x1007:
				resultMap.put(msgObject.getLong("seq"), msgObject);
				break;
			default:
				break;
			}
		} catch (Exception e) {
		}
	}

	// 消息分发
	public void distributeMsg(JSONObject msgObject) {
		try {
			// The acknowledgement is queued before the broadcast; if any of its four fields is
			// missing, it throws and nothing is broadcast.
			byte[] confirmRequest = MessageHandler.getConfirmRequest(msgObject.getString("id"), msgObject.getInt("ack_type"), msgObject.getString("router"), msgObject.getString("appid"));
			requestQueue.put(confirmRequest);

			Bundle bundle = getBundle(msgObject);
			String pkg = bundle.getString("pkg");

			if (bundle != null) {
				// The action is the package name plus ".msg", and setPackage limits delivery to
				// that package.
				Intent intent = new Intent(pkg + ".msg");
				intent.setPackage(pkg);
				intent.putExtra("msg", bundle);
				context.sendBroadcast(intent);
			}

		} catch (Exception e) {
		}
	}

	// 执行线程，发送请求
	public Thread executeQueue() {
		// The flag is cleared on every call, but the thread object is created only once and then
		// handed back each time.
		executeStop = false;
		if (executeThread == null) {
			executeThread = new Thread(new Runnable() {

				@Override
				public void run() {

					while (!executeStop) {

						try {
							byte[] request = requestQueue.take();
							boolean result = false;
							// Sending is retried until it succeeds or the socket closes; when the
							// network is down, the service is destroyed and the request is
							// dropped.
							while (socket != null && !socket.isClosed() && !result) {
								result = sendRequest(request);
								if (!SysUtils.isNetworkAvailable(context)) {
									ZGPush.getInstance().destroy(context);
									break;
								}
							}

						} catch (InterruptedException e) {
						} catch (Exception e) {
						}
					}

				}
			});
			return executeThread;
		} else {
			return executeThread;
		}
	}

	// 分发线程，处理服务端返回的消息
	public Thread dealingMsg() {
		readStop = false;
		if (readThread == null) {
			readThread = new Thread(new Runnable() {

				@Override
				public void run() {
					// Each pass reads one frame; a blocked read returns within READ_TIMEOUT, so
					// the flags are rechecked at least that often.
					while (!readStop && !socket.isClosed()) {

						try {
							if (SysUtils.isNetworkAvailable(context)) {
								JSONObject jsonObject = getResponse();
								msgDealer(jsonObject);
							} else {
								ZGPush.getInstance().destroy(context);
								break;
							}
						} catch (Exception e) {
							continue;
						}
					}

				}
			});
			return readThread;
		} else {
			return readThread;
		}
	}

	// 获取push的bundle
	public Bundle getBundle(JSONObject jsonObject) {
		try {
			if (jsonObject == null) {
				return null;
			}

			if (jsonObject.getString("alert") == null) {
				return null;
			}

			// "alert" holds a nested JSON string with title, pkg, alert text and an attr object;
			// any missing key throws, and null is returned.
			JSONObject androidObject = new JSONObject(jsonObject.getString("alert"));
			Bundle bundle = new Bundle();
			bundle.putString("mid", jsonObject.getString("id"));
			bundle.putString("appid", jsonObject.getString("appid"));
			bundle.putString("title", androidObject.getString("title"));
			bundle.putString("pkg", androidObject.getString("pkg"));
			bundle.putString("content", androidObject.getString("alert"));
			bundle.putBoolean("screen", androidObject.getJSONObject("attr").getBoolean("screen"));
			bundle.putBoolean("ring", androidObject.getJSONObject("attr").getBoolean("ring"));
			bundle.putBoolean("vibrate", androidObject.getJSONObject("attr").getBoolean("vibrate"));
			bundle.putInt("noticetype", androidObject.getJSONObject("attr").getInt("noticetype"));
			bundle.putInt("flag", androidObject.getJSONObject("attr").getJSONObject("clickevent").getInt("flag"));
			bundle.putString("page", androidObject.getJSONObject("attr").getJSONObject("clickevent").getString("value"));
			// The parameters array is passed on as JSON text.
			bundle.putString("custom", androidObject.getJSONObject("attr").getJSONArray("parameters").toString());

			return bundle;

		} catch (Exception e) {
		}
		return null;
	}

	// 暂停整个服务
	public void halt() {
		try {
			// The flags are set before the streams close, so the loops exit instead of retrying on
			// closed streams.
			executeStop = true;
			readStop = true;
			inputReader.close();
			outWriter.close();
			socket.close();
		} catch (Exception e) {
		}
	}

}
