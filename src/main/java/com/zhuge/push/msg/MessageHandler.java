/*
 * Builds the byte frames sent to the push server. Each request method puts its fields into a JSON
 * object and passes it, with a frame type, to frame, which adds an 8-byte header. Every request
 * except the confirm carries a caller-supplied seq, and the stub echoes that seq in its answers.
 */
package com.zhuge.push.msg;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageHandler {

	// 推送消息的AES密钥（16位）
	public static final String privateKey = "zhuge_push_key16";

	public static byte[] getLoginRequest(String did, long seq) throws JSONException {
		return frame(0x1000, new JSONObject().put("did", did).put("seq", seq));
	}

	public static byte[] getClientIdRequest(String appKey, long seq) throws JSONException {
		return frame(0x1002, new JSONObject().put("appkey", appKey).put("seq", seq));
	}

	public static byte[] getMarkReadRequest(String appId, String mid, long seq) throws JSONException {
		return frame(0x1004, new JSONObject().put("appid", appId).put("mid", mid).put("seq", seq));
	}

	public static byte[] getHeartbeatRequest(long seq) throws JSONException {
		return frame(0x1006, new JSONObject().put("seq", seq));
	}

	public static byte[] getConfirmRequest(String id, int ackType, String router, String appid) throws JSONException {
		return frame(0x2001, new JSONObject().put("id", id).put("ack_type", ackType).put("router", router).put("appid", appid));
	}

	// 8字节头（2字节保留、2字节类型、4字节含头总长）加JSON消息体
	private static byte[] frame(int type, JSONObject body) {
		byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
		// ByteBuffer writes big-endian, so a 20-byte body gives a 28-byte array whose length field
		// reads 28.
		return ByteBuffer.allocate(8 + data.length).putShort((short) 0).putShort((short) type).putInt(8 + data.length).put(data).array();
	}

}
