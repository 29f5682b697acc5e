package com.alderel.test;

import static com.alderel.Fixtures.console;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alderel.Fixtures;
import com.alderel.safeengine.javasafeengine;

import org.junit.jupiter.api.Test;

/** The V3.1 console (TestSm2) on the SwxaJCE stand-in's internal keys. */
class Sm2ConsoleTest {
	@Test
	void signAndVerify() throws Exception {
		javasafeengine jse = new javasafeengine();
		byte[] sign = jse.signSM2("SM3withSM2", "SwxaJCE", "abc".getBytes(), 8);
		String cert = jse.base64Encode(jse.getKeyStore("SWKS1", "SwxaJCE", "", "").getCertificate("SM2Key8").getEncoded());
		String out = console(() -> TestSm2.main(null),
				"1", "abc", "8", "y", "2", "abc", "8", "y", "3",
				"10", "abc", jse.base64Encode(sign), cert, "10", "abd", jse.base64Encode(sign), cert, "0");
		assertTrue(out.split("验签成功", -1).length == 3, out);
		assertTrue(out.contains("verify success") && out.contains("verify failure"), out);
	}

	@Test
	void certificatesCiphersAndEnvelope() throws Exception {
		String out = console(() -> TestSm2.main(null),
				"4", "fixtures/sm2chain.spc", "fixtures/sm2user.cer", "0",
				"5", "sm1 text", "y",
				"6", "envelope text", "8", "y",
				"7", "sm2 text", "8", "y",
				"8", "fixtures/sm2user.cer", Fixtures.EXT_OID, "11", "fixtures/sm2user.cer", "1.2.3.4",
				"9", "fixtures/sm2user.cer", "0");
		assertTrue(out.contains("Verify cert succeed."), out);
		assertTrue(out.contains("对称解密后结果：sm1 text"), out);
		assertTrue(out.contains("数字信封解密后:envelope text"), out);
		assertTrue(out.contains("解密后:sm2 text"), out);
		assertTrue(out.contains("EMP-000123") && out.contains("null"), out);
		assertTrue(out.contains("证书有效期剩余天数：30天"), out);
	}
}
