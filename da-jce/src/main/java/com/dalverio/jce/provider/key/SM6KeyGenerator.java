/*
 * Configures the shared raw key generator for 128-bit SM6 keys. 128 is the only accepted size and
 * strength, no key is rejected as weak, and generated bytes pass through fixUp unchanged.
 */
package com.dalverio.jce.provider.key;

public class SM6KeyGenerator extends RawKeyGenerator {
	private static final int STRENGTH = 128;
	private static final int BIT_LEN = 128;

	public SM6KeyGenerator() {
		super("SM6", BIT_LEN);
	}

	protected boolean isWeak(byte[] key) {
		// SM6 has no weak keys
		return false;
	}

	protected boolean isValidSize(int size) {
		return size == BIT_LEN;
	}

	protected int strengthToBits(int strength) {
		if (strength != STRENGTH) {
			throw new RuntimeException("Invalid strength value (" + strength + ")");
		}
		return BIT_LEN;
	}

	protected byte[] fixUp(byte[] key) {
		return key;
	}
}
