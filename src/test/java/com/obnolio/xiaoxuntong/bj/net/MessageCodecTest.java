/*
 * Checks that MessageEncoder.encrypt and MessageDecoder.decrypt invert each other under the client
 * key for every payload length from 1 to 17, so each padding amount is exercised.
 */
package com.obnolio.xiaoxuntong.bj.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.Arrays;

/** The frames the app and the server exchange: XXTEA with the pad count in the first byte. */
public class MessageCodecTest {
	@Test
	public void encryptedFramesRoundTripForEveryLength() {
		byte[] key = NET_CLIENT_DEF.KEY.getBytes();
		for (int n = 1; n <= 17; n++) {
			byte[] data = new byte[n];
			for (int i = 0; i < n; i++) {
				// The bytes depend on both i and n, so each length gets different data.
				data[i] = (byte) (31 * i + n);
			}
			byte[] frame = MessageEncoder.encrypt(data, key);
			// The frame bytes after the leading pad-count byte must not equal the plaintext,
			// showing the payload is not sent in clear.
			assertFalse(Arrays.equals(data, Arrays.copyOfRange(frame, 1, Math.min(frame.length, n + 1))));
			assertArrayEquals("length " + n, data, MessageDecoder.decrypt(frame, key));
		}
	}
}
