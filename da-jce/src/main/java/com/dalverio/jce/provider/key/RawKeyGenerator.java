/*
 * Base KeyGeneratorSpi for raw secret keys. engineInit may set a size, checked through the
 * subclass's strengthToBits and isValidSize, and a random source. engineGenerateKey draws bits/8
 * random bytes until isWeak rejects them no more, then applies fixUp and wraps the result in a
 * RawSecretKey.
 */
package com.dalverio.jce.provider.key;

import com.dalverio.jce.provider.util.Util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Generates keys of random bytes; a subclass says which sizes are valid, which keys are weak and
 * how a key is fixed up.
 */
public abstract class RawKeyGenerator extends KeyGeneratorSpi {
  private final String algorithm;
  /**
   * Starts at the size given by the subclass constructor; only engineInit(int, SecureRandom)
   * changes it.
   */
  private int bits;
  /**
   * Stays null until an init supplies one; engineGenerateKey then creates a default SecureRandom.
   */
  private SecureRandom random;

  protected RawKeyGenerator(String algorithm, int bits) {
    this.algorithm = algorithm;
    this.bits = bits;
  }

  protected abstract boolean isWeak(byte[] key);

  protected abstract boolean isValidSize(int size);

  protected abstract int strengthToBits(int strength);

  protected abstract byte[] fixUp(byte[] key);

  protected void engineInit(SecureRandom random) {
    this.random = random;
  }

  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException {
    // No parameter spec is accepted for any key of this kind.
    throw new InvalidAlgorithmParameterException("No parameters for " + algorithm + " keys!");
  }

  protected void engineInit(int strength, SecureRandom random) {
    // The requested strength first goes through the subclass mapping, and only the mapped bit size
    // is validated and stored.
    int size = strengthToBits(strength);
    if (!isValidSize(size)) {
      throw new InvalidParameterException("Invalid key size (" + size + ")");
    }
    bits = size;
    this.random = random;
  }

  protected SecretKey engineGenerateKey() {
    Util.Debug_Message("RawKeyGenerator.engineGenerateKey() => " + algorithm + ".\r\n");
    if (random == null) {
      random = new SecureRandom();
    }
    // For example, 128 bits gives a 16-byte key.
    byte[] key = new byte[bits / 8];
    // A weak draw is thrown away and redrawn. isWeak sees the bytes before fixUp changes them.
    do {
      random.nextBytes(key);
    } while (isWeak(key));
    return new RawSecretKey(algorithm, fixUp(key));
  }
}
