package com.dalverio.jce.provider.ecc;

import javax.crypto.CipherSpi;

/**
 * The base of the DA JCE asymmetric ciphers (ECC_Cipher).
 */
public abstract class WrapCipherSpi extends CipherSpi {
}
