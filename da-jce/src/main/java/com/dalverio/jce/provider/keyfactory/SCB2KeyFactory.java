/*
 * Builds secret keys from SCB2KeySpec values and labels each resulting RawSecretKey with the
 * algorithm name "SM1". A null spec throws InvalidKeySpecException. engineGetKeySpec and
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

public final class SCB2KeyFactory extends SecretKeyFactorySpi {
	protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
		if (keySpec == null) {
			throw new InvalidKeySpecException("Cannot generate SecretKey using given KeySpec.");
		}

		// A non-null spec that is not an SCB2KeySpec throws InvalidKeySpecException.
		if (!(keySpec instanceof SCB2KeySpec)) {
			throw new InvalidKeySpecException("Cannot generate SecretKey using given KeySpec.");
		}
		SCB2KeySpec seckeySpec = (SCB2KeySpec) keySpec;
		// The spec's key bytes go into the key without a length check here, so whatever size the
		// spec holds is accepted.
		RawSecretKey key = new RawSecretKey("SM1", seckeySpec.getKey());
		return key;
	}

	protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException {
		return null;
	}

	protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
		return null;
	}
}
