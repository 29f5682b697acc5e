/*
 * Checks that RawRSAPrivateCrtKey encodes to the same PKCS#8 bytes the JDK produces, and that
 * turning debug off stops writes to the debug file.
 */
package com.dalverio.jce.provider.rsa;

import static org.junit.jupiter.api.Assertions.*;

import com.dalverio.jce.provider.DAJCE;
import com.dalverio.jce.provider.util.Util;
import java.io.File;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import org.junit.jupiter.api.Test;

class RawRSAPrivateCrtKeyTest {

  @Test
  void encodedIsPkcs8OfTheSameKey() throws Exception {
    // Runs once for a 1024-bit key and once for a 2048-bit key, so both lengths of encoded
    // integers are covered.
    for (int bits : new int[] { 1024, 2048 }) {
      KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
      kpg.initialize(bits);
      RSAPrivateCrtKey k = (RSAPrivateCrtKey) kpg.generateKeyPair().getPrivate();
      RawRSAPrivateCrtKey raw = new RawRSAPrivateCrtKey(k.getModulus(), k.getPublicExponent(),
          k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(),
          k.getCrtCoefficient());
      byte[] enc = raw.getEncoded();
      // Checks both that the bytes decode back to an equal key and that they match the JDK's own
      // encoding byte for byte.
      assertEquals(k, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(enc)));
      assertArrayEquals(k.getEncoded(), enc);
    }
  }

  @Test
  void debugSwitchStopsAndStartsTheDebugFile() {
    File f = new File(DAJCE.DAJCE_DEBUG_FILE_NAME);
    Util.Debug_Message("on\r\n");
    long size = f.length();
    DAJCE.DAJCE_SetDebug(false);
    Util.Debug_Message("off\r\n");
    assertEquals(size, f.length());
    // "on again\r\n" is 10 characters, so the file must grow by exactly 10 bytes. The "off" line
    // must add nothing.
    DAJCE.DAJCE_SetDebug(true);
    Util.Debug_Message("on again\r\n");
    assertEquals(size + 10, f.length());
  }
}
