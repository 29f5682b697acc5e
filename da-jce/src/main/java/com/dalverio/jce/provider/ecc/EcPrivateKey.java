package com.dalverio.jce.provider.ecc;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

/**
 * An ECC (SM2) private value with its curve; the device does the work with it, so it has no
 * encoding of its own.
 */
public final class EcPrivateKey implements ECPrivateKey {
  private final BigInteger s;
  private final ECParameterSpec ecSpec;

  public EcPrivateKey(ECParameterSpec ecSpec, BigInteger s) {
    this.ecSpec = ecSpec;
    this.s = s;
  }

  public BigInteger getS() {
    return s;
  }

  public ECParameterSpec getParams() {
    return ecSpec;
  }

  public String getAlgorithm() {
    return "ECC";
  }

  public String getFormat() {
    return null;
  }

  public byte[] getEncoded() {
    return null;
  }
}
