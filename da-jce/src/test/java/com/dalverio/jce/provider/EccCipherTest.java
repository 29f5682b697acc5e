/*
 * Round-trips SM2 through the provider's "ECC" cipher with a key pair built on BouncyCastle's
 * curve, then checks the limits it keeps: which key kind each mode takes, the largest input, block
 * size, output offset and device failures, and that both key encodings parse with BouncyCastle.
 * The server and key pair are shared by all tests, and the provider session is ended once after
 * them.
 */
package com.dalverio.jce.provider;

import static org.junit.jupiter.api.Assertions.*;

import com.dalverio.jce.provider.asn1.DERObjectIdentifier;
import com.dalverio.jce.provider.ecc.EcKeyToByte;
import com.dalverio.jce.provider.ecc.EcPrivateKey;
import com.dalverio.jce.provider.ecc.EcPublicKey;
import com.dalverio.jce.provider.ecc.SubjectEcPrivateKeyInfo;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.hsm.HsmServer;

class EccCipherTest {
  static HsmServer hsm;
  static EcPublicKey pub;
  static EcPrivateKey pri;

  @BeforeAll
  static void start() throws Exception {
    hsm = TestHsm.start();
    Object[] pair = TestHsm.sm2KeyPair();
    pub = (EcPublicKey) pair[0];
    pri = (EcPrivateKey) pair[1];
  }

  @AfterAll
  static void stop() throws Exception {
    DAJCE.DAJCE_End();
    hsm.close();
  }

  @Test
  void encryptThenDecryptGivesTheTextBack() throws Exception {
    Cipher c = Cipher.getInstance("ECC", "DAJCE");
    c.init(Cipher.ENCRYPT_MODE, pub);
    byte[] enc = c.doFinal("SM2 text".getBytes());
    c.init(Cipher.DECRYPT_MODE, pri);
    assertEquals("SM2 text", new String(c.doFinal(enc)));
  }

  @Test
  void wrongKeyKindAndLongInputAreRefused() throws Exception {
    Cipher c = Cipher.getInstance("ECC", "DAJCE");
    // Encryption needs the public key and decryption the private one; the opposite fails at init.
    assertThrows(InvalidKeyException.class, () -> c.init(Cipher.ENCRYPT_MODE, pri));
    assertThrows(InvalidKeyException.class, () -> c.init(Cipher.DECRYPT_MODE, pub));
    c.init(Cipher.ENCRYPT_MODE, pub);
    // Output is C1 (65 bytes) and C3 (32) around the text, so 136 bytes come back as 233; one byte
    // more is refused.
    assertEquals(136 + 97, c.doFinal(new byte[136]).length);
    assertThrows(RuntimeException.class, () -> c.doFinal(new byte[137]));
  }

  @Test
  void blockSizeAndOutputOffset() throws Exception {
    Cipher c = Cipher.getInstance("ECC", "DAJCE");
    c.init(Cipher.ENCRYPT_MODE, pub);
    assertEquals(0, c.getBlockSize());
    byte[] out = new byte[300];
    Arrays.fill(out, (byte) 7);
    // Output starts at offset 10, so the first ten 7s stay untouched; n is the ciphertext length
    // read back below.
    int n = c.doFinal("SM2 text".getBytes(), 0, 8, out, 10);
    assertArrayEquals(new byte[] { 7, 7, 7, 7, 7, 7, 7, 7, 7, 7 }, Arrays.copyOf(out, 10));
    c.init(Cipher.DECRYPT_MODE, pri);
    assertEquals("SM2 text", new String(c.doFinal(out, 10, n)));
  }

  @Test
  void deviceFailuresThrow() throws Exception {
    Cipher c = Cipher.getInstance("ECC", "DAJCE");
    c.init(Cipher.DECRYPT_MODE, pri);
    // 120 zero bytes are no valid ciphertext, so the device fails decryption and the cipher
    // throws.
    assertThrows(RuntimeException.class, () -> c.doFinal(new byte[120]));
    // (1, 1) is not on the curve, so the device refuses the key at doFinal, not at init.
    c.init(Cipher.ENCRYPT_MODE, new EcPublicKey(TestHsm.SM2_SPEC, BigInteger.ONE, BigInteger.ONE));
    assertThrows(RuntimeException.class, () -> c.doFinal("SM2 text".getBytes()));
  }

  @Test
  void publicKeyEncodingParsesBackToThePoint() throws Exception {
    // getEncoded is an X.509 SubjectPublicKeyInfo that BouncyCastle's EC key factory reads back to
    // the same point.
    ECPublicKey k = (ECPublicKey) KeyFactory.getInstance("EC", new BouncyCastleProvider())
        .generatePublic(new X509EncodedKeySpec(pub.getEncoded()));
    assertEquals(pub.getW(), k.getW());
  }

  @Test
  void privateKeyInfoEncodesTheDescribedSequence() throws Exception {
    byte[] d = EcKeyToByte.getBytePrivateKey(pri);
    // The point is the bit string inside the public key encoding.
    byte[] point = SubjectPublicKeyInfo.getInstance(pub.getEncoded()).getPublicKeyData().getBytes();
    byte[] der = new SubjectEcPrivateKeyInfo(new DERObjectIdentifier("1.2.156.10197.1.301"), d, point).getEncoded();
    ASN1Sequence seq = ASN1Sequence.getInstance(der);
    // Expected: version 1, the private value as octet string, the curve identifier under explicit
    // tag 0, the point as bit string under tag 1.
    assertEquals(4, seq.size());
    assertEquals(1, ASN1Integer.getInstance(seq.getObjectAt(0)).intValueExact());
    assertArrayEquals(d, ASN1OctetString.getInstance(seq.getObjectAt(1)).getOctets());
    ASN1TaggedObject t0 = ASN1TaggedObject.getInstance(seq.getObjectAt(2));
    ASN1TaggedObject t1 = ASN1TaggedObject.getInstance(seq.getObjectAt(3));
    assertEquals(0, t0.getTagNo());
    assertEquals("1.2.156.10197.1.301", ASN1ObjectIdentifier.getInstance(t0.getExplicitBaseObject()).getId());
    assertEquals(1, t1.getTagNo());
    assertArrayEquals(point, DERBitString.getInstance(t1.getExplicitBaseObject()).getBytes());
  }
}
