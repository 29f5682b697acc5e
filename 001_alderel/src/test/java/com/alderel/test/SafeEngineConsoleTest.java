/*
 * Drives the interactive console test.main with scripted answers and checks its printed output,
 * mostly by counting fixed success and failure messages. Every script ends with 0. Together the
 * tests cover signing, symmetric ciphers, digests, certificate checks and details, RSA encryption
 * and envelopes. They also cover missing or wrongly unlocked key stores, and a full run on files
 * written beforehand to the fixed drive paths the console reads.
 */
package com.alderel.test;

import static com.alderel.Fixtures.console;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alderel.Fixtures;

import java.io.File;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

/** The V3.0 console (com.alderel.test.test), driven with typed answers. */
class SafeEngineConsoleTest {
	static {
		// Touching a static field makes Fixtures run its static set-up before any test starts.
		Fixtures.user.getClass();
	}

	private static int count(String text, String part) {
		// A limit of -1 keeps trailing empty parts, so the part count minus one is the number of
		// matches: "aXbX" split on "X" gives three parts, so 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	void signSymmetricDigestAndMenu() throws Exception {
		// The script runs two signings (JKS, then PKCS12), three symmetric ciphers (the AES one
		// with a blank provider), one known and one unknown digest, the unknown menu choice 42,
		// then exit. The counts below follow from that script.
		String out = console(() -> test.main(null),
				"1", "JKS", "SUN", "fixtures/user.jks", "12345678", "SHA1withRSA", "data 数据",
				"1", "PKCS12", "SUN", "fixtures/user.p12", "alderel123", "SHA256withRSA", "data",
				"2", "DES", "SHA1PRNG", "SUN", "2", "TripleDES", "SHA1PRNG", "SUN", "2", "AES", "SHA1PRNG", "",
				"3", "SHA-1", "3", "NOSUCH", "42", "0");
		assertEquals(2, count(out, "Verify signature successful."));
		assertEquals(3, count(out, "Data encrypt and decrypt succeed."));
		assertEquals(1, count(out, "Digest succeed."));
		assertEquals(1, count(out, "Digest fail."));
		assertEquals(1, count(out, "Wrong choice."));
	}

	@Test
	void certificateChecksAndDetails() throws Exception {
		String out = console(() -> test.main(null),
				"4", "fixtures/user.jks", "JKS", "SUN", "12345678", "user", "fixtures/chain.spc", "0",
				"4", "fixtures/user.p12", "PKCS12", "SUN", "alderel123", "user", "fixtures/sm2chain.spc", "0",
				"9", "fixtures/user.cer", "fixtures/chain.spc", "0",
				"5", Fixtures.EXT_OID, "fixtures/user.cer", "6", "fixtures/user.cer", "11", "fixtures/user.cer", "0");
		// Of the three certificate verifications, two are expected to pass and one to fail.
		assertEquals(2, count(out, "Verify cert succeed."));
		assertEquals(1, count(out, "Verify cert fail."));
		assertTrue(out.contains("EMP-000123"));
		assertTrue(out.contains("There are 100 valid days left."));
		assertTrue(out.contains("用户通用名: Zhang San"));
		assertTrue(out.contains("用户联系电话: 021-1234"));
	}

	@Test
	void rsaAndEnvelopes() throws Exception {
		// Choice 10 runs twice, the second time with the random and cipher algorithm answers left
		// blank. Each run must print its text back after decryption.
		String out = console(() -> test.main(null),
				"7", "RSA", "SunJCE", "JKS", "SUN", "fixtures/user.jks", "12345678",
				"8", "RSA/ECB/PKCS1Padding", "SunJCE", "PKCS12", "SUN", "fixtures/user.p12", "alderel123", "envelope 信封",
				"10", "RSA", "SunJCE", "JKS", "SUN", "fixtures/user.jks", "SHA1PRNG", "TripleDES", "12345678", "des3 text",
				"10", "RSA", "SunJCE", "JKS", "SUN", "fixtures/user.jks", "", "", "12345678", "sdbi text", "0");
		assertTrue(out.contains("RSA encryption and decryption succeed."));
		assertTrue(out.contains("Using envelope to decrypt  successfully;envelope 信封"));
		assertTrue(out.contains("The data is:des3 text"));
		assertTrue(out.contains("The data is:sdbi text"));
	}

	/** A store that does not load ends the choice with a message and the menu comes back. */
	@Test
	void envelopeWithMissingStore() throws Exception {
		String out = console(() -> test.main(null),
				"8", "RSA/ECB/PKCS1Padding", "SunJCE", "PKCS12", "SUN", "fixtures/none.p12", "alderel123", "text",
				"7", "RSA", "SunJCE", "JKS", "SUN", "fixtures/none.jks", "12345678",
				"1", "JKS", "SUN", "fixtures/none.jks", "12345678", "SHA1withRSA", "data", "0");
		// Each of the three choices prints the message once for its missing store and then returns
		// to the menu.
		assertEquals(3, count(out, "keystore is null!"));
	}

	@Test
	void universalEnvelopeWithWrongPassword() throws Exception {
		String out = console(() -> test.main(null),
				"10", "RSA", "SunJCE", "JKS", "SUN", "fixtures/user.jks", "SHA1PRNG", "TripleDES", "wrong", "text", "0");
		// A wrong password makes the store fail to load, which prints the same message as a
		// missing file.
		assertEquals(1, count(out, "keystore is null!"));
	}

	/** 98 builds devtestk11.ks from the HSM's RSA key 11; 99 runs everything on the fixed file names. */
	@Test
	void buildKeyStoreAndFullRun() throws Exception {
		// Makes an RSA key pair from the provider's RsaKey11 random source. The fixture CA
		// certifies it from one day before now to one day after.
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "DatechCrypto");
		g.initialize(2048, SecureRandom.getInstance("RsaKey11", "DatechCrypto"));
		long now = System.currentTimeMillis();
		X509Certificate k11 = Fixtures.cert("CN=devK11", g.generateKeyPair().getPublic(), Fixtures.ca, Fixtures.caKey.getPrivate(), now - Fixtures.DAY, now + Fixtures.DAY);
		KeyStore swks = KeyStore.getInstance("SWKS1", "DatechCrypto");
		// Loading with a null stream and an empty password opens the provider's own store. Its
		// SM2Key22 and SM2Key21 certificates are written out below.
		swks.load(null, "".toCharArray());
		X509Certificate k22 = (X509Certificate) swks.getCertificate("SM2Key22");
		String e = "E:\\sheca_project\\test\\";
		String c = "C:\\sheca\\certs\\devtest\\";
		// Writes every certificate, chain and key store that choices 98 and 99 read from their
		// fixed file names.
		Fixtures.write(e + "mycert.cer", Fixtures.user.getEncoded());
		Fixtures.write(e + "sm2jse.cer", Fixtures.sm2User.getEncoded());
		Fixtures.write(c + "mycert.cer", Fixtures.user.getEncoded());
		Fixtures.write(c + "mycert.spc", Fixtures.p7(null, Fixtures.ca));
		Fixtures.write(c + "devtestk11.cer", k11.getEncoded());
		Fixtures.write(c + "sm2testk22sign.cer", k22.getEncoded());
		Fixtures.write(c + "sm2testk22sign.spc", Fixtures.p7(null, k22));
		Fixtures.write(c + "sm2test21enc.cer", swks.getCertificate("SM2Key21").getEncoded());
		Fixtures.store("PKCS12", e + "MyLoginCert.pfx", "alderel123", Fixtures.userKey.getPrivate(), Fixtures.user);
		Fixtures.store("JKS", c + "devtestk10.ks", "12345678", Fixtures.userKey.getPrivate(), Fixtures.user);

		String out = console(() -> test.main(null), "98", "99", "0");
		assertTrue(new File(c + "devtestk11.ks").exists());
		assertTrue(out.contains("------Performance Test end.------"), out);
		// None of the failure markers may appear, and seven checks must each report both
		// _result=true and is OK.
		assertFalse(out.contains("is NG") || out.contains("result=false") || out.contains("cert=-1"), out);
		assertEquals(7, count(out, "_result=true"));
		assertEquals(7, count(out, "is OK."));
		assertTrue(out.contains("hash[sm3]=Zsfw9GLu7dnR8tRr3BDk4kFnxIdc8veiKX2gK49LqOA="));
		assertTrue(out.contains("verify_sm2cert=1"));
	}
}
