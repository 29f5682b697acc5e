/*
 * Exercises CipherService against a local stub device that starts once for the class. It covers
 * SM6 ECB and CBC round trips, SM2 encryption with a freshly made key pair, and error replies
 * coming back as null.
 */
package com.dalverio.jce.provider.hsmcsp;

import static org.junit.jupiter.api.Assertions.*;

import com.dalverio.jce.provider.DAJCE;
import com.dalverio.jce.provider.util.Util;
import java.math.BigInteger;
import java.security.SecureRandom;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.hsm.HsmServer;

class CipherServiceTest {
  static HsmServer hsm;
  static final SecureRandom RND = new SecureRandom();

  @BeforeAll
  static void start() throws Exception {
    hsm = TestHsm.start(TestHsm.PASSWORD);
  }

  @AfterAll
  static void stop() throws Exception {
    // The DAJCE session is ended before the stub server closes.
    DAJCE.DAJCE_End();
    hsm.close();
  }

  static byte[] random(int n) {
    byte[] b = new byte[n];
    RND.nextBytes(b);
    return b;
  }

  @Test
  void sm6EcbAndCbcGiveTheDataBack() throws Exception {
    byte[] key = random(16), iv = random(16), data = random(64);
    byte[] ecb = CipherService.SM6ECBEnc(key, data, 0);
    // 64 bytes are four 16-byte blocks, so ECB keeps the length.
    assertEquals(64, ecb.length);
    assertArrayEquals(data, CipherService.SM6ECBDec(key, ecb, 0));
    byte[] cbc = CipherService.SM6CBCEnc(key, data, 0, 16, iv);
    assertFalse(java.util.Arrays.equals(ecb, cbc));
    assertArrayEquals(data, CipherService.SM6CBCDec(key, cbc, 0, 16, iv));
  }

  @Test
  void eccWithAnSm2KeyPairGivesTheDataBack() throws Exception {
    X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
    // A random 255-bit value plus one is never zero and stays below the SM2 group order.
    BigInteger d = new BigInteger(255, RND).add(BigInteger.ONE);
    ECPoint q = sm2.getG().multiply(d).normalize();
    byte[] pub = new byte[64];
    System.arraycopy(Util.toFixedLenByteArrayEcc(q.getAffineXCoord().toBigInteger(), 32), 0, pub, 0, 32);
    System.arraycopy(Util.toFixedLenByteArrayEcc(q.getAffineYCoord().toBigInteger(), 32), 0, pub, 32, 32);
    byte[] data = "ECC through the HSM".getBytes();
    byte[] enc = CipherService.EccEncData(pub, data);
    // The 65-byte point plus the 32-byte SM3 value make 97 bytes before the data.
    assertEquals(97 + data.length, enc.length);
    assertArrayEquals(data, CipherService.EccDncData(Util.toFixedLenByteArrayEcc(d, 32), enc));
  }

  @Test
  void errorReplyGivesNull() throws Exception {
    // 15 bytes is not a multiple of 16, and 120 random bytes are no valid ciphertext. The test
    // expects the device to answer each with an error code, which Transport turns into null.
    assertNull(CipherService.SM6ECBEnc(random(16), random(15), 0));
    assertNull(CipherService.EccDncData(random(32), random(120)));
  }
}
