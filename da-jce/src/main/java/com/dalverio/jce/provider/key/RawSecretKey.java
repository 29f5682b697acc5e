/*
 * Immutable secret key in RAW format. The byte array is cloned on the way in and on the way out,
 * so neither the caller's array nor a returned array can change the key.
 */
package com.dalverio.jce.provider.key;

import javax.crypto.SecretKey;

/**
 * A secret key given by its bytes (format RAW).
 */
public class RawSecretKey implements SecretKey {
  private final String algorithm;
  private final byte[] key;

  public RawSecretKey(String algorithm, byte[] key) {
    this.algorithm = algorithm;
    this.key = key.clone();
  }

  public String getAlgorithm() {
    return algorithm;
  }

  public String getFormat() {
    return "RAW";
  }

  public byte[] getEncoded() {
    return key.clone();
  }
}
