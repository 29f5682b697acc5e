/*
 * Builds a seal file from a 968-byte stamp and a picture, joined by a marker line, and signs text
 * through SealStamp with a PKCS12 key. It then reads the decoded Base64 result as a little-endian
 * record at fixed offsets. The first test checks the header, the signature (also verified against
 * the user certificate), the stamp and the picture. The second test checks the stamped month.
 */
package com.alderel.seal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alderel.Fixtures;
import com.alderel.safeengine.javasafeengine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.security.Signature;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;

class SealStampTest {
	@Test
	void sealsignWithDefaultProvider() throws Exception {
		byte[] stamp = new byte[968];
		byte[] picture = new byte[300];
		Arrays.fill(stamp, (byte) 7);
		Arrays.fill(picture, (byte) 9);
		Fixtures.write("seal.txt", (Base64.toBase64String(stamp)
				+ "\n-----------------------------------SPLIT LINE-----------------------------------\n" + Base64.toBase64String(picture)).getBytes());
		KeyStore ks = new javasafeengine().getKeyStore("PKCS12", "SUN", "fixtures/user.p12", "alderel123");
		SealStamp seal = new SealStamp();
		byte[] data = Base64.decode(seal.sealsign("seal.txt", ks, "user", "alderel123", "to be signed".getBytes(), 10, 20));

		ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(1, b.getInt(0));
		// The int at 4 is the length of the whole record: the picture starts at 3316, so 300
		// picture bytes give 3616.
		assertEquals(3316 + 300, b.getInt(4));
		// The short at 10 holds the signature length, and the signature itself starts at 12.
		byte[] sign = Arrays.copyOfRange(data, 12, 12 + b.getShort(10));
		assertArrayEquals(Base64.decode(seal.getSignature()), sign);
		Signature check = Signature.getInstance("SHA1withRSA");
		check.initVerify(Fixtures.user);
		check.update("to be signed".getBytes());
		assertTrue(check.verify(sign));
		assertArrayEquals(stamp, Arrays.copyOfRange(data, 284, 284 + 968));
		// The first of the two numbers passed to sealsign, 10, sits right after the 968 stamp
		// bytes (284 + 968 = 1252).
		assertEquals(10, b.getInt(1252));
		assertArrayEquals(picture, Arrays.copyOfRange(data, 3316, data.length));
	}

	/** The stamped month counts from 1 (January) to 12. */
	@Test
	void stampedMonthCountsFromOne() throws Exception {
		Fixtures.write("seal-month.txt", (Base64.toBase64String(new byte[968])
				+ "\n-----------------------------------SPLIT LINE-----------------------------------\n" + Base64.toBase64String(new byte[10])).getBytes());
		KeyStore ks = new javasafeengine().getKeyStore("PKCS12", "SUN", "fixtures/user.p12", "alderel123");
		// Calendar.MONTH counts from 0, so 1 is added before comparing with the value stamped at
		// 270.
		int month = java.util.Calendar.getInstance().get(java.util.Calendar.MONTH) + 1;
		byte[] data = Base64.decode(new SealStamp().sealsign("seal-month.txt", ks, "user", "alderel123", "x".getBytes(), 0, 0));
		assertEquals(month, ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort(270));
	}
}
