/*
 * Drives the TestSm2 console with scripted answers. It signs two texts, then feeds the printed
 * signature and certificate back to verify both the signed text and a changed one. It also runs
 * the certificate, cipher, envelope and extension choices and checks their printed results.
 */
package com.alderel.test;

import static com.alderel.Fixtures.console;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alderel.Fixtures;

import org.junit.jupiter.api.Test;

/** The V3.1 console (TestSm2) on the SwxaJCE stand-in's internal keys. */
class Sm2ConsoleTest {
	@Test
	void signAndVerify() throws Exception {
		String signed = console(() -> TestSm2.main(null), "1", "中文", "8", "y", "2", "abc", "8", "y", "3", "0");
		// Two success messages split the output into exactly three parts.
		assertTrue(signed.split("验签成功", -1).length == 3, signed);
		String sign = printed(signed, "签名后值:");
		String cert = printed(signed, "验签使用的证书:");
		String out = console(() -> TestSm2.main(null), "10", "中文", sign, cert, "10", "中文x", sign, cert, "0");
		assertTrue(out.contains("verify success") && out.contains("verify failure"), out);
	}

	/** The Base64 text printed after the label, up to the blank line, as one line. */
	private static String printed(String out, String label) {
		String rest = out.substring(out.indexOf(label) + label.length());
		// The printed Base64 is wrapped over several lines, so all whitespace is dropped to
		// rebuild one string.
		return rest.substring(0, rest.indexOf("\n\n")).replaceAll("\\s", "");
	}

	@Test
	void certificatesCiphersAndEnvelope() throws Exception {
		String out = console(() -> TestSm2.main(null),
				"4", "fixtures/sm2chain.spc", "fixtures/sm2user.cer", "0",
				"5", "中文原文测试", "y",
				"6", "数字信封中文 text", "8", "y",
				"7", "中文SM2加密", "8", "y",
				"8", "fixtures/sm2user.cer", Fixtures.EXT_OID, "11", "fixtures/sm2user.cer", "1.2.3.4",
				"9", "fixtures/sm2user.cer", "0");
		assertTrue(out.contains("Verify cert succeed."), out);
		assertTrue(out.contains("对称解密后结果：中文原文测试"), out);
		assertTrue(out.contains("数字信封解密后:数字信封中文 text"), out);
		assertTrue(out.contains("解密后:中文SM2加密"), out);
		// The known extension OID must print its value, and the other lookup is expected to print
		// null.
		assertTrue(out.contains("EMP-000123") && out.contains("null"), out);
		assertTrue(out.contains("证书有效期剩余天数：30天"), out);
	}
}
