package com.dalverio.jce.provider.ecc;

import com.dalverio.jce.provider.util.Util;

/**
 * ECC keys in the byte form CipherService takes: a public key is the 32-byte X then the 32-byte
 * Y, a private key the 32-byte private value (unsigned big-endian, left-padded with zeros).
 */
public final class EcKeyToByte {

  private EcKeyToByte() {
  }

  public static byte[] getBytePublicKey(EcPublicKey key) {
    byte[] rv = new byte[64];
    System.arraycopy(Util.toFixedLenByteArrayEcc(key.getW().getAffineX(), 32), 0, rv, 0, 32);
    System.arraycopy(Util.toFixedLenByteArrayEcc(key.getW().getAffineY(), 32), 0, rv, 32, 32);
    return rv;
  }

  public static byte[] getBytePrivateKey(EcPrivateKey key) {
    return Util.toFixedLenByteArrayEcc(key.getS(), 32);
  }
}
