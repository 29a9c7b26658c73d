// Stand-in for the push server, which can't be had here (not the real server): on loopback at free
// ports it serves the server list over HTTP and the push frames over TCP, for the tests and the start.
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zhuge.push.msg.MessageHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class PushServerStub {

	/** Mark-read (0x1004) and confirm (0x2001) requests received, each with its frame type under "type". */
	public final List<JSONObject> received = new CopyOnWriteArrayList<>();

	/** Each logged-in did and the stream to its connection. */
	public final Map<String, DataOutputStream> sessions = new ConcurrentHashMap<>();

	private final ServerSocket frames;

	private final HttpServer http;

	public PushServerStub() throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		frames = new ServerSocket(0, 50, loopback);
		http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		http.createContext("/open/", this::serverList);
		http.start();
		new Thread(this::accept).start();
	}

	/** The address to set as ZhugePushConfig.server. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/open/";
	}

	public static String clientId(String did, String appKey) {
		return UUID.nameUUIDFromBytes((did + "/" + appKey).getBytes(StandardCharsets.UTF_8)).toString();
	}

	/** Sends a push (0x2000) to a logged-in did, its JSON zero-padded and AES/CBC encrypted. */
	public void push(String did, JSONObject message) throws Exception {
		byte[] plain = message.toString().getBytes(StandardCharsets.UTF_8);
		byte[] key = MessageHandler.privateKey.getBytes(StandardCharsets.UTF_8);
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
		send(sessions.get(did), 0x2000, cipher.doFinal(Arrays.copyOf(plain, (plain.length + 15) / 16 * 16)));
	}

	public void close() throws IOException {
		http.stop(0);
		frames.close();
	}

	private void serverList(HttpExchange exchange) throws IOException {
		String did = "";
		for (String pair : exchange.getRequestURI().getQuery().split("&")) {
			if (pair.startsWith("did=")) {
				did = pair.substring(4);
			}
		}
		String answer = did.isEmpty() ? "{\"return_code\":1}"
				: "{\"return_code\":0,\"data\":{\"servers\":[\"127.0.0.1:" + frames.getLocalPort() + "\"]}}";
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private void accept() {
		try {
			while (true) {
				Socket socket = frames.accept();
				new Thread(() -> serve(socket)).start();
			}
		} catch (IOException closed) {
		}
	}

	// Reads the frames of one connection until it closes, answering as the wire format says.
	private void serve(Socket socket) {
		try (socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			String did = "";
			while (true) {
				in.readShort();
				int type = in.readShort();
				byte[] body = new byte[in.readInt() - 8];
				in.readFully(body);
				JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
				JSONObject answer = new JSONObject().put("seq", request.optLong("seq"));
				if (type == 0x1000) {
					did = request.getString("did");
					sessions.put(did, out);
					send(out, 0x1001, answer.put("ret", did.isEmpty() ? 1 : 0));
				} else if (type == 0x1002) {
					send(out, 0x1003, answer.put("cid", clientId(did, request.getString("appkey"))));
				} else if (type == 0x1006) {
					send(out, 0x1007, answer);
				} else {
					received.add(request.put("type", type));
				}
			}
		} catch (Exception closed) {
		}
	}

	private static void send(DataOutputStream out, int type, Object body) throws IOException {
		byte[] data = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
		synchronized (out) {
			out.writeShort(0);
			out.writeShort(type);
			out.writeInt(8 + data.length);
			out.write(data);
		}
	}
}
