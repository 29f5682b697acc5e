/*
 * Checks the provider's SM3 digest: the value for "abc" and for no input, that digest() leaves the
 * object reusable while clone is refused and reset drops pending input, and that 20000 bytes give
 * what BouncyCastle's SM3Digest gives, whether passed in one update or split.
 */
package com.dalverio.jce.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.security.MessageDigest;
import java.util.HexFormat;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.hsm.HsmServer;

class SM3DigestTest {
  static HsmServer hsm;

  @BeforeAll
  static void start() throws Exception {
    hsm = TestHsm.start();
  }

  @AfterAll
  static void stop() throws Exception {
    DAJCE.DAJCE_End();
    hsm.close();
  }

  /**
   * Expected SM3 of "abc" in lowercase hex.
   */
  static final String ABC = "66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0";

  @Test
  void sm3OfAbc() throws Exception {
    assertEquals(ABC,
        HexFormat.of().formatHex(MessageDigest.getInstance("SM3", "DAJCE").digest("abc".getBytes())));
  }

  @Test
  void emptyMessageReuseAndNoClone() throws Exception {
    MessageDigest md = MessageDigest.getInstance("SM3", "DAJCE");
    assertEquals("1ab21d8355cfa17f8e61194831e81a8f22bec8c728fefb747ed035eb5082aa2b", HexFormat.of().formatHex(md.digest()));
    assertEquals(ABC, HexFormat.of().formatHex(md.digest("abc".getBytes())));
    md.update("x".getBytes());
    assertThrows(CloneNotSupportedException.class, md::clone);
    md.reset();
    // reset drops the pending "x", so "abc" hashes as if fresh.
    assertEquals(ABC, HexFormat.of().formatHex(md.digest("abc".getBytes())));
  }

  @Test
  void over8000BytesInOneUpdateAndInSeveral() throws Exception {
    byte[] data = TestHsm.random(20000);
    SM3Digest bc = new SM3Digest();
    bc.update(data, 0, data.length);
    byte[] expected = new byte[32];
    // BouncyCastle's SM3, computed locally, is the reference.
    bc.doFinal(expected, 0);

    assertArrayEquals(expected, MessageDigest.getInstance("SM3", "DAJCE").digest(data));
    MessageDigest md = MessageDigest.getInstance("SM3", "DAJCE");
    // Split unevenly: 9000 bytes, one byte alone, then the 10999 left.
    md.update(data, 0, 9000);
    md.update(data[9000]);
    md.update(data, 9001, data.length - 9001);
    assertArrayEquals(expected, md.digest());
  }
}
