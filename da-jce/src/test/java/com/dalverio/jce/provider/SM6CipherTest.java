/*
 * Checks the provider's SM6 cipher with PKCS5 padding in ECB and CBC: round trips longer than one
 * device reply, a fresh IV when none is given, uneven update calls, keys from both the SM6 and
 * SCB2 factories, and the failures for bad padding, an unsupported strength and a short key.
 */
package com.dalverio.jce.provider;

import static org.junit.jupiter.api.Assertions.*;

import com.dalverio.jce.provider.spec.SCB2KeySpec;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.hsm.HsmServer;

class SM6CipherTest {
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
   * A 128-bit key from the provider's generator; the first test checks it encodes to 16 bytes.
   */
  static SecretKey generatedKey() throws Exception {
    KeyGenerator kg = KeyGenerator.getInstance("SM6", "DAJCE");
    kg.init(128);
    return kg.generateKey();
  }

  @Test
  void ecbGivesTheTextBackPast1392Bytes() throws Exception {
    SecretKey key = generatedKey();
    assertEquals(16, key.getEncoded().length);
    byte[] text = TestHsm.random(3000);
    Cipher c = Cipher.getInstance("SM6/ECB/PKCS5Padding", "DAJCE");
    c.init(Cipher.ENCRYPT_MODE, key);
    byte[] enc = c.doFinal(text);
    // 3000 bytes get 8 pad bytes to reach 3008, a multiple of 16.
    assertEquals(3008, enc.length);
    c.init(Cipher.DECRYPT_MODE, key);
    assertArrayEquals(text, c.doFinal(enc));
  }

  @Test
  void cbcWithIvGivesTheTextBackPast1392Bytes() throws Exception {
    SecretKey key = generatedKey();
    IvParameterSpec iv = new IvParameterSpec(TestHsm.random(16));
    byte[] text = TestHsm.random(2000);
    Cipher c = Cipher.getInstance("SM6/CBC/PKCS5Padding", "DAJCE");
    // Decryption must get the same IV the encryption used.
    c.init(Cipher.ENCRYPT_MODE, key, iv);
    byte[] enc = c.doFinal(text);
    c.init(Cipher.DECRYPT_MODE, key, iv);
    assertArrayEquals(text, c.doFinal(enc));
  }

  @Test
  void cbcInitWithoutIvMakesANewIvEachTime() throws Exception {
    SecretKey key = generatedKey();
    Cipher c = Cipher.getInstance("SM6/CBC/PKCS5Padding", "DAJCE");
    c.init(Cipher.ENCRYPT_MODE, key);
    byte[] iv = c.getIV();
    c.init(Cipher.ENCRYPT_MODE, key);
    // Without an IV the cipher picks one, so two inits give different IVs.
    assertFalse(Arrays.equals(iv, c.getIV()));
  }

  @Test
  void updatesInUnevenPartsGiveWhatOneCallGives() throws Exception {
    SecretKey key = generatedKey();
    IvParameterSpec iv = new IvParameterSpec(TestHsm.random(16));
    byte[] text = TestHsm.random(3000);
    Cipher c = Cipher.getInstance("SM6/CBC/PKCS5Padding", "DAJCE");
    c.init(Cipher.ENCRYPT_MODE, key, iv);
    byte[] enc = c.doFinal(text);
    c.init(Cipher.ENCRYPT_MODE, key, iv);
    // Parts of 20, 1500 and the 1480 left must match the one-call result byte for byte.
    assertArrayEquals(enc, inParts(c, text, 20));
    c.init(Cipher.DECRYPT_MODE, key, iv);
    // Decrypts the 3008 bytes as 700, 1500 and 808.
    assertArrayEquals(text, inParts(c, enc, 700));
  }

  /**
   * Feeds data as first bytes, then 1500, then the rest through doFinal, so data must hold more
   * than first + 1500 bytes.
   */
  static byte[] inParts(Cipher c, byte[] data, int first) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(c.update(data, 0, first));
    out.write(c.update(data, first, 1500));
    out.write(c.doFinal(data, first + 1500, data.length - first - 1500));
    return out.toByteArray();
  }

  @Test
  void factoryKeysWork() throws Exception {
    byte[] raw = TestHsm.random(16);
    SecretKey sm6 = SecretKeyFactory.getInstance("SM6", "DAJCE").generateSecret(new SCB2KeySpec(raw));
    SecretKey scb2 = SecretKeyFactory.getInstance("SCB2", "DAJCE").generateSecret(new SCB2KeySpec(raw));
    Cipher c = Cipher.getInstance("SM6/ECB/PKCS5Padding", "DAJCE");
    c.init(Cipher.ENCRYPT_MODE, sm6);
    byte[] enc = c.doFinal("text".getBytes());
    // Keys from the SM6 and SCB2 factories over the same 16 bytes decrypt each other's output.
    c.init(Cipher.DECRYPT_MODE, scb2);
    assertEquals("text", new String(c.doFinal(enc)));
  }

  @Test
  void wrongPaddingAndStrengthThrow() throws Exception {
    SecretKey key = generatedKey();
    Cipher c = Cipher.getInstance("SM6/ECB/PKCS5Padding", "DAJCE");
    c.init(Cipher.ENCRYPT_MODE, key);
    byte[] enc = c.doFinal(new byte[16]);
    c.init(Cipher.DECRYPT_MODE, key);
    // 16 zero bytes encrypt to 32 with a full pad block; the first 16 alone decrypt to a last byte
    // of 0, which is no valid padding.
    assertThrows(BadPaddingException.class, () -> c.doFinal(Arrays.copyOf(enc, 16)));
    assertThrows(RuntimeException.class, () -> KeyGenerator.getInstance("SM6", "DAJCE").init(192));
    // An 8-byte key passes init but the device wants 16 bytes, so doFinal throws.
    c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("SM6", "DAJCE").generateSecret(new SCB2KeySpec(new byte[8])));
    assertThrows(RuntimeException.class, () -> c.doFinal(new byte[16]));
  }
}
