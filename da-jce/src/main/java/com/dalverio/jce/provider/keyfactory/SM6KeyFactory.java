/*
 * Builds secret keys from SCB2KeySpec values and labels each resulting RawSecretKey with the
 * algorithm name "SM6". A null spec throws InvalidKeySpecException. engineGetKeySpec and
 * engineTranslateKey return null for every input.
 */
package com.dalverio.jce.provider.keyfactory;

import com.dalverio.jce.provider.key.RawSecretKey;
import com.dalverio.jce.provider.spec.SCB2KeySpec;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

public final class SM6KeyFactory extends SecretKeyFactorySpi {	
	protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
		if (keySpec == null) {
			throw new InvalidKeySpecException("Cannot generate SecretKey using given KeySpec.");
		}

		// SM6 keys share SCB2KeySpec. Any other spec type throws InvalidKeySpecException.
		if (!(keySpec instanceof SCB2KeySpec)) {
			throw new InvalidKeySpecException("Cannot generate SecretKey using given KeySpec.");
		}
		SCB2KeySpec seckeySpec = (SCB2KeySpec) keySpec;
		// The spec's key bytes are passed on without a length check here; only the algorithm name
		// differs from the SCB2 factory's output.
		RawSecretKey key = new RawSecretKey("SM6", seckeySpec.getKey());
		return key;
	}

	protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException {
		return null;
	}

	protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
		return null;
	}
}
