/*
 * Runs the SDBI file programs on 25000 seeded random bytes. Encrypted copies go into f:/1 with
 * their key file beside them, and decrypted output is read back from f:/2 and compared with the
 * original. One test writes the encrypted files itself, and the other lets TestSDBI make them.
 */
package com.alderel.test;

import static com.alderel.Fixtures.console;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alderel.Fixtures;
import com.alderel.safeengine.javasafeengine;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** TestSDBI encrypts numbered copies into f:/1, TestSDBI2 and TestSDBI3 decrypt them into f:/2. */
class SdbiProgramsTest {
	private final javasafeengine jse = new javasafeengine();
	private final byte[] plain = new byte[25000];
	private final String key = Base64.toBase64String(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });

	@BeforeEach
	void folders() {
		// A fixed seed gives the same plain bytes in every test.
		new Random(7).nextBytes(plain);
		new File("f:/1").mkdirs();
		new File("f:/2").mkdirs();
	}

	private byte[] decrypted(int n) throws Exception {
		return Files.readAllBytes(Paths.get("f:/2/" + n + ".txt"));
	}

	@Test
	void decryptHundredFilesThenThirtyNineOnThreads() throws Exception {
		for (int n = 0; n < 100; n++) {
			StringBuilder lines = new StringBuilder();
			// 10000-byte chunks split the 25000 bytes into 10000, 10000 and 5000, giving three
			// lines. Each chunk is Base64-encoded, encrypted with SDBI under the 16-byte key, then
			// Base64-encoded again.
			for (int at = 0; at < plain.length; at += 10000) {
				byte[] chunk = java.util.Arrays.copyOfRange(plain, at, Math.min(plain.length, at + 10000));
				lines.append(jse.base64Encode(jse.encrypt(Base64.encode(chunk), jse.base64Decode(key), "SDBI", ""))).append('\n');
			}
			Fixtures.write("f:/1/" + n + ".bid", lines.toString().getBytes());
			Fixtures.write("f:/1/" + n + ".txt", key.getBytes());
		}
		assertTrue(console(() -> TestSDBI2.main(null)).contains("UseTime:"));
		assertArrayEquals(plain, decrypted(0));
		assertArrayEquals(plain, decrypted(99));
		// Deleting output 38 makes TestSDBI3 write it again, so the check below sees its work
		// rather than TestSDBI2's.
		new File("f:/2/38.txt").delete();
		console(() -> TestSDBI3.main(null));
		assertArrayEquals(plain, decrypted(38));
	}

	@Test
	void encryptCopiesThenDecrypt() throws Exception {
		Fixtures.write("plain.bin", plain);
		assertTrue(console(() -> TestSDBI.main(null), "plain.bin", key, "3").contains("UseTime:"));
		for (int n = 0; n < 3; n++) {
			// Each copy is decrypted on its own through run(), after its old output is removed.
			new File("f:/2/" + n + ".txt").delete();
			new TestSDBI2(n).run();
			assertArrayEquals(plain, decrypted(n));
		}
	}

	@Test
	void createSm2CertPrintsPublicKeys() throws Exception {
		String sm2 = console(() -> CreateSM2Cert.main(new String[] { "fixtures/sm2user.cer" }));
		String rsa = console(() -> CreateSM2Cert.main(new String[] { "fixtures/user.cer" }));
		assertTrue(sm2.contains(Base64.toBase64String(Fixtures.sm2User.getPublicKey().getEncoded())), sm2);
		assertTrue(rsa.contains(Base64.toBase64String(Fixtures.userKey.getPublic().getEncoded())), rsa);
		// A file that cannot be read gives a message naming that file.
		assertTrue(console(() -> CreateSM2Cert.main(new String[] { "missing.cer" })).contains("No certificate read from missing.cer"));
	}
}
