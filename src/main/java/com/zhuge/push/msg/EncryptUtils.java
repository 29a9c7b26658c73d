/*
 * Turns AES-encrypted bytes back into text, with the cipher transformation fixed at construction
 * and used for every call.
 */
package com.zhuge.push.msg;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtils {

	private String transformation;

	public EncryptUtils(String transformation) {
		this.transformation = transformation;
	}

	// AES解密，密钥兼作向量，去掉末尾补位的0
	public String aesDecrypt(byte[] data, String key) throws Exception {
		byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
		Cipher cipher = Cipher.getInstance(transformation);
		// AES keys are 16, 24 or 32 bytes and an AES IV exactly 16, so letting the same bytes
		// serve both needs a 16-byte UTF-8 key.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes));
		return new String(cipher.doFinal(data), StandardCharsets.UTF_8).trim();
	}

}
